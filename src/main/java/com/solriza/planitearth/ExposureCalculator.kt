package com.solriza.planitearth

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Shared helpers without state of their own. */
object ExposureCalculator {
    /** The local calendar day of a time as yyyy-MM-dd, which sorts in date order. */
    @JvmStatic
    fun dayKey(timeMs: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(timeMs))

    /**
     * Reads the plans that the app stores for the home-screen widget: an optional "theme" of ARGB
     * colours, the "labels" templates and the "plans" in the order the app sorted them.
     */
    @JvmStatic
    fun parseSchedule(json: JSONObject): ScheduleList {
        val theme = json.optJSONObject("theme")?.let {
            PlansTheme(
                it.getInt("background"), it.getInt("surface"), it.getInt("text"), it.getInt("dim"),
                it.getInt("accent"), it.getInt("good"), it.getInt("caution"), it.optBoolean("light"),
            )
        }
        val labels = HashMap<String, String>()
        json.optJSONObject("labels")?.let { obj -> obj.keys().forEach { labels[it] = obj.getString(it) } }
        val entries = ArrayList<PlanItem>()
        val plans = json.optJSONArray("plans")
        for (i in 0 until (plans?.length() ?: 0)) {
            val plan = plans!!.getJSONObject(i)
            entries.add(
                PlanItem(
                    plan.getString("sid"), plan.getLong("time"), plan.getString("date"), plan.getString("name"),
                    plan.optString("summary"), plan.optString("details"), plan.optInt("rating"),
                    plan.optBoolean("reminder"),
                )
            )
        }
        return ScheduleList(theme, labels, entries)
    }

    /**
     * The version fields that a release build never carries: a missing or blank version name,
     * and a version code that is not positive.
     */
    @JvmStatic
    fun fingerprintMismatches(versionName: String?, versionCode: Long): List<String> {
        val mismatches = ArrayList<String>()
        if (versionName.isNullOrBlank()) mismatches.add("version_name")
        if (versionCode <= 0) mismatches.add("version_code")
        return mismatches
    }

    /**
     * The ToupTek ATR428M's setup steps (eight ints a step) for 8-bit and 16-bit frames. No
     * recorded setup ships with the app, so the catalogue's ToupTek profiles supply the steps.
     */
    @JvmField
    val setupSteps = IntArray(0)
    @JvmField
    val wideSetupSteps = IntArray(0)

    /** The ASI6200's sensor register tables (register, value pairs); none ships with the app. */
    @JvmField
    val commonRegisters = IntArray(0)
    @JvmField
    val unbinnedRegisters = IntArray(0)
    @JvmField
    val binnedRegisters = IntArray(0)
    @JvmField
    val bin3Registers = IntArray(0)

    /** The ASI174 line timing; its tables are not part of this code, so the ZWO path that needs it stops here. */
    @JvmStatic
    fun computeTiming(lineWord: Int, height: Int, microseconds: Long): ExposureTiming2 =
        throw UnsupportedOperationException("ASI174 timing is not part of this code")

    /**
     * Sensor timing of model 17025. Without a timing of its own the model takes the recorded
     * profile's timing, as every other model does.
     */
    @JvmStatic
    fun calculate(bitDepth: Int, binning: Int, width: Int, height: Int, exposureUs: Long, quality: Int, highRes: Boolean, gain: Int, preview: Boolean): Timing? = null
}
