/*
 * Runs one of several camera actions picked by an integer code, each reading or changing the
 * shared state held on the bridge, and returns a map or null for the caller. The actions cover
 * finishing or dropping a download, sampling one preview frame, closing the camera, stopping the
 * preview, merging status maps, listing USB cameras, stopping a recording and checking storage.
 * While listing cameras, each catalogued bootloader with permission is parsed as an FX3 image from
 * assets and sent over control transfers. The bridge's firmware send times persist between calls,
 * so a camera is not sent firmware again within ten seconds.
 */
package com.solriza.planitearth

import android.content.Context
import android.hardware.usb.UsbManager
import android.util.Log
import firmware.FirmwareImage
import firmware.FirmwareSection
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Runs one of the camera bridge operations selected by [operation].
class AstroCameraOperation(val bridge: AstroCameraBridge, val operation: Int) : () -> Any? {
  /**
   * Codes 0 to 7 each pick a branch; any other value falls through to the storage check at the
   * end.
   */
  override operator fun invoke(): Any? {
    return when (operation) {
      // The output is read and the writer detached before finish() runs, so a repeated call finds
      // no writer and returns only a zero frame count; the uri falls back to the file path when
      // getUri() gives null.
      0 -> bridge.downloadWriter?.let { writer ->
        val output = writer.output
        bridge.downloadWriter = null
        val frames = writer.finish()
        mapOf("frames" to frames, "path" to output.path, "uri" to (writer.getUri() ?: output.path))
      } ?: mapOf("frames" to 0)
      1 -> {
        bridge.downloadWriter?.apply {
          // A failure closing the stream is ignored so that the partial file is still removed.
          runCatching { stream.close() }
          output.abort(bridge.activity)
        }
        // Cleared even when no writer existed, so this branch is harmless to repeat.
        bridge.downloadWriter = null
        null
      }
      2 -> {
        val session = bridge.previewSession
        if (session == null) {
          null
        } else {
          // The old sample is cleared before the flag is raised, so a stale array from an earlier
          // request is not taken as this request's answer.
          session.sampleBytes = null
          session.sampleRequested.set(true)
          // The wait is two seconds measured on nanoTime; on timeout the request flag is lowered
          // again to withdraw it.
          val deadline = System.nanoTime() + 2_000_000_000
          while (true) {
            if (System.nanoTime() >= deadline) {
              session.sampleRequested.set(false)
              break
            }
            val sampleBytes = session.sampleBytes
            if (sampleBytes != null) {
              // An empty array is taken as a refusal and ends the wait with null rather than
              // waiting out the deadline.
              if (sampleBytes.isEmpty()) break
              // For example, 2 bytes per pixel reports 16 bits.
              return mapOf(
                "width" to session.width,
                "height" to session.height,
                "bits" to session.bytesPerPixel * 8,
                "rows" to session.sampleRows.toList(),
                "bytes" to sampleBytes,
              )
            }
            // Polling every 20 ms gives about 100 checks before the deadline.
            Thread.sleep(20)
          }
          null
        }
      }
      3 -> {
        bridge.closeCamera()
        null
      }
      4 -> {
        bridge.stopPreview()
        null
      }
      5 -> {
        // Either source may be missing and becomes an empty map; on a shared key the session
        // status wins because it is the right side of the plus.
        val sessionInfo = bridge.liveControl?.invoke() as Map<*, *>? ?: emptyMap<Any?, Any?>()
        val session = bridge.previewSession?.status as Map<*, *>? ?: emptyMap<Any?, Any?>()
        sessionInfo + session
      }
      6 -> {
        // Keyed by device name with the send time in milliseconds; written below only after a
        // successful send.
        val pendingFirmware = bridge.firmwareSentAt
        val usbDevices = bridge.findCameras().map { device ->
          mapOf(
            "vendorId" to device.vendorId,
            "productId" to device.productId,
            "productName" to runCatching { device.productName }.getOrNull(),
            "hasPermission" to bridge.usbManager().hasPermission(device),
          )
        }
        // Passing false loads the class without running its static initialisation; the result is
        // only reported and logged.
        val zwoClassVisible = runCatching { Class.forName("com.zwo.ASIUSBManager", false, AstroCameraBridge::class.java.classLoader) }.isSuccess
        if (!zwoClassVisible) Log.w("PlanItASI", "com.zwo.ASIUSBManager is not in this build")
        val sdkInstalled = runCatching { AstroCameraBridge.nativeLoaded }.getOrDefault(false)
        val firmware = mutableListOf<Map<String, Any?>>()
        val zwoCameras = mutableListOf<Map<String, Any?>>()
        // Only devices with permission are examined: catalogued ones go through the firmware path,
        // all others are described as cameras.
        bridge.findCameras().asSequence().filter { bridge.usbManager().hasPermission(it) }.forEach { device ->
          if (QhyCameras.isCatalogued(device)) {
            val log = mutableListOf<String>()
            val now = System.currentTimeMillis()
            // A send recorded at time t skips the upload at t+4000 ms but allows a new attempt at
            // t+12000 ms.
            val isRecentSend = pendingFirmware[device.deviceName]?.let { now - it < 10_000 } == true
            val loaded = when {
              isRecentSend -> {
                log += "firmware already sent ${now - pendingFirmware[device.deviceName]!!}ms ago; waiting for the camera"
                true
              }
              else -> {
                val context = bridge.activity
                val loaded = QhyCameras.catalogModelFor(device.productId)?.let { config ->
                  if (device.vendorId != 0x1618) {
                    log += "not a QHY bootloader"
                    false
                  } else {
                    val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
                    if (manager == null) {
                      false
                    } else if (!manager.hasPermission(device)) {
                      log += "no USB permission for the bootloader"
                      false
                    } else {
                      val image = runCatching {
                        context.assets.open(config.firmware).use { it.readBytes() }
                      }.getOrNull()
                      if (image == null) {
                        log += "no firmware for ${config.name} in this build"
                        false
                      } else {
                        // FX3 boot image: "CY" header, then (word count, load address) sections,
                        // closed by a zero-length entry carrying the start address and a word checksum.
                        val parsed = run parse@{
                          // The image must have at least 16 bytes, the two header letters, bit 0
                          // of the third byte clear and the fourth byte equal to 176; otherwise
                          // parsing yields null.
                          if (image.size >= 16 && image[0] == 67.toByte() && image[1] == 89.toByte() &&
                            (image[2].toInt() and 1) == 0 && (image[3].toInt() and 0xff) == 176
                          ) {
                            val buffer = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN)
                            buffer.position(4)
                            val imageSections = ArrayList<FirmwareSection>()
                            var checksum = 0L
                            // Each entry starts with two little-endian unsigned 32-bit values; a
                            // word count of 3 means 12 data bytes follow, and a truncated section
                            // ends parsing with null.
                            while (buffer.remaining() >= 8) {
                              val wordCount = buffer.int.toLong() and 0xffffffffL
                              val loadAddress = buffer.int.toLong() and 0xffffffffL
                              if (wordCount != 0L) {
                                val length = 4 * wordCount
                                if (length > buffer.remaining()) break
                                val data = ByteArray(length.toInt())
                                buffer.get(data)
                                val words = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                                while (words.hasRemaining()) {
                                  // Words are summed as unsigned values in a Long and compared
                                  // modulo 2^32 with the stored checksum.
                                  checksum += words.int.toLong() and 0xffffffffL
                                }
                                imageSections.add(FirmwareSection(loadAddress, data))
                                continue
                              }
                              // In the zero-length entry the address field is the start address,
                              // and four more bytes must hold a matching checksum; a mismatch, a
                              // missing checksum or running out of entries gives null.
                              if (buffer.remaining() >= 4) {
                                if ((checksum and 0xffffffffL) != (buffer.int.toLong() and 0xffffffffL)) break
                                return@parse FirmwareImage(imageSections, loadAddress)
                              }
                              break
                            }
                          }
                          null
                        }
                        if (parsed == null) {
                          log += "${config.firmware} is not a valid FX3 image"
                          false
                        } else {
                          val firstAddress = parsed.firmwareAddress
                          val sections = parsed.sections
                          val connection = manager.openDevice(device) ?: run {
                            log += "cannot open the bootloader"
                            // Leaves the catalog lambda with false, so loaded becomes false.
                            return@let false
                          }
                          try {
                            var bytes = 0
                            // Sections go out in 4096-byte pieces: a 10000-byte section at
                            // 0x40000000 sends 4096, 4096 and 1808 bytes at offsets 0x0, 0x1000
                            // and 0x2000.
                            val chunk = 4096
                            for (section in sections) {
                              var offset = 0
                              while (offset < section.data.size) {
                                val size = minOf(chunk, section.data.size - offset)
                                val address = section.address + offset
                                // The address is split into its low 16 bits as value and high 16
                                // bits as index, so 0x40001000 becomes 0x1000 and 0x4000.
                                val wrote = connection.controlTransfer(0x40, 0xa0, (address and 0xffff).toInt(), ((address shr 16) and 0xffff).toInt(), section.data, offset, size, 1_000)
                                // A short write stops the upload; the finally block still closes
                                // the connection.
                                if (wrote != size) {
                                  log += String.format("firmware write refused at 0x%08x", address)
                                  return@let false
                                }
                                offset += size
                                bytes += size
                              }
                            }
                            // A transfer with no data, aimed at the start address, follows the
                            // last section.
                            connection.controlTransfer(0x40, 0xa0, (firstAddress and 0xffff).toInt(), ((firstAddress shr 16) and 0xffff).toInt(), null, 0, 1_000)
                            log += "loaded ${config.firmware}: $bytes bytes in ${sections.size} ${String.format("section(s), started at 0x%08x", firstAddress)}"
                            Log.i("PlanItASI", "qhy firmware: " + log.joinToString("; "))
                            true
                          } finally {
                            connection.close()
                          }
                        }
                      }
                    }
                  }
                } ?: run {
                  log += "not a QHY bootloader"
                  false
                }
                // Recent-send entries skip this step, so their original timestamp is kept and the
                // ten-second window is not extended.
                if (loaded) pendingFirmware[device.deviceName] = now
                loaded
              }
            }
            firmware += mapOf(
              "vendorId" to device.vendorId,
              "productId" to device.productId,
              "name" to CameraProfiles.buildDisplayName(device.vendorId, device.productId, null),
              "loaded" to loaded,
              "log" to log,
            )
          } else {
            // An open failure leaves the connection null, which is still passed on and safely
            // skipped on close.
            val connection = runCatching { bridge.usbManager().openDevice(device) }.getOrNull()
            try {
              zwoCameras += CameraProfiles.buildCameraProperties(device, connection)
            } finally {
              connection?.close()
            }
          }
        }
        // Scans every attached device, with or without permission, and drops those with no display
        // name, those whose profile has advanced features and catalogued models.
        val unsupported = bridge.usbManager().deviceList.values.mapNotNull { device ->
          val displayName = CameraProfiles.buildDisplayName(device.vendorId, device.productId, runCatching { device.productName }.getOrNull())
          when {
            displayName == null -> null
            CameraProfiles.findProfile(device.vendorId, device.productId)?.hasAdvancedFeatures == true -> null
            QhyCameras.isCatalogued(device) -> null
            else -> mapOf("vendorId" to device.vendorId, "productId" to device.productId, "name" to displayName)
          }
        }
        mapOf(
          "installed" to sdkInstalled,
          "classVisible" to zwoClassVisible,
          "sdkVersion" to if (sdkInstalled && AstroCameraBridge.nativeLoaded) AstroCameraBridge.sdkVersion() else null,
          "usbDevices" to usbDevices,
          "cameras" to zwoCameras,
          "unsupported" to unsupported,
          "firmware" to firmware,
        )
      }
      7 -> {
        val session = bridge.previewSession
        // Without a session the count is 0 and both path and uri are null; note that path carries
        // the recording name and uri the recording path.
        val frames = session?.finishRecording() ?: 0
        Log.i("PlanItASI", "recording stopped after $frames frame(s) to ${session?.recordingName}")
        mapOf("frames" to frames, "recording" to false, "path" to session?.recordingName, "uri" to session?.recordingPath)
      }
      else -> {
        // The nanoTime suffix gives each check its own file name.
        val file = bridge.openOutput(".planit-storage-check-${System.nanoTime()}.ser", null)
        try {
          (file.stream as java.io.FileOutputStream).apply {
            // Zeroed bytes are written, the channel rewinds, the first byte is overwritten and the
            // descriptor is synced, so a storage that cannot write, seek or sync fails here with
            // an exception.
            val header = ByteArray(178)
            write(header)
            channel.position(0)
            write(byteArrayOf(1))
            fd.sync()
          }
          mapOf("path" to file.path, "freeBytes" to RecordingStorage.freeBytes(bridge.activity))
        } finally {
          file.close()
        }
      }
    }
  }
}
