/*
 * Immutable set of work constraints compared by value. equals and hashCode cover every field, and
 * the network requirement is compared through the NetworkRequest unwrapped from its holder rather
 * than through the holder itself. A copy constructor and a no-argument default, exposed as
 * DEFAULT, build further instances.
 */
package app.bridge

import android.net.NetworkRequest
import androidx.work.NetworkType
import androidx.work.impl.utils.NetworkRequestCompat as NetworkRequestWrapper

class WorkConstraints(
    val networkRequestHolder: NetworkRequestWrapper,
    val requiredNetworkType: NetworkType,
    val requiresCharging: Boolean,
    val requiresDeviceIdle: Boolean,
    val requiresBatteryNotLow: Boolean,
    val requiresStorageNotLow: Boolean,
    val contentTriggerUpdateDelayMillis: Long,
    val contentTriggerMaxDelayMillis: Long,
    val contentUriTriggers: Set<*>,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match is required, so a subclass instance never equals a base instance.
        if (other == null || javaClass != other.javaClass) return false
        other as WorkConstraints
        val n = requiresCharging == other.requiresCharging
        val n2 = requiresDeviceIdle == other.requiresDeviceIdle
        val n3 = requiresBatteryNotLow == other.requiresBatteryNotLow
        val n4 = requiresStorageNotLow == other.requiresStorageNotLow
        val n5 = contentTriggerUpdateDelayMillis == other.contentTriggerUpdateDelayMillis
        val n6 = contentTriggerMaxDelayMillis == other.contentTriggerMaxDelayMillis
        val n7 = requiredNetworkType == other.requiredNetworkType
        val n8 = contentUriTriggers == other.contentUriTriggers
        // Two holders wrapping equal NetworkRequests compare equal, which matches hashCode hashing
        // the same unwrapped value.
        return n and (n2 and (n3 and (n4 and (n5 and (n6 and ((getNetworkRequest() == other.getNetworkRequest()) and (n7 and n8)))))))
    }

    override fun hashCode(): Int {
        var result = requiredNetworkType.hashCode()
        result = 31 * result + (if (requiresCharging) 1 else 0)
        result = 31 * result + (if (requiresDeviceIdle) 1 else 0)
        result = 31 * result + (if (requiresBatteryNotLow) 1 else 0)
        result = 31 * result + (if (requiresStorageNotLow) 1 else 0)
        val j = contentTriggerUpdateDelayMillis
        // Each long is folded by xoring its halves. For example, -1 gives 0xFFFFFFFF00000000,
        // whose low 32 bits are 0.
        result = 31 * result + (j xor (j ushr 32)).toInt()
        val k = contentTriggerMaxDelayMillis
        result = 31 * result + (k xor (k ushr 32)).toInt()
        result = 31 * result + contentUriTriggers.hashCode()
        // A null request adds 0.
        result = 31 * result + (getNetworkRequest()?.hashCode() ?: 0)
        return result
    }

    /**
     * The network request is left out of the text.
     */
    override fun toString(): String =
        "Constraints{requiredNetworkType=$requiredNetworkType, requiresCharging=$requiresCharging, requiresDeviceIdle=$requiresDeviceIdle" +
            ", requiresBatteryNotLow=$requiresBatteryNotLow, requiresStorageNotLow=$requiresStorageNotLow, contentTriggerUpdateDelayMillis=" +
            "$contentTriggerUpdateDelayMillis, contentTriggerMaxDelayMillis=$contentTriggerMaxDelayMillis, contentUriTriggers=$contentUriTriggers, }"

    /**
     * Unchecked cast of the wrapped value; it is null when no request is set.
     */
    fun getNetworkRequest(): NetworkRequest? = this.networkRequestHolder.networkRequest as NetworkRequest?

    fun hasContentUriTriggers(): Boolean =
        !this.contentUriTriggers.isEmpty()

    /**
     * Passes the same holder and trigger-set references as other rather than building new ones.
     */
    constructor(other: WorkConstraints) : this(other.networkRequestHolder, other.requiredNetworkType, other.requiresCharging, other.requiresDeviceIdle, other.requiresBatteryNotLow, other.requiresStorageNotLow, other.contentTriggerUpdateDelayMillis, other.contentTriggerMaxDelayMillis, other.contentUriTriggers)

    companion object {
        @JvmField val DEFAULT: WorkConstraints = WorkConstraints()
    }

    /**
     * Default: no network requirement, no device conditions, -1 for both content-trigger delays,
     * and no URI triggers.
     */
    constructor() : this(NetworkRequestWrapper(null), NetworkType.NOT_REQUIRED, false, false, false, false, -1L, -1L, emptySet<Any?>())
}
