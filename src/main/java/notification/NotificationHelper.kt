/*
 * Asks CallForegroundService to start ringing for an incoming call, and passes the caller's title
 * and body as intent extras.
 */
package notification

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import su.almerex.nyxx.CallForegroundService

object NotificationHelper {

    /** START_RING goes foreground at once, so the service is started as a foreground service. */
    fun startIncomingRing(context: Context, title: String?, body: String?) {
        val svc = Intent(context, CallForegroundService::class.java).apply {
            action = "su.almerex.nyxx.action.START_RING"
            // Null or blank text is passed as it is; RulesTest shows that the ring notification
            // then shows default text.
            putExtra("title", title)
            putExtra("body", body)
        }
        ContextCompat.startForegroundService(context, svc)
    }
}
