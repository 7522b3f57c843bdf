/*
 * Wraps a USB connection so that, while the shared guard flag is set and the stop check returns
 * true, control transfers return -1 without reaching the device; otherwise they pass straight
 * through.
 */
package com.solriza.planitearth

import android.hardware.usb.UsbDeviceConnection
import kotlin.jvm.internal.Ref

class GuardedUsbConnection(
  private val guard: Ref.BooleanRef,
  private val stopCheck: () -> Boolean,
  private val connection: UsbDeviceConnection,
) : ControlTransfer {
  override fun transfer(
    requestType: Int,
    request: Int,
    value: Int,
    index: Int,
    data: ByteArray?,
    offset: Int,
    length: Int,
  ): Int {
    if (guard.element && stopCheck()) return -1
    return connection.controlTransfer(requestType, request, value, index, data, offset, length)
  }
}
