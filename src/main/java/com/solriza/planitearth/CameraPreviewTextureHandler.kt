/*
 * Serves the "planit/camera_preview_texture" method channel, which creates Flutter surface
 * producers, feeds them JPEG frames and disposes them. Each producer is wrapped in a
 * SurfaceFrameRenderer and kept in textures under its producer id, which Dart uses as the texture
 * id. Frames are decoded and drawn on one background thread, so they are handled in submission
 * order. Disposal marks the renderer released before releasing the producer, so queued frames are
 * refused.
 */
package com.solriza.planitearth

import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.Executors

class CameraPreviewTextureHandler(
    messenger: BinaryMessenger,
    val renderer: FlutterRenderer,
) : MethodChannel.MethodCallHandler {
    val channel = MethodChannel(messenger, "planit/camera_preview_texture")
    val textures = LinkedHashMap<Long?, SurfaceFrameRenderer>()

    // Decoding and posting frames runs off the platform thread.
    val executor = Executors.newSingleThreadExecutor()

    init {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val textures = textures
        // A missing id gives null, and looking up null finds no texture, so the frame is refused
        // with false.
        val id = call.argument<Number>("id")?.toLong()
        try {
            when (call.method) {
                "create" -> {
                    val producer = renderer.createSurfaceProducer()
                    textures[producer.id()] = SurfaceFrameRenderer(producer)
                    result.success(producer.id())
                }
                "frame" -> {
                    val texture = textures[id]
                    val jpeg = call.argument<ByteArray>("jpeg")
                    val w = call.argument<Int>("width")
                    val h = call.argument<Int>("height")
                    // Each dimension must be between 1 and 8192, and any missing argument or
                    // unknown id answers false, with no exception raised.
                    if (texture == null || jpeg == null || w == null || h == null ||
                        w !in 1..8192 || h !in 1..8192
                    ) {
                        result.success(false); return
                    }
                    val producer = texture.producer
                    // The producer is resized only when the incoming size differs, so frames of a
                    // steady size keep the same buffers.
                    if (producer.width != w || producer.height != h) producer.setSize(w, h)
                    val surface = producer.surface
                    // This branch does not reply; the result goes to CameraTask along with the
                    // renderer, surface and bytes.
                    executor.execute(CameraTask(result, texture, surface, jpeg))
                }
                "dispose" -> {
                    // Disposing an unknown id still answers with null.
                    textures.remove(id)?.also {
                        it.released = true
                        it.producer.release()
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (e: RuntimeException) {
            // Any RuntimeException thrown while handling a call becomes a "preview_texture"
            // channel error.
            result.error("preview_texture", e.toString(), null)
        }
    }
}
