/*
 * Keeps a shared, insertion-ordered table map keyed by bin plus a second key, along with a filter
 * set, and decodes model tables from catalogue JSON.
 */
package app.device2

import android.util.Log
import org.json.JSONObject

object TableCatalogue {
    val tables = LinkedHashMap<Pair<Int, Any?>, Any>()
    var filters: Set<Int> = emptySet()

    /**
     * Matches on bin alone and keeps insertion order.
     */
    fun tablesForBin(bin: Int) = tables.filterKeys { it.first == bin }.values.toList()

    /** Decodes the "tables" array of a model entry as ((bin, bits, windowed), table, profile);
     *  tables that do not decode are logged and skipped. */
    fun parseTables(json: JSONObject): ArrayList<Triple<Triple<Int, Int, Boolean>, MonoBinResult, String>> {
        val out = ArrayList<Triple<Triple<Int, Int, Boolean>, MonoBinResult, String>>()
        val arr = json.optJSONArray("tables")
        // A missing array gives zero iterations, so the !! below only runs on a non-null array.
        for (i in 0 until (arr?.length() ?: 0)) {
            val o = arr!!.optJSONObject(i) ?: continue
            // Catches the exception thrown when steps, packed or payloads is missing, and any
            // failure in the constructor.
            val t = runCatching {
                // The camelCase key wins, then the snake_case one, then -1.
                MonoBinResult(o.getInt("steps"), o.optInt("liveFrom", o.optInt("live_from", -1)),
                    o.getString("packed"), o.getString("payloads"), o.optInt("liveUntil", o.optInt("live_until", -1)))
            }.getOrNull()
            if (t == null) {
                Log.w("AstroASI", "catalogue: a table in ${json.optString("model")} would not decode; ignored")
                continue
            }
            // An entry with none of these keys gets the key (1, 8, false).
            val k = Triple(o.optInt("bin", 1), o.optInt("bits", 8), o.optBoolean("windowed", false))
            out.add(Triple(k, t, o.optString("profile", "")))
        }
        return out
    }
}
