package com.solriza.planitearth

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import io.flutter.plugin.common.MethodChannel

/**
 * One Nikon classic pairing request: the peer it looks for, the result it answers once, and the
 * receiver, time-outs and devices found while it runs.
 */
class PairingSession(
    val requestId: String,
    val expectedName: String,
    val expectedAddress: String?,
    val result: MethodChannel.Result,
) {
    var receiver: BroadcastReceiver? = null
    var timeout: Runnable? = null
    var discoveryTimeout: Runnable? = null
    var discovering = false
    val candidates = LinkedHashMap<String, BluetoothDevice>()
    var device: BluetoothDevice? = null
    var bondStarted = false
}
