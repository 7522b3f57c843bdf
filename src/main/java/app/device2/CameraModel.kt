/*
 * Wraps a JSON camera description, reading its top-level fields once in the constructor, and turns
 * the sensor and capabilities sections into a CameraInfo. The companion's checkModes validates a
 * whole profile. It first walks every procedure reachable from "validate" through
 * collectProcedures, which rejects operations other than branch, call, set and require. It then
 * runs "validate" through one ProtocolConstants instance for each advertised bin and depth. The
 * resolved values are checked by building a FrameFilter and by range checks in requireInt.
 */
package app.device2

import org.json.JSONArray
import org.json.JSONObject

/**
 * Camera profile read from a JSON description: USB identity, sensor, capabilities, pixel layout
 * and control program.
 */
class CameraModel(val json: JSONObject) {
    /**
     * Each property is read at construction, and org.json getters throw JSONException when a key
     * is missing or cannot be converted, so an incomplete profile fails when the object is built.
     */
    val vendor = json.getInt("vendor")
    val product = json.getInt("product")
    val revision = json.getInt("revision")
    val model = json.getString("model")
    val sensor = json.getJSONObject("sensor")
    val capabilities = json.getJSONObject("capabilities")
    val pixels: JSONObject = json.getJSONObject("pixels")
    val program: JSONObject = json.getJSONObject("program")
    val endpoint = json.getInt("endpoint")
    val packetStream = json.getBoolean("packetStream")

    /**
     * Only vendor and product form the pair; revision is not part of it.
     */
    fun usbId() = vendor to product

    /**
     * Color is inferred from a nonzero serColorId, and that id is also passed on; the true flag
     * and the trailing 0 and 4096 are the same for every profile.
     */
    fun toSensorModel() = CameraInfo(model, sensor.getInt("width"), sensor.getInt("height"),
        sensor.getInt("bits"), sensor.getDouble("pixelUm"), sensor.getInt("serColorId") != 0,
        true, sensor.getInt("serColorId"), capabilities.getInt("maxGain"),
        capabilities.getInt("maxOffset"), capabilities.getBoolean("offset"),
        capabilities.getInt("initialOffset"), 0, 4096)

    /**
     * Reads the capabilities object again from json and copies an integer array into a List, e.g.
     * [1,2,4] gives listOf(1,2,4); a missing array or a non-integer element throws.
     */
    fun intList(name: String) = json.getJSONObject("capabilities").getJSONArray(name)
        .let { array -> List(array.length()) { index -> array.getInt(index) } }

    companion object {
        /**
         * Depth-first walk that adds each called procedure name to out. Because out.add returns
         * false for a name already seen, repeated or recursive calls are descended only once. A
         * call to a name absent from procedures throws JSONException, and an unlisted op throws
         * IllegalStateException.
         */
        fun collectProcedures(
            out: MutableSet<String>,
            procedures: JSONObject,
            operations: JSONArray,
        ) {
            for (index in 0 until operations.length()) {
                val operation = operations.getJSONObject(index)
                when (operation.getString("op")) {
                    "branch" -> {
                        collectProcedures(out, procedures, operation.getJSONArray("then"))
                        operation.optJSONArray("else")?.let { collectProcedures(out, procedures, it) }
                    }
                    "call" -> {
                        val name = operation.getString("procedure")
                        if (out.add(name)) collectProcedures(out, procedures, procedures
                            .getJSONArray(name))
                    }
                    "set", "require" -> Unit
                    else -> error("validation procedure must be pure")
                }
            }
        }

        fun checkModes(model: CameraModel) {
            val sensor = model.sensor
            val capabilities = model.capabilities
            val program = model.program
            val procedures = program.getJSONObject("procedures")
            // Every procedure reachable from "validate" may only branch, call, set or require.
            val pureBinSource = buildSet {
                collectProcedures(this, procedures, procedures.getJSONArray("validate"))
            }
            // Bin 1 must be advertised, and 16-bit depth is tried only for bins also listed in
            // raw16Bins.
            require(1 in model.intList("bins"))
            // Validate every advertised mode and the frame geometry it resolves to.
            val medium = ProtocolConstants(program, UsbValidationStub(1))
            for (bin in model.intList("bins")) for (bits in model.intList("depths")) {
                if (bits == 16 && bin !in model.intList("raw16Bins")) continue
                // Height is rounded down to an even row count, e.g. 2822 / 4 = 705, then 705 / 2 *
                // 2 = 704.
                val requested = mapOf(
                    "width" to capabilities.getJSONObject("widthBlocksByBin").getInt("$bin").let {
                        // Width is rounded down to a multiple of the bin's block: width 4144, bin
                        // 2, block 16 gives 2072 / 16 = 129, so 129 * 16 = 2064.
                        it * (sensor.getInt("width") / bin / it)
                    }.toDouble(),
                    "height" to (sensor.getInt("height") / bin / 2 * 2).toDouble(),
                    "bin" to bin.toDouble(),
                    "bits" to bits.toDouble(),
                    "hardwareBin" to 0.0,
                    "monoBin" to 0.0,
                    "exposureUs" to capabilities.getLong("minExposureUs").toDouble(),
                    "gain" to 0.0,
                    "offset" to capabilities.getInt("initialOffset").toDouble(),
                    "bandwidth" to 100.0,
                    "frameLimit" to 0.0,
                    "startX" to -1.0,
                    "startY" to -1.0,
                    "usb3" to 1.0,
                    "usb3Known" to 1.0,
                )
                // A null result means the mode passed; any other result fails the whole profile.
                require(medium.runProcedure("validate", requested) == null) {
                    "profile cannot validate an advertised mode"
                }
                val resolved = medium.values.toMap()
                val spec = model.pixels
                // FrameFilter's init checks run here, so the wire size must equal softwareBin
                // times the requested size in each dimension and fit its byte limits.
                FrameFilter(
                    spec,
                    requested.getValue("width").toInt(), requested.getValue("height").toInt(),
                    requireInt(resolved, "wireWidth", 1, 16_384),
                    requireInt(resolved, "wireHeight", 1, 16_384),
                    bits, requireInt(resolved, "softwareBin", 1, 4), false,
                )
                // timeoutMs must lie in 1..100,000,000, and outputMonochrome must be 0 or 1.
                requireInt(resolved, "timeoutMs", 1, 100_000_000)
                requireInt(resolved, "outputMonochrome", 0, 1)
            }
        }

        /**
         * An absent or null key throws IllegalArgumentException, and a non-Number value throws
         * ClassCastException. Fractional or out-of-range values fail with the key as message: 2.0
         * in 1..4 returns 2, while 2.5 fails because its toInt gives 2, which does not equal 2.5.
         */
        fun requireInt(map: Map<String, *>, name: String, min: Int, max: Int): Int {
            val value = (map[name] ?: throw IllegalArgumentException("profile missing $name")) as Number
            val number = value.toDouble()
            val result = number.toInt()
            require(number == result.toDouble() && number >= min && number <= max) { name }
            return result
        }
    }
}
