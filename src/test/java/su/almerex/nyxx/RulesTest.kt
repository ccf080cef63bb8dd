/*
 * Pins the rules behind the jobs: which device a call is routed to, how ringing depends on the
 * ringer mode, the default ring text, when the speaker button is shown, and that nothing is posted
 * or rerouted without an active call.
 */
package su.almerex.nyxx

import android.content.Intent
import android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
import android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
import android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
import android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
import android.media.AudioManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The rules that the jobs rest on: routing, ringing, the speaker button, and stop. */
class RulesTest : HostTest() {
    @Test
    fun externalDeviceWinsInPriorityOrder() {
        host.plug(TYPE_BUILTIN_SPEAKER)
        host.plug(TYPE_BUILTIN_EARPIECE)
        host.plug(TYPE_BLUETOOTH_SCO)
        host.plug(TYPE_WIRED_HEADSET)
        for (speakerOn in listOf(true, false)) {
            host.audio("setCallAudioRoute", "mode" to "audio", "speakerOn" to speakerOn)
            // The wired headset wins over Bluetooth SCO and the built-in devices, whether
            // speakerOn is true or false.
            assertEquals(TYPE_WIRED_HEADSET, host.routedType)
        }
    }

    @Test
    fun videoGoesToSpeakerWithoutExternalDevice() {
        host.plug(TYPE_BUILTIN_EARPIECE)
        host.plug(TYPE_BUILTIN_SPEAKER)
        host.audio("setCallAudioRoute", "mode" to "video", "speakerOn" to false)
        // A video call with no external device uses the speaker, even though speakerOn is false.
        assertEquals(TYPE_BUILTIN_SPEAKER, host.routedType)
    }

    @Test
    fun ringingFollowsRingerMode() {
        val players = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
        // ShadowMediaPlayer needs MediaInfo for a data source before it can play it, so the
        // default ringtone is registered before any ring.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.activity, Settings.System.DEFAULT_RINGTONE_URI), ShadowMediaPlayer.MediaInfo())
        for ((mode, rings, vibrates) in listOf(
            Triple(AudioManager.RINGER_MODE_NORMAL, true, true),
            Triple(AudioManager.RINGER_MODE_VIBRATE, false, true),
            Triple(AudioManager.RINGER_MODE_SILENT, false, false),
        )) {
            // The player list is never cleared, so each round stops the last ring first; a mode
            // without a ringtone then needs every earlier player out of STARTED.
            host.notif("stopIncomingRing")
            host.audio.ringerMode = mode
            host.notif("startIncomingRing", "title" to "Ann", "body" to "Hi")
            assertEquals("ringtone in mode $mode", rings, players.any { it.state == ShadowMediaPlayer.State.STARTED })
            assertEquals("vibration in mode $mode", vibrates, host.vibrating)
            // The ring notification is posted even in silent mode.
            assertTrue(host.notifications.containsKey(7101))
        }
    }

    @Test
    fun blankTitleAndBodyFallBack() {
        // A blank title and a null body both fall back to the default texts.
        host.notif("startIncomingRing", "title" to " ", "body" to null)
        val extras = host.notifications[7101]!!.extras
        assertEquals("Incoming NYXX call", extras.getString("android.title"))
        assertEquals("Tap to open", extras.getString("android.text"))
    }

    @Test
    fun speakerButtonOnlyForAudioCallWithoutExternalDevice() {
        host.notif("startCallForeground", "mode" to "video")
        // A video call gets no speaker button, and neither does an audio call with a headset
        // plugged in.
        assertNull(host.notifications[7102]!!.actions)
        host.notif("updateCallNotification", "mode" to "audio")
        val headset = host.plug(TYPE_WIRED_HEADSET)
        assertNull(host.notifications[7102]!!.actions)
        // A toggle that arrives while the headset is in changes nothing.
        host.activity.sendBroadcast(Intent(host.activity, CallActionReceiver::class.java).putExtra("nyxx_notif_cmd", "toggle_speaker"))
        // deliver() runs the broadcast and the service start it causes.
        host.deliver()
        assertEquals(false, host.notif("getCallNotifSpeakerOn"))
        host.unplug(headset)
        // Unplugging the headset brings the button back, still showing off.
        assertEquals("Speaker off", host.notifications[7102]!!.actions.single().title)
    }

    @Test
    fun refreshWithoutCallPostsNothing() {
        // The route asks the service to refresh the call notification.
        host.audio("setCallAudioRoute", "mode" to "audio")
        // With no active call, the refresh posts no notification.
        assertTrue(host.notifications.isEmpty())
    }

    @Test
    fun afterStopDevicesRerouteNothing() {
        host.plug(TYPE_BUILTIN_EARPIECE)
        host.audio("setCallAudioRoute", "mode" to "audio")
        host.audio("resetCallAudio")
        host.plug(TYPE_WIRED_HEADSET)
        // After a reset, a new device neither picks a route nor changes the mode, and the reset's
        // null is the only null event sent.
        assertNull(host.routedType)
        assertEquals(AudioManager.MODE_NORMAL, host.audio.mode)
        assertEquals(1, host.events.count { it == null })
        assertNull(host.events.last())
    }
}
