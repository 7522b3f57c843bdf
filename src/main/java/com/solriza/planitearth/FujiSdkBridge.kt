/*
 * Bridges a Flutter method channel to a native camera library that talks over a USB connection.
 * Every call except "available" and "cancelPress" runs on one worker thread, which orders open,
 * close and native calls and owns the connection, load flag, handle ownership and file sequence. A
 * session counter identifies each open, and callers must pass it back. Close, detach and dispose
 * set the closing flag and bump the press counter, so work in flight notices the change. Replies
 * are always posted back to the main thread.
 */
package com.solriza.planitearth

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.annotation.Keep

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern

@Keep
class FujiSdkBridge(
  private val context: Context,
) : MethodChannel.MethodCallHandler {
  companion object {
    const val CHANNEL = "planit/fuji_sdk"
  }

  /**
   * One thread keeps native calls strictly ordered; once dispose shuts it down, new work is
   * rejected.
   */
  val worker = Executors.newSingleThreadExecutor()
  val main = Handler(Looper.getMainLooper())
  val lifecycle = Any()
  private var connection: UsbDeviceConnection? = null
  private var loaded = false
  private var ownership: Long? = null
  private var model = ""
  @Volatile var deviceName: String? = null
  private var sequence = 0L
  /**
   * Incremented on each open; a call whose "session" argument differs is refused, so an old caller
   * never drives a new connection.
   */
  @Volatile var session = 0L
  @Volatile private var closing = false
  @Volatile var disposed = false
  /**
   * Press generation counter; cancel, close, detach and dispose each increment it, and its value
   * is handed to callers and to every camera press check.
   */
  private val press = AtomicLong(0L)
  private val detached =
    object : android.content.BroadcastReceiver() {
      override fun onReceive(
        context: Context,
        intent: Intent,
      ) {
        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        synchronized(lifecycle) {
          // Only a detach of the currently open device matters; other devices, or any detach after
          // disposal, are ignored.
          if (disposed || deviceName != device?.deviceName) return
          closing = true
        }
        press.incrementAndGet()
        main.post { usbEvents?.invokeMethod("detached", null) }
        worker.execute { close() }
      }
    }
  private var usbEvents: io.flutter.plugin.common.MethodChannel? = null

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // Answers false without using the worker, even after disposal.
    if (call.method == "available") {
      result.success(false)
      return
    }
    if (disposed) {
      result.error("fuji_sdk", "Fuji SDK bridge disposed", null)
      return
    }
    if (call.method == "cancelPress") {
      val value = synchronized(lifecycle) {
        // The counter is bumped only for the current session, but its value is always returned, so
        // a stale session just reads it.
        if (!disposed && call.argument<Number>("session")?.toLong() == session) {
          press.incrementAndGet()
        }
        press.get()
      }
      result.success(value)
      return
    }
    try {
      worker.execute {
        try {
          val value =
            when (call.method) {
              "open" -> open(call)
              "close" -> {
                // A close for an old session is ignored and still succeeds with null.
                if (call.argument<Number>("session")?.toLong() == session) {
                  closing = true
                  press.incrementAndGet()
                  close()
                }
                null
              }
              else -> {
                // Close never clears the closing flag, so once closed, calls fail here until the
                // next open succeeds.
                if (closing || connection == null || call.argument<Number>("session")?.toLong() != session) {
                  throw IllegalStateException("Fuji session changed")
                }
                when (call.method) {
                  "call" -> {
                    cameraPress(
                      session,
                      call.argument<Number>("session")?.toLong(),
                      closing,
                      connection != null,
                      press.get(),
                      call.argument<Number>("press")?.toLong(),
                      call.argument<Number>("deadline")?.toLong(),
                      System.currentTimeMillis(),
                    )
                    nativeCall(
                      call.argument("api")!!,
                      call.argument<Number>("a")?.toLong() ?: 0L,
                      call.argument<Number>("b")?.toLong() ?: 0L,
                    ).toList()
                  }
                  "image" -> {
                    val dir = File(context.filesDir, "camera-originals/fuji").apply { mkdirs() }
                    sequence += 1
                    val file =
                      File(
                        dir,
                        "${System.currentTimeMillis()}-$session-$sequence.image",
                      )
                    // A null native result gives a null reply; otherwise byte 0 is the live flag
                    // (1 means live) and the rest is the JPEG, and the path is sent only if the
                    // file was written.
                    nativeImage(
                      file.absolutePath,
                      call.argument<Any>("liveOnly") == true,
                      call.argument<Any>("held") == true,
                      call.argument<Any>("feedback") == true,
                    )?.let { bytes ->
                      mapOf(
                        "live" to (bytes[0].toInt() == 1),
                        "jpeg" to bytes.copyOfRange(1, bytes.size),
                        "originalPath" to file.absolutePath.takeIf { file.exists() },
                      )
                    }
                  }
                  else -> throw IllegalArgumentException("Unknown Fuji SDK method")
                }
              }
            }
          main.post { result.success(value) }
        } catch (error: Exception) {
          // Native failures end in "error <n>"; the number is reported in hex.
          val code =
            Pattern.compile("error (\\d+)$").matcher(error.message ?: "").let {
              if (it.find()) it.group(1)?.toIntOrNull() else null
            }
          // Checked in order: the two exact messages, then a trailing error number, then the
          // unavailable-API text; e.g. "... error 4098" gives code 4098 and "fuji_sdk_1002".
          val errorCode =
            when {
              error.message == "Fuji command expired" -> "fuji_sdk_expired"
              error.message == "Fuji press cancelled" -> "fuji_sdk_cancelled"
              code != null -> "fuji_sdk_${Integer.toHexString(code)}"
              error.message?.contains("SDK API unavailable:") == true -> "fuji_sdk_1005"
              else -> "fuji_sdk"
            }
          main.post { result.error(errorCode, error.message, null) }
        } catch (error: LinkageError) {
          // LinkageError is not an Exception, so a missing or mismatched native library needs this
          // separate catch.
          main.post { result.error("fuji_sdk_missing", error.message, null) }
        }
      }
    } catch (error: RejectedExecutionException) {
      // Reached only after dispose has shut the worker down.
      result.error("fuji_sdk", "Fuji SDK bridge disposed", null)
    }
  }

  private fun open(call: MethodCall): Map<String, Any?> {
    if (disposed) throw IllegalStateException("Fuji SDK bridge disposed")
    if (connection != null) throw IllegalStateException("Fuji SDK already open")
    // A null claim means another owner holds the camera USB; the key is kept so close can release
    // it.
    val key = HandleRegistry.claimHandle("fuji") ?: throw IllegalStateException("Camera USB is owned by PTP")
    ownership = key
    try {
      if (!loaded) {
        System.loadLibrary("planit_fuji")
        loaded = true
      }
      val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
      val device =
        manager.deviceList.values.filter {
          it.vendorId == 0x04CB && it.productId == call.argument<Number>("productId")?.toInt()
        }.singleOrNull()
          ?: throw IllegalStateException("Connect one matching Fujifilm camera")
      if (!manager.hasPermission(device)) throw IllegalStateException("USB permission not granted")
      val opened = manager.openDevice(device) ?: throw IllegalStateException("Cannot open Fuji USB device")
      val id =
        synchronized(lifecycle) {
          connection = opened
          session += 1L
          deviceName = device.deviceName
          if (disposed) throw IllegalStateException("Fuji SDK bridge disposed")
          closing = false
          session
        }
      nativeOpen(context.applicationInfo.nativeLibraryDir, opened.fileDescriptor, opened.rawDescriptors)
      synchronized(lifecycle) {
        // If a detach, close or dispose happened while nativeOpen ran, the open is abandoned and
        // cleaned up.
        if (disposed || closing || session != id) {
          throw IllegalStateException("Fuji session changed during open")
        }
      }
      model = nativeModel()
      synchronized(lifecycle) {
        if (disposed || closing || session != id) {
          throw IllegalStateException("Fuji session changed during open")
        }
        return mapOf("session" to id, "press" to press.get(), "model" to model)
      }
    } catch (error: Throwable) {
      // Any failure, including these session checks, releases native state, the connection and the
      // handle before being rethrown.
      close()
      throw error
    }
  }

  fun close() {
    try {
      // The finally block drops the connection and handle even if nativeClose throws.
      if (loaded) nativeClose()
    } finally {
      connection?.close()
      connection = null
      synchronized(lifecycle) { deviceName = null }
      HandleRegistry.releaseHandle(ownership)
      ownership = null
    }
  }

  /**
   * A press goes on only for the caller's open session, while no cancel bumped the press counter
   * past the value the caller holds, and before its deadline.
   */
  private fun cameraPress(
    current: Long,
    requested: Long?,
    closing: Boolean,
    connected: Boolean,
    press: Long,
    requestedPress: Long?,
    deadline: Long?,
    now: Long,
  ) {
    if (closing || !connected || requested != current) throw IllegalStateException("Fuji session changed")
    if (requestedPress != null && requestedPress != press) throw IllegalStateException("Fuji press cancelled")
    if (deadline != null && now > deadline) throw IllegalStateException("Fuji command expired")
  }

  fun attach(events: io.flutter.plugin.common.MethodChannel) {
    usbEvents = events
    val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(detached, filter, Context.RECEIVER_EXPORTED)
    } else {
      context.registerReceiver(detached, filter)
    }
  }

  fun dispose() {
    // Only the first call proceeds; setting these flags under the lock makes any open in progress
    // fail its checks.
    val first = synchronized(lifecycle) {
      if (disposed) return@synchronized false
      disposed = true
      closing = true
      press.incrementAndGet()
      true
    }
    if (!first) return
    // Unregistering throws if attach was never called; that is ignored.
    try { context.unregisterReceiver(detached) } catch (_: Exception) {}
    usbEvents = null
    // Close is queued behind pending work, and the worker shuts down only after it runs.
    worker.execute {
      try {
        close()
      } finally {
        worker.shutdown()
      }
    }
  }

  private external fun nativeOpen(libraryDir: String, fd: Int, rawDescriptors: ByteArray)
  private external fun nativeClose()
  private external fun nativeModel(): String
  private external fun nativeCall(api: String, a: Long, b: Long): LongArray
  private external fun nativeImage(path: String, liveOnly: Boolean, held: Boolean, feedbackHeld: Boolean): ByteArray?
}
