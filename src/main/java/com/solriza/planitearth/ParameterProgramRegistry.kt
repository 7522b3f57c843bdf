/*
 * Validates JSON camera parameter-program descriptors and keeps bundled and override maps of the
 * resulting CameraProfile objects, keyed by (vendor, product). parseParameterPrograms checks the
 * type and range of each field, drops any descriptor that fails a check, and resolves duplicate
 * pairs by revision. findProgram then chooses between the bundled and override entries for a pair.
 * Both maps are volatile references, so a reader sees whichever map was last assigned.
 */
package com.solriza.planitearth

import org.json.JSONObject

internal object ParameterProgramRegistry {
  @Volatile var bundledPrograms: Map<Pair<Int, Int>, CameraProfile> = emptyMap()
  @Volatile var overridePrograms = bundledPrograms

  /**
   * A bundled entry counts only if its pair is absent from CatalogueTables.ignoredBuiltIns. An
   * override wins when its revision is at least the bundled one's: against bundled revision 3, an
   * override at revision 2 returns the bundled profile and one at revision 3 returns the override.
   */
  internal fun findProgram(vendorId: Int, productId: Int): CameraProfile? {
    val key = vendorId to productId
    val bundled = bundledPrograms[key]?.takeIf { key !in CatalogueTables.ignoredBuiltIns }
    return overridePrograms[key]?.takeIf { it.revision >= (bundled?.revision ?: 0) } ?: bundled
  }

  @JvmStatic fun parseParameterPrograms(descriptors: List<String>): Map<Pair<Int, Int>, CameraProfile> {
    val programs = linkedMapOf<Pair<Int, Int>, CameraProfile>()
    val collisions = linkedSetOf<Pair<Int, Int>>()
    for (descriptor in descriptors) {
      try {
        // The length cap is checked before parsing, so oversized text is never handed to
        // JSONObject.
        require(descriptor.length <= 16_000_000)
        val root = JSONObject(descriptor)
        // The schema must be exactly 5.
        root.ranged("schema", 5, 5)
        require(root.getString("driverKind") == "parameter_program_v1")
        root.ranged("vendor", 1, 0xFFFF)
        root.ranged("product", 1, 0xFFFF)
        root.ranged("revision", 1, Int.MAX_VALUE.toLong())
        root.ranged("endpoint", 0x81, 0x8F)
        root.getBoolean("packetStream")
        require(root.getString("model").isNotBlank() && root.getString("model").length <= 128)
        val sensor = root.getJSONObject("sensor")
        // The pixel count is capped at 100 million: 10000x10000 passes, while 16384x16384 (about
        // 268 million) fails.
        require(sensor.ranged("width", 1, 16_384) * sensor.ranged("height", 1, 16_384) <= 100_000_000L)
        sensor.ranged("bits", 8, 16)
        require(sensor.getInt("serColorId") in listOf(0, 8, 9, 10, 11))
        val pixelSize = sensor.getDouble("pixelUm")
        require(pixelSize.isFinite() && pixelSize in 0.1..100.0)
        val caps = root.getJSONObject("capabilities")
        val minExposure = caps.ranged("minExposureUs", 1, 86_400_000_000L)
        // The maximum exposure may not be below the validated minimum.
        caps.ranged("maxExposureUs", minExposure, 86_400_000_000L)
        caps.ranged("maxGain", 0, 65_535)
        val maxOffset = caps.ranged("maxOffset", 0, 65_535)
        caps.ranged("initialOffset", 0, maxOffset)
        // Each of these keys must be present as a boolean; getBoolean throws otherwise, rejecting
        // the descriptor.
        listOf(
          "offset", "monoBin", "positionable", "windowable", "tunableLink",
          "frameLimit", "hostFrameLimit", "cooled",
        ).forEach(caps::getBoolean)
        // preserveFirstFrame is optional, but when present it must be a real Boolean.
        if (caps.has("preserveFirstFrame")) {
          require(caps.get("preserveFirstFrame") is Boolean)
        }
        // Distinct values; depths are 8 or 16, every other list holds 1..4.
        fun ints(name: String): List<Int> {
          val values = caps.getJSONArray(name).let { source -> List(source.length()) { source.getInt(it) } }
          require(values.size == values.toSet().size)
          require(values.all { if (name == "depths") it in listOf(8, 16) else it in 1..4 })
          // bins and depths must each have at least one entry; hardwareBins and raw16Bins may be
          // empty.
          require(name !in listOf("bins", "depths") || values.isNotEmpty())
          return values
        }
        val bins = ints("bins")
        ints("hardwareBins")
        ints("depths")
        ints("raw16Bins")
        val widthBlocks = caps.getJSONObject("widthBlocksByBin")
        // Every listed bin needs a widthBlocksByBin entry, keyed by its decimal string, in 1..64.
        bins.forEach { widthBlocks.ranged(it.toString(), 1, 64) }
        val bandwidth = caps.getJSONArray("bandwidthChoices")
        require(bandwidth.length() in 1..100)
        repeat(bandwidth.length()) {
          val value = bandwidth.getDouble(it)
          // Rejects fractional choices: 2.5 reads as getInt 2, and 2.0 != 2.5.
          require(value == bandwidth.getInt(it).toDouble() && value.toInt() in 1..100)
        }
        val bandwidthDepths = caps.getJSONArray("bandwidthDepths")
        repeat(bandwidthDepths.length()) { require(bandwidthDepths.getInt(it) in listOf(8, 16)) }
        val pixels = root.getJSONObject("pixels")
        require(pixels.getString("marker") in listOf("paired_words", "header_trailer"))
        require(pixels.getString("binning") in listOf("mono", "bayer", "bayer_edge"))
        require(pixels.getString("colorOutput") in listOf("zwo", "player_one"))
        pixels.ranged("headerBytes", 0, 64)
        pixels.ranged("trailerBytes", 0, 64)
        pixels.ranged("repairRows", 0, 2)
        pixels.getBoolean("raw8Sum")
        val evidence = root.getJSONObject("evidence")
        require(evidence.getString("level") in listOf("sdk", "hardware"))
        // The value must be exactly 64 lowercase hex characters.
        require(Regex("[0-9a-f]{64}").matches(evidence.getString("sdkSha256")))
        val program = root.getJSONObject("program")
        ProtocolValidator.validateProgramShape(program)
        val procedures = program.getJSONObject("procedures")
        // All nine procedures must be present, and the message names the first one missing.
        listOf(
          "validate", "initialize", "configure", "apply", "start", "stop",
          "abort", "restart", "frame",
        ).forEach { require(procedures.has(it)) { "missing $it" } }
        val profile = CameraProfile(root)
        profile.validateModes()
        profile
      } catch (_: Throwable) {
        // Skip malformed entries without failing unrelated cameras.
        null
      }?.let { profile ->
        val previous = programs[profile.hardwareIds()]
        // A higher revision replaces the entry and clears any collision for that pair. The same
        // revision with different JSON marks a collision, and a lower revision or identical JSON
        // is ignored. For revisions 2, 2 (different) and then 3, revision 3 survives.
        when {
          previous == null || profile.revision > previous.revision -> {
            programs[profile.hardwareIds()] = profile
            collisions.remove(profile.hardwareIds())
          }
          profile.revision == previous.revision &&
            profile.json.toString() != previous.json.toString() -> collisions += profile.hardwareIds()
        }
      }
    }
    // A pair left in collision is dropped entirely, so neither conflicting profile is returned.
    collisions.forEach(programs::remove)
    return programs
  }

  // Rejects values outside [min, max] and fractional values that getLong would truncate.
  private fun JSONObject.ranged(key: String, min: Long, max: Long): Long {
    val value = getLong(key)
    // The key name becomes the failure message; 5.5 fails because getLong gives 5 and 5.0 != 5.5.
    require(value in min..max && getDouble(key) == value.toDouble()) { key }
    return value
  }
}
