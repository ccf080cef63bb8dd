/*
 * Handles Flutter method-channel calls for one of two channels, selected by the constructor value:
 * 0 for call audio routing, any other value for ringing and call-notification control. Audio
 * methods go to CallAudioRouter and AudioManager. Notification methods mostly send action intents
 * to CallForegroundService, or read and clear PendingActions. Each recognised method answers with
 * success, and unknown names get notImplemented.
 */
package app.call

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import notification.NotificationHelper
import pending.PendingActions
import su.almerex.nyxx.CallForegroundService
import su.almerex.nyxx.MainActivity

class CallMethodHandler(
    private val activity: MainActivity,
    // 0 — канал аудиомаршрута, иначе — канал уведомлений звонка
    private val channel: Int,
) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (channel == 0) {
            when (call.method) {
                "setCallAudioRoute" -> {
                    // A missing mode defaults to "audio" and a missing speakerOn defaults to
                    // false.
                    CallAudioRouter.start(
                        activity,
                        call.argument<String>("mode") ?: "audio",
                        call.argument<Boolean>("speakerOn") ?: false,
                    )
                    result.success(null)
                }
                "resetCallAudio" -> {
                    // The router stops first, so its device callback can no longer re-apply a
                    // route after the reset below.
                    CallAudioRouter.stop(activity)
                    val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        am.clearCommunicationDevice()
                    }
                    am.isSpeakerphoneOn = false
                    // Restoring normal mode comes last, after the communication device and
                    // speakerphone are released.
                    am.mode = AudioManager.MODE_NORMAL
                    result.success(null)
                }
                "getRingerMode" -> {
                    val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    // The raw AudioManager ringer mode integer is returned.
                    result.success(am.ringerMode)
                }
                "getExternalCallAudioPresent" -> {
                    result.success(CallAudioRouter.hasExternalCallAudio(activity))
                }
                else -> result.notImplemented()
            }
        } else {
            when (call.method) {
                "startIncomingRing" -> {
                    // Title and body are passed through even when absent, so they may be null.
                    NotificationHelper.startIncomingRing(activity, call.argument("title"), call.argument("body"))
                    result.success(null)
                }
                "stopIncomingRing" -> {
                    // Ringing stops through a service action, not through NotificationHelper.
                    activity.startService(Intent(activity, CallForegroundService::class.java).apply {
                        action = "su.almerex.nyxx.action.STOP_RING"
                    })
                    result.success(null)
                }
                "startCallForeground" -> {
                    val mode = call.argument<String>("mode") ?: "audio"
                    val speakerOn = call.argument<Boolean>("speakerOn") ?: false
                    val svc = Intent(activity, CallForegroundService::class.java).apply {
                        action = "su.almerex.nyxx.action.START_CALL"
                        putExtra("mode", mode)
                        putExtra("speaker_on", speakerOn)
                    }
                    // On Android O and above, a start from the background must use
                    // startForegroundService, and the service then has to enter the foreground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextCompat.startForegroundService(activity, svc)
                    else activity.startService(svc)
                    result.success(null)
                }
                "updateCallNotification" -> {
                    val mode = call.argument<String>("mode") ?: "audio"
                    val speakerOn = call.argument<Boolean>("speakerOn") ?: false
                    activity.startService(Intent(activity, CallForegroundService::class.java).apply {
                        // It uses the same extra keys as START_CALL, but a plain startService.
                        action = "su.almerex.nyxx.action.UPDATE_CALL_NOTIF"
                        putExtra("mode", mode)
                        putExtra("speaker_on", speakerOn)
                    })
                    result.success(null)
                }
                "stopCallForeground" -> {
                    activity.startService(Intent(activity, CallForegroundService::class.java).apply {
                        action = "su.almerex.nyxx.action.STOP_ALL"
                    })
                    result.success(null)
                }
                "takePendingCallAction" -> {
                    // Read-and-clear: a second call before new actions arrive returns null.
                    val pending = PendingActions.actions
                    PendingActions.actions = null
                    result.success(pending)
                }
                "ackCallNotifAction" -> {
                    // Clears the pending actions without returning them.
                    PendingActions.actions = null
                    result.success(null)
                }
                "getCallNotifSpeakerOn" -> {
                    // Reads the speaker state that the service holds for the active call.
                    result.success(CallForegroundService.isSpeakerOnForActiveCall())
                }
                else -> result.notImplemented()
            }
        }
    }
}
