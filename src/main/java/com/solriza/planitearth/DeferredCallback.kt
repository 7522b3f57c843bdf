/*
 * Wraps a target, an argument and an integer kind into a Runnable that, when run, casts both to
 * the types that kind expects and performs one action. The actions include answering a Flutter
 * MethodChannel.Result, forwarding data through a channel's invokeMethod, starting intents from an
 * activity, closing a bridge, or running a blocking USB read loop. Passing a target or argument of
 * the wrong type for the kind throws ClassCastException when the Runnable runs. Kind 16 loops on
 * the thread that runs it and posts a kind 17 instance to port.mainHandler for every non-empty
 * read, so received bytes reach the channel on that handler's thread.
 */
package com.solriza.planitearth

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDeviceConnection
import android.net.Uri
import android.provider.Settings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import errors.RepackagedBuildException
import app.dispatch2.RepackageCheck
import io.flutter.plugin.common.MethodChannel

class DeferredCallback(val target: Any?, val argument: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            10 -> {
                // The target is cast to a nullable function, so a null target skips the call.
                val text = argument as String
                (target as ((String) -> Any?)?)?.invoke(text)
            }
            0 -> (target as DirectUvcCapture).reportRunEnd(argument as String)
            8 -> {
                val activity = target as PirateWarningActivity
                val downloadUrl = argument as String
                // Each startActivity call is wrapped separately, so failing to open the download
                // link still lets the removal request run.
                runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))) }
                val packageUri = Uri.parse("package:${activity.packageName}")
                val removal = runCatching {
                    activity.startActivity(
                        Intent(Intent.ACTION_DELETE, packageUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                // When the delete intent cannot be started, the app's details screen in settings
                // is opened instead.
                if (removal.isFailure) {
                    runCatching {
                        activity.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri).addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                            )
                        )
                    }
                }
                // The process exit is reached whatever the outcome of the three intents above.
                TamperDetector.exitProcess()
            }
            7 -> {
                val context = target as Context?
                val check = argument as RepackageCheck
                // A null context throws inside runCatching, so the Crashlytics report and the
                // latch countdown still run.
                runCatching { TamperDetector.handleRepackagedBuild(context!!, check) }
                runCatching {
                    FirebaseCrashlytics.getInstance().recordException(RepackagedBuildException("Repackaged build blocked", 0))
                }
                // Counting down releases any thread waiting on exitLatch, and it is reached even
                // if both steps above failed.
                TamperDetector.exitLatch.countDown()
            }
            12 -> (target as MethodChannel.Result).success((argument as java.io.File).path)
            11 -> (target as MethodChannel.Result).success((argument as Uri).toString())
            3 -> (target as MethodChannel.Result).error("fuji_sdk_missing", (argument as LinkageError).message, null)
            // The pending install is reset before the error is reported to Flutter.
            1 -> {
                (target as ApkUpdater).resetPendingInstall()
                (argument as MethodChannel.Result).error("install_permission", "Install permission not granted", null)
            }
            9 -> (target as MethodChannel.Result).success(argument as ArrayList<*>)
            17 -> (target as SerialPortController).channel?.invokeMethod("onData", argument as ByteArray)
            // Here the Result is the argument and the target is unused, as in kinds 1 and 14.
            13 -> (argument as MethodChannel.Result).error("open_failed", "could not claim camera interface", null)

            15 -> (target as MethodChannel.Result).success(argument as String)
            14 -> (argument as MethodChannel.Result).error("open_failed", "could not open the device", null)

            2 -> (target as AstroCameraBridge).channel?.invokeMethod(
                "onSerPostProcessProgress",
                argument as LinkedHashMap<*, *>
            )
            6 -> (target as BluetoothSerialHandler).channel?.invokeMethod(
                "onError",
                argument as String
            )
            16 -> {
                val port = target as SerialPortController
                val conn = argument as UsbDeviceConnection
                // The buffer is reused for every read, so each payload is copied to its exact
                // length before posting, and the next transfer cannot alter bytes still queued for
                // the channel.
                val buf = ByteArray(256)
                var consecutiveErrors = 0
                var exitReason = "stopped"
                // Replacing port.connection or closing the port stops this reader once the current
                // transfer returns, which takes at most its 200 ms timeout.
                loop@ while (port.isOpen && port.connection === conn) {
                    val ep = port.inEndpoint
                    if (ep == null) {
                        exitReason = "no IN endpoint"
                        break
                    }
                    val n = try {
                        conn.bulkTransfer(ep, buf, buf.size, 200) // 200 ms read timeout
                    } catch (e: Exception) {
                        consecutiveErrors++ // tolerate transient errors; give up after ~1 s of failures
                        android.util.Log.w(
                            "PlanItUsbSerial",
                            "rx threw (${consecutiveErrors}): ${e.message}"
                        )
                        // The counter is reset only by a successful read, so 20 exceptions
                        // separated only by idle timeouts also end the loop.
                        if (consecutiveErrors >= 20) {
                            exitReason = "read threw ${consecutiveErrors} times: ${e.message}"
                            break
                        }
                        // Back off so a persistent failure can't spin this loop as fast as the CPU can run.
                        Thread.sleep(50)
                        continue
                    }
                    if (n > 0) {
                        consecutiveErrors = 0
                        val data = buf.copyOf(n)
                        // The byte count is followed directly by the hex dump, so reading 0x0A and
                        // 0xFF logs "20A FF".
                        android.util.Log.i("PlanItUsbSerial", "${n}${
                            data.joinToString(
                                " "
                            ) { "%02X".format(it) }
                        }")
                        port.mainHandler.post(
                            DeferredCallback(
                                port,
                                data,
                                17
                            )
                        )
                    }
                    // n == 0 or -1 is a normal timeout when idle — keep reading.
                }
                // An exit reason of "stopped" means the loop condition failed because the port
                // closed or the connection changed.
                android.util.Log.w(
                    "PlanItUsbSerial",
                    "reader ended: ${exitReason} (running=${port.isOpen}, sameConnection=${port.connection === conn})"
                )
            }
            4 -> {
                val bridge = target as FujiSdkBridge
                val callback = argument as Pair<*, *>
                // The bridge closes only if the callback's Long session is non-null and equals
                // bridge.session, and its second value equals deviceName, all read under the
                // lifecycle lock. For example, (5L, "cam") closes a bridge with session 5 and
                // device "cam", but not one whose session is now 6.
                val shouldClose = synchronized(bridge.lifecycle) {
                    if (bridge.disposed) {
                        false
                    } else {
                        val callbackSession = callback.first as Long?
                        callbackSession != null && callbackSession == bridge.session && bridge.deviceName == callback.second
                    }
                }
                if (shouldClose) {
                    // close() is called after the lock has been released.
                    bridge.close()
                }
            }
            5 -> {
                val activity = target as MainlandBuildRequiredActivity
                // The activity finishes right after launching the link, even if no app handles the
                // link.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(argument as String)))
                activity.finish()
            }
            else -> (target as SerialPortController).channel?.invokeMethod("onDeviceChange", argument)
        }
    }
}
