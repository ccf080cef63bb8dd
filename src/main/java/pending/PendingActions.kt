/*
 * One shared slot: each action that CallActionReceiver stores replaces the one before it.
 */
package pending

/** The call-notification action kept until the Dart side takes or acknowledges it. */
object PendingActions {
    @Volatile
    var actions: Map<String, String?>? = null
}
