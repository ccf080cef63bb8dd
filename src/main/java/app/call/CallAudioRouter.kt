/*
 * Routes call audio to an external headset, the built-in speaker or the earpiece, based on the
 * call mode and a speaker toggle kept in this object. start stores both values, registers a device
 * callback once on the main looper and applies the route, and every later device add or removal
 * re-applies it with the stored values. After each route change the Flutter event sink gets a
 * boolean and CallForegroundService is asked to refresh its call notification. stop unregisters
 * the callback, clears the state, closes the event stream and refreshes the notification once
 * more; after that applyRoute returns at once because callMode is null.
 */
package app.call

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import su.almerex.nyxx.CallForegroundService

object CallAudioRouter {
    /**
     * Null means no active call, which makes applyRoute a no-op; it is written by start and stop
     * and read by applyRoute, which also runs from device callbacks on the main looper.
     */
    @Volatile
    private var callMode: String? = null

    @Volatile
    private var speakerOn = false

    /**
     * Non-null means the callback is registered, so a repeated start only updates the state and
     * reroutes instead of registering a second callback.
     */
    private var deviceCallback: AudioDeviceCallback? = null

    @Volatile
    var eventSink: EventChannel.EventSink? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Приоритет: проводная гарнитура > USB-гарнитура > BT SCO > BLE > проводные наушники */
    private val commDeviceTypes = intArrayOf(
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
    )

    fun start(context: Context, mode: String, speakerOn: Boolean) {
        this.callMode = mode
        this.speakerOn = speakerOn
        val appCtx = context.applicationContext

        if (deviceCallback == null) {
            val am = appCtx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val cb = DeviceCallback(appCtx)
            deviceCallback = cb
            am.registerAudioDeviceCallback(cb, mainHandler)
        }

        applyRoute(appCtx)
    }

    fun stop(context: Context) {
        val appCtx = context.applicationContext

        val cb = deviceCallback
        if (cb != null) {
            val am = appCtx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // A failing unregister is ignored so the state below is still cleared.
            try { am.unregisterAudioDeviceCallback(cb) } catch (_: Exception) {}
            deviceCallback = null
        }
        callMode = null
        speakerOn = false

        if (eventSink != null) {
            // The null event and the dropping of the sink run on the main thread after any route
            // events already posted, because the handler runs posts in order.
            mainHandler.post { eventSink?.success(null); eventSink = null }
        }

        try {
            val refresh = Intent(appCtx, CallForegroundService::class.java).apply {
                action = "su.almerex.nyxx.action.REFRESH_CALL_NOTIF"
            }
            appCtx.startService(refresh)
        } catch (_: Exception) {}
    }

    private fun applyRoute(context: Context) {
        val mode = callMode ?: return
        val speaker = speakerOn
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Communication mode is set again on every apply, including applies triggered by device
        // callbacks.
        am.mode = AudioManager.MODE_IN_COMMUNICATION

        // API 31 and above pick a concrete communication device; older versions only have the
        // speakerphone flag and headset checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            when {
                // Видеозвонок — внешнее устройство, иначе спикер
                mode == "video" -> {
                    val external = findCommunicationDevice(am)
                    if (external == null) {
                        val spk = am.availableCommunicationDevices
                            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                        if (spk != null) am.setCommunicationDevice(spk)
                        else am.isSpeakerphoneOn = true
                    } else {
                        am.setCommunicationDevice(external)
                    }
                }
                // Аудио: тумблер ВКЛ — внешнее устройство, иначе спикер
                speaker -> {
                    val external = findCommunicationDevice(am)
                    if (external == null) {
                        val spk = am.availableCommunicationDevices
                            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                        if (spk != null) am.setCommunicationDevice(spk) else am.isSpeakerphoneOn = true
                    } else {
                        am.setCommunicationDevice(external)
                    }
                }
                // Аудио: тумблер ВЫКЛ — внешнее устройство, иначе трубка
                else -> {
                    val external = findCommunicationDevice(am)
                    if (external == null) {
                        val earpieceDev = am.availableCommunicationDevices
                            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                        if (earpieceDev != null) am.setCommunicationDevice(earpieceDev)
                        else am.isSpeakerphoneOn = false
                    } else {
                        am.setCommunicationDevice(external)
                    }
                }
            }
        } else {
            // A failing SCO query counts as no SCO. For example, in video mode with a wired
            // headset plugged in, hasExtOld is true and the speakerphone is turned off.
            val hasExtOld = am.isWiredHeadsetOn || try { am.isBluetoothScoOn } catch (_: Exception) { false }
            when {
                mode == "video" -> am.isSpeakerphoneOn = !hasExtOld
                speaker -> am.isSpeakerphoneOn = !hasExtOld
                else -> am.isSpeakerphoneOn = false
            }
        }

        // Уведомляем Flutter об изменении выхода
        val appCtx = context.applicationContext
        if (eventSink != null) {
            // This is true only in "audio" mode with an external device present; video mode always
            // sends false.
            val outOnSpeaker = callMode == "audio" && hasExternalCallAudio(appCtx)
            mainHandler.post { eventSink?.success(outOnSpeaker) }
        }

        // Обновляем уведомление
        try {
            val refresh = Intent(appCtx, CallForegroundService::class.java).apply {
                action = "su.almerex.nyxx.action.REFRESH_CALL_NOTIF"
            }
            appCtx.startService(refresh)
        } catch (_: Exception) {}
    }

    fun hasExternalCallAudio(context: Context): Boolean {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            findCommunicationDevice(am) != null
        } else {
            am.isWiredHeadsetOn || try { am.isBluetoothScoOn } catch (_: Exception) { false }
        }
    }

    /**
     * Checks types in priority order and returns the first device of the first type found, or
     * null. availableCommunicationDevices needs API 31, so callers only reach this behind that SDK
     * check.
     */
    private fun findCommunicationDevice(am: AudioManager): AudioDeviceInfo? {
        val devices = am.availableCommunicationDevices
        for (type in commDeviceTypes) {
            devices.firstOrNull { it.type == type }?.let { return it }
        }
        return null
    }

    /**
     * Both additions and removals re-route using the stored mode and toggle, and ignore which
     * devices changed.
     */
    private class DeviceCallback(private val appCtx: Context) : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
            applyRoute(appCtx)
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
            applyRoute(appCtx)
        }
    }
}
