/*
 * Adapts one wrapped object to many callback interfaces, so a single instance can be handed to
 * camera, media, task, transport and layout APIs. Most callbacks cast target to one fixed type and
 * forward to it, so calling a callback whose type does not match target fails with a
 * ClassCastException. onComplete, onSuccess, attachCompleter and invoke(Any?) also switch on kind
 * to pick both the cast and the action. send is the one large method: it posts a gzipped JSON
 * batch over HTTP and turns the outcome into a SendResponse.
 */
package io.flutter.plugins.firebase.core

import android.util.Log
import android.view.Surface
import android.view.View
import audio.AudioSource
import backend.SendResponse
import app.dispatch.CallbackDispatcher
import callbacks.ValueCallback
import calls.HttpCall
import camera.SurfaceRequest
import camera.SurfaceRequestHandler
import cct.BatchedLogRequest
import cct.LogResponse
import com.alipay.sdk.app.H5PayActivity
import com.mapbox.bindgen.Expected
import com.mapbox.maps.extension.style.types.PromoteId
import conditions.Condition
import conditions.ConditionEvaluator
import conditions.ConditionException
import consumers.ValueConsumer
import consumers.ValueHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job
import diagnostics.Logger2
import app.invalidation.DispatchTask
import encoding.EncodingException
import futures.FutureCompleter
import futures.FutureResolver
import handlers.MethodHandler
import http.CallListener
import http.ListenerFactory
import imagereader.FrameFilter
import imagereader.StreamSettings
import insets.BasicCaptureResult
import insets.InsetsSnapshot
import io.flutter.view.TextureRegistry
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import json.EncoderConfig
import json.JsonValueWriter
import layout.LayoutNode
import listeners.ResultListener
import logging.TransportLog
import media.MediaEvent
import media.MediaEventSink
import media.MediaSource
import model.Feature
import model.FeatureHost
import model.Frame
import model.Holder
import model.Item
import model.LayoutSpec
import output.CameraPresence
import output.FrameListener
import output.OutputPipeline
import pipe.CompleterBridge
import pipe.FetchDataTask
import pipe.ImageForwarder
import preview.PreviewController
import preview.SurfaceLifecycleCallback
import receivers.SuccessHandler
import requests.StringPair
import resolvers.ValueResolver
import resources.ClosableResource
import kotlinx.coroutines.CoroutineScope
import surfaces.SurfaceReleaser
import tasks.CompleteListener
import tasks.FailureListener
import tasks.PendingTask
import tasks.SuccessListener
import transport.CctBackend

/**
 * Implements several callback interfaces at once.
 *
 * [kind] selects the behavior of the shared callbacks and [target] holds the wrapped object.
 */
class c_2(@JvmField val target: Any?, @JvmField val kind: Int) : CompleteListener, ValueConsumer, ValueHandler,
  BasicCaptureResult, FutureResolver, SuccessListener, (Any?) -> Unit, FrameListener, Expected.Transformer<String, Any>,
  SurfaceRequestHandler, FailureListener, ConditionEvaluator, StreamSettings, ListenerFactory {

  /**
   * The source argument is dropped, and kind is fixed at 2, which invoke(Any?) treats as a no-op.
   */
  constructor(handler: MethodHandler?, source: MediaSource?) : this(handler, 2)

  /**
   * The first argument is ignored; only target and kind are kept.
   */
  constructor(unused: Any?, target: Any?, kind: Int) : this(target, kind)

  /**
   * The frame is not processed here; it is wrapped in a DispatchTask with the pipeline and handed
   * to the pipeline's own executor, so the work runs there rather than on the calling thread.
   */
  override fun onFrame(frame: Frame?) {
    val holder = target as Holder
    val videoCaptureOutputBuildingBlocks = holder.owner as OutputPipeline
    videoCaptureOutputBuildingBlocks.executor.execute(DispatchTask(
      videoCaptureOutputBuildingBlocks, frame, 8))
  }

  override fun accept(value: Any?) {
    (target as MediaEventSink).onEvent(value as MediaEvent?)
  }

  /**
   * The incoming value must be a Long or null, otherwise the cast throws before the resolver is
   * reached.
   */
  override fun apply(value: Any?): Any? {
    return (target as ValueResolver).resolve(value as Long?)
  }

  /**
   * The producer is sized from the request's resolution, so a 1920x1080 request yields a 1920x1080
   * surface. Each call creates a new single-thread executor for the release callback.
   */
  override fun onSurfaceRequested(request: SurfaceRequest) {
    val producer = target as TextureRegistry.SurfaceProducer
    producer.setCallback(SurfaceLifecycleCallback(request))
    val resolution = request.resolution
    producer.setSize(resolution.width, resolution.height)
    val surface: Surface = producer.surface
    request.provideSurface(surface, Executors.newSingleThreadExecutor(), SurfaceReleaser(surface, 5))
  }

  /**
   * The call is ignored and the same listener is returned for every call.
   */
  override fun create(call: HttpCall?): CallListener {
    return target as CallListener
  }

  /**
   * A null image delivers nothing, and an IllegalStateException from acquiring is swallowed and
   * only logged when error logging is on; other exceptions propagate.
   */
  override fun onImageAvailable(reader: FrameFilter) {
    val forwarder = target as ImageForwarder
    try {
      val image = reader.acquireLatestImage()
      if (image != null) {
        forwarder.sink.deliver(image)
        return
      }
    } catch (e: IllegalStateException) {
      if (Logger2.isErrorEnabled()) {
        Log.e("CXCP", "Failed to acquire latest image")
      }
    }
  }

  /**
   * Returns a three-way result: 1 when the condition matches the item, 0 when it does not, and -1
   * when the test throws ConditionException.
   */
  override fun evaluate(value: Any?): Int {
    val item = target as Item
    val condition = value as Condition
    return try {
      if (condition.test(item)) 1 else 0
    } catch (e: ConditionException) {
      -1
    }
  }

  override fun onApplyInsets(view: View?, insets: InsetsSnapshot): InsetsSnapshot {
    val paddedView = target as View
    val payFlag = H5PayActivity.j
    // Left and right padding are forced to zero, replacing any horizontal padding the view had;
    // the same snapshot is returned as received.
    paddedView.setPadding(0, insets.topInset(), 0, insets.impl.systemBars().bottom)
    return insets
  }

  /**
   * Kinds 0 and 1 forward the task to plugin helpers with differently typed results; every other
   * kind just closes the target.
   */
  override fun onComplete(task: PendingTask?) {
    when (kind) {
      0 -> FlutterFirebaseCorePlugin.h(target as GeneratedAndroidFirebaseCore.VoidResult, task)
      1 -> FlutterFirebaseCorePlugin.o(target as GeneratedAndroidFirebaseCore.Result<*>, task)
      else -> {
        val resource = target as ClosableResource
        resource.close()
      }
    }
  }

  @Throws(IOException::class)
  fun send(httpRequest: StringPair): SendResponse {
    val backend = target as CctBackend
    val url = httpRequest.url as URL
    val logLevel = 4
    val logTag: String = TransportLog.tag("CctTransportBackend")
    val loggable = Log.isLoggable(logTag, logLevel)
    if (loggable) {
      val message = String.format("Making request to: %s", url)
      Log.i(logTag, message)
    }
    val connection = url.openConnection() as HttpURLConnection
    // The connect timeout is fixed at 30 seconds, while the read timeout comes from the backend.
    connection.connectTimeout = 30000
    connection.readTimeout = backend.readTimeout
    connection.doOutput = true
    // Redirects are not followed, so a 3xx status reaches the code below and its Location is
    // returned to the caller.
    connection.instanceFollowRedirects = false
    connection.requestMethod = "POST"
    connection.setRequestProperty("User-Agent", "datatransport/3.3.0 android/")
    connection.setRequestProperty("Content-Encoding", "gzip")
    connection.setRequestProperty("Content-Type", "application/json")
    connection.setRequestProperty("Accept-Encoding", "gzip")
    val apiKey = httpRequest.apiKey as String?
    if (apiKey != null) {
      connection.setRequestProperty("X-Goog-Api-Key", apiKey)
    }
    // Only opening the connection and writing the body are guarded, and these failures become
    // synthetic statuses rather than exceptions: 500 for connection or host failures, 400 for
    // encoding and other IO errors. ConnectException and UnknownHostException must stay ahead of
    // the IOException clause, since both are IOExceptions.
    try {
      connection.outputStream.use { outputStream ->
        GZIPOutputStream(outputStream).use { stream ->
          val dataEncoder = backend.dataEncoder
          val logRequest = httpRequest.body as BatchedLogRequest
          val writer = BufferedWriter(OutputStreamWriter(stream))
          val config = dataEncoder.config as EncoderConfig
          val valueWriter = JsonValueWriter(
            writer, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNullValues)
          valueWriter.write(logRequest)
          // The writer is finished and flushed before the use blocks close the gzip stream, so the
          // compressed output holds the whole JSON body.
          valueWriter.finish()
          valueWriter.output.flush()
        }
      }
    } catch (e: ConnectException) {
      TransportLog.error(
        "CctTransportBackend", "Couldn't open connection, returning with 500", e)
      return SendResponse(
        500, null, 0L)
    } catch (e: UnknownHostException) {
      TransportLog.error(
        "CctTransportBackend", "Couldn't open connection, returning with 500", e)
      return SendResponse(
        500, null, 0L)
    } catch (e: EncodingException) {
      TransportLog.error(
        "CctTransportBackend", "Couldn't encode request, returning with 400", e)
      return SendResponse(
        400, null, 0L)
    } catch (e: IOException) {
      TransportLog.error(
        "CctTransportBackend", "Couldn't encode request, returning with 400", e)
      return SendResponse(
        400, null, 0L)
    }
    // IOExceptions thrown from here on are not caught and reach the caller through the declared
    // throws clause.
    val responseCode = connection.responseCode
    val statusTag = TransportLog.tag("CctTransportBackend")
    val statusLoggable = Log.isLoggable(statusTag, logLevel)
    if (statusLoggable) {
      val message2 = String.format("Status Code: %d", responseCode)
      Log.i(statusTag, message2)
    }
    val headerField = connection.getHeaderField("Content-Type")
    TransportLog.debug("CctTransportBackend", "Content-Type: %s", headerField)
    val headerField2 = connection.getHeaderField("Content-Encoding")
    TransportLog.debug("CctTransportBackend", "Content-Encoding: %s", headerField2)
    // 301, 302 and 307 skip to the Location handling; any other status that is not 200 is returned
    // with no redirect and a wait of zero.
    if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
      if (responseCode != 200) {
        return SendResponse(
          responseCode, null, 0L)
      }
      // The body is decompressed only when the server reports gzip. A 200 reply whose body has
      // nextRequestWaitMillis 5000 yields SendResponse(200, null, 5000).
      connection.inputStream.use { inputStream ->
        val objectInput: InputStream =
          if ("gzip" == connection.getHeaderField("Content-Encoding")) {
            GZIPInputStream(inputStream)
          } else {
            inputStream
          }
        objectInput.use { stream ->
          val readable = BufferedReader(InputStreamReader(stream))
          val logResponse = LogResponse.fromJson(readable)
          return SendResponse(
            responseCode,
            null,
            logResponse.nextRequestWaitMillis)
        }
      }
    }
    // For the three redirect codes, the redirect target is taken from the Location header and
    // returned with a wait of zero.
    val headerField3 = connection.getHeaderField("Location")
    val url2 = URL(headerField3)
    return SendResponse(
      responseCode, url2, 0L)
  }

  override fun invoke(input: String): Any {
    return PromoteId.a(target as PromoteId, input)
  }

  override fun onFailure(exception: Exception) {
    val controller = target as PreviewController
    val errorHandler = controller.errorHandler
    val localizedMessage = exception.localizedMessage
    // The localized message is preferred, with toString used when it is null.
    errorHandler.invoke(localizedMessage ?: exception.toString())
  }

  override fun onSuccess(value: Any?) {
    // Kinds 7 and 8 both go to a CallbackDispatcher, 9 to a SuccessHandler and 18 to a
    // ValueCallback; every other kind is treated as a ResultListener.
    when (kind) {
      7 -> (target as CallbackDispatcher).invoke(value)
      8 -> (target as CallbackDispatcher).invoke(value)
      9 -> (target as SuccessHandler).invoke(value)
      18 -> (target as ValueCallback).invoke(value)
      else -> (target as ResultListener).invoke(value)
    }
  }

  override fun attachCompleter(completer: FutureCompleter): Any {
    // The returned string names the operation started for the completer. Kind 6 schedules work on
    // the audio source's executor, 25 ties the completer to the Job's completion, and every other
    // kind launches a FetchDataTask in the presence's coroutine scope.
    return when (kind) {
      6 -> {
        val audioSource = target as AudioSource
        audioSource.executor.execute(d_2(audioSource, completer, 11))
        "AudioSource-release"
      }
      25 -> {
        (target as Job).invokeOnCompletion(CompleterBridge(completer, 0))
        "Job.asListenableFuture"
      }
      else -> {
        val presence = target as CameraPresence
        (presence.scope as CoroutineScope).launch(block = FetchDataTask(presence, completer, null))
        "FetchData for PipeCameraPresence0"
      }
    }
  }

  override fun invoke(value: Any?) {
    // Kind 2 ignores the value, 15 attaches the feature to the host passed in, and every other
    // kind assigns the layout spec to the node passed in.
    when (kind) {
      2 -> {
        // Values delivered for a MethodHandler need no further handling.
      }
      15 -> {
        val feature = target as Feature
        (value as FeatureHost).attach(feature)
      }
      else -> {
        val layoutSpec = target as LayoutSpec
        (value as LayoutNode).layoutSpec = layoutSpec
      }
    }
  }
}
