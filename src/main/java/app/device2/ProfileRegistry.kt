/*
 * Holds camera profiles keyed by vendor and product id and turns profile JSON texts into validated
 * CameraModel entries. parseProfiles checks every field of each text, builds a model, and keeps
 * one model per id by highest revision. It drops ids whose texts disagree at the same revision.
 * lookupProfile then chooses between a built-in and a loaded profile for a device. Both maps are
 * volatile, so a reader on another thread sees the latest assigned map.
 */
package app.device2

import org.json.JSONObject

object ProfileRegistry {
    @Volatile
    var builtInProfiles: Map<Pair<Int, Int>, CameraModel> = emptyMap()
    /**
     * Starts as the same empty map that builtInProfiles holds when the object is created.
     */
    @Volatile
    var loadedProfiles: Map<Pair<Int, Int>, CameraModel> = builtInProfiles

    fun lookupProfile(vendor: Int, product: Int): CameraModel? {
        val key = Pair(vendor, product)
        val stored = builtInProfiles[key]
        val built = if (key in JsonResources.blockedBuiltIns) null else stored
        val loaded = loadedProfiles[key]
        // The loaded profile wins ties; e.g. a built-in revision 3 beats a loaded revision 2 but
        // not a loaded revision 3, and a blocked built-in never beats a loaded profile.
        return if (loaded == null || loaded.revision < (built?.revision ?: 0)) built else loaded
    }

    fun parseProfiles(texts: List<String>): LinkedHashMap<Pair<Int, Int>, CameraModel> {
        val parsed = linkedMapOf<Pair<Int, Int>, CameraModel>()
        val conflicts = linkedSetOf<Pair<Int, Int>>()
        texts.forEach { text ->
            runCatching {
                require(text.length <= 16_000_000)
                val root = JSONObject(text)
                // Calls whose result is discarded act only as range checks; for example, schema
                // must be exactly 5.
                readLongInRange("schema", 5L, 5L, root)
                require(root.getString("driverKind") == "parameter_program_v1")
                readLongInRange("vendor", 1L, 65_535L, root)
                readLongInRange("product", 1L, 65_535L, root)
                readLongInRange("revision", 1L, Int.MAX_VALUE.toLong(), root)
                readLongInRange("endpoint", 0x81L, 0x8FL, root)
                root.getBoolean("packetStream")
                require(!root.getString("model").isBlank() && root.getString("model").length <= 128)
                val sensor = root.getJSONObject("sensor")
                // The pixel count has its own cap, so 16384 by 16384 (about 268 million) fails
                // although each side is in range.
                require(readLongInRange("width", 1L, 16_384L, sensor) * readLongInRange("height", 1L, 16_384L, sensor) <= 100_000_000L)
                readLongInRange("bits", 8L, 16L, sensor)
                require(sensor.getInt("serColorId") in arrayOf(0, 8, 9, 10, 11))
                val pixel = sensor.getDouble("pixelUm")
                require(pixel.isFinite() && pixel in 0.1..100.0)
                val capabilities = root.getJSONObject("capabilities")
                val minimumExposure = readLongInRange("minExposureUs", 1L, 86_400_000_000L, capabilities)
                // The minimum exposure just read is the lower bound here; maxOffset likewise
                // bounds initialOffset.
                readLongInRange("maxExposureUs", minimumExposure, 86_400_000_000L, capabilities)
                readLongInRange("maxGain", 0L, 65_535L, capabilities)
                val maxOffset = readLongInRange("maxOffset", 0L, 65_535L, capabilities)
                readLongInRange("initialOffset", 0L, maxOffset, capabilities)
                arrayOf("offset", "monoBin", "positionable", "windowable", "tunableLink", "frameLimit", "hostFrameLimit", "cooled").forEach {
                    capabilities.getBoolean(it)
                }
                if (capabilities.has("preserveFirstFrame")) {
                    require(capabilities.get("preserveFirstFrame") is Boolean)
                }
                // No list may hold duplicates. depths allows only 8 and 16, and the others only 1
                // to 4. bins and depths must be non-empty, while hardwareBins and raw16Bins may be
                // empty.
                arrayOf("bins", "hardwareBins", "depths", "raw16Bins").forEach { name ->
                    val values = capabilities.getJSONArray(name).let { array -> List(array.length()) { array.getInt(it) } }
                    require(values.size == values.distinct().size)
                    if (values.isNotEmpty()) {
                        val allowed = if (name == "depths") listOf(8, 16) else listOf(1, 2, 3, 4)
                        require(values.all { it in allowed })
                    }
                    require(name !in listOf("bins", "depths") || values.isNotEmpty())
                }
                val widthMap = capabilities.getJSONObject("widthBlocksByBin")
                val bins = capabilities.getJSONArray("bins")
                (0 until bins.length()).forEach {
                    // Each bin is looked up as a string key, so bin 2 needs a "2" entry between 1
                    // and 64.
                    readLongInRange(bins.getInt(it).toString(), 1L, 64L, widthMap)
                }
                val bandwidthChoices = capabilities.getJSONArray("bandwidthChoices")
                require(bandwidthChoices.length() in 1..100)
                (0 until bandwidthChoices.length()).forEach {
                    // Rejects fractions: 40.5 reads as 40 through getInt, which differs from 40.5.
                    require(bandwidthChoices.getDouble(it) == bandwidthChoices.getInt(it).toDouble())
                    require(bandwidthChoices.getInt(it) in 1..100)
                }
                val bandwidthDepths = capabilities.getJSONArray("bandwidthDepths")
                (0 until bandwidthDepths.length()).forEach {
                    require(bandwidthDepths.getInt(it) in arrayOf(8, 16))
                }
                val pixels = root.getJSONObject("pixels")
                require(pixels.getString("marker") in arrayOf("paired_words", "header_trailer"))
                require(pixels.getString("binning") in arrayOf("mono", "bayer", "bayer_edge"))
                require(pixels.getString("colorOutput") in arrayOf("zwo", "player_one"))
                readLongInRange("headerBytes", 0L, 64L, pixels)
                readLongInRange("trailerBytes", 0L, 64L, pixels)
                readLongInRange("repairRows", 0L, 2L, pixels)
                pixels.getBoolean("raw8Sum")
                val evidence = root.getJSONObject("evidence")
                require(evidence.getString("level") in arrayOf("sdk", "hardware"))
                require(evidence.getString("sdkSha256").matches(Regex("[0-9a-f]{64}")))
                val program = root.getJSONObject("program")
                ProtocolConstants.validateProgram(program)
                val procedures = program.getJSONObject("procedures")
                arrayOf("validate", "initialize", "configure", "apply", "start", "stop", "abort", "restart", "frame").forEach {
                    require(procedures.has(it)) { "missing $it" }
                }
                // checkModes runs on the new model before it can be kept.
                CameraModel(root).also(CameraModel::checkModes)
            }.getOrNull()?.let { model ->
                val current = parsed[model.usbId()]
                // A higher revision replaces the stored model and clears any earlier conflict for
                // its id; a lower revision, or an identical text at the same revision, is ignored.
                if (current == null || model.revision > current.revision) {
                    parsed[model.usbId()] = model
                    conflicts.remove(model.usbId())
                } else if (model.revision == current.revision && model.json.toString() != current.json.toString()) {
                    // Same revision with different content: drop the id entirely.
                    conflicts += model.usbId()
                }
            }
        }
        // Conflicting ids are removed only after all texts are read, and the surviving ids keep
        // their first-seen order.
        return parsed.filterTo(LinkedHashMap()) { it.key !in conflicts }
    }
}
