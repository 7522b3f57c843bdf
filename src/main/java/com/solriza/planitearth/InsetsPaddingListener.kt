/*
 * Pads a view by the system bar insets plus fixed margins: 20 dp at the sides, and 16 dp below the
 * top bar and above the bottom bar. API 30 and later read systemBars insets, while older releases
 * use the legacy window insets, and the insets are passed on unconsumed.
 */
package com.solriza.planitearth

import android.os.Build
import android.view.View
import android.view.WindowInsets

class InsetsPaddingListener(val activity: PrivacyConsentActivity) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        val flags = PrivacyConsentActivity.DEFAULT_FLAGS
        val sdk = Build.VERSION.SDK_INT
        val statusBar: Int = if (sdk >= 30) insets.getInsets(WindowInsets.Type.systemBars()).top else insets.systemWindowInsetTop
        val navBar: Int = if (sdk >= 30) insets.getInsets(WindowInsets.Type.systemBars()).bottom else insets.systemWindowInsetBottom
        view.setPadding(
            activity.dpToPx(20),
            statusBar + activity.dpToPx(16),
            activity.dpToPx(20),
            navBar + activity.dpToPx(16)
        )
        return insets
    }
}
