/*
 * Turns Dart's "signIn" call on planit/huawei_auth into the HMS account sign-in screen, set up to
 * ask for an authorization code. The Dart result is parked in pendingResult before the screen is
 * launched under request code 48219, and the activity result later has to reach it through that
 * field.
 */
package huawei

import android.app.Activity
import com.huawei.hms.support.account.AccountAuthManager
import com.huawei.hms.support.account.request.AccountAuthParams
import com.huawei.hms.support.account.request.AccountAuthParamsHelper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Huawei ID sign-in for an authorization code: "signIn" opens the HMS sign-in screen under request
 * 48219, and MainActivity.onActivityResult answers pendingResult.
 */
class HuaweiAuthBridge(val activity: Activity, messenger: BinaryMessenger) : MethodChannel.MethodCallHandler {
    /**
     * The channel name has to match the one the Dart side opens, or signIn calls never arrive
     * here.
     */
    val channel = MethodChannel(messenger, "planit/huawei_auth")
    /**
     * Set from the moment the sign-in screen is launched; while it is non-null, every further
     * signIn is refused with huawei_busy.
     */
    var pendingResult: MethodChannel.Result? = null

    init {
        // The handler is registered in the constructor, so calls are answered as soon as the
        // bridge exists.
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any other method gets notImplemented, which Dart sees as a missing-plugin error rather
        // than a call that never returns.
        if (call.method != "signIn") return result.notImplemented()
        if (pendingResult != null) return result.error("huawei_busy", "A Huawei sign-in is already in progress", null)
        try {
            val params = AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                .setAuthorizationCode()
                .createParams()
            // The result is stored before the launch so an activity result can find it. If
            // building the params or launching throws, the field is cleared and the error
            // reported, which leaves the bridge free for a new attempt.
            pendingResult = result
            activity.startActivityForResult(AccountAuthManager.getService(activity, params).signInIntent, 48219)
        } catch (error: Exception) {
            pendingResult = null
            result.error("huawei_failed", error.message, null)
        }
    }
}
