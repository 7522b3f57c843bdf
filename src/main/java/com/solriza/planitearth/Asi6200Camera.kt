/*
 * Drives an ASI6200 camera through USB vendor control transfers, with every register read and
 * write funnelled through readBytes or writeControl into usbControl, any of which clears usable on
 * failure. initialize must run first: it reads identity bytes, loads sensor tables, tests the DDR
 * memory, applies the default geometry and finally sets ready. setFrame and changeFrame swap the
 * SensorGeometry and rebuild the HidFeatureWriter session that runExposure reads its exposure
 * settings from. runExposure, endExposure and abortExposure share the ddrReady flag, so the frame
 * DDR check reruns after every end, abort or failed exposure. Many writes are bracketed by
 * register 1 of request 189 being set to 1 and then back to 0, as in withLock.
 */
package com.solriza.planitearth

import frame.FrameReader
import java.util.concurrent.TimeUnit
import usb.HidFeatureWriter

/**
 * ASI6200 camera control over USB vendor control transfers.
 */
class Asi6200Camera(val device: GuardedUsbConnection) {

	/** Blocks for the given number of microseconds. */
	val delay: (Long) -> Unit = { micros -> TimeUnit.MICROSECONDS.sleep(micros) }

	/**
	 * Chosen by initialize from a device flag byte; it picks the default gain and the timing
	 * constant in setGain.
	 */
	var fastMode: Boolean = true
	var gain: Int = 100
	var serialNumber: String = ""
	var variant: Int = 0
	/**
	 * Default geometry with variant 0, replaced by initialize once the variant byte is read.
	 */
	var frameConfig: SensorGeometry = SensorGeometry(9576, false, 6388, 8, 0, 0, 8)
	/**
	 * Rebuilt whenever frameConfig changes, so it always matches the current geometry.
	 */
	var session = HidFeatureWriter(device, frameConfig)

	/**
	 * Cleared by initialize.
	 */
	var cachedValue: Double? = null

	/** Live exposure, gain and offset writes; each answers an error, since their register steps are not part of this code. */
	@JvmField
	val controls = LiveControls()

	class LiveControls {
		fun exposureUs(us: Long): String? = "ASI6200 live exposure is not part of this code"
		fun gain(gain: Int): String? = "ASI6200 live gain is not part of this code"
		fun offset(offset: Int): String? = "ASI6200 live offset is not part of this code"
	}
	/**
	 * Set only after runExposure sees the DDR ready bit, and cleared by endExposure, abortExposure
	 * and any failed exposure.
	 */
	var ddrReady: Boolean = false
	/**
	 * Becomes true only at the very end of initialize, so any exception during setup leaves the
	 * camera not ready.
	 */
	var ready: Boolean = false
	/**
	 * Cleared by any failed transfer or throwOnError; only initialize sets it back to true.
	 */
	var usable: Boolean = true

	/**
	 * Reads the device identity, loads the sensor register tables, verifies the DDR memory
	 * and applies the default frame.
	 */
	fun initialize() {
		// Clears readiness before any transfer, so a throw partway through leaves ready false.
		ready = false
		usable = true
		cachedValue = null
		// Turns each of the two bytes read into one character of the serial string.
		serialNumber = readBytes(173, 0, 2).joinToString("") { it.toInt().toChar().toString() }
		val fastModeFlag = readByte(180, 0)
		fastMode = fastModeFlag != 0
		readByte(188, 28)
		// Default gain is 100 in fast mode and 80 otherwise; setFrame later clamps the requested
		// gain into 40..100.
		gain = if (fastMode) 100 else 80
		val registerA = readByte(188, 28)
		for (register in 0x1D..0x1F) {
			readByte(188, register)
		}
		// Two more registers are read only when the register 28 byte is above 2.
		if (registerA > 2) {
			readByte(188, 0x20)
			readByte(188, 0x21)
		}
		val deviceFlag = readByte(188, 28)
		// Any flag value other than 5 falls back to variant 0, and setFrame rejects geometries
		// whose fpgaMode differs from this.
		variant = if (deviceFlag == 5) 5 else 0
		frameConfig = SensorGeometry(9576, false, 6388, 8, 0, variant, 8)
		session = HidFeatureWriter(device, frameConfig)

		delay(10_000L)
		writeRegisterTable(ExposureCalculator.commonRegisters)
		for ((register, value) in listOf(2 to 16, 5 to 1, 0xA5 to 1, 0x187 to 4, 0x46 to 15, 0x4F to 8)) {
			writeControl(0xB6, register, value, 500)
		}
		writeControl(0xBD, 0, 0, 500)
		delay(20_000L)
		writeControl(0xAF, 0, 0, 200)
		var ddrOk = false
		var attempt = 0
		// Polls bit 0 of register 0x23 up to five times, rewriting 0x80 to register 0x18 and
		// waiting 20 ms after each miss.
		while (attempt < 5 && !ddrOk) {
			ddrOk = readByte(188, 0x23).and(1) != 0
			if (!ddrOk) {
				writeControl(0xBD, 0x18, 0x80, 500)
				delay(20_000L)
			}
			attempt += 1
		}
		// On failure check throws IllegalStateException, leaving ready false.
		check(ddrOk) { "ASI6200 DDR test failed" }

		setBit(188, 0, 32, true)
		setBit(188, 0, 16, true)
		setBit(188, 10, 64, false)
		setFrameMode(frameConfig)
		setBit(188, 39, 3, false)

		writeControl(0xBD, 1, 1, 500)
		// The finally writes register 1 back to 0 even when one of the four writes throws.
		try {
			for (register in 12 until 16) {
				writeControl(0xBD, register, 0x80, 500)
			}
		} finally {
			writeControl(0xBD, 1, 0, 500)
		}
		writeControl(0xBD, 0x26, 0x0E, 500)

		val writer = session
		// coerceIn keeps the constant in 1..99, so the level is 52.
		val amplifierLevel = 52.coerceIn(1, 99)
		val previousAmplifier = writer.amplifier
		// A writer already marked invalid skips the transfer and reports the reinitialization
		// message instead.
		val transferError = if (!writer.valid) {
			"ASI6200 requires reinitialization after a failed control transfer"
		} else {
			try {
				val transfer = AmplifierWriter(amplifierLevel, previousAmplifier, writer)
				writer.writeControl(189, 1, 1)
				try {
					transfer.invoke()
				} finally {
					writer.writeControl(189, 1, 0)
				}
				null
			} catch (error: RuntimeException) {
				writer.valid = false
				error.message ?: "ASI6200 control transfer failed"
			}
		}
		// Restores the amplifier value from before the transfer only when the transfer failed.
		if (transferError != null) {
			writer.amplifier = previousAmplifier
		}
		throwOnError(transferError)
		throwOnError(session.applyMode(1))
		changeFrame(frameConfig)
		setGain()
		throwOnError(session.waitSettled(200))
		throwOnError(session.waitIdle(10_000L))
		closeShutter()

		readByte(188, 28)
		if (variant == 5) {
			readByte(188, 70)
		}

		// Passing -1 for both positions centres the frame, as setFrame does for any negative
		// position.
		setFrame(frameConfig, gain, -1, -1)
		usbControl(0xC0, 0xC8, 0, 0, ByteArray(8), 8, 500)
		ready = true
	}

	/**
	 * Runs the configured long exposure. Returns null on success, "cancelled" when
	 * [isCancelled] reports true, otherwise an error message.
	 */
	fun runExposure(isCancelled: () -> Boolean): String? {
		// All three flags must hold; a failed initialize or earlier fault blocks exposure until
		// initialize runs again.
		if (!ready || !usable || !session.valid) {
			return "ASI6200 initialization required"
		}
		val exposure = session.value ?: return "ASI6200 exposure is not configured"
		val duration = exposure.microseconds
		if (!exposure.longMode) {
			return "ASI6200 long exposure is not configured"
		}
		if (isCancelled()) {
			return "cancelled"
		}

		try {
			sleepChecked(isCancelled, 15_000)
			// The DDR check runs once per ready period: it pulses bit 16 of register 0 up to five
			// times until bit 16 of register 0x23 is set.
			if (!ddrReady) {
				var ready = false
				var attempt = 0
				while (attempt < 5 && !ready) {
					if (!ready) {
						setBit(0xBC, 0, 16, true)
						sleepChecked(isCancelled, 5_000)
						setBit(0xBC, 0, 16, false)
						sleepChecked(isCancelled, 20_000)
						ready = readByte(0xBC, 0x23).and(16) != 0
					}
					attempt += 1
				}
				check(ready) { "ASI6200 frame DDR is not ready" }
				ddrReady = true
			}

			setBit(188, 11, 1, true)
			// Short exposures are slept out directly: 800_000 µs becomes 800_000 − 200_000 =
			// 600_000 µs, and at or below 200 ms the sleep is not positive, so sleepChecked only
			// polls cancellation once.
			if (duration <= 1_000_999L) {
				sleepChecked(isCancelled, duration / 1000L * 1000L - 200_000L)
			} else {
				// Long exposures poll every 100 ms against a millisecond clock, writing the extra
				// registers on passes 6, 8 and 10.
				val started = System.nanoTime() / 1_000_000L
				var completed = false
				var loop = 0
				while (true) {
					if (loop == 6) {
						writeControl(182, 0x19E, 5, 500)
					}
					if (loop == 8) {
						setBit(188, 25, 1, true)
					}
					if (loop == 10) {
						setBit(188, 11, 16, true)
					}
					if (isCancelled()) {
						break
					}
					// Elapsed time is taken before the sleep, so the exit can come up to about 100
					// ms after the threshold.
					var elapsed = System.nanoTime() / 1_000_000L - started
					if (elapsed < 0) {
						elapsed = 0L
					}
					loop += 1
					sleepChecked(isCancelled, 100_000L)
					val target = duration / 1000L
					// For 5_000_000 µs the target is 5000 ms, and the loop ends once elapsed
					// reaches 4800 ms.
					if (elapsed >= target - 200L) {
						completed = true
						break
					}
				}
				// The loop only ends incomplete through the isCancelled break, so this exception
				// is reported as "cancelled".
				if (!completed) {
					throw UnsupportedModeException()
				}
			}

			setBit(188, 25, 1, false)
			sleepChecked(isCancelled, 100_000)
			writeControl(182, 0x19E, 1, 500)
			sleepChecked(isCancelled, 100_000)
			setBit(188, 11, 16, false)
			setBit(188, 11, 1, false)
			return null
		} catch (error: Exception) {
			ddrReady = false
			val cancellation = error is UnsupportedModeException
			if (!cancellation) {
				usable = false
			}
			runCatching { setBit(188, 25, 1, false) }
			runCatching { writeControl(182, 0x19E, 1, 500) }
			runCatching { setBit(188, 11, 16, false) }
			runCatching { setBit(188, 11, 1, false) }
			if (cancellation) {
				return "cancelled"
			}
			return error.message ?: "ASI6200 exposure failed"
		}
	}

	/**
	 * Sends the end-of-exposure command sequence and resets the frame DDR state.
	 */
	fun endExposure() {
		// Throws IllegalStateException unless the camera is initialized and usable with a valid
		// session.
		check(ready && usable && session.valid) { "ASI6200 initialization required" }
		writeControl(170, 0, 0, 200)
		closeShutter()
		writeControl(169, 0, 0, 200)
		setBit(188, 0, 16, true)
		writeControl(182, 0x19E, 1, 500)
		setBit(183, 0, 4, true)
		delay(10_000)
		setBit(183, 0, 1, false)
		setBit(188, 0, 16, false)
		// Forces the next runExposure to repeat the DDR ready check.
		ddrReady = false
	}

	/**
	 * Stops the current exposure.
	 */
	fun abortExposure() {
		// Unlike endExposure, this checks no readiness flags before writing.
		ddrReady = false
		closeShutter()
		writeControl(170, 0, 0, 200)
	}

	/**
	 * Writes the frame timing and the register value derived from the gain.
	 */
	fun setGain() {
		withLock {
			writeRegister16(189, 19, frameConfig.lineLength())
		}
		// With fast mode and gain 100, scaled is 100 × 390000 / 400000 = 97.5 and 25600 / 97.5 −
		// 256 gives code 6; gain 40 gives 400.
		val exposureTime = if (fastMode) 390_000 else 43_272
		val scaled = (gain * exposureTime) / 400_000.0f
		val gainCode = (25_600f / scaled).minus(256f).toInt().coerceIn(1, 65534)
		withLock {
			writeRegister16(189, 36, gainCode)
		}
		throwOnError(session.waitIdle(10_000L))
	}

	/**
	 * Applies a frame geometry, gain and frame position; a negative position centres the frame.
	 */
	fun setFrame(next: SensorGeometry, exposureCode: Int, centroidCode: Int, scaleCode: Int) {
		// The geometry's bin field is named roi here.
		val roi = next.bin
		check(usable && session.valid) { "ASI6200 initialization required" }
		require(next.fpgaMode == variant) { "Failed requirement." }

		// Readiness is saved and restored only at the end, so any exception leaves ready false.
		val previousReady = ready
		ready = false
		val current = session.value
		if (current != null && current.longMode) {
			throwOnError(session.waitIdle(10_000L))
		}
		val previous = frameConfig
		// Register tables are reloaded only when bin, bit depth or hardware binning changes.
		if (roi != previous.bin || next.bits != previous.bits || next.hardwareBin != previous.hardwareBin) {
			changeFrame(next)
		}

		frameConfig = next
		check(session.valid) { "ASI6200 requires reinitialization" }
		// The replacement writer carries the previous amplifier value over.
		val replacement = HidFeatureWriter(session.device, next)
		replacement.amplifier = session.amplifier
		session = replacement
		gain = exposureCode.coerceIn(40, 100)

		val geometry = frameConfig
		val usableWidth = 9576 - geometry.width * geometry.bin
		val usableHeight = 6388 - geometry.height * geometry.bin
		// Left is floored to a multiple of 16: width 1000 at bin 1 leaves 8576, which centres at
		// 4288, and a requested 100 becomes 96.
		val left = (if (centroidCode < 0) usableWidth / 2 else centroidCode.coerceIn(0, usableWidth)) / 16 * 16
		// Top is floored to this step, so with no hardware binning a centre of 2694 stays 2694.
		val verticalStep = when {
			!geometry.usesHardwareBin() -> 2
			geometry.bin == 3 -> 6
			else -> 4
		}
		val top = (if (scaleCode < 0) usableHeight / 2 else scaleCode.coerceIn(0, usableHeight)) / verticalStep * verticalStep

		withLock(GainRegisterWriter(this, geometry, 2))
		withLock(FrameReader(left, 1, this, geometry))
		writeControl(182, 0xA5, if (geometry.usesHardwareBin() && geometry.bin == 3) 0 else 1, 500)
		writeControl(182, 5, 1, 500)
		writeRegister16(182, 166, left / 16)
		writeRegister16(182, 6, top + if (geometry.usesHardwareBin() && geometry.bin == 3) 27 else 25)
		setFrameMode(next)
		writeControl(182, 5, 1, 500)
		writeControl(189, 1, 1, 500)
		try {
			// The readout size divided by 4 is written low byte first into registers 64 to 67.
			val bit = next.readoutBytes() / 4
			for (byteIndex in 0 until 4) {
				writeControl(189, 64 + byteIndex, bit.ushr(byteIndex * 8).and(255), 500)
			}
		} finally {
			writeControl(189, 1, 0, 500)
		}
		writeControl(182, 0x187, if (next.usesHardwareBin() && next.bin == 3) 0 else 4, 500)
		writeRegister16(182, 8, next.readoutHeight() + if (next.usesHardwareBin() && next.bin == 3) 2 else 0)
		writeRegister16(182, 0x18C, 24 + next.width.times(next.readoutBin()))
		withLock(GainRegisterWriter(this, next, 0))
		withLock(GainRegisterWriter(this, next, 1))
		setGain()
		throwOnError(session.waitIdle(10_000L))
		ready = previousReady
	}

	/**
	 * Writes the shutter-closing register sequence.
	 */
	fun closeShutter() {
		setBit(188, 0, 16, true)
		writeControl(182, 0x19E, 5, 500)
		setBit(183, 0, 1, true)
	}

	/**
	 * Writes register/value pairs to block 182; a register of 65535 marks a delay in milliseconds.
	 */
	fun writeRegisterTable(words: IntArray) {
		var index = 0
		// Pairs are read two words at a time, and an empty table writes nothing.
		for (_pair in 0..(words.size - 1) step 2) {
			if (words[index] == 65535) {
				delay(words[index + 1].times(1000L))
			} else {
				// Only the low 8 bits of each value are sent.
				writeControl(182, words[index], words[index + 1].and(255), 500)
			}
			index += 2
		}
	}

	/**
	 * Masks the signed byte into the range 0..255.
	 */
	fun readByte(block: Int, register: Int): Int {
		return readBytes(block, register, 1)[0].toInt().and(255)
	}

	/**
	 * Loads the register tables for the binning mode of the given geometry.
	 */
	fun changeFrame(next: SensorGeometry) {
		check(usable) { "ASI6200 initialization required" }
		writeRegisterTable(ExposureCalculator.commonRegisters)
		// Hardware-binned geometries use the bin-3 table only when bin is 3.
		val mode = when {
			!next.usesHardwareBin() -> ExposureCalculator.unbinnedRegisters
			next.bin != 3 -> ExposureCalculator.binnedRegisters
			else -> ExposureCalculator.bin3Registers
		}
		writeRegisterTable(mode)
		setFrameMode(next)
	}

	fun setFrameMode(next: SensorGeometry) {
		// Keeps the other bits of register 10, clearing bits 0 and 4 before setting them: 0x33 for
		// 16-bit unbinned becomes 0x22, then 0x32, then 0x33.
		val modeBits = readByte(188, 10).and(0xEE).or(if (next.bits == 16) 16 else 0)
		val binBit = if (next.usesHardwareBin()) 0 else 1
		writeControl(189, 10, modeBits.or(binBit), 500)
	}

	/**
	 * Read-modify-write; requests to block 188 (0xBC) go out as 0xBD and any other block as 0xB6,
	 * e.g. clearing mask 16 in 0x35 writes 0x25.
	 */
	fun setBit(block: Int, register: Int, mask: Int, enabled: Boolean) {
		val request = if (block == 188) 0xBD else 0xB6
		val current = readByte(block, register).and(mask.inv())
		val updated = if (enabled) current.or(mask) else current
		writeControl(request, register, updated, 500)
	}

	/**
	 * The finally releases register 1 even when the action throws.
	 */
	fun withLock(action: () -> Unit) {
		writeControl(189, 1, 1, 500)
		try {
			action()
		} finally {
			writeControl(189, 1, 0, 500)
		}
	}

	/**
	 * Writes low byte first: 0x1234 puts 0x34 in register and 0x12 in register + 1.
	 */
	fun writeRegister16(request: Int, register: Int, value: Int) {
		var byteIndex = 0
		while (byteIndex < 2) {
			writeControl(request, register + byteIndex, value.shr(byteIndex * 8).and(255), 500)
			byteIndex += 1
		}
	}

	fun readBytes(request: Int, value: Int, length: Int): ByteArray {
		val buffer = ByteArray(length)
		// A short read marks the camera unusable and throws.
		if (usbControl(0xC0, request, value, 0, buffer, length, 500) != length) {
			usable = false
			throw IllegalStateException("ASI6200 read %02x/%04x failed".format(request, value))
		}
		return buffer
	}

	fun writeControl(request: Int, value: Int, index: Int, timeout: Int) {
		// Outgoing vendor request with no data stage; any result other than 0 counts as failure.
		if (usbControl(0x40, request, value, index, null, 0, timeout) != 0) {
			usable = false
			throw IllegalStateException("ASI6200 write %02x/%04x failed".format(request, value))
		}
	}

	fun usbControl(
		requestType: Int,
		request: Int,
		value: Int,
		index: Int,
		buffer: ByteArray?,
		length: Int,
		timeout: Int
	): Int {
		// Any runtime exception from the device marks the camera unusable before it is rethrown.
		return try {
			device.transfer(requestType, request, value, index, buffer, length, timeout)
		} catch (error: RuntimeException) {
			usable = false
			throw error
		}
	}

	/**
	 * Waits in slices of at most 100 ms, checking cancellation before each slice and once at the
	 * end, so 250_000 µs sleeps 100k, 100k and then 50k.
	 */
	fun sleepChecked(isCancelled: () -> Boolean, duration: Long) {
		var remaining = duration
		while (remaining > 0L) {
			if (isCancelled()) {
				throw UnsupportedModeException()
			}
			val step = minOf(remaining, 100_000L)
			delay(step)
			remaining -= step
		}
		if (isCancelled()) {
			throw UnsupportedModeException()
		}
	}

	/**
	 * A non-null message marks the camera unusable and throws IllegalStateException through
	 * error().
	 */
	fun throwOnError(error: String?) {
		if (error != null) {
			usable = false
			error(error)
		}
	}
}
