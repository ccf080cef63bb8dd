/*
 * Runs a scripted session from the calls system property, one semicolon-separated item at a time.
 * An item is either a channel prefix with a method and key=value arguments, or tap with a button
 * label. After each item it prints the reply, prints and clears the collected events, and prints
 * every shown notification.
 */
package su.almerex.nyxx

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches MainActivity and sends each call in -Dcalls as the Dart side would, e.g.
 * -Dcalls="notif:startIncomingRing title=Ann body=Hi; audio:getRingerMode; tap:Speaker off".
 * It prints each reply, the events sent since, and the notifications shown.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val calls = System.getProperty("calls")
        // Without the property the test does nothing and passes, so ordinary test runs skip it.
        if (calls.isNullOrBlank()) return println("Give the calls to send: -Dcalls=\"audio:getRingerMode; notif:startCallForeground mode=audio\"")
        val host = Host()
        val channels = mapOf("audio" to Host.AUDIO, "notif" to Host.NOTIF)
        for (item in calls.split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $item")
            val (target, rest) = item.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
            if (target == "tap") {
                host.tap(rest)
            } else {
                val words = rest.split(Regex("\\s+"))
                val arguments = words.drop(1).associate { word ->
                    val (key, value) = word.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                    // 'speakerOn=true' becomes Boolean true, 'title=Ann' stays a String, and a
                    // word without '=' maps to an empty string.
                    key to (value.toBooleanStrictOrNull() ?: value)
                }
                // A prefix other than audio or notif is taken as the full channel name.
                println("  reply: ${host.call(channels[target] ?: target, words[0], arguments)}")
            }
            host.events.forEach { println("  event: $it") }
            host.events.clear()
            host.notifications.forEach { (id, n) ->
                val labels = n.actions?.joinToString { it.title } ?: ""
                println("  notification $id: ${n.extras.getCharSequence("android.title")} / ${n.extras.getCharSequence("android.text")} [$labels]")
            }
        }
    }
}
