/*
 * Runs a foreground service that first rings for an incoming call and then keeps an ongoing-call
 * notification, driven by the action string of each intent handed to onStartCommand. START_RING
 * posts notification 7101 and plays the default ringtone, vibration or both according to the
 * ringer mode. START_CALL stops the ringing, routes audio through CallAudioRouter and makes
 * notification 7102 the foreground one. UPDATE, REFRESH and toggle actions rebuild 7102 from the
 * audioMode, speakerOn and callActive fields, which carry state from one command to the next.
 * STOP_ALL tears everything down, and the notification channels are created in onCreate, which
 * runs before any command is handled.
 */
package su.almerex.nyxx

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import app.call.CallAudioRouter

class CallForegroundService : Service() {

    companion object {
        @Volatile
        private var speakerActive: Boolean = false

        @JvmStatic
        fun isSpeakerOnForActiveCall(): Boolean = speakerActive
    }

    /**
     * Non-null only while a looping ringtone is playing in normal ringer mode;
     * stopRingAndVibration stops and releases it.
     */
    private var ringtonePlayer: MediaPlayer? = null
    /**
     * True from START_CALL until STOP_ALL or the next START_RING; it gates showCallNotification,
     * the companion flag update and the speaker toggle.
     */
    private var callActive = false

    private var speakerOn = false

    /**
     * Only the value "audio" allows the speaker button and toggle; any other value arrives through
     * the "mode" extra.
     */
    private var audioMode = "audio"

    private fun buildCallNotification(): NotificationCompat.Builder {
        val channelId = "nyxx_call_active_v1"
        val b = NotificationCompat.Builder(this, channelId)
            .setContentTitle(getString(R.string.nyxx_active_call_content_title))
            .setContentText(getString(R.string.nyxx_active_call_content_text))
            .setSmallIcon(R.drawable.ic_stat_nyxx)
            .setContentIntent(createContentIntent())
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)

        // The speaker action is offered only for audio mode when CallAudioRouter reports no
        // external call audio, the same condition NOTIF_TOGGLE_SPEAKER checks before acting.
        if (audioMode == "audio" && !CallAudioRouter.hasExternalCallAudio(this)) {
            val label = if (speakerOn) getString(R.string.nyxx_call_speaker_button_on) else getString(R.string.nyxx_call_speaker_button_off)
            val toggleSpeaker = Intent(this, CallActionReceiver::class.java).apply {
                putExtra("nyxx_notif_cmd", "toggle_speaker")
                // These keys are put with null values, so the broadcast carries them with no
                // content.
                putExtra("call_id", null as String?)
                putExtra("from_user_id", null as String?)
                putExtra("mode", null as String?)
            }
            // Fixed request code 9104 plus FLAG_UPDATE_CURRENT means each rebuild updates the same
            // PendingIntent instead of creating another; Android 12 and later require an explicit
            // mutability flag.
            val pi = PendingIntent.getBroadcast(
                this, 9104, toggleSpeaker,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0)
            )
            // Only the label tracks speakerOn; the icon stays the same in both states.
            b.addAction(R.drawable.xui_ic_speaker_on, label, pi)
        }

        return b
    }

    private fun createContentIntent(): PendingIntent {
        // Uses the package's launcher intent and falls back to MainActivity when there is none.
        var launch = packageManager.getLaunchIntentForPackage(packageName)
        if (launch == null) launch = Intent(this, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP brings back an existing activity instance instead of stacking
        // a new one.
        launch.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        return PendingIntent.getActivity(
            this, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0)
        )
    }

    private fun showCallNotification() {
        // Without an active call this does nothing, so REFRESH or UPDATE before START_CALL posts
        // no notification.
        if (!callActive) return

        val notif = buildCallNotification()
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Reusing ID 7102 replaces the current active-call notification in place; from Android
            // 10 the phone-call service type is declared.
            startForeground(7102, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        } else {
            startForeground(7102, notif)
        }
    }

    private fun vibrateRingPattern() {
        val v = (getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator) ?: return
        // Waits 0 ms, vibrates 900 ms, pauses 400 ms; repeat index 0 loops the pattern until the
        // vibrator is cancelled.
        val pattern = longArrayOf(0, 900, 400)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createWaveform(pattern, 0))
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(pattern, 0)
        }
    }

    private fun stopRingAndVibration() {
        // stop() can throw when the player never reached a playable state, so it is ignored and
        // release still runs.
        try {
            ringtonePlayer?.stop()
        } catch (_: Exception) {
        }
        ringtonePlayer?.release()
        ringtonePlayer = null

        (getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.cancel()
    }

    override fun onCreate() {
        super.onCreate()

        // If the manager is unavailable, no channels are created.
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ringChannel = NotificationChannel(
                "nyxx_call_ring_v1",
                "Incoming calls",
                NotificationManager.IMPORTANCE_MAX
            ).apply {
                // The ring channel itself plays no sound because the service plays the ringtone
                // with its own MediaPlayer.
                setSound(
                    null,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                enableVibration(true)
                setShowBadge(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            mgr.createNotificationChannel(ringChannel)

            // The active-call channel has neither sound nor vibration, so updates to 7102 stay
            // silent.
            val activeChannel = NotificationChannel(
                "nyxx_call_active_v1",
                "Active call",
                NotificationManager.IMPORTANCE_MAX
            ).apply {
                setSound(null, null)
                enableVibration(false)
                setShowBadge(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            mgr.createNotificationChannel(activeChannel)
        }
    }

    override fun onDestroy() {
        stopRingAndVibration()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or one without an action is ignored, and START_NOT_STICKY keeps the system
        // from restarting the service later.
        val action = intent?.action ?: return START_NOT_STICKY

        when (action) {

            "su.almerex.nyxx.action.REFRESH_CALL_NOTIF" -> {
                if (callActive) showCallNotification()
            }

            "su.almerex.nyxx.action.START_RING" -> {
                val title = intent.getStringExtra("title")
                val body = intent.getStringExtra("body")

                // Clears any earlier ringing and ends the active-call state, so a new ring during
                // a call drops it.
                stopRingAndVibration()
                callActive = false

                val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // The ringer mode is read once; in silent mode the notification is posted with
                // neither ringtone nor vibration.
                val mode = am.ringerMode


                // Null or blank extras fall back to fixed English text.
                val displayTitle = title?.takeIf { it.isNotBlank() } ?: "Incoming NYXX call"
                val displayBody = body?.takeIf { it.isNotBlank() } ?: "Tap to open"

                val n = NotificationCompat.Builder(this, "nyxx_call_ring_v1")
                    .setContentTitle(displayTitle)
                    .setContentText(displayBody)
                    .setSmallIcon(R.drawable.ic_stat_nyxx)
                    .setContentIntent(createContentIntent())
                    .setOngoing(true)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .build()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Ringing uses ID 7101, separate from the active call's 7102.
                    startForeground(7101, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
                } else {
                    startForeground(7101, n)
                }

                if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                    vibrateRingPattern()
                } else if (mode == AudioManager.RINGER_MODE_NORMAL) {
                    // If any step of player setup throws, the partial player is released and
                    // vibration still starts below.
                    try {
                        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                        ringtonePlayer = MediaPlayer()
                        ringtonePlayer?.apply {
                            setAudioAttributes(
                                AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build()
                            )
                            setDataSource(this@CallForegroundService, uri)
                            // Looping keeps the ringtone going until STOP_RING, START_CALL or
                            // STOP_ALL stops it.
                            isLooping = true
                            prepare()
                            start()
                        }
                    } catch (_: Exception) {
                        ringtonePlayer?.release()
                        ringtonePlayer = null
                    }

                    // In normal mode the phone both rings and vibrates.
                    vibrateRingPattern()
                }
            }

            "su.almerex.nyxx.action.STOP_RING" -> {
                stopRingAndVibration()
            }

            "su.almerex.nyxx.action.START_CALL" -> {
                // Missing extras default to "audio" mode with the speaker off.
                audioMode = intent.getStringExtra("mode") ?: "audio"
                speakerOn = intent.getBooleanExtra("speaker_on", false)
                stopRingAndVibration()
                callActive = true
                speakerActive = speakerOn
                CallAudioRouter.start(applicationContext, audioMode, speakerOn)

                // This builds the same notification showCallNotification would, since callActive
                // is now true.
                val notif = buildCallNotification()
                    .build()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(7102, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
                } else {
                    startForeground(7102, notif)
                }
            }

            "su.almerex.nyxx.action.UPDATE_CALL_NOTIF" -> {
                // Missing extras keep the previous values, e.g. an intent carrying only
                // speaker_on=true leaves audioMode unchanged.
                audioMode = intent.getStringExtra("mode") ?: audioMode
                speakerOn = intent.getBooleanExtra("speaker_on", speakerOn)
                CallAudioRouter.start(applicationContext, audioMode, speakerOn)
                showCallNotification()
                // The shared flag is updated only during an active call, even though routing was
                // applied above regardless.
                if (callActive) speakerActive = speakerOn
            }

            "su.almerex.nyxx.action.NOTIF_TOGGLE_SPEAKER" -> {
                // Example: speakerOn false becomes true, routing is reapplied, and the rebuilt
                // notification shows the "on" label.
                if (callActive && audioMode == "audio" && !CallAudioRouter.hasExternalCallAudio(applicationContext)) {
                    speakerOn = !speakerOn
                    CallAudioRouter.start(applicationContext, audioMode, speakerOn)
                    speakerActive = speakerOn
                    showCallNotification()
                }
            }

            "su.almerex.nyxx.action.STOP_ALL" -> {
                stopRingAndVibration()
                callActive = false
                speakerActive = false
                CallAudioRouter.stop(applicationContext)
                // Removes the notification with the foreground state; stopSelf then leads to
                // onDestroy, which stops ringing again.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }

        return START_NOT_STICKY
    }

    /**
     * Binding is not supported; the service is only started with intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
