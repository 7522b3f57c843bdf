package push

import com.huawei.hms.common.ApiException
import java.util.concurrent.atomic.AtomicInteger

/** The order of owner changes sent to HMS, so only the newest one stores its owner id. */
object PushDispatch {
    val generation = AtomicInteger()

    /** A short description of a failed HMS call: its status code, else its message. */
    fun describeError(error: Exception): String {
        val cause = error.cause ?: error
        return (cause as? ApiException)?.statusCode?.toString() ?: cause.message.orEmpty()
    }
}
