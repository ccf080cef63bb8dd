/*
 * Records every notification action as a map in PendingActions, replacing whatever was there. For
 * a speaker toggle it also starts CallForegroundService, which changes the route and the button.
 */
package su.almerex.nyxx

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import pending.PendingActions

/** Receives the active-call notification's actions and keeps the last one for the Dart side. */
class CallActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val cmd = intent.getStringExtra("nyxx_notif_cmd")
        // Missing extras become null values, so the map always has these four keys; a speaker tap
        // carries only the command.
        PendingActions.actions = mapOf(
            "nyxx_notif_cmd" to cmd,
            "call_id" to intent.getStringExtra("call_id"),
            "from_user_id" to intent.getStringExtra("from_user_id"),
            "mode" to intent.getStringExtra("mode"),
        )
        if (cmd == "toggle_speaker") {
            context.startService(Intent(context, CallForegroundService::class.java).apply {
                action = "su.almerex.nyxx.action.NOTIF_TOGGLE_SPEAKER"
            })
        }
    }
}
