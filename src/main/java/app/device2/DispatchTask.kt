/*
 * Runs one of many small posted jobs, chosen by an integer kind, on three untyped slots that each
 * constructor fills. Most kinds answer a Flutter MethodChannel.Result or forward data to a
 * channel, often after blocking work such as USB, Bluetooth, keystore or file reads, and then post
 * a follow-up task to a main handler or the UI thread. Kind 0 runs an action and posts kind 1 with
 * its value or kind 2 with its exception. Kind 11 loops over USB reads and posts kind 12 for each
 * packet. The slot meaning depends on kind, so the constructor that builds a task and the branch
 * that reads it must agree on what goes in target, payload and callback.
 */
package app.device2

import android.app.Activity
import android.bluetooth.BluetoothSocket
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.media.metrics.MediaItemInfo
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.camera.video.internal.compat.quirk.MediaCodecDefaultDataSpaceQuirk
import adapter.FutureAdapter
import audio.AudioRecordingSource
import audio.AudioSourceHolder
import audio.StreamRecordingCallback
import audiocompat.AudioRecordApi29
import callbacks.FutureListener
import camera.Logger2
import camera.ThreadChecks
import checks.StateChecks
import codecs.EncoderNames
import collect.ListBuilder
import com.mapbox.maps.mapbox_maps.g_2
import com.solriza.planitearth.FujiSdkBridge
import com.solriza.planitearth.MainActivity
import concurrent.FutureResult
import core.VideoSurfaceRequest
import encoderconfig.EncoderDataSpace
import encoderconfig.VideoConfig
import encoding.DefaultVideoConfigSupplier
import encoding.VideoMimeResolver
import events.EventStreamBridge
import executors.AudioCallbacks
import export.ExportResultBuilder
import format.Formatter
import futures.FailedResultFuture
import futures.FutureCallbackHolder
import futures.FutureUtils
import handlers.CallbackDispatcher
import impl.InputTimebase
import impl.SurfaceUpdateTracker
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import java.io.InputStream
import java.io.Serializable
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.util.Locale
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import media.EncoderConfigBuilder
import media.MediaLog
import metrics.MetricsCompat
import notify.ExportErrorEvent
import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.external.ExternalParser
import org.json.JSONArray
import parsing.ParserTask
import pick.PickReplyTask
import profile.ProfileVideoConfigSupplier
import progress.ProgressHolder
import app.push.PushNotifications
import quirks.DeviceQuirkList
import replies.ResultCodeReply
import resolvers.SessionConfigureResolver
import results.PluginResult
import session.EncoderSession
import sinks.ContentSink
import tasks.FirebaseRequest
import timing.TimestampIterator
import transformer.BitmapFrameSink
import transformer.EditingMetricsApi
import transformer.EditingMetricsReporter
import transformer.ExportFailure
import transformer.OutputMuxer
import transformer.TransformerSession
import transformer.VideoTransformer
import video.EncoderSessionState
import video.MediaSpecInfo
import video.SessionFutureResolver
import video.SurfaceUpdateListener
import video.VideoRecorder

// Runnable that performs one of several posted tasks, chosen by [kind], on the
// objects it was created with.
class DispatchTask : Runnable {
    /**
     * Selects the branch in run; 0 to 28 have their own branches and every other value falls to
     * the parser call at the end.
     */
    @JvmField val kind: Int
    /**
     * payload, callback and target hold untyped arguments whose types differ per kind; run casts
     * them, so a wrong object for a kind fails with a ClassCastException when the task runs, not
     * when it is built.
     */
    @JvmField val payload: Any?
    @JvmField val callback: Any?
    @JvmField val target: Any?

    constructor(bridge: EfwUsbBridge, result: MethodChannel.Result, value: Any?) {
        // Kind 1 delivers a successful value; kind 0 builds it after the action returns.
        kind = 1
        payload = bridge
        callback = result
        target = value
    }

    /**
     * Used by kind 27 and must run before the stream starts, since checkState fails once started
     * is set and checkNotReleased rejects a released stream. On API 29 and later any current
     * recording callback is first unregistered from the AudioRecord and then registered again with
     * the new executor. When none exists, a new StreamRecordingCallback is created first, so
     * repeated calls do not stack registrations on the same AudioRecord.
     */
    private fun registerAudioCallback() {
        val source = target as AudioSourceHolder
        val futureCallback = payload as FutureCallbackHolder
        val executor = callback as AudioCallbacks
        val stream = source.stream
        StateChecks.checkState("AudioStream can not be started when setCallback.", !stream.started.get())
        stream.checkNotReleased()
        stream.callback = futureCallback
        stream.callbackExecutor = executor
        if (Build.VERSION.SDK_INT >= 29) {
            val existing = stream.recordingCallback
            if (existing != null) {
                AudioRecordApi29.unregisterCallback(stream.audioRecord, existing)
            }
            // Checked after the unregister, so an existing callback object is reused and not
            // replaced.
            if (stream.recordingCallback == null) {
                stream.recordingCallback = StreamRecordingCallback(stream)
            }
            AudioRecordApi29.registerCallback(stream.audioRecord, executor, stream.recordingCallback)
        }
    }

    /**
     * Dispatches on kind and every branch returns after its work; an unlisted kind value reaches
     * the ExternalParser call and its casts.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                // Kind 0: target is the action, payload the bridge and callback the result; the
                // action runs on whatever thread executes this task, and only the reply is posted
                // to the bridge's main handler.
                val action = target as () -> Any?
                val bridge = payload as EfwUsbBridge
                val handler = bridge.mainHandler
                val result = callback as MethodChannel.Result
                try {
                    val value = action.invoke()
                    // The value is passed on as kind 1, so result.success runs on the handler's
                    // thread and can be skipped if the bridge was disposed in between.
                    handler.post(DispatchTask(bridge, result, value))
                } catch (e: Exception) {
                    Log.w("PlanItEfwUsb", "USB operation failed", e)
                    handler.post(DispatchTask(bridge, e, result))
                }
                return
            }
            1 -> {
                val bridge = payload as EfwUsbBridge
                val result = callback as MethodChannel.Result
                val value = target
                // A disposed bridge gets no reply; this is checked at delivery time because
                // disposal may happen between posting and running.
                if (!bridge.disposed) {
                    result.success(value)
                }
                return
            }
            2 -> {
                val bridge = payload as EfwUsbBridge
                val error = target as Exception
                val result = callback as MethodChannel.Result
                if (!bridge.disposed) {
                    // Example: a UsbException with errorCode "x" reports code "x", while any other
                    // exception, or a UsbException with a null errorCode, reports "efw_usb"; a
                    // null message falls back to toString().
                    val usbError = error as? UsbException
                    val code = usbError?.errorCode ?: "efw_usb"
                    val message = error.message
                    result.error(code, message ?: error.toString(), null)
                }
                return
            }
            3 -> {
                // Kind 3: reads the picked URI's bytes on the current thread, then completes the
                // result on the UI thread through runOnUiThread with either the bytes or the
                // exception.
                val picker = target as ExifPhotoPicker
                val activity = picker.activity
                val uri = payload as Uri
                val result = callback as MethodChannel.Result
                try {
                    val bytes = picker.readBytes(uri)
                    activity.runOnUiThread(PickReplyTask(1, result, bytes))
                } catch (e: Exception) {
                    Log.w("ExifPhotoPick", "read failed for $uri", e)
                    activity.runOnUiThread(ErrorReplyTask(result, e, 0))
                }
                return
            }
            4 -> {
                // Kind 4 passes the target string and the payload exception with the result to
                // FujiSdkBridge.replyError.
                FujiSdkBridge.replyError(callback as MethodChannel.Result, target as String, payload as Exception)
                return
            }
            5 -> {
                // Kind 5 hands the method call, bridge and result to FujiSdkBridge.dispatchCall on
                // the thread running this task.
                FujiSdkBridge.dispatchCall(target as MethodCall, payload as FujiSdkBridge, callback as MethodChannel.Result)
                return
            }
            6 -> {
                // Kind 6: builds a key proof from the argument map and always answers through
                // runOnUiThread with a status map; failures become a status value and never a
                // channel error.
                val args = target as Map<*, *>
                val activity: Activity = payload as MainActivity
                val result = callback as MethodChannel.Result
                // The read, delete, generate and sign sequence runs under KeyAttestation.lock, so
                // two requests cannot interleave between the containsAlias check and key
                // generation.
                val response: Map<String, Any> = synchronized(KeyAttestation.lock) {
                    val challengeId = KeyAttestation.boundedString("challengeId", 80, args)
                    val nonce = KeyAttestation.boundedString("nonce", 128, args)
                    val installationId = KeyAttestation.boundedString("installationId", 160, args)
                    // Lowercased with Locale.ROOT so the signed platform string does not change
                    // with the device locale.
                    val platform = KeyAttestation.boundedString("platform", 40, args).lowercase(Locale.ROOT)
                    val registrationRequired = args["registrationRequired"] == true
                    // The alias is derived from keyScope, so different scopes use separate
                    // keystore entries.
                    val alias = KeyAttestation.keyAlias(KeyAttestation.boundedString("keyScope", 160, args))
                    // Any empty challengeId, nonce or installationId ends here with
                    // invalid_challenge before the keystore is touched; platform may be empty.
                    if (challengeId.isEmpty() || nonce.isEmpty() || installationId.isEmpty()) {
                        mapOf("status" to "invalid_challenge")
                    } else {
                        try {
                            val keyStore = KeyStore.getInstance("AndroidKeyStore")
                            // load(null) must be called before an AndroidKeyStore instance can be
                            // queried.
                            keyStore.load(null)
                            // A registration request discards the old key so a new one is
                            // generated for this challenge; after the delete hadKey is false, so
                            // generated is true and the chain is included.
                            if (registrationRequired && keyStore.containsAlias(alias)) {
                                keyStore.deleteEntry(alias)
                            }
                            val hadKey = keyStore.containsAlias(alias)
                            val generated = !hadKey
                            if (!hadKey) {
                                // A new key is generated with a challenge built from the three
                                // request values; an existing key is reused as it is.
                                KeyAttestation.generateKey(
                                    alias,
                                    KeyAttestation.attestationChallenge(challengeId, nonce, installationId)
                                )
                            }
                            val key = keyStore.getKey(alias, null)
                            if (key == null) {
                                mapOf("status" to "key_unavailable")
                            } else {
                                val certificateChain = keyStore.getCertificateChain(alias)
                                if (certificateChain == null) {
                                    mapOf("status" to "certificate_unavailable")
                                } else {
                                    // The public key comes from the first certificate in the
                                    // chain; the same Base64 string is both placed in the signed
                                    // payload and returned as publicKeySpki.
                                    val publicKey = Base64.encodeToString(certificateChain.first().publicKey.encoded, 2)
                                    val signer = Signature.getInstance("SHA256withECDSA")
                                    signer.initSign(key as PrivateKey)
                                    // The signed bytes are the UTF-8 form of signingPayload over
                                    // the request values, platform and public key, so a verifier
                                    // must rebuild the same string to check the signature.
                                    val bytes = KeyAttestation.signingPayload(
                                        challengeId, nonce, installationId, platform, publicKey
                                    ).toByteArray(Charsets.UTF_8)
                                    signer.update(bytes)
                                    // URL-safe signature without padding
                                    val signature = Base64.encodeToString(signer.sign(), 10).trimEnd('=')
                                    buildMap<String, Any> {
                                        put("status", "proof_created")
                                        put("algorithm", "ES256")
                                        put("publicKeySpki", publicKey)
                                        put("signature", signature)
                                        put("generated", generated)
                                        // The chain is sent only when a key was just created,
                                        // which includes every registration request; proofs made
                                        // with a reused key omit it.
                                        if (registrationRequired || !hadKey) {
                                            val encodedChain = ArrayList<String>(certificateChain.size)
                                            for (certificate in certificateChain) {
                                                encodedChain.add(Base64.encodeToString(certificate.encoded, 2))
                                            }
                                            put("certificateChain", encodedChain)
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            mapOf(
                                "status" to "unavailable",
                                "errorType" to e.javaClass.simpleName.take(80)
                            )
                        }
                    }
                }
                // The keystore work ran on the calling thread, and only the reply moves to the UI
                // thread.
                activity.runOnUiThread(ResultPostTask(result, response, 2))
                return
            }
            7 -> {
                // Kind 7: writes bytes to the classic Bluetooth socket and replies through the
                // mount's main handler; the socket reference is read under socketLock, but the
                // write itself happens outside the lock.
                val mount = target as ClassicBluetoothMount
                val data = payload as ByteArray
                val result = callback as MethodChannel.Result
                val socket: BluetoothSocket? = synchronized(mount.socketLock) { mount.socket }
                // A null or disconnected socket replies with ResultCodeReply kind 4 and nothing is
                // written.
                if (socket != null && socket.isConnected) {
                    try {
                        socket.outputStream.write(data)
                        // flush runs before success is posted as ResultCodeReply kind 5.
                        socket.outputStream.flush()
                        mount.mainHandler.post(ResultCodeReply(5, result))
                    } catch (e: Exception) {
                        Log.w("MountClassicBluetooth", "SPP write failed", e)
                        val message = e.message
                        val text = message ?: "Bluetooth serial write failed"
                        // Both tasks go to the same handler, so the g_2 task with the message text
                        // runs before the error reply; a null message is replaced by a fixed text.
                        mount.mainHandler.post(g_2(mount, text, 11))
                        mount.mainHandler.post(ErrorReplyTask(result, e, 2))
                    }
                } else {
                    mount.mainHandler.post(ResultCodeReply(4, result))
                }
                return
            }
            8 -> {
                val result = callback as MethodChannel.Result
                // Kind 8: reports an error with the request's errorCode, or "server" when it is
                // null; payload is the message.
                val request = target as ServerRequest
                val message = payload as String
                val errorCode = request.errorCode
                result.error(errorCode ?: "server", message, null)
                return
            }
            9 -> {
                val result = callback as MethodChannel.Result
                // Kind 9: payload is appended to a fixed prefix to form the error message.
                val message = "camera exposes no bulk pair; " + (payload as String)
                result.error("no_endpoints", message, null)
                return
            }
            10 -> {
                val result = callback as MethodChannel.Result
                val message = (payload as Exception).message
                // Kinds 10 and 14 report fixed error codes and fall back to a fixed text when the
                // exception has no message.
                val text = message ?: "USB camera open failed"
                result.error("open_failed", text, null)
                return
            }
            11 -> {
                // Kind 11: a blocking read loop for the given bulk endpoint on the thread running
                // this task; each read waits up to 250 ms for up to 64 bytes.
                val camera = target as UsbCameraBridge
                val connection = payload as UsbDeviceConnection
                val endpoint = callback as UsbEndpoint
                val buffer = ByteArray(64)
                // Reads bulk packets for as long as this connection stays the active one.
                while (camera.activeConnection === connection) {
                    val count: Int
                    try {
                        // The timeout bounds each wait, so a change of activeConnection is noticed
                        // even when no data arrives; a thrown exception ends the loop without a
                        // reply.
                        count = connection.bulkTransfer(endpoint, buffer, 64, 250)
                    } catch (e: Exception) {
                        return
                    }
                    // Zero or negative counts are skipped and the loop reads again.
                    if (count > 0) {
                        // Only the received bytes are copied, because buffer is reused by the next
                        // transfer; for example, a count of 10 posts a 10-byte array.
                        val packet = buffer.copyOf(count)
                        // Built with the four-argument constructor, which puts camera in target,
                        // connection in payload and packet in callback, matching the casts in kind
                        // 12.
                        camera.mainHandler.post(DispatchTask(camera, connection, packet, 12))
                    }
                }
                return
            }
            12 -> {
                val camera = target as UsbCameraBridge
                val connection = payload as UsbDeviceConnection
                val packet = callback as ByteArray
                // Checked again on the handler thread, because the connection may have been
                // replaced after the packet was posted; stale packets, and packets arriving while
                // channel is null, are dropped.
                if (camera.activeConnection === connection) {
                    val channel = camera.channel
                    if (channel != null) {
                        channel.invokeMethod("onEvent", packet)
                    }
                }
                return
            }
            13 -> {
                val result = callback as MethodChannel.Result
                // Kind 13: reports the written byte count, negated when fewer bytes were written
                // than requested. For example, 3 of 8 bytes gives -3 and all 8 gives 8; a count of
                // 0 gives 0 either way.
                val written = target as Ref.IntRef
                val data = payload as ByteArray
                val count = written.element
                result.success(if (count != data.size) -count else count)
                return
            }
            14 -> {
                val result = callback as MethodChannel.Result
                val message = (payload as Exception).message
                val text = message ?: "could not configure the port"
                result.error("configure_failed", text, null)
                return
            }
            15 -> {
                // Kind 15: wraps type and data into one map for the "event" method and skips
                // disposed bridges.
                val bridge = target as EventStreamBridge
                val type = payload as String
                val data = callback as Map<*, *>
                if (!bridge.disposed) {
                    bridge.channel.invokeMethod("event", mapOf("type" to type, "data" to data))
                }
                return
            }
            16 -> {
                // Kind 16: answers a new video surface request by replacing the recorder's encoder
                // session, unless the request is already serviced or the current session keeps it.
                val holder = target as RecorderHolder
                val request = payload as VideoSurfaceRequest
                val timebase = callback as InputTimebase
                var ignored = request.completion.future.isDone
                if (!ignored) {
                    val currentSession = (holder.recorder as VideoRecorder).encoderSession
                    val state = currentSession.state as EncoderSessionState
                    // Ordinals 0, 2 and 4 always proceed. With 1 or 3 the request is ignored only
                    // when it is the current session's own request and a persistent recording is
                    // in progress. Any other ordinal throws.
                    when (state.ordinal) {
                        0, 2, 4 -> {}
                        1, 3 -> if (currentSession.surfaceRequest === request &&
                            !(holder.recorder as VideoRecorder).isPersistentRecordingInProgress()
                        ) {
                            ignored = true
                        }
                        else -> throw IllegalStateException("State $state is not handled")
                    }
                }
                if (!ignored) {
                    val recorder = holder.recorder as VideoRecorder
                    // A new session is built from the recorder's encoder factory and its two
                    // executors before the config is resolved.
                    val newSession = EncoderSession(recorder.encoderFactory, recorder.sequentialExecutor, recorder.executor)
                    val mediaSpec = VideoRecorder.fetchMediaSpec((holder.recorder as VideoRecorder).mediaSpecSource) as MediaSpecInfo
                    val dynamicRange = request.dynamicRange
                    val mimeInfo = VideoMimeResolver.resolve(dynamicRange, mediaSpec, (holder.recorder as VideoRecorder).videoCapabilities)
                    val videoSpec = mediaSpec.videoSpec
                    val resolution = request.resolution
                    val frameRateRange = request.expectedFrameRateRange
                    val profile = mimeInfo.compatibleProfile
                    // When the MIME resolution yields a compatible profile, the profile-based
                    // supplier builds the config; otherwise the default supplier builds it from
                    // the same inputs without a profile.
                    var config = (if (profile != null) {
                        ProfileVideoConfigSupplier(mimeInfo.mimeType, timebase, videoSpec, resolution, profile, dynamicRange, frameRateRange).get()
                    } else {
                        DefaultVideoConfigSupplier(mimeInfo.mimeType, timebase, videoSpec, resolution, dynamicRange, frameRateRange).get()
                    }) as VideoConfig
                    val applyQuirk = (holder.recorder as VideoRecorder).applyDataSpaceQuirk
                    // The quirk path applies only when the data space is UNSPECIFIED,
                    // applyDataSpaceQuirk is set and the device quirk list contains the quirk. It
                    // copies every field into a builder and then overrides only dataSpace with
                    // FALLBACK_DEFAULT, so the later assignment wins.
                    if (config.dataSpace == EncoderDataSpace.UNSPECIFIED) {
                        val quirk = DeviceQuirkList.INSTANCE.get(MediaCodecDefaultDataSpaceQuirk::class.java) as MediaCodecDefaultDataSpaceQuirk?
                        if (applyQuirk && quirk != null) {
                            val fallback = EncoderDataSpace.FALLBACK_DEFAULT
                            val builder = EncoderConfigBuilder()
                            builder.mimeType = config.mimeType
                            builder.profile = config.profile
                            builder.inputTimebase = config.inputTimebase
                            builder.resolution = config.resolution
                            builder.colorFormat = config.colorFormat
                            builder.dataSpace = config.dataSpace
                            builder.frameRate = config.frameRate
                            builder.captureFrameRate = config.captureFrameRate
                            builder.iFrameInterval = config.iFrameInterval
                            builder.bitrate = config.bitrate
                            builder.dataSpace = fallback
                            config = builder.build()
                        }
                    }
                    (holder.recorder as VideoRecorder).encoderConfig = config
                    val configured: FutureResult
                    // A freshly built session is expected at ordinal 0; any other state yields an
                    // already failed future and nothing is thrown.
                    if ((newSession.state as EncoderSessionState).ordinal != 0) {
                        val error = IllegalStateException("configure() shouldn't be called in " + newSession.state)
                        configured = FailedResultFuture(error, 1)
                    } else {
                        // State and request are set before the futures are created, because the
                        // resolvers are given this session.
                        newSession.state = EncoderSessionState.INITIALIZING
                        newSession.surfaceRequest = request
                        Logger2.debug("VideoEncoderSession", "Create VideoEncoderSession: $newSession")
                        newSession.readyFuture = FutureAdapter.getFuture(SessionFutureResolver(newSession, 0))
                        newSession.releaseFuture = FutureAdapter.getFuture(SessionFutureResolver(newSession, 1))
                        // The configure future gets a listener on the session's executor, and
                        // callers receive a wrapper whose cancellation does not reach
                        // configureFuture.
                        val configureFuture = FutureAdapter.getFuture(SessionConfigureResolver(newSession, request, config, 7))
                        FutureUtils.addCallback(configureFuture, FutureListener(newSession, 26), newSession.executor as Executor)
                        configured = FutureUtils.nonCancellationPropagating(configureFuture)
                    }
                    val current = holder.recorder as VideoRecorder
                    // The recorder switches to the new session before configuration finishes; the
                    // CallbackDispatcher runs on the sequential executor once configured
                    // completes.
                    current.encoderSession = newSession
                    FutureUtils.addCallback(configured, CallbackDispatcher(20, holder, newSession, false), current.sequentialExecutor)
                    return
                }
                // Reached when the request was already serviced or kept by the current session;
                // the request is only logged.
                Logger2.warn(
                    "Recorder",
                    "Ignore the SurfaceRequest " + request + " isServiced: " + request.completion.future.isDone +
                        " VideoEncoderSession: " + (holder.recorder as VideoRecorder).encoderSession +
                        " has been configured with a persistent in-progress recording."
                )
                return
            }
            17 -> {
                // Kind 17: cancels a surface update listener and must run on the main thread,
                // otherwise checkState fails; the flag is set, then the listener is removed from
                // both the state's list and the pending list.
                val cancelled = target as AtomicBoolean
                val tracker = payload as SurfaceUpdateTracker
                val listener = callback as SurfaceUpdateListener
                StateChecks.checkState("Surface update cancellation should only occur on main thread.", ThreadChecks.isMainThread())
                cancelled.set(true)
                (tracker.state.listeners as ArrayList<Any?>).remove(listener)
                tracker.pendingListeners.remove(listener)
                return
            }
            18 -> {
                // Kind 18: sends the received map to the push channel when one is attached, then
                // stores the seen list as JSON text under "seen" either way; apply writes
                // asynchronously.
                val received = target as LinkedHashMap<*, *>
                val preferences = payload as SharedPreferences
                val seen = callback as JSONArray
                val channel = PushNotifications.channel
                if (channel != null) {
                    channel.invokeMethod("received", received)
                }
                preferences.edit().putString("seen", seen.toString()).apply()
                return
            }
            19 -> {
                // Kinds 19 to 23 pass their three slots, cast to fixed types, to static helpers of
                // the Firebase and WebView plugins.
                FlutterFirebaseCorePlugin.n(target as FlutterFirebaseCorePlugin, payload as FirebaseRequest, callback as PluginResult)
                return
            }
            20 -> {
                FlutterFirebaseCrashlyticsPlugin.d(target as FlutterFirebaseCrashlyticsPlugin, payload as Map<String, Any>, callback as PluginResult)
                return
            }
            21 -> {
                FlutterFirebaseCrashlyticsPlugin.a(target as FlutterFirebaseCrashlyticsPlugin, payload as PluginResult, callback as FirebaseRequest)
                return
            }
            22 -> {
                WebViewClientProxyApi.WebViewClientImpl.e(
                    target as WebViewClientProxyApi.WebViewClientImpl, payload as WebView,
                    callback as WebResourceRequest
                )
                return
            }
            23 -> {
                WebViewClientProxyApi.WebViewClientImpl.s(
                    target as WebViewClientProxyApi.WebViewClientImpl, payload as WebView,
                    callback as ClientCertRequest
                )
                return
            }
            24 -> {
                // Kind 24: queues one bitmap with its timestamp iterator on the holder's sink, on
                // the thread running this task.
                val holder = target as FutureCallbackHolder
                val bitmap = payload as Bitmap
                val iterator = callback as TimestampIterator
                (holder.target as BitmapFrameSink).queueBitmap(bitmap, iterator)
                return
            }
            25 -> {
                // Kind 25: handles an export failure. With error code 7003 in certain states the
                // export restarts; otherwise the failure is recorded, progress polling stops,
                // listeners get an error event, metrics are reported on API 35 and later, and the
                // transformer returns to state 0.
                val session = target as TransformerSession
                val inputsBuilder = payload as ListBuilder
                val failure = callback as ExportFailure
                val listenerHolder = session.listenerHolder
                // Inputs and encoder names are read before the restart check, but only the failure
                // path adds them to the result builder.
                val processedInputs = inputsBuilder.build()
                val encoderNames: EncoderNames = session.encoderNames
                val audioEncoderName = encoderNames.audioEncoderName as String?
                val videoEncoderName = encoderNames.videoEncoderName as String?
                val transformer = listenerHolder.target as VideoTransformer
                val resultBuilder: ExportResultBuilder = transformer.exportResultBuilder
                if (failure.errorCode == 7003) {
                    val state = transformer.state
                    // The restart clears the pending resume and session, resets the result builder
                    // with optimizationResult 6, and starts again with a new OutputMuxer on the
                    // same output path. It throws if the composition or the output path is null.
                    if (state == 5 || state == 6 || transformer.isResumingExport()) {
                        transformer.pendingResume = null
                        transformer.currentSession = null
                        resultBuilder.reset()
                        resultBuilder.optimizationResult = 6
                        transformer.state = 0
                        val composition = transformer.composition!!
                        transformer.startInternal(
                            composition,
                            OutputMuxer(Objects.requireNonNull(transformer.outputFilePath), transformer.muxerFactory, transformer.muxerListener, 0, null),
                            transformer.muxerListener,
                            0L
                        )
                        // No error event and no metrics are sent on the restart path.
                        return
                    }
                }
                (resultBuilder.processedInputsBuilder as ListBuilder).addAll(processedInputs)
                if (audioEncoderName != null) {
                    resultBuilder.audioEncoderName = audioEncoderName
                }
                if (videoEncoderName != null) {
                    resultBuilder.videoEncoderName = videoEncoderName
                }
                resultBuilder.exportException = failure
                val poller = transformer.progressPoller
                if (poller != null) {
                    // The poller's future is cancelled without interrupting a running poll, its
                    // executor is shut down and the field is cleared, so no later poll is
                    // scheduled.
                    val future: Future<*> = poller.future as ScheduledFuture<*>
                    future.cancel(false)
                    (poller.executor as ScheduledExecutorService).shutdownNow()
                    transformer.progressPoller = null
                }
                val outcome = transformer.exportResultBuilder.build()
                // The outcome is built after the failure fields were set, so the event carries the
                // exception, the processed inputs and the encoder names.
                transformer.listeners.sendEvent(-1, ExportErrorEvent(transformer, outcome, failure))
                if (Build.VERSION.SDK_INT >= 35 && transformer.metricsEnabled) {
                    val progressHolder = ProgressHolder()
                    // Metrics must be gathered on the application looper; any other thread throws.
                    if (Looper.myLooper() !== transformer.applicationLooper) {
                        throw IllegalStateException("Transformer is accessed on the wrong thread.")
                    }
                    val progressState: Int
                    if (transformer.isResumingExport()) {
                        // While resuming, progress is computed per stage; each offset is the
                        // previous offset plus the previous weight times 100 (0, 15, 55), and any
                        // other state reports a fixed 85 with progress state 2.
                        progressState = when (transformer.state) {
                            1 -> transformer.computeStageProgress(0.0F, 0.15F, progressHolder)
                            2 -> transformer.computeStageProgress(15.000001F, 0.4F, progressHolder)
                            3 -> transformer.computeStageProgress(55.0F, 0.3F, progressHolder)
                            else -> {
                                progressHolder.progress = Math.round(85.0F)
                                2
                            }
                        }
                    } else {
                        val state = transformer.state
                        // Outside states 5 and 6 the live session's progress is read under its
                        // progressLock, and progressValue is copied only when that state is 2;
                        // states 5 and 6 give 1, and no session gives 0.
                        progressState = if (state != 5 && state != 6) {
                            val current = transformer.currentSession
                            if (current == null) {
                                0
                            } else {
                                synchronized(current.progressLock) {
                                    val value = current.progressState
                                    if (value == 2) {
                                        progressHolder.progress = current.progressValue
                                    }
                                    value
                                }
                            }
                        } else {
                            1
                        }
                    }
                    // Only progress state 2 has a usable percent; -1 means none, and then no final
                    // progress percent is added to the event.
                    val percent = if (progressState == 2) progressHolder.progress else -1
                    val collector = transformer.metricsCollector!!
                    val resumed = transformer.isResumingExport()
                    val reporter = collector.sessionReporter
                    val elapsedRealtime = SystemClock.elapsedRealtime()
                    val builder = MetricsCompat.asBuilder(
                        MetricsCompat.newEndedEventBuilder(3)
                            .setTimeSinceCreatedMillis(elapsedRealtime - collector.createdTimeMs)
                    )
                    val exporterName = collector.exporterName
                    if (exporterName != null) {
                        MetricsCompat.setExporterName(builder, exporterName)
                    }
                    val errorCode = failure.errorCode
                    // Error codes missing from ERROR_CODES fall back to 1 in the lookup.
                    val endedBuilder = builder.setErrorCode(EditingMetricsReporter.ERROR_CODES.get(errorCode, 1))
                    if (percent != -1) {
                        EditingMetricsApi.setFinalProgressPercent(endedBuilder, percent)
                    }
                    collector.applyOperationTypes(endedBuilder, outcome, resumed)
                    val inputInfos = EditingMetricsReporter.inputMediaItemInfos(outcome.processedInputs)
                    for (i in 0 until inputInfos.size) {
                        EditingMetricsApi.addInputMediaItemInfo(endedBuilder, inputInfos[i] as MediaItemInfo)
                    }
                    EditingMetricsApi.setOutputMediaItemInfo(endedBuilder, EditingMetricsReporter.outputMediaItemInfo(outcome))
                    val event = endedBuilder.build()
                    // The ended event is reported at most once per reporter and only when an
                    // editing session exists; the reporter is closed in either case, and close
                    // errors are only logged.
                    if (!reporter.reported) {
                        val editingSession = reporter.editingSession
                        if (editingSession != null) {
                            editingSession.reportEditingEndedEvent(event)
                            reporter.reported = true
                        }
                    }
                    try {
                        Formatter.close(reporter)
                    } catch (e: Exception) {
                        MediaLog.warn("EditingMetricsCollector", "error while closing the metrics reporter", e)
                    }
                }
                // Every path that does not restart ends here with state 0 and no current session.
                transformer.state = 0
                transformer.currentSession = null
                return
            }
            26 -> {
                // Kind 26: stores the executor and callback only while the source is at ordinal 0;
                // ordinals 1 and 2 throw an AssertionError, and any higher ordinal leaves the
                // source unchanged without error.
                val source = target as AudioRecordingSource
                val executor = payload as Executor
                val recordingCallback = callback as CallbackDispatcher
                val ordinal = source.state.ordinal
                if (ordinal != 0) {
                    if (ordinal == 1 || ordinal == 2) {
                        throw AssertionError("The audio recording callback must be registered before the audio source is started.")
                    }
                } else {
                    source.callbackExecutor = executor
                    source.recordingCallback = recordingCallback
                }
                return
            }
            27 -> {
                // Kind 27 reads target, payload and callback as the audio holder, the callback
                // holder and the executor; see registerAudioCallback.
                registerAudioCallback()
                return
            }
            28 -> {
                // Kind 28 passes its slots to ParserTask.process; every kind above 28 or below 0
                // ends in the ExternalParser call below.
                ParserTask.process(target as ParserTask, payload as Ref.ObjectRef<*>, callback as ContentSink)
                return
            }
            else -> {
                ExternalParser.c(target as ExternalParser, payload as InputStream, callback as Metadata)
                return
            }
        }
    }

    /**
     * Kind 2 constructor, built by kind 0 when the action throws; the argument order differs from
     * the slot order, with the error stored in target and the result in callback.
     */
    constructor(bridge: EfwUsbBridge, error: Exception, result: MethodChannel.Result) {
        kind = 2
        payload = bridge
        target = error
        callback = result
    }

    /**
     * Stores the handler in target and the serializable in payload; the caller chooses kind, so
     * that kind's branch must expect this layout.
     */
    constructor(handler: MethodChannel.MethodCallHandler, result: MethodChannel.Result, serializable: Serializable?, kind: Int) {
        this.kind = kind
        target = handler
        callback = result
        payload = serializable
    }

    /**
     * Same layout as the handler variant, except that target takes any value.
     */
    constructor(result: MethodChannel.Result, value: Any?, serializable: Serializable?, kind: Int) {
        this.kind = kind
        callback = result
        target = value
        payload = serializable
    }

    /**
     * The general form, used for kind 12 among others: first goes to target, second to payload and
     * third to callback, which is the order the run branches cast from.
     */
    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        target = first
        payload = second
        callback = third
    }
}
