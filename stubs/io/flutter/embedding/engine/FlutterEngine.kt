// Stand-in for the Flutter engine, which no registry here serves: it runs no Dart code and only
// holds the messenger that the app's channels are joined to.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

/**
 * The context goes unused here, unlike in Flutter's engine.
 */
class FlutterEngine(@Suppress("UNUSED_PARAMETER") context: Context) {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
