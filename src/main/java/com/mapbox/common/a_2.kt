@file:JvmName("a_2")

package com.mapbox.common

/** Closes the SDR handle once the reader's loop has ended normally. */
fun u(handle: AutoCloseable?) {
    handle?.close()
}

/** Closes what a failed reader had opened; a close error goes to the caller. */
fun v(closeable: AutoCloseable) {
    closeable.close()
}
