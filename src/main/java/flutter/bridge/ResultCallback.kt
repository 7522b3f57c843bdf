/*
 * Adapts several callback interfaces onto one Flutter MethodChannel.Result. A location is answered
 * as a success map, while an ApiError or a task failure becomes a channel error. Completed tasks
 * passed to g are reported in a way chosen by kind.
 */
package flutter.bridge

import android.location.Location
import callback.ApiError
import callback.LocationCallback
import channel.ApkDownloadChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin
import m5.d_2
import m5.e_2
import m5.j_2
import settings.ExposureSetting

class ResultCallback(
    private val kind: Int,
    private val result: MethodChannel.Result,
) : LocationCallback, ApkDownloadChannel, d_2, e_2 {
    override fun onSuccess(location: Location) {
        result.success(ExposureSetting.toMap(location))
    }

    /**
     * Both branches send the same error, with the ApiError's string form as the code and its
     * description as the message.
     */
    override fun onError(error: ApiError) = when (kind) {
        1 -> result.error(error.toString(), error.description, null)
        else -> result.error(error.toString(), error.description, null)
    }

    // kind selects how a completed task is reported back to the channel.
    override fun g(task: j_2<*>) {
        when (kind) {
            4 -> FlutterFirebaseCrashlyticsPlugin.c(result, task)
            7 -> {
                // With kind 7 an unsuccessful task still answers success, carrying false. Kinds
                // other than 4 and 7 answer null.
                if (task.isSuccessful) {
                    result.success(true)
                } else {
                    result.success(false)
                }
            }
            else -> result.success(null)
        }
    }

    override fun onFailure(e: Exception) {
        // The exception message may be null, in which case the error has no message.
        result.error("TASK_FAILURE", e.message, null)
    }
}
