/*
 * Checks JSON camera profiles and turns them into a Model or a CameraProfile2, picking the parser
 * from driverKind. Every parser throws on the first bad field, using the shared getIntInRange,
 * getDoubleInRange and validateSensor checks. parseTouptek also decodes hex payloads and checks
 * its register tables against them. isSupported runs the schema check and the matching parser only
 * to learn whether it throws. findProtocol chooses between the volatile cache map and a
 * CatalogueTables entry by revision.
 */
package com.solriza.planitearth

import org.json.JSONObject

object ProfileParser {
// Profiles keyed by (camera, product), consulted by findProtocol
@JvmField
@Volatile
var cache = mapOf<Pair<Int, Int>, JSONObject>()

@JvmStatic
fun isSupported(profile: JSONObject): Boolean = runCatching {
    require(profile.getInt("schema") == 4)
    // revision is optional, but when present it must be a whole number of at least 1.
    if (profile.has("revision")) profile.getIntInRange("revision", 1, Int.MAX_VALUE)
    when (profile.getString("driverKind")) {
        "qhy_command_v1" -> parseQhy(profile)
        "touptek_register_v1", "touptek_batch_v2" -> parseTouptek(profile)
        else -> error("Unknown protocol")
    }
}.isSuccess

/**
 * A catalogue entry wins only if nothing is cached or its revision is at least the cached one;
 * with neither, null is returned.
 */
fun findProtocol(camera: Int, product: Int): JSONObject? {
    val current = cache[camera to product]
    val matched = CatalogueTables.tablesForModelId(camera)
        .firstOrNull { it.optInt("schema") == 4 && it.optInt("product") == product }
    // The defaults differ: a catalogue entry without revision counts as 0 and a cached one as 1.
    // So a cached revision 3 loses to a catalogue revision 3, and any cached entry beats a
    // catalogue entry that has no revision.
    return matched?.takeIf { profile -> current == null || profile.optInt("revision", 0) >= current.optInt("revision", 1) } ?: current
}

fun decodeHex(profile: JSONObject, key: String): ByteArray {
    val hex = profile.getString(key)
    // The string must have an even length of at most 2,000,000 characters, giving at most
    // 1,000,000 bytes; a non-hex pair throws NumberFormatException from toInt.
    require(hex.length <= 2_000_000 && hex.length % 2 == 0)
    // Each two-character pair becomes one byte, so "0aFF" gives 0x0A and 0xFF, which is stored as
    // -1.
    return ByteArray(hex.length / 2) { index -> hex.substring(index * 2, index * 2 + 2).toInt(16).toByte() }
}

// Rejects values outside [min, max] and fractional values that getInt would truncate
fun JSONObject.getIntInRange(key: String, min: Int, max: Int): Int {
    val value = getInt(key)
    // Example: 2.5 reads as 2 from getInt, but 2.5 differs from 2.0, so it is rejected.
    require(value in min..max && getDouble(key) == value.toDouble()) { key }
    return value
}

fun JSONObject.getDoubleInRange(key: String, min: Double, max: Double): Double {
    val value = getDouble(key)
    // isFinite rejects infinities, which the range check would otherwise accept when a bound is
    // infinite.
    require(value.isFinite() && value in min..max) { key }
    return value
}

/**
 * This checks the top-level product and model as well as the sensor, and returns the sensor object
 * so callers can read its now-checked fields directly.
 */
fun validateSensor(profile: JSONObject): JSONObject {
    profile.getIntInRange("product", 1, 0xFFFF)
    require(profile.getString("model").isNotBlank())
    val sensor = profile.getJSONObject("sensor")
    sensor.getIntInRange("width", 1, 16384)
    sensor.getIntInRange("height", 1, 16384)
    // Each side may reach 16384, but 16384 × 16384 is about 268 million pixels, so the area cap
    // also applies; 10000 × 10000 passes. The Long multiply avoids Int overflow.
    require(sensor.getInt("width").toLong() * sensor.getInt("height") <= 100_000_000L)
    sensor.getDoubleInRange("pixelUm", 0.1, 100.0)
    require(sensor.getInt("serColorId") in intArrayOf(0, 8, 9, 10, 11))
    return sensor
}

fun parseQhy(profile: JSONObject): Model {
    // The vendor and driverKind are checked again here, so a direct call to parseQhy gets the same
    // gate as isSupported.
    require(profile.getInt("vendor") == 0x1618 && profile.getString("driverKind") == "qhy_command_v1")
    val sensor = validateSensor(profile)
    val protocol = profile.getJSONObject("protocol")
    val firmware = protocol.getString("firmware")
    require(firmware in setOf("qhy/QHY5III678.img", "qhy/QHY5III715.img", "qhy/QHY5III568.img", "qhy/QHY5III585.img", "qhy/QHY5III662.img"))
    // Without maxGain, gain is capped at 240, and that cap also bounds every gainCurve "from".
    val maxGain = if (protocol.has("maxGain")) protocol.getIntInRange("maxGain", 0, 0xFFFF) else 240
    val startup = protocol.takeIf { it.has("startup") }?.getJSONObject("startup")?.let { value ->
        val mode = DateStampMode.valueOf(value.getString("widthMode"))
        val readFirmware = value.getBoolean("readFirmware")
        // FIRMWARE_DATE mode is only accepted together with readFirmware set to true.
        require(mode != DateStampMode.FIRMWARE_DATE || readFirmware)
        DeviceSpec(
            value.getIntInRange("helloCount", 1, 2),
            value.getBoolean("initialDepth8"),
            readFirmware,
            mode,
            value.getIntInRange("settleMs", 1, 1000),
            value.getIntInRange("year", 0, 31),
            value.getIntInRange("month", 1, 12),
            value.getIntInRange("day", 1, 31)
        )
    }
    // Only these firmwares may omit the startup block
    require(firmware in setOf("qhy/QHY5III678.img", "qhy/QHY5III715.img") || startup != null)
    val gainCurve = protocol.takeIf { it.has("gainCurve") }?.getJSONArray("gainCurve")?.let { curve ->
        require(curve.length() in 1..<17)
        val segments = (0 until curve.length()).map { index ->
            val segment = curve.getJSONObject(index)
            // subtract may not exceed its own from.
            val from = segment.getIntInRange("from", 0, maxGain)
            GainSegment(
                from,
                segment.getIntInRange("subtract", 0, from),
                segment.getIntInRange("high", 0, 1),
                segment.getIntInRange("auxiliary", 0, 0xFFFF)
            )
        }
        // Curve must start at 0 and be strictly increasing
        require(segments.first().from == 0 && segments.zipWithNext().all { (left, right) -> left.from < right.from })
        segments
    } ?: emptyList()
    // The built-in model with this product id supplies fallbacks for the colour and mono variants.
    val standard = QhyCameras.models.firstOrNull { model -> model.productId == profile.getInt("product") }
    val color = protocol.takeIf { it.has("colorVariant") }?.getJSONObject("colorVariant")?.let { value ->
        require(value.getString("model").isNotBlank())
        // A colour variant must use one of the ids 8 to 11; id 0 is not allowed here.
        val serColorId = value.getIntInRange("serColorId", 8, 11)
        value.getString("model") to serColorId
    } ?: standard?.profile
    val mono = if (protocol.has("monoVariant")) protocol.getString("monoVariant").also { model -> require(model.isNotBlank()) } else standard?.monochromeName
    // isNull is true for both a missing key and a JSON null, so only an actual value is
    // range-checked.
    val highGainFrom = if (protocol.isNull("highGainFrom")) null else protocol.getIntInRange("highGainFrom", 1, 240)
    // The mapping is not one-to-one by name: highGainFrom is stored as serial, maxOffset as
    // revision and bootProduct as chargePumpId.
    return Model(
        productId = profile.getInt("product"),
        chargePumpId = protocol.getIntInRange("bootProduct", 1, 0xFFFF),
        name = profile.getString("model"),
        width = sensor.getInt("width"),
        height = sensor.getInt("height"),
        scale = sensor.getDouble("pixelUm"),
        bayer = sensor.getInt("serColorId"),
        serial = highGainFrom,
        revision = protocol.getIntInRange("maxOffset", 0, 0xFFFF),
        firmware = firmware,
        profile = color,
        gainLimit = maxGain,
        mode = startup,
        monochromeName = mono,
        gainCurve = gainCurve
    )
}

fun parseTouptek(profile: JSONObject): CameraProfile2 {
    require(profile.getInt("vendor") == 0x0547)
    val protocol = when (profile.getString("driverKind")) {
        "touptek_register_v1" -> 1
        "touptek_batch_v2" -> 2
        else -> error("Unknown protocol")
    }
    val sensor = validateSensor(profile)
    val json = profile.getJSONObject("protocol")
    // Both payloads are decoded first because parseRegisterTable checks each entry's sourceOffset
    // and length against the byte size.
    val setupBytes = decodeHex(json, "setupData")
    val wideBytes = decodeHex(json, "setupWideData")
    val standard = ToupTekCamera.cameras.firstOrNull { model -> model.id == profile.getInt("product") }
    // An identity block is only allowed for protocol 2; without one, the built-in camera's
    // sensorInfo is used, or null.
    val spec = json.takeIf { it.has("identity") }?.getJSONObject("identity")?.let { value ->
        require(protocol == 2)
        val signatureRegister = value.getIntInRange("signatureRegister", 0, 0xFFFF)
        val revisionRegister = if (value.has("revisionRegister")) value.getIntInRange("revisionRegister", 0, 0xFFFF) else null
        require(revisionRegister == null || signatureRegister != revisionRegister)
        val patch = value.takeIf { it.has("geometryPatch") }?.getJSONObject("geometryPatch")?.let { patchValue ->
            require(revisionRegister != null)
            GeometryPatch(
                patchValue.getIntInRange("selector", 0, 0xFFFF),
                patchValue.getIntInRange("register", 0, 0xFFFF),
                patchValue.getIntInRange("fromRevision", 0, 0xFFFF),
                patchValue.getIntInRange("value", 0, 0xFFFF),
                if (patchValue.has("previousValue")) patchValue.getIntInRange("previousValue", 0, 0xFFFF) else null
            )
        }
        SignatureSpec(
            signatureRegister = signatureRegister,
            signature = value.getIntInRange("signature", 0, 0xFFFF),
            reads = value.getIntInRange("reads", 1, 4),
            revisionRegister = revisionRegister,
            geometryPatch = patch
        )
    } ?: standard?.sensorInfo

    // Explicit exposure timing is also limited to protocol 2.
    val timing = json.takeIf { it.has("exposureTiming") }?.getJSONObject("exposureTiming")?.let { value ->
        require(protocol == 2)
        ExposureTiming(
            value.getDoubleInRange("scale", 1e-4, 1e6),
            value.getIntInRange("divisor8", 1, 0xFFFF),
            value.getIntInRange("divisor16", 1, 0xFFFF),
            value.getIntInRange("framePadding", 1, 1000),
            value.getIntInRange("longShutter", 1, 0xFFFF),
            value.getIntInRange("minimumLines", 1, 1000)
        )
    } ?: standard?.filterInfo
    // The longest computed exposure must fit in an unsigned 32-bit value
    if (timing != null) require(3_000_000.0 * timing.scale / minOf(timing.divisor8, timing.divisor16) + timing.framePadding <= UInt.MAX_VALUE.toDouble())

    // valueOf throws on an unknown layout name, which makes the profile unsupported.
    val layout = if (json.has("raw16Layout")) ChannelSwapMode.valueOf(json.getString("raw16Layout")) else standard?.cameraInfo
    // The order is: explicit 1 to 5000, then the built-in bitDepth, then 500; the result is stored
    // as bitDepth.
    val timeout = if (json.has("controlTimeoutMs")) json.getIntInRange("controlTimeoutMs", 1, 5000) else standard?.bitDepth ?: 500
    // The upper bound reads maxGain unchecked, so a missing maxGain throws even here; maxGain
    // itself is checked later, and the result is stored as warmupFrames.
    val minimumGain = if (json.has("minGain")) json.getIntInRange("minGain", 100, json.getInt("maxGain")) else 100
    val validBits = if (json.has("raw16ValidBits")) json.getIntInRange("raw16ValidBits", 8, 16) else standard?.validBits ?: 16
    // Fewer than 16 valid bits needs the AS_IS or SWAP layout; a null layout fails.
    require(validBits == 16 || layout in setOf(ChannelSwapMode.AS_IS, ChannelSwapMode.SWAP))
    val setup = parseRegisterTable("setup", setupBytes, json)
    val wide = parseRegisterTable("setupWide", wideBytes, json)
    if (spec != null) {
        val revisionRegister = spec.revisionRegister
        val tables = arrayOf(setup, wide)
        // Each table must read the identity registers often enough before every 0x22 command
        for (table in tables) {
            var signatureReads = 0
            var revisionReads = 0
            // Counts only go up and are never reset, so each 0x22 command (type 0, field 2) must
            // follow at least reads two-byte type-1 reads, with field 2 of 0xA, of each identity
            // register. With reads = 2, two signature reads before the first 0x22 pass, but one
            // read fails.
            for (offset in table.indices step 8) {
                if (table[offset] == 1 && table[offset + 2] == 0xA && table[offset + 5] == 2) {
                    val value = table[offset + 4]
                    if (value == spec.signatureRegister) signatureReads++
                    if (revisionRegister != null && value == revisionRegister) revisionReads++
                }
                if (table[offset] == 0 && table[offset + 2] == 0x22) {
                    require(signatureReads >= spec.reads && (revisionRegister == null || revisionReads >= spec.reads))
                }
            }
        }
    }

    return CameraProfile2(
        id = profile.getInt("product"),
        modelName = profile.getString("model"),
        sensorWidth = sensor.getInt("width"),
        sensorHeight = sensor.getInt("height"),
        pixelSize = sensor.getDouble("pixelUm"),
        maxExposure = json.getIntInRange("minVmax", sensor.getInt("height"), 1_000_000).toLong(),
        setupData = setup,
        setupWideData = wide,
        setupDataRaw = setupBytes,
        setupWideDataRaw = wideBytes,
        protocol = protocol,
        serColorId = sensor.getInt("serColorId"),
        maxGain = json.getIntInRange("maxGain", 100, 25000),
        lineTimeUs = if (protocol == 2) json.getDoubleInRange("lineUs", 0.01, 10000.0) else 0.0,
        wideLineTimeUs = if (protocol == 2) json.getDoubleInRange("wideLine", 0.1, 100.0) else 1.0,
        sensorInfo = spec,
        filterInfo = timing,
        cameraInfo = layout,
        bitDepth = timeout,
        warmupFrames = minimumGain,
        validBits = validBits
    )
}

// Validates a table of 8-int control transfer entries
fun parseRegisterTable(name: String, data: ByteArray, json: JSONObject): IntArray {
    val array = json.getJSONArray(name)
    // The array holds 8 to 32768 ints in a multiple of 8, so 1 to 4096 entries.
    require(array.length() in 8..<32769 && array.length() % 8 == 0)
    val setup = IntArray(array.length()) { array.getInt(it) }
    for (offset in setup.indices step 8) {
        val type = setup[offset]
        // A type-1 entry must carry 0xC0 in its second field, and a type-0 entry must carry 0x40.
        require(type in 0..1 && setup[offset + 1] == if (type == 1) 0xC0 else 0x40)
        val size = setup[offset + 2]
        val index = setup[offset + 3]
        val value = setup[offset + 4]
        val length = setup[offset + 5]
        val delay = setup[offset + 6]
        val sourceOffset = setup[offset + 7]
        require(size in 0..255 && index in 0..0xFFFF && value in 0..0xFFFF && length in 0..0xFFFF && delay in 0..1000)
        // -1 means the entry has no payload; otherwise the slice from sourceOffset must fit in
        // data, and toLong keeps the sum from overflowing.
        require(sourceOffset == -1 || (sourceOffset >= 0 && sourceOffset.toLong() + length <= data.size))
        // A type-0 entry with a nonzero length must name a payload offset.
        require(type == 1 || length == 0 || sourceOffset >= 0)
    }
    return setup
}
}
