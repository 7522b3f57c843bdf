package reply

import io.flutter.plugin.common.MethodChannel

/** Answers an owner change on the main thread: 1 nothing to change, 2 done, 3 failed. */
class PushReply(private val kind: Int, private val result: MethodChannel.Result) : Runnable {
    override fun run() {
        if (kind == 3) result.error("hms_profile_failed", "The HMS profile could not be bound", null)
        else result.success(null)
    }
}
