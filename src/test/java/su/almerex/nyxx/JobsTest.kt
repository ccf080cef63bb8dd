/*
 * Checks each job end to end through MainActivity's channels, with Host playing both the Dart side
 * and the user. It plugs devices, sets the ringer mode and taps notification buttons, then reads
 * back the audio manager, the vibrator, the notifications and the events. Notification 7101 is the
 * ring and 7102 is the active call.
 */
package su.almerex.nyxx

import android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
import android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
import android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** One test a job of shared/NOTES.md, each through MainActivity's channels. */
class JobsTest : HostTest() {
    /**
     * single() fails unless the call notification has exactly one action, the speaker button.
     */
    private fun speakerLabel() = host.notifications[7102]!!.actions.single().title.toString()

    @Test
    fun routeCallAudio() {
        // Routing picks among the available devices, so both are plugged in before a route is
        // asked for.
        host.plug(TYPE_BUILTIN_SPEAKER)
        host.plug(TYPE_BUILTIN_EARPIECE)
        host.audio("setCallAudioRoute", "mode" to "audio", "speakerOn" to true)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, host.audio.mode)
        assertEquals(TYPE_BUILTIN_SPEAKER, host.routedType)
        host.audio("setCallAudioRoute", "mode" to "audio", "speakerOn" to false)
        assertEquals(TYPE_BUILTIN_EARPIECE, host.routedType)
    }

    @Test
    fun resetCallAudio() {
        host.plug(TYPE_BUILTIN_SPEAKER)
        host.audio("setCallAudioRoute", "mode" to "audio", "speakerOn" to true)
        host.audio("resetCallAudio")
        assertNull(host.audio.communicationDevice)
        assertFalse(host.audio.isSpeakerphoneOn)
        assertEquals(AudioManager.MODE_NORMAL, host.audio.mode)
    }

    @Test
    fun ringerMode() {
        // The ringer mode is set on the AudioManager directly, and the reply is that Int
        // unchanged.
        host.audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, host.audio("getRingerMode"))
    }

    @Test
    fun externalAudioPresent() {
        assertEquals(false, host.audio("getExternalCallAudioPresent"))
        // A wired headset counts as external call audio.
        host.plug(TYPE_WIRED_HEADSET)
        assertEquals(true, host.audio("getExternalCallAudioPresent"))
    }

    @Test
    fun routeEvents() {
        host.audio("setCallAudioRoute", "mode" to "video")
        host.plug(TYPE_WIRED_HEADSET)
        host.audio("setCallAudioRoute", "mode" to "audio")
        // Only false, then true after the headset, is seen; distinct() hides repeats, because
        // events holds everything sent since launch.
        assertEquals(listOf(false, true), host.events.distinct())
        host.audio("resetCallAudio")
        host.audio("setCallAudioRoute", "mode" to "audio")
        // A reset sends null, and routing again afterwards does not replace it with another value.
        assertNull(host.events.last())
    }

    @Test
    fun followDevices() {
        host.plug(TYPE_BUILTIN_EARPIECE)
        host.audio("setCallAudioRoute", "mode" to "audio")
        val headset = host.plug(TYPE_WIRED_HEADSET)
        // Plugging and unplugging reroute without another call: the route follows to the headset
        // and back to the earpiece.
        assertEquals(TYPE_WIRED_HEADSET, host.routedType)
        host.unplug(headset)
        assertEquals(TYPE_BUILTIN_EARPIECE, host.routedType)
    }

    @Test
    fun ringForIncomingCall() {
        host.notif("startIncomingRing", "title" to "Ann", "body" to "Hi")
        val ring = host.notifications[7101]!!
        assertEquals("nyxx_call_ring_v1", ring.channelId)
        assertEquals("Ann", ring.extras.getString("android.title"))
        assertEquals("Hi", ring.extras.getString("android.text"))
        assertTrue(host.vibrating)
    }

    @Test
    fun stopRinging() {
        host.notif("startIncomingRing", "title" to "Ann")
        host.notif("stopIncomingRing")
        assertFalse(host.vibrating)
    }

    @Test
    fun callInForeground() {
        host.plug(TYPE_BUILTIN_EARPIECE)
        host.notif("startIncomingRing")
        host.notif("startCallForeground", "mode" to "audio", "speakerOn" to false)
        // The call's foreground notification takes the ring's place, so only 7102 is left, and
        // vibration stops.
        assertEquals(setOf(7102), host.notifications.keys)
        assertEquals("nyxx_call_active_v1", host.notifications[7102]!!.channelId)
        // The label names the current state: off here, since speakerOn was false.
        assertEquals("Speaker off", speakerLabel())
        assertEquals(TYPE_BUILTIN_EARPIECE, host.routedType)
        assertFalse(host.vibrating)
    }

    @Test
    fun updateCall() {
        host.notif("startCallForeground", "mode" to "audio")
        // Without speakerOn the call starts with the speaker off; the update turns it on in both
        // the button and the audio manager.
        host.notif("updateCallNotification", "mode" to "audio", "speakerOn" to true)
        assertEquals("Speaker on", speakerLabel())
        assertTrue(host.audio.isSpeakerphoneOn)
    }

    @Test
    fun endCall() {
        host.notif("startIncomingRing")
        host.notif("startCallForeground", "mode" to "audio")
        host.notif("stopCallForeground")
        assertTrue(host.notifications.isEmpty())
        assertNull(host.events.last())
        assertFalse(host.vibrating)
    }

    @Test
    fun speakerButton() {
        host.notif("startCallForeground", "mode" to "audio")
        // Tapping the button toggles the speaker, and its label then names the new state.
        host.tap("Speaker off")
        assertEquals("Speaker on", speakerLabel())
        assertTrue(host.audio.isSpeakerphoneOn)
        host.tap("Speaker on")
        assertEquals("Speaker off", speakerLabel())
        assertFalse(host.audio.isSpeakerphoneOn)
    }

    @Test
    fun pendingNotificationAction() {
        host.notif("startCallForeground", "mode" to "audio")
        host.tap("Speaker off")
        // The speaker button carries only the command, so the other three keys are null.
        val action = mapOf("nyxx_notif_cmd" to "toggle_speaker", "call_id" to null, "from_user_id" to null, "mode" to null)
        assertEquals(action, host.notif("takePendingCallAction"))
        // Taking clears the slot, so a second take returns null.
        assertNull(host.notif("takePendingCallAction"))
        host.tap("Speaker on")
        // Acknowledging clears the slot without returning the action.
        host.notif("ackCallNotifAction")
        assertNull(host.notif("takePendingCallAction"))
    }

    @Test
    fun speakerState() {
        host.notif("startCallForeground", "mode" to "audio", "speakerOn" to true)
        assertEquals(true, host.notif("getCallNotifSpeakerOn"))
        host.notif("stopCallForeground")
        // Stopping the call resets the reported speaker state to false.
        assertEquals(false, host.notif("getCallNotifSpeakerOn"))
    }

    @Test
    fun openTheApp() {
        host.notif("startIncomingRing")
        host.notif("startCallForeground")
        host.notifications[7102]!!.contentIntent.send()
        val opened = shadowOf(host.activity.application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
    }

    @Test
    fun wrongMethod() {
        // Each channel answers only its own methods, and an unknown name such as dial also gives
        // notImplemented.
        assertEquals(Host.NOT_IMPLEMENTED, host.audio("startIncomingRing"))
        assertEquals(Host.NOT_IMPLEMENTED, host.notif("getRingerMode"))
        assertEquals(Host.NOT_IMPLEMENTED, host.notif("dial"))
    }
}
