/*
 * Reads the top and bottom system bar sizes when the view system delivers new insets. It uses the
 * typed insets API on Android R and later, and the deprecated fields before that.
 */
package app.device2

import android.os.Build
import android.view.WindowInsets
import com.solriza.planitearth.PrivacyConsentActivity

/** Pads the consent screen by the system bar insets. */
class ConsentInsetsListener(
    val activity: PrivacyConsentActivity,
) : android.view.View.OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(view: android.view.View, insets: WindowInsets): WindowInsets {
        val top: Int
        val bottom: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val systemBars = insets.getInsets(WindowInsets.Type.systemBars())
            top = systemBars.top
            bottom = systemBars.bottom
        } else {
            @Suppress("DEPRECATION")
            top = insets.systemWindowInsetTop
            @Suppress("DEPRECATION")
            bottom = insets.systemWindowInsetBottom
        }
        // Horizontal padding is a fixed 20 dp; vertically, 16 dp is added to each bar.
        view.setPadding(
            activity.dpToPx(20),
            top + activity.dpToPx(16),
            activity.dpToPx(20),
            bottom + activity.dpToPx(16),
        )
        // The insets are returned unconsumed, so child views still receive them.
        return insets
    }
}
