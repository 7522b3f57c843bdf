/*
 * Checks and runs a compact Base64 script of USB-style control requests, where each 16-byte step
 * either sends a fixed request with no data or a control transfer whose index, value or payload
 * bytes can be filled in from a numbered parameter at run time. The constructor decodes both
 * buffers, rejects malformed steps, then records for each parameter how many bytes any step takes
 * from it, which maxValueForParam turns into a ceiling. isValidTail checks that a known request
 * list sits at the end of the script. execute runs a range of steps against a ControlTransfer,
 * reads parameter values from the dispatcher's target, and stops at the first transfer that fails.
 */
package com.solriza.planitearth

import android.util.Base64
import kotlin.math.min

// Each step is 16 bytes: kind, request type, request, value (2), index (2), payload length (2),
// payload offset (2), parameter, derivation, byte index, byte count and delay in milliseconds.
class CommandScript(
  val stepCount: Int,
  val revision: Int,
  stepDataBase64: String,
  payloadDataBase64: String,
  val flags: Int,
) {
  val stepData = Base64.decode(stepDataBase64, Base64.DEFAULT)
  val payloadData = Base64.decode(payloadDataBase64, Base64.DEFAULT)
  /**
   * Indexed by parameter number 0..25, each entry holds the widest byte span any request step
   * takes from that parameter, or 0 if no step uses it; it is filled once at the end of init.
   */
  val maxParamBytes: IntArray

  init {
    // Steps are counted 1..65535, and the length check then requires exactly 16 bytes per step, so
    // every base + 15 read stays inside stepData.
    require(stepCount in 1 until 0x10000)
    require(stepData.size.toLong() == stepCount * 16L)
    for (step in 0 until stepCount) {
      val base = step * 16
      val kind = readByte(base)
      require(kind in 0..1)
      // Kind 1 steps use only their index field, so none of the request checks apply to them.
      if (kind == 1) continue
      val payloadLength = readUnsignedShort(base + 7)
      val payloadOffset = readUnsignedShort(base + 9)
      val parameterIndex = readByte(base + 11)
      val derivation = readByte(base + 12)
      val byteIndex = readByte(base + 13)
      val byteCount = readByte(base + 14)
      require(payloadLength <= 4096)
      // A payload source range is required only for steps that send data: a length of 0 or a set
      // 0x80 direction bit skips the check, and an offset of 0xFFFF is rejected here.
      require(payloadLength <= 0 || (readByte(base + 1) and 0x80) != 0 || payloadOffset != 0xFFFF && payloadOffset + payloadLength <= payloadData.size)
      require(parameterIndex in 0..25)
      // Parameter 0 means the step takes nothing from a parameter, so its derivation fields are
      // left unchecked.
      if (parameterIndex == 0) continue
      require(derivation in 0..3 && byteCount in 1..8)
      if (derivation == 2) {
        // Payload derivation writes byteCount bytes starting at byteIndex, so that span must fit;
        // a length of 8 allows index 6 with count 2 but not with count 3.
        require(byteIndex + byteCount <= payloadLength)
      } else if (derivation == 3) {
        require(payloadLength > 0 && byteCount == 1 && byteIndex < 8)
      } else {
        // Index and value derivations take one byte of the parameter, at byte position byteIndex.
        require(byteIndex < 8 && byteCount <= 2)
      }
    }
    val maximums = IntArray(26)
    for (step in 0 until stepCount) {
      val base = step * 16
      if (readByte(base) == 1) continue
      val parameterIndex = readByte(base + 11)
      if (parameterIndex == 0) continue
      // The width counted is byteCount for payload derivation, which writes the parameter's low
      // byteCount bytes, and byteIndex + 1 otherwise, because reading byte n needs n + 1 bytes;
      // derivation 0 with byteIndex 1 counts as 2 bytes.
      val usedBytes = if (readByte(base + 12) == 2) readByte(base + 14) else readByte(base + 13) + 1
      if (parameterIndex < 26 && usedBytes > maximums[parameterIndex]) maximums[parameterIndex] = usedBytes
    }
    maxParamBytes = maximums
  }

  fun readByte(index: Int) = stepData[index].toInt() and 0xFF
  fun readUnsignedShort(index: Int) = (readByte(index) shl 8) or readByte(index + 1)

  /**
   * An unused parameter gives -1, widths 1..7 give 2^(8*width) - 1 (width 2 gives 65535), and 8
   * bytes saturate at Long.MAX_VALUE.
   */
  fun maxValueForParam(param: Int): Long {
    val width = if (param < maxParamBytes.size) maxParamBytes[param] else 0
    return when {
      width <= 0 -> -1L
      width >= 8 -> Long.MAX_VALUE
      else -> (1L shl (width * 8)) - 1L
    }
  }

  /**
   * Collects each parameter number referenced by a kind 0 step, once.
   */
  fun distinctNonZeroValues() = (0 until stepCount)
    .filter { readByte(it * 16) == 0 }
    .map { readByte(it * 16 + 11) }
    .filter { it != 0 }
    .toSet()

  // Checks that the steps before the optional guard step replay the given requests unchanged.
  fun isValidTail(
    tail: List<InitCommand>,
    expectedIndex: Int?,
  ): Boolean {
    val guardSteps = if (expectedIndex == null) 0 else 1
    val start = stepCount - tail.size - guardSteps
    // start must be at least 1, so at least one step comes before the tail; with 10 steps, 3
    // commands and a guard, start is 6, steps 6..8 are compared and step 9 is the guard.
    if (tail.isEmpty() || start <= 0) return false
    if (expectedIndex != null) {
      val guardBase = (stepCount - 1) * 16
      // The guard must be the last step, of kind 1, with an index field equal to expectedIndex.
      if (readByte(guardBase) != 1 || readUnsignedShort(guardBase + 5) != expectedIndex) {
        return false
      }
    }
    return tail.indices.all { offset ->
      val request = tail[offset]
      val base = (start + offset) * 16
      val parameterIndex = readByte(base + 11)
      readByte(base) == 0 &&
        readByte(base + 1) == request.requestType &&
        readByte(base + 2) == request.request &&
        readUnsignedShort(base + 3) == request.value &&
        readUnsignedShort(base + 5) == request.index &&
        readUnsignedShort(base + 7) == request.length &&
        parameterIndex == 0 &&
        (request.length == 0 || (request.requestType and 0x80) != 0 && request.length in 1..4096)
    }
  }

  /**
   * Runs steps fromStep..toStep inclusive, in order. On success it reports how many steps took a
   * parameter and returns null. Otherwise it returns a message for the first step whose parameter
   * does not fit or whose transfer fails, and onComputed is not called.
   */
  fun execute(
    connection: ControlTransfer,
    dispatcher: MethodCallDispatcher,
    fromStep: Int,
    toStep: Int,
    onComputed: (Int) -> Unit,
    filter: MethodCallDispatcher?,
  ): String? {
    // Every step reuses this one buffer as its payload, so a payload holds good only until the
    // next step runs.
    val buffer = ByteArray(4096)
    var computed = 0
    for (step in fromStep..toStep) {
      val base = step * 16
      val delayMilliseconds = readByte(base + 15)
      // The delay byte sleeps the calling thread for up to 255 ms before the step.
      if (delayMilliseconds > 0) Thread.sleep(delayMilliseconds.toLong())
      var index = readUnsignedShort(base + 5)

      // Kind 1 steps send a fixed data-less request to the step's index under the shorter timeout,
      // and its status is not checked.
      if (readByte(base) == 1) {
        connection.transfer(
          2,
          1,
          0,
          index,
          null,
          0,
          AUXILIARY_TIMEOUT_MILLISECONDS,
        )
        continue
      }

      val requestType = readByte(base + 1)
      val request = readByte(base + 2)
      var value = readUnsignedShort(base + 3)
      val length = readUnsignedShort(base + 7)
      val offset = readUnsignedShort(base + 9)
      val parameter = readByte(base + 11)
      val derivation = readByte(base + 12)
      val byteIndex = readByte(base + 13)
      val byteCount = readByte(base + 14)
      val payload = if (length > 0) buffer.apply {
        fill(0, 0, min(length, buffer.size))
        // When the source range is out of bounds, the payload stays zeroed; device-to-host steps
        // receive into it as it is.
        if (offset != 0xFFFF && offset + length <= payloadData.size && length <= buffer.size) {
          System.arraycopy(payloadData, offset, this, 0, length)
        }
      } else null

      if (parameter != 0) {
        // dispatcher.kind 6 reads a DeviceProfile and any other kind reads a StreamConfig;
        // parameter numbers with no mapping give 0.
        val parameterValue = when (dispatcher.kind) {
          6 -> (dispatcher.target as DeviceProfile).let { settings ->
            val internalHeight = settings.height
            when (parameter) {
              1 -> settings.width
              2 -> internalHeight
              3 -> internalHeight + 2L
              4, 11 -> settings.frameBytes
              5 -> settings.lowLimit
              6 -> settings.highLimit
              // When bins is set, the gain is looked up in it, and the raw gain is used if the
              // lookup yields nothing.
              7 -> settings.bins?.get(settings.gain) ?: settings.gain
              8 -> settings.saturated
              9 -> settings.exposureTicks
              10 -> settings.offset
              else -> 0
            }.toLong()
          }
          else -> (dispatcher.target as StreamConfig).let { config ->
            val internalHeight = config.scaledHeight
            when (parameter) {
              1 -> config.width
              2 -> config.height
              3 -> internalHeight + 2
              5 -> config.bufferCount
              6 -> config.frameBytes
              7 -> config.tier
              8 -> config.nativeLevel
              10 -> config.frameCount
              11 -> config.bufferWidth
              12 -> config.frameOffset
              13 -> internalHeight
              14 -> config.packedKey
              15 -> config.scaledWidth + 4
              16 -> config.isoMin
              17 -> config.isoMax
              18 -> config.alignedWidth
              19 -> config.alignedHeight
              20 -> config.timeoutValue
              21 -> config.minValue
              22 -> config.maxValue
              23 -> config.longExposureEnabled
              24 -> config.stepOffset
              else -> 0
            }.toLong()
          }
        }
        val byteLimit = if (parameter < maxParamBytes.size) maxParamBytes[parameter] else 0
        // Widths 1..7 reject negative values and values wider than the width: with width 2, 70000
        // fails because 70000 >>> 16 is 1. Width 8 and unused parameters are not checked.
        if (byteLimit in 1..7 && (parameterValue < 0 || parameterValue ushr (byteLimit * 8) != 0L)) {
          return "step $step: parameter $parameter needs more than $byteLimit byte(s) for $parameterValue"
        }
        when (derivation) {
          // Takes one byte of the parameter at byteIndex; 0x0302 with byteIndex 1 gives 3.
          CommandScript.DERIVE_INDEX -> index = ((parameterValue shr (byteIndex * 8)) and 0xFF).toInt()
          CommandScript.DERIVE_VALUE -> value = ((parameterValue shr (byteIndex * 8)) and 0xFF).toInt()
          CommandScript.DERIVE_PAYLOAD_BYTES -> if (payload != null) {
            // Writes the parameter's low bytes little-endian, starting at payload position
            // byteIndex; 0x1234 with byteIndex 2 and count 2 puts 0x34 at 2 and 0x12 at 3.
            for (i in 0 until byteCount) {
              val payloadIndex = byteIndex + i
              if (payloadIndex < length) payload[payloadIndex] = ((parameterValue shr (i * 8)) and 0xFF).toByte()
            }
          }
          // byteIndex chooses which parameter byte is used, but the byte always goes to payload
          // position 0.
          CommandScript.DERIVE_SINGLE_BYTE -> if (payload != null) payload[0] = ((parameterValue shr (byteIndex * 8)) and 0xFF).toByte()
        }
        computed++
      }
      // With a filter, this request and index pair has its first two payload bytes replaced by the
      // filter's exposureStep, low byte first, after any parameter derivation.
      if (filter != null && payload != null && request == 193 && index == 20 && length >= 2) {
        val packedKey = (filter.target as StreamConfig).exposureStep
        payload[0] = (packedKey and 0xFF).toByte()
        payload[1] = ((packedKey shr 8) and 0xFF).toByte()
      }
      if (filter != null) {
        val cameraSettings = (filter.target as StreamConfig).exposureSettings
        // For this product number, data-less request 176 at indices 452..454 takes its value from
        // the matching noise setting instead of from the script.
        if (cameraSettings != null && cameraSettings.product == 21297 && request == 176 && length == 0) {
          value = when (index) {
            452 -> cameraSettings.noise1
            453 -> cameraSettings.noise2
            454 -> cameraSettings.noise3
            else -> value
          }
        }
      }
      val status = connection.transfer(requestType, request, value, index, payload, length, CONTROL_TIMEOUT_MILLISECONDS)
      // A negative status fails any step; host-to-device steps must also move exactly length
      // bytes, while reads accept any nonnegative count.
      if (status < 0 || ((requestType and 0x80) == 0 && status != length)) {
        return "step $step (req %02x val %04x idx %04x) failed rc=$status expected=$length".format(request, value, index)
      }
    }
    onComputed(computed)
    return null
  }

  companion object {
    const val AUXILIARY_TIMEOUT_MILLISECONDS = 500
    const val CONTROL_TIMEOUT_MILLISECONDS = 1000
    const val DERIVE_INDEX = 0
    const val DERIVE_VALUE = 1
    const val DERIVE_PAYLOAD_BYTES = 2
    const val DERIVE_SINGLE_BYTE = 3
  }
}
