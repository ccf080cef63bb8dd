/*
 * Joins the engine's messenger to the app: two method channels, served by CallMethodHandler
 * instances built with 0 and 1, and an event channel whose sink CallAudioRouter keeps while the
 * Dart side listens. A method sent to the other channel answers notImplemented, as JobsTest shows.
 */
package su.almerex.nyxx

import app.call.CallAudioRouter
import app.call.CallMethodHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/** Joins the call handlers and the audio-route event sink to the Dart side's channels. */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "su.almerex.nyxx/call_audio").setMethodCallHandler(CallMethodHandler(this, 0))
        MethodChannel(messenger, "su.almerex.nyxx/call_notification").setMethodCallHandler(CallMethodHandler(this, 1))
        EventChannel(messenger, "su.almerex.nyxx/call_audio_events").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                CallAudioRouter.eventSink = events
            }

            // The sink is shared state, so it is cleared here; route events stop once nobody
            // listens.
            override fun onCancel(arguments: Any?) {
                CallAudioRouter.eventSink = null
            }
        })
    }
}
