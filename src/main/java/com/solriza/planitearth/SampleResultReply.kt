/*
 * When run, delivers a sample read to a Flutter result, trimmed to byteCount bytes, or null when
 * byteCount is negative. If replyWithTiming is set, the bytes are sent inside a map together with
 * nativeElapsedUs.
 */
package com.solriza.planitearth

import io.flutter.plugin.common.MethodChannel

class SampleResultReply(
    val byteCount: Int,
    val sampleStorage: ByteArray,
    val sampleReply: MethodChannel.Result,
    val replyWithTiming: Boolean,
    val nativeElapsedUs: Long,
) : Runnable {
    override fun run() {
        val sampleBytes =
            if (byteCount < 0) null else sampleStorage.copyOf(byteCount)
        sampleReply.success(
            if (replyWithTiming) {
                mapOf(
                    "bytes" to sampleBytes,
                    "nativeUs" to nativeElapsedUs,
                )
            } else {
                sampleBytes
            }
        )
    }
}
