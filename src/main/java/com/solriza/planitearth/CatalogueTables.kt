/*
 * Keeps decoded catalogue tables keyed by a model id and a string, and parses table lists out of
 * catalogue JSON. parseTables does not touch the shared map, so callers store its output
 * themselves.
 */
package com.solriza.planitearth

import android.util.Log

import org.json.JSONObject

object CatalogueTables {
    /**
     * LinkedHashMap keeps insertion order, so tablesForModelId returns tables in the order they
     * were added.
     */
    @JvmField
    val byDevice = LinkedHashMap<Pair<Int, Int>, JSONObject>()
    @JvmField
    var ignoredBuiltIns: List<Pair<Int, Int>> = emptyList()

    /** Every table whose key has [modelId] as its first element. */
    fun tablesForModelId(modelId: Int): List<JSONObject> =
        byDevice.filterKeys { it.first == modelId }.values.toList()

    /** Parse [json]["tables"]; entries that are not objects are skipped, ones that fail to decode are logged and skipped. */
    fun parseTables(
        json: JSONObject
    ): ArrayList<Triple<Triple<Int, Int, Boolean>, CommandScript, String>> {
        val out =
            ArrayList<Triple<Triple<Int, Int, Boolean>, CommandScript, String>>()

        // A missing "tables" key, or one that is not an array, yields an empty list.
        val arr = json.optJSONArray("tables") ?: return out
        for (ti in 0 until arr.length()) {
            val t = arr.optJSONObject(ti) ?: continue
            val table =
                runCatching {
                    CommandScript(
                        stepCount = t.getInt("steps"),
                        revision = t.optInt("liveFrom", t.optInt("live_from", -1)),
                        flags = t.optInt("liveUntil", t.optInt("live_until", -1)),
                        stepDataBase64 = t.getString("packed"),
                        payloadDataBase64 = t.getString("payloads"),
                    )
                }
                    .getOrElse {
                        Log.w(
                            "PlanItASI",
                            "catalogue: a table in ${json.optString("model")} would not decode; ignored"
                        )
                        null
                    }
                    ?: continue

            // The inner triple holds bin, bits and windowed, defaulting to 1, 8 and false, and the
            // profile defaults to an empty string.
            out +=
                Triple(
                    Triple(
                        t.optInt("bin", 1),
                        t.optInt("bits", 8),
                        t.optBoolean("windowed", false),
                    ),
                    table,
                    t.optString("profile", ""),
                )
        }
        return out
    }
}
