/*
 * Shows the privacy statement and gates MainActivity behind a stored consent flag. onCreate
 * forwards at once when the flag is already set, otherwise builds its layout in code and starts a
 * background thread that works on the body text view. Accept stores the flag and forwards, and
 * decline just finishes. onNewIntent rechecks the flag. fetchPrivacyPolicy downloads a
 * language-specific page over HTTPS and accepts it only with status 200 and both h1 and h2 tags,
 * while loadLocalPolicy reads the matching bundled asset.
 */
package com.solriza.planitearth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection

/**
 * Shows the privacy statement and asks for consent before opening [MainActivity].
 */
open class PrivacyConsentActivity : Activity() {

	final override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// With consent already stored, no views are built and the activity finishes after
		// forwarding.
		if (getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
				.getBoolean("flutter.privacy_accepted", false)
		) {
			goToMain()
			return
		}

		val root = LinearLayout(this)
		root.orientation = LinearLayout.VERTICAL
		root.setBackgroundColor(0xFFFAFAFA.toInt())
		root.setOnApplyWindowInsetsListener(InsetsPaddingListener(this))
		root.addView(
			TextView(this).apply {
				text = getString(R.string.privacy_title)
				textSize = 22f
				setTextColor(0xFF1D2129.toInt())
				setPadding(0, 0, 0, dpToPx(12))
			},
		)

		val body = TextView(this).apply {
			id = R.id.privacy_policy_text
			textSize = 16f
			setTextColor(0xFF1D2129.toInt())
			movementMethod = LinkMovementMethod.getInstance()
			text = getString(R.string.privacy_loading)
		}
		// Full width, zero height and weight 1, so the scrolling text takes whatever height the
		// other rows leave.
		root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))

		root.addView(
			TextView(this).apply {
				text = getString(R.string.privacy_body)
				textSize = 14f
				setTextColor(0xFF1D2129.toInt())
				setPadding(0, dpToPx(12), 0, dpToPx(8))
			},
		)

		val actions = LinearLayout(this)
		actions.gravity = Gravity.END
		actions.addView(
			Button(this).apply {
				id = R.id.privacy_cancel_button
				text = getString(R.string.privacy_decline)
				setOnClickListener { finish() }
			},
			LinearLayout.LayoutParams(0, -2, 1f),
		)
		actions.addView(
			Button(this).apply {
				id = R.id.accept_button
				text = getString(R.string.privacy_agree)
				// Starts disabled; it is enabled once the policy text is shown.
				isEnabled = false
				setOnClickListener { getSharedPreferences(
					"FlutterSharedPreferences",
					MODE_PRIVATE,
				).edit().putBoolean("flutter.privacy_accepted", true).apply(); goToMain() }
			},
			LinearLayout.LayoutParams(0, -2, 1f),
		)
		root.addView(actions)
		setContentView(root)
		// Triggers the insets listener so padding applies before the first layout.
		root.requestApplyInsets()
		Thread(
			WorkerTask(
				MultiTaskCallable(this, body, 9),
				6
			)
		).apply { name = "privacy-policy-load"; start() }
	}

	/**
	 * Stores the new intent so goToMain forwards the latest one.
	 */
	final override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		setIntent(intent)
		if (getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
				.getBoolean("flutter.privacy_accepted", false)
		) {
			goToMain()
		}
	}

	/**
	 * Copies the current intent so its action and extras reach MainActivity, and CLEAR_TOP with
	 * SINGLE_TOP reuses an existing instance.
	 */
	fun goToMain() {
		startActivity(
			Intent(intent)
				.setClass(this, MainActivity::class.java)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
		)
		finish()
	}

	/**
	 * Truncates toward zero: 12 dp at density 2.75 gives 33 px.
	 */
	fun dpToPx(value: Int): Int {
		return (value * resources.displayMetrics.density).toInt()
	}

	@Throws(IOException::class)
	fun fetchPrivacyPolicy(): String {
		val language = resources.configuration.locales[0].language
		// Only the "zh" language selects the Chinese page; every other locale gets the default.
		val page = if (language == "zh") "privacy_earth_zh.html" else "privacy_earth.html"
		val connection = URL("https://www.policy-site.example/$page")
			.openConnection() as HttpsURLConnection
		try {
			connection.connectTimeout = 3000
			connection.readTimeout = 3000
			// With redirects off, any 3xx answer fails the status-200 check.
			connection.instanceFollowRedirects = false
			connection.setRequestProperty("Cache-Control", "no-cache")
			if (connection.responseCode != HttpURLConnection.HTTP_OK) {
				error("Check failed.")
			}
			val text = connection.inputStream.bufferedReader().use { it.readText() }
			// Needs "<h1" followed by a space or ">", in any case; error() throws
			// IllegalStateException, not IOException.
			if (!Pattern.compile("<h1[ >]", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(text).find()) {
				error("Check failed.")
			}
			if (!Pattern.compile("<h2[ >]", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(text).find()) {
				error("Check failed.")
			}
			return text
		} finally {
			// Runs on success and failure alike.
			connection.disconnect()
		}
	}

	@Throws(IOException::class)
	fun loadLocalPolicy(): String {
		val language = resources.configuration.locales[0].language
		val asset = if (language == "zh") {
			"privacy_earth_zh.html"
		} else {
			"privacy_earth.html"
		}
		// use closes the reader once the whole asset is read.
		return assets.open(asset).bufferedReader().use { it.readText() }
	}

	companion object {
		const val DEFAULT_FLAGS = 0
	}
}
