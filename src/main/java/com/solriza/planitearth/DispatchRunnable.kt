/*
 * Bundles many unrelated deferred tasks into one Runnable. The integer opcode picks, in run, which
 * branch executes, and target, payload and extra carry that branch's arguments, which are cast
 * back to the expected types at run time. Callers build an instance with the constructor that
 * matches their argument order and post it to a handler, executor or UI thread. Many branches
 * reply to a MethodChannel.Result, and some post further instances or reply runnables to continue
 * on another thread. The only state is the four immutable fields, so each caller must pair an
 * opcode with argument types that match its branch, or the branch fails with ClassCastException.
 */
package com.solriza.planitearth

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
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.camera.video.internal.compat.quirk.MediaCodecDefaultDataSpaceQuirk
import androidx.work.impl.WorkDatabase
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
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean
import app.kakaomap.KakaoMapView
import app.push.RemoteNotifications
import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.external.ExternalParser
import org.json.JSONArray
import R.K0_2
import R.L0_2
import R.c1_2

/**
 * Multi-task [Runnable]: [opcode] selects which deferred task runs on [run],
 * using [target], [payload] and [extra] as its arguments.
 */
class DispatchRunnable : Runnable {
    /**
     * Selects the branch in run. Values 0 to 28 have their own branch, and any other value,
     * including the 29 set by the fourth constructor, reaches the else branch.
     */
    val opcode: Int
    /**
     * In the first two constructors this slot always receives the MethodChannel.Result, whatever
     * position the caller passed it in, so branches that cast payload to a result work with either
     * constructor.
     */
    val payload: Any?
    val target: Any?
    val extra: Any?

    constructor(result: MethodChannel.Result, target: Any?, extra: Serializable?, opcode: Int) {
        // Takes the result first and requires a Serializable extra, yet stores the result in
        // payload like the other result-taking constructor.
        this.opcode = opcode
        this.payload = result
        this.target = target
        this.extra = extra
    }

    /**
     * Same slot layout as the first constructor, but the result comes third and extra may be any
     * object.
     */
    constructor(target: Any?, extra: Any?, result: MethodChannel.Result, opcode: Int) {
        this.opcode = opcode
        this.target = target
        this.extra = extra
        this.payload = result
    }

    /**
     * General form: each argument goes to the slot of the same name, so the caller decides which
     * object ends up as payload.
     */
    constructor(target: Any?, payload: Any?, extra: Any?, opcode: Int) {
        this.opcode = opcode
        this.target = target
        this.payload = payload
        this.extra = extra
    }

    /** Always dispatches as the pipeline error case; [variant] is not used. */
    constructor(target: p0.l_2, variant: Int, payload: String, extra: Throwable) {
        // Opcode 29 has no case in run, so it lands in the else branch, which reads target,
        // payload and extra as the pipeline, the String and the Throwable stored here.
        this.opcode = 29
        this.target = target
        this.payload = payload
        this.extra = extra
    }

    /**
     * Runs entirely on whichever thread the instance was posted to. A thread switch happens only
     * where a branch posts another runnable.
     */
    override fun run() {
        when (opcode) {
            // Replies with extra only while the bridge is still open, so a result produced after
            // close is dropped instead of delivered.
            0 -> {
                val executors = target as EfwUsbBridge
                val callback = payload as MethodChannel.Result
                val result = extra
                if (!executors.closed) callback.success(result)
            }
            1 -> {
                val executors = target as EfwUsbBridge
                val error = extra as Exception
                val callback = payload as MethodChannel.Result
                // A FujiStateException supplies its own code. Any other exception is reported as
                // "efw_usb", with toString() used when the message is null.
                if (!executors.closed) callback.error(
                    (error as? FujiStateException)?.code ?: "efw_usb",
                    error.message ?: error.toString(),
                    null,
                )
            }
            // Reads the photo bytes on the current thread, then posts either the success reply or
            // the error reply to the activity's UI thread. A failed read is logged with the URI
            // before the error is sent.
            2 -> {
                val photoPicker = target as PhotoPicker
                val activity = photoPicker.activity
                val uri = extra as Uri
                val result = payload as MethodChannel.Result
                try {
                    activity.runOnUiThread(SuccessReplyRunnable(result, photoPicker.readPhotoBytes(uri), 0))
                } catch (e: Exception) {
                    android.util.Log.w("ExifPhotoPick", "read failed for $uri", e)
                    activity.runOnUiThread(ErrorReplyRunnable(result, e, 0))
                }
            }
            // Reports the code supplied by the caller together with the exception message, which
            // may be null.
            3 -> {
                val callback = payload as MethodChannel.Result
                val code = target as String
                val exception = extra as Exception
                callback.error(code, exception.message, null)
            }
            // Forwards a deferred method call to the bridge, which then replies through the result
            // itself.
            4 -> {
                val call = target as MethodCall
                val bridge = extra as FujiSdkBridge
                val result = payload as MethodChannel.Result
                bridge.onMethodCall(call, result)
            }
            5 -> {
                // Creates or reuses a hardware-backed key and signs the challenge with it.
                val arguments = target as Map<String, Any?>
                val mainActivity = extra as MainActivity
                val result = payload as MethodChannel.Result
                val required = MainActivity.mainlandBuildRequired
                // All key work runs under a lock on ProtocolValidator.primary, so two requests
                // cannot delete, create or read the same keystore alias at once. The map the block
                // yields becomes the single reply.
                val reply = synchronized(ProtocolValidator.primary) {
                    // Each argument is read with its own bound: 80 for challengeId, 128 for nonce,
                    // 160 for installationId and keyScope, and 40 for platform, which is also
                    // lowercased before it is signed.
                    val challengeId = ProtocolValidator.boundedText("challengeId", 80, arguments)
                    val nonce = ProtocolValidator.boundedText("nonce", 128, arguments)
                    val installationId = ProtocolValidator.boundedText("installationId", 160, arguments)
                    val platform = ProtocolValidator.boundedText("platform", 40, arguments).lowercase()
                    // Only a Boolean true counts. A missing key, the string "true" or any other
                    // value leaves this false.
                    val registrationRequired = arguments["registrationRequired"] == true
                    val keyAlias = ProtocolValidator.deviceProofAlias(
                        ProtocolValidator.boundedText("keyScope", 160, arguments)
                    )
                    // Only these three values are checked for emptiness. If any of them is empty,
                    // the reply is invalid_challenge and the keystore is never opened.
                    if (challengeId.isEmpty() || nonce.isEmpty() || installationId.isEmpty()) {
                        mapOf("status" to "invalid_challenge")
                    } else {
                        try {
                            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                            // When registration is required, an existing key is deleted, so the
                            // next step generates a new key for this challenge.
                            if (registrationRequired && keyStore.containsAlias(keyAlias)) keyStore.deleteEntry(keyAlias)
                            // Records whether the key is new. This flag is returned to the caller
                            // and also decides below whether the certificate chain is sent.
                            val generated = !keyStore.containsAlias(keyAlias)
                            if (generated) {
                                // A new key is created with an attestation challenge built from
                                // challengeId, nonce and installationId. A reused key keeps
                                // whatever challenge it was created with.
                                ProtocolValidator.generateAttestedKey(
                                    keyAlias,
                                    ProtocolValidator.attestationChallenge(challengeId, nonce, installationId)
                                )
                            }
                            // A missing key or chain returns early from the synchronized block
                            // with its own status, and that status map becomes the reply.
                            val key = keyStore.getKey(keyAlias, null)
                                ?: return@synchronized mapOf("status" to "key_unavailable")
                            val chain = keyStore.getCertificateChain(keyAlias)
                                ?: return@synchronized mapOf("status" to "certificate_unavailable")
                            // The public key comes from the first certificate's encoded form as
                            // unwrapped Base64. The same string is also part of the signed
                            // descriptor, so the signature covers the key it came from.
                            val publicKey = Base64.encodeToString(chain.first().publicKey.encoded, Base64.NO_WRAP)
                            // Signs the UTF-8 bytes of a descriptor built from all five values.
                            // The ECDSA signature is encoded as URL-safe Base64 with the trailing
                            // padding stripped.
                            val signature = Signature.getInstance("SHA256withECDSA").run {
                                initSign(key as PrivateKey)
                                update(
                                    ProtocolValidator.hardwareDescriptor(
                                        challengeId, nonce, installationId, platform, publicKey
                                    ).toByteArray(Charsets.UTF_8)
                                )
                                Base64.encodeToString(sign(), Base64.URL_SAFE or Base64.NO_WRAP).trimEnd('=')
                            }
                            buildMap<String, Any> {
                                put("status", "proof_created")
                                put("algorithm", "ES256")
                                put("publicKeySpki", publicKey)
                                put("signature", signature)
                                put("generated", generated)
                                // The chain is included only for a new key or an explicit
                                // registration. A reused key returns just the public key and
                                // signature.
                                if (registrationRequired || generated) {
                                    put(
                                        "certificateChain",
                                        chain.map { Base64.encodeToString(it.encoded, Base64.NO_WRAP) }
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            // Any keystore or signing failure yields status unavailable with only
                            // the exception's simple class name, cut to 80 characters. No
                            // exception message is returned.
                            mapOf(
                                "status" to "unavailable",
                                "errorType" to e::class.java.simpleName.take(80)
                            )
                        }
                    }
                }
                // The reply is posted to the UI thread after the lock has been released.
                mainActivity.runOnUiThread(ResultReplyTask(result, reply, 2))
            }
            6 -> {
                val bluetoothConnection = target as BluetoothSerialHandler
                val data = extra as ByteArray
                val result = payload as MethodChannel.Result
                // The socket is read under the handler's lock but written outside it, so a
                // concurrent close can still make the write throw, which the catch below handles.
                val socket = synchronized(bluetoothConnection.lock) { bluetoothConnection.socket }
                // A null or disconnected socket skips the write and posts ResultReplier variant 3.
                // A successful write posts variant 4 instead.
                if (socket != null && socket.isConnected) {
                    try {
                        socket.outputStream.write(data)
                        socket.outputStream.flush()
                        bluetoothConnection.handler.post(ResultReplier(4, result))
                    } catch (e: Exception) {
                        android.util.Log.w("MountClassicBluetooth", "SPP write failed", e)
                        // A failed write posts two tasks in order on the same handler: first the
                        // DeferredCallback with the message, then the error reply for the caller.
                        bluetoothConnection.handler.post(
                            DeferredCallback(bluetoothConnection, e.message ?: "Bluetooth serial write failed", 6)
                        )
                        bluetoothConnection.handler.post(ErrorReplyRunnable(result, e, 2))
                    }
                } else {
                    bluetoothConnection.handler.post(ResultReplier(3, result))
                }
            }
            7 -> {
                val result = payload as MethodChannel.Result
                val data = target as DecoderController
                val message = extra as String
                // The controller's last status becomes the code, with "server" when none is set.
                result.error(data.lastStatus ?: "server", message, null)
            }
            8 -> {
                val session = target as UsbCameraSession
                val result = payload as MethodChannel.Result
                val interfaceName = extra as String
                // The interface description is appended to the message, so the reply shows which
                // interface lacked a bulk endpoint pair.
                result.error("no_endpoints", "camera exposes no bulk pair; $interfaceName", null)
            }
            9 -> {
                val session = target as UsbCameraSession
                val result = payload as MethodChannel.Result
                val error = extra as Exception
                // Uses a fixed text when the exception has no message.
                result.error("open_failed", error.message ?: "USB camera open failed", null)
            }
            10 -> {
                val session = target as UsbCameraSession
                val connection = payload as UsbDeviceConnection
                val inEndpoint = extra as UsbEndpoint
                // One 64-byte buffer is reused for every read. Each chunk is copied to its exact
                // length before posting, so later reads cannot overwrite data still queued on the
                // main handler.
                val buffer = ByteArray(64)
                // Keeps reading only while the session still holds this same connection. Replacing
                // or clearing session.connection ends the loop after the current transfer, which
                // times out after 250 ms.
                while (session.connection === connection) {
                    val read = try {
                        connection.bulkTransfer(inEndpoint, buffer, buffer.size, 250)
                    } catch (_: Exception) {
                        break
                    }
                    // A timeout or empty read returns zero or less and the loop polls again. Only
                    // an exception from bulkTransfer breaks out.
                    if (read <= 0) continue
                    val bytes = java.util.Arrays.copyOf(buffer, read)
                    // Each chunk is delivered as opcode 11, which checks the connection again on
                    // the main thread.
                    session.mainHandler.post(DispatchRunnable(session, connection, bytes, 11))
                }
            }
            11 -> {
                val session = target as UsbCameraSession
                val connection = payload as UsbDeviceConnection
                val message = extra as ByteArray
                // Drops chunks queued before the connection changed, so data from an old
                // connection never reaches the channel. A null channel also drops the chunk.
                if (session.connection === connection) {
                    session.channel?.invokeMethod("onEvent", message)
                }
            }
            12 -> {
                val result = payload as MethodChannel.Result
                val presetOpcode = target as SerialPortController
                val message = extra as Exception
                // Uses a fixed text when the exception has no message.
                result.error("configure_failed", message.message ?: "could not configure the port", null)
            }
            13 -> {
                val debugLoggingImpl = target as WorkDatabase
                val hdrCaptureSetting = payload as String
                val consumer = extra as V2.t_2
                val workSpecDao = debugLoggingImpl.v()
                // Runs a blocking Room query keyed by the string in payload. For each string it
                // returns, calls d3.f_2.a with the consumer and that string, in query order.
                for (device in androidx.room.util.DBUtil.performBlocking(
                    workSpecDao.a,
                    true,
                    false,
                    androidx.work.impl.model.WorkSpecDao_Impl.UnfinishedWorkWithName(hdrCaptureSetting)
                ) as List<String>) {
                    d3.f_2.a(consumer, device)
                }
            }
            14 -> {
                val target = target as KakaoMapView
                val message = payload as String
                val data = extra as Map<String, Any?>
                // Events are dropped once the view is disposed. Otherwise the type and data are
                // sent together as one map under the method name event.
                if (!target.disposed) {
                    target.channel.invokeMethod("event", mapOf("type" to message, "data" to data))
                }
            }
            15 -> {
                val registry = target as LinkedHashMap<String, Any?>
                val listener = payload as SharedPreferences
                val state = extra as JSONArray
                // The map is forwarded only when the channel exists, but the seen list is stored
                // either way. A notification can therefore be marked seen without ever having
                // reached the channel.
                RemoteNotifications.channel?.invokeMethod("received", registry)
                // apply writes the preference asynchronously, and the JSON array is stored in its
                // string form.
                listener.edit().putString("seen", state.toString()).apply()
            }
            16 -> {
                val videoEncoderSession = target as UsbDeviceSession
                val surfaceRequest = payload as L.W0_2
                val inputTimebase = extra as c1_2
                // When surfaceRequest.h.b already reports isDone, nothing is reconfigured and
                // control goes straight to the warning log at the end of this branch.
                if (!surfaceRequest.h.b.isDone) {
                    val v = (videoEncoderSession.request as i0.I_2).e0
                    // A session that is still in use for this request is not reconfigured.
                    val ignored = when ((v.h as i0.W_2).ordinal) {
                        // Ordinals 0, 2 and 4 never block reconfiguration. Ordinals 1 and 3 block
                        // it only when v.g is this same request and s() returns false. Any other
                        // ordinal throws.
                        0, 2, 4 -> false
                        1, 3 -> v.g === surfaceRequest && !(videoEncoderSession.request as i0.I_2).s()
                        else -> throw IllegalStateException("State ${v.h as i0.W_2} is not handled")
                    }
                    if (!ignored) {
                        val recorder = videoEncoderSession.request as i0.I_2
                        val newSession = G.c_2(recorder.e, recorder.d, recorder.c)
                        val mediaSpec = i0.I_2.o(recorder.E) as i0.p_2
                        val dynamicRange = surfaceRequest.c
                        val videoValidatedEncoderProfiles = o0.h_2.c(dynamicRange, mediaSpec, recorder.v)
                        val videoSpec = mediaSpec.a
                        val surfaceSize = surfaceRequest.b
                        val expectedFrameRateRange = surfaceRequest.d
                        val encoderProfile = videoValidatedEncoderProfiles.b
                        // Picks o.f1_2 when a profile was found and o0.i_2 otherwise. Both receive
                        // the same arguments apart from the profile.
                        var initialSpec = (if (encoderProfile != null) {
                            o.f1_2(
                                videoValidatedEncoderProfiles.a, inputTimebase, videoSpec, surfaceSize,
                                encoderProfile, dynamicRange, expectedFrameRateRange
                            )
                        } else {
                            o0.i_2(
                                videoValidatedEncoderProfiles.a, inputTimebase, videoSpec, surfaceSize,
                                dynamicRange, expectedFrameRateRange
                            )
                        }).get() as p0.c_2
                        val applyDataSpaceQuirk = recorder.m0
                        // The spec is rebuilt only when its f equals p0.d_2.d and both the
                        // recorder flag and the quirk are present. Every field is copied unchanged
                        // except f, which becomes p0.d_2.f.
                        if (initialSpec.f == p0.d_2.d) {
                            val quirk = n0.a_2.a.b(MediaCodecDefaultDataSpaceQuirk::class.java) as MediaCodecDefaultDataSpaceQuirk?
                            if (applyDataSpaceQuirk && quirk != null) {
                                val dataSpace = p0.d_2.f
                                val builder = n1.B_2()
                                builder.a = initialSpec.a
                                builder.b = initialSpec.b
                                builder.c = initialSpec.c
                                builder.d = initialSpec.d
                                builder.e = initialSpec.e
                                builder.f = initialSpec.f
                                builder.g = initialSpec.g
                                builder.h = initialSpec.h
                                builder.i = initialSpec.i
                                builder.j = initialSpec.j
                                builder.f = dataSpace
                                initialSpec = builder.b()
                            }
                        }
                        // The chosen spec is stored on the recorder before the new object is
                        // configured with it.
                        recorder.f0 = initialSpec
                        // If the new object's state ordinal is not 0, W.i_2 builds the future from
                        // an IllegalStateException. Otherwise the state becomes INITIALIZING, the
                        // request is recorded, two futures are created, and configuration starts
                        // on the object's own executor.
                        val future: C5.y_2 = if ((newSession.h as i0.W_2).ordinal != 0) {
                            W.i_2(
                                IllegalStateException("configure() shouldn't be called in ${newSession.h as i0.W_2}"),
                                1
                            )
                        } else {
                            newSession.h = i0.W_2.INITIALIZING
                            newSession.g = surfaceRequest
                            android.util.Log.d("VideoEncoderSession", "Create VideoEncoderSession: $newSession")
                            newSession.i = androidx.concurrent.futures.CallbackToFutureAdapter.getFuture(i0.V_2(newSession, 0))
                            newSession.k = androidx.concurrent.futures.CallbackToFutureAdapter.getFuture(i0.V_2(newSession, 1))
                            val configureFuture = androidx.concurrent.futures.CallbackToFutureAdapter.getFuture(U2.q_2(newSession, surfaceRequest, initialSpec, 7))
                            W.g_2.a(configureFuture, V4.e_2(newSession, 24), newSession.c as Executor)
                            W.g_2.e(configureFuture)
                        }
                        val updatedRecorder = videoEncoderSession.request as i0.I_2
                        // The new object replaces e0 before the listener is attached, so anything
                        // reading e0 from then on sees it.
                        updatedRecorder.e0 = newSession
                        W.g_2.a(
                            future,
                            c6.r_2(20, videoEncoderSession, newSession, false),
                            updatedRecorder.d
                        )
                        // Returning here skips the warning. The warning is reached only when the
                        // request was already done or the current object was still using it.
                        return
                    }
                }
                android.util.Log.w(
                    "Recorder",
                    "Ignore the SurfaceRequest $surfaceRequest isServiced: ${surfaceRequest.h.b.isDone}" +
                        " VideoEncoderSession: ${(videoEncoderSession.request as i0.I_2).e0}" +
                        " has been configured with a persistent in-progress recording."
                )
            }
            17 -> {
                val cancelled = target as AtomicBoolean
                val surface: K0_2 = payload as L0_2
                val observer = extra as i0.P_2
                // Checks that this runs on the main looper. The cancelled flag is set before the
                // observer is removed from both collections.
                K0.e_2.g("Surface update cancellation should only occur on main thread.", Looper.myLooper() == Looper.getMainLooper())
                cancelled.set(true)
                (surface.b.c as ArrayList<Any?>).remove(observer)
                surface.e.remove(observer)
            }
            // Opcodes 18 to 22 each forward their three values, unchanged, to a static method of
            // the named class.
            18 -> {
                val plugin = target as FlutterFirebaseCorePlugin
                val request = payload as T5.g_2
                val completer = extra as m5.k
                FlutterFirebaseCorePlugin.n(plugin, request, completer)
            }
            19 -> {
                val plugin = target as FlutterFirebaseCrashlyticsPlugin
                val result = payload as Map<*, *>
                val status = extra as m5.k
                FlutterFirebaseCrashlyticsPlugin.d(plugin, result, status)
            }
            20 -> {
                val plugin = target as FlutterFirebaseCrashlyticsPlugin
                val request = payload as m5.k
                val exception = extra as T5.g_2
                FlutterFirebaseCrashlyticsPlugin.a(plugin, request, exception)
            }
            21 -> {
                val client = target as WebViewClientProxyApi.WebViewClientImpl
                val view = payload as WebView
                val request = extra as WebResourceRequest
                WebViewClientProxyApi.WebViewClientImpl.e(client, view, request)
            }
            22 -> {
                val client = target as WebViewClientProxyApi.WebViewClientImpl
                val view = payload as WebView
                val request = extra as ClientCertRequest
                WebViewClientProxyApi.WebViewClientImpl.s(client, view, request)
            }
            // Passes the bitmap and status on to the object held in callback.b.
            23 -> {
                val callback = target as V4.q_2
                val result = payload as Bitmap
                val status = extra as k1.o_2
                (callback.b as j2.Y_2).a(result, status)
            }
            24 -> {
                val callback = target as j2.t0_2
                val result = payload as y5.G_2
                val status = extra as j2.S
                val exportCallback = callback.e
                val resultCode = result.g()
                val frameResult = callback.d
                val bestFrameNumber = frameResult.c as String?
                val bestMediaTimeSec = frameResult.d as String?
                val transformer = exportCallback.b as j2.p0_2
                val fallback = transformer.q
                // Status code 7003 combined with state 5 or 6, or with c() returning true, clears
                // t and s, resets the fallback, calls e with a new j2.d0_2 and returns, skipping
                // all the completion work below.
                if (status.a == 7003) {
                    val transformState = transformer.x
                    if ((transformState == 5 || transformState == 6) || transformer.c()) {
                        transformer.t = null
                        transformer.s = null
                        fallback.h()
                        fallback.m = 6
                        transformer.x = 0
                        val listener = transformer.u
                        transformer.e(listener, j2.d0_2(Objects.requireNonNull(transformer.w), transformer.k, transformer.p, 0, null), transformer.p, 0L)
                        return
                    }
                }
                (fallback.n as y5.G_2).c(resultCode)
                // The two nullable values overwrite fallback fields only when present; otherwise
                // the earlier values stay.
                if (bestFrameNumber != null) fallback.f = bestFrameNumber
                if (bestMediaTimeSec != null) fallback.l = bestMediaTimeSec
                fallback.q = status
                val pendingFuture = transformer.z
                // A pending scheduled task is cancelled without interrupting it, its executor is
                // shut down, and the reference is cleared so this happens only once.
                if (pendingFuture != null) {
                    (pendingFuture.d as ScheduledFuture<*>).cancel(false)
                    (pendingFuture.c as ScheduledExecutorService).shutdownNow()
                    transformer.z = null
                }
                val finalResult = transformer.q.a()
                transformer.g.e(-1, C6.g_2(transformer, finalResult, status))
                // Metrics are built only on API 35 and above, and only when transformer.d is true.
                if (Build.VERSION.SDK_INT >= 35 && transformer.d) {
                    val progressHolder = R4.h_2()
                    // Must run on the transformer's own looper. Any other thread throws before any
                    // metrics are gathered.
                    if (Looper.myLooper() != transformer.l) {
                        throw IllegalStateException("Transformer is accessed on the wrong thread.")
                    }
                    // When c() is true, the state picks the arguments for b. For example, state 2
                    // calls b with 15.000001 and 0.4, while any state other than 1 to 3 stores 85
                    // and yields 2.
                    val progressState = if (transformer.c()) {
                        when (transformer.x) {
                            1 -> transformer.b(0.0f, 0.15f, progressHolder)
                            2 -> transformer.b(15.000001f, 0.4f, progressHolder)
                            3 -> transformer.b(55.0f, 0.3f, progressHolder)
                            else -> {
                                progressHolder.a = Math.round(85.0f)
                                2
                            }
                        }
                    } else {
                        val transformState = transformer.x
                        // When c() is false, states 5 and 6 give 1 and a missing session gives 0.
                        // Otherwise the session's own state is read under its lock, and its
                        // progress is copied only when that state is 2.
                        if (transformState != 5 && transformState != 6) {
                            val activeSession = transformer.s
                            if (activeSession == null) {
                                0
                            } else {
                                synchronized(activeSession.q) {
                                    val sessionState = activeSession.z
                                    if (sessionState == 2) {
                                        progressHolder.a = activeSession.A
                                    }
                                    sessionState
                                }
                            }
                        } else {
                            1
                        }
                    }
                    // Progress is used only when the state is 2, with -1 marking it absent. For
                    // example, state 0 or 1 leaves the event without a progress value.
                    val progressPercent = if (progressState == 2) progressHolder.a else -1
                    val tracker = transformer.y
                    val success = transformer.c()
                    val session = tracker.e
                    val eventBuilder = B.V0_2.h(B.V0_2.g(3)
                        .setTimeSinceCreatedMillis(SystemClock.elapsedRealtime() - tracker.a))
                    tracker.d?.let { identifier ->
                        B.V0_2.n(eventBuilder, identifier)
                    }
                    // status.a is looked up with 1 as the default value for codes the table does
                    // not hold.
                    eventBuilder.setErrorCode(j2.F_2.f.get(status.a, 1))
                    if (progressPercent != -1) {
                        j2.B_2.j(eventBuilder, progressPercent)
                    }
                    tracker.d(eventBuilder, finalResult, success)
                    j2.F_2.b(finalResult.q).forEach { mediaItemInfo ->
                        j2.B_2.k(eventBuilder, mediaItemInfo as MediaItemInfo)
                    }
                    j2.B_2.o(eventBuilder, j2.F_2.c(finalResult))
                    val metricsEvent = eventBuilder.build()
                    // session.b prevents a second report and is set only when a reporter exists.
                    // close runs whether or not a report was sent, and a failure to close is only
                    // logged.
                    if (!session.b) {
                        session.a?.let { sess ->
                            sess.reportEditingEndedEvent(metricsEvent)
                            session.b = true
                        }
                    }
                    try {
                        session.close()
                    } catch (ex: Exception) {
                        android.util.Log.e("EditingMetricsCollector", "error while closing the metrics reporter", ex)
                    }
                }
                // Every path that did not return early ends by resetting the state to 0 and
                // clearing the session.
                transformer.x = 0
                transformer.s = null
            }
            25 -> {
                val audioSource = target as l0.e_2
                val executor = payload as Executor
                val callback = extra as c6.r_2
                // Ordinal 0 stores the executor and callback. Ordinals 1 and 2 throw. Any other
                // ordinal leaves both fields unchanged.
                when (audioSource.g.ordinal) {
                    0 -> {
                        audioSource.j = executor
                        audioSource.k = callback
                    }
                    1, 2 -> throw AssertionError("The audio recording callback must be registered before the audio source is started.")
                }
            }
            26 -> {
                val audioSource = target as l0.o_2
                val callback = payload as i0.C_2
                val executor = extra as V.j_2
                val audioStream = audioSource.g
                // Fails the check if the stream's d flag is set, then calls a() before the new
                // callback and executor are stored.
                K0.e_2.g("AudioStream can not be started when setCallback.", !audioStream.d.get())
                audioStream.a()
                audioStream.h = callback
                audioStream.i = executor
                // On API 29 and above, any earlier registration is removed first so only one
                // callback stays registered. The wrapper object is created only the first time and
                // then reused.
                if (android.os.Build.VERSION.SDK_INT >= 29) {
                    audioStream.k?.let { config ->
                        audioStream.a.unregisterAudioRecordingCallback(config)
                    }
                    if (audioStream.k == null) {
                        audioStream.k = l0.i_2(audioStream)
                    }
                    audioStream.a.registerAudioRecordingCallback(executor, audioStream.k!!)
                }
            }
            // Opcodes 27 and 28 delegate to private helpers, each of which casts the three slots
            // and forwards them to a static method.
            27 -> runSetupOperation()
            28 -> parseStream()
            else -> {
                // Reached by opcode 29 from the fourth constructor and by any other unmatched
                // opcode. It wraps the string and error in p0.g_2 and passes that to s on the
                // pipeline.
                val pipeline = target as p0.l_2
                val bundleContentId = payload as String
                val error = extra as Throwable
                pipeline.s(p0.g_2(bundleContentId, error))
            }
        }
    }

    /**
     * Forwards the stream, the reference holder and the next step to L5.p_2.o in that order.
     */
    private fun runSetupOperation() {
        val stream = target as L5.p_2
        val operation = payload as kotlin.jvm.internal.Ref.ObjectRef<*>
        val next = extra as A2.e_2
        L5.p_2.o(stream, operation, next)
    }

    /**
     * Hands the parser, stream and metadata to ExternalParser.c. This method does not close the
     * stream itself.
     */
    private fun parseStream() {
        val parser = target as ExternalParser
        val inputStream = payload as InputStream
        val metadata = extra as Metadata
        ExternalParser.c(parser, inputStream, metadata)
    }
}
