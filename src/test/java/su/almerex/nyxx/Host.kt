/*
 * Drives the real MainActivity under Robolectric, playing both the Dart side and Android. Calls
 * and taps go in through the messenger or a notification's PendingIntent. deliver() then runs the
 * main looper and feeds every service start to one CallForegroundService controller until nothing
 * is left, so each helper returns only after the work it caused has settled. Events pile up in
 * events, which Host never clears, and close() must run after each use because the app's state
 * outlasts the activity.
 */
package su.almerex.nyxx

import android.app.Notification
import android.app.NotificationManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder

/**
 * Does the host's part for the example and the tests: launches MainActivity, sends calls to its
 * channels as the Dart side would, listens on its event channel, and lets Android deliver what the
 * app started (posted runnables, broadcasts, and service starts through one CallForegroundService).
 */
class Host {
    /**
     * setup() runs onCreate, which builds the engine and calls configureFlutterEngine, so every
     * channel exists before the listen below.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val audio: AudioManager = activity.getSystemService(AudioManager::class.java)!!
    val events = ArrayList<Any?>()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    /**
     * One controller is reused across starts, so the service keeps its state between commands; it
     * is null once the service has stopped itself.
     */
    private var service: ServiceController<CallForegroundService>? = null
    private var startId = 0

    /**
     * Listening at once makes the event channel's handler keep this sink, so every event from the
     * first call on is recorded.
     */
    init {
        messenger.listen(EVENTS, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event)
            }
        })
    }

    private val notificationManager = activity.getSystemService(NotificationManager::class.java)!!

    val routedType get() = audio.communicationDevice?.type

    val vibrating get() = shadowOf(activity.getSystemService(Vibrator::class.java)).isVibrating

    val notifications: Map<Int, Notification>
        get() = notificationManager.activeNotifications
            .associate { it.id to it.notification }

    /** Sends a method call to a channel and returns its reply. */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Any? {
        // The messenger runs the handler inside send, and deliver() runs any work the handler
        // posted before the reply is read; a handler that never answers leaves null.
        var reply: Any? = null
        messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = "error $errorCode: $errorMessage"
            }

            override fun notImplemented() {
                reply = NOT_IMPLEMENTED
            }
        })
        deliver()
        return reply
    }

    fun audio(method: String, vararg arguments: Pair<String, Any?>) = call(AUDIO, method, mapOf(*arguments))

    fun notif(method: String, vararg arguments: Pair<String, Any?>) = call(NOTIF, method, mapOf(*arguments))

    /** Taps the shown notification action with this label, as a user would. */
    fun tap(label: String) {
        // Throws NoSuchElementException when no shown action has this label; the PendingIntent's
        // broadcast is handled during deliver().
        notifications.values.flatMap { it.actions?.toList().orEmpty() }.first { it.title == label }.actionIntent.send()
        deliver()
    }

    /** Plugs in an audio device of this type; the device callbacks see it. */
    fun plug(type: Int): AudioDeviceInfo {
        val device = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
        shadowOf(audio).addAvailableCommunicationDevice(device, true)
        deliver()
        return device
    }

    fun unplug(device: AudioDeviceInfo) {
        shadowOf(audio).removeAvailableCommunicationDevice(device, true)
        deliver()
    }

    fun deliver() {
        val app = shadowOf(activity.application)
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // Each loop idles the looper first, because a started command may post work or start
            // the service again.
            val intent = app.nextStartedService ?: return
            val svc = service ?: Robolectric.buildService(CallForegroundService::class.java).create().also { service = it }
            val shown = shadowOf(svc.get()).lastForegroundNotificationId
            svc.withIntent(intent).startCommand(0, ++startId)
            // As on Android, a foreground notification under a new id takes the old one's place.
            val now = shadowOf(svc.get()).lastForegroundNotificationId
            // Zero means nothing was in the foreground yet. For example, the ring shows as 7101,
            // then startCallForeground moves the service to 7102, and 7101 is cancelled.
            if (shown != 0 && now != shown) notificationManager.cancel(shown)
            // A stopped service is destroyed and forgotten, so the next start creates a fresh one.
            if (shadowOf(svc.get()).isStoppedBySelf) {
                svc.destroy()
                service = null
            }
        }
    }

    /** Ends what a test left running: the app's state lives in objects that outlast the test. */
    fun close() {
        audio("resetCallAudio")
        notif("stopCallForeground")
        notif("ackCallNotifAction")
    }

    companion object {
        /**
         * These names must match the ones MainActivity registers.
         */
        const val AUDIO = "su.almerex.nyxx/call_audio"
        const val NOTIF = "su.almerex.nyxx/call_notification"
        const val EVENTS = "su.almerex.nyxx/call_audio_events"
        const val NOT_IMPLEMENTED = "notImplemented"
    }
}

/** Launches a Host before each test and ends what it left running after. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    protected lateinit var host: Host

    @Before
    fun launch() {
        host = Host()
    }

    @After
    fun end() = host.close()
}
