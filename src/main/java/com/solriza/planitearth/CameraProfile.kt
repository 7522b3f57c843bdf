/*
 * Wraps a camera description held in JSON and exposes its identifiers, its capability lists and a
 * CameraModel built from the sensor section. validateModes first confirms that the validation
 * program uses only pure steps. It then runs that program for every advertised bin and depth and
 * checks the values it leaves behind against a FrameBinner.
 */
package com.solriza.planitearth

import org.json.JSONArray
import org.json.JSONObject

internal class CameraProfile(val json: JSONObject) {
    /**
     * All fields are read in the constructor, so any missing key fails with a JSONException at
     * construction.
     */
    val vendor = json.getInt("vendor")
    val product = json.getInt("product")
    val revision = json.getInt("revision")
    val model = json.getString("model")
    val sensor = json.getJSONObject("sensor")
    val capabilities = json.getJSONObject("capabilities")
    val pixels = json.getJSONObject("pixels")
    val program = json.getJSONObject("program")
    val endpoint = json.getInt("endpoint")
    val packetStream = json.getBoolean("packetStream")

    fun ints(key: String): List<Int> {
        val array = capabilities.getJSONArray(key)
        return List(array.length()) { array.getInt(it) }
    }

    fun validateModes() {
        val procedures = program.getJSONObject("procedures")
        val reachable = linkedSetOf<String>()
        // Visits the steps transitively, and reachable stops a procedure from being walked twice,
        // so recursive calls still end.
        fun collect(array: JSONArray) {
            for (index in 0 until array.length()) {
                val step = array.getJSONObject(index)
                when (step.getString("op")) {
                    "call" -> {
                        val name = step.getString("procedure")
                        if (reachable.add(name))
                            collect(procedures.getJSONArray(name))
                    }
                    "branch" -> {
                        collect(step.getJSONArray("then"))
                        step.optJSONArray("else")?.let(::collect)
                    }
                    "require", "set" -> {}
                    else -> error("validation procedure must be pure")
                }
            }
        }
        collect(procedures.getJSONArray("validate"))
        // Binning 1 must always be advertised.
        require(ints("bins").contains(1))
        val validator =
            ProtocolRunner(program, UsbValidationStub(1))
        for (bin in ints("bins")) {
            for (bits in ints("depths")) {
                // A 16-bit depth is tried only for bins listed in raw16Bins.
                if (bits == 16 && bin !in ints("raw16Bins")) continue
                val blocks = capabilities.getJSONObject("widthBlocksByBin")
                    .getInt(bin.toString())
                // Width is rounded down to a multiple of the bin's block count: a sensor width of
                // 4144 with bin 2 and 8 blocks gives 2072 / 8 = 259, times 8, which is 2072.
                val width = blocks * (sensor.getInt("width") / bin / blocks)
                // Height is rounded down to an even number, so 2823 at bin 1 becomes 2822.
                val height = sensor.getInt("height") / bin / 2 * 2
                val values = mapOf(
                    "width" to width.toDouble(), "height" to height.toDouble(),
                    "bin" to bin.toDouble(), "bits" to bits.toDouble(),
                    "hardwareBin" to 0.0, "monoBin" to 0.0,
                    "exposureUs" to capabilities.getLong("minExposureUs").toDouble(),
                    "gain" to 0.0,
                    "offset" to capabilities.getInt("initialOffset").toDouble(),
                    "bandwidth" to 100.0, "frameLimit" to 0.0, "startX" to -1.0,
                    "startY" to -1.0, "usb3" to 1.0, "usb3Known" to 1.0
                )
                // Any non-null return from the validate procedure rejects the profile.
                require(validator.runProcedure("validate", values) == null) {
                    "profile cannot validate an advertised mode"
                }
                val env = validator.variables.toMap()
                // Requires the key to be set, to hold a whole number and to lie in [min, max];
                // otherwise it fails with the key name.
                fun boundedInt(key: String, min: Int, max: Int): Int {
                    val value = env[key]
                        ?: throw IllegalArgumentException("profile missing $key")
                    val number = (value as Number).toDouble()
                    val result = number.toInt()
                    require(number == result.toDouble() &&
                        number >= min && number <= max) { key }
                    return result
                }
                // Constructing the binner checks the wire geometry.
                FrameBinner(
                    pixels, width, height, boundedInt("wireWidth", 1, 16384),
                    boundedInt("wireHeight", 1, 16384), bits,
                    boundedInt("softwareBin", 1, 4), false
                )
                // The timeout and the monochrome flag are only checked here, and their values are
                // discarded.
                boundedInt("timeoutMs", 1, 100_000_000)
                boundedInt("outputMonochrome", 0, 1)
            }
        }
    }

    fun hardwareIds() = vendor to product

    /**
     * Colour is inferred from a non-zero serColorId, which is also passed on.
     */
    fun toConfig() = CameraModel(
        model, sensor.getInt("width"), sensor.getInt("height"),
        sensor.getInt("bits"), sensor.getDouble("pixelUm"),
        sensor.getInt("serColorId") != 0,
        true,
        sensor.getInt("serColorId"),
        capabilities.getInt("maxGain"),
        capabilities.getInt("maxOffset"),
        capabilities.getBoolean("offset"),
        capabilities.getInt("initialOffset"),
        0,
    )
}
