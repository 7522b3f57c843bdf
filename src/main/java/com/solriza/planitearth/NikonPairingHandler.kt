/*
 * Handles Flutter method calls that look up or bond a Bluetooth classic peer by exact name and
 * optional address. "bondedAddress" searches the bonded devices, and "pair" requires an explicit
 * fresh registration and no existing bond. It then starts discovery, registers a
 * BluetoothBondReceiver and posts a 120 s timeout, all tied to one PairingSession in
 * pendingPairing. bondPeer picks the single discovered candidate and starts bonding, and
 * finishPairing ends a session once, removing its callbacks, receiver and discovery before
 * answering the stored result. Every entry point first checks that the session it holds is still
 * pendingPairing, so stale events do nothing.
 */
package com.solriza.planitearth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class NikonPairingHandler(private val activity: MainActivity) : MethodChannel.MethodCallHandler {
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null while a pairing runs; a new "pair" call is then refused with pairing_busy.
     */
    var pendingPairing: PairingSession? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "cancel") {
            // Only a session with the same requestId is cancelled; cancel succeeds even when
            // nothing matched.
            pendingPairing?.takeIf { it.requestId == call.argument<String>("requestId") }?.let {
                finishPairing(it, error = "cancelled")
            }
            return result.success(null)
        }
        if (call.method == "controllerSeed") return result.success(null)
        if (call.method != "bondedAddress" && call.method != "pair") return result.notImplemented()
        // On Android 12 and later both connect and scan runtime permissions must be granted;
        // earlier versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            (
                ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) !=
                    PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) !=
                    PackageManager.PERMISSION_GRANTED
                )
        ) {
            return result.error("no_permission", "Bluetooth permissions are required", null)
        }
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null || !adapter.isEnabled) {
            return result.error("bluetooth_off", "Bluetooth is switched off", null)
        }
        // A missing name becomes empty and is rejected; an expected address must pass
        // checkBluetoothAddress, which requires uppercase hex such as "AA:BB:CC:DD:EE:FF".
        val name = call.argument<String>("name")?.trim().orEmpty()
        val expected = call.argument<String>("expectedAddress")
        if (name.isEmpty() || (expected != null && !BluetoothAdapter.checkBluetoothAddress(expected))) {
            return result.error("bad_peer", "Invalid Nikon classic peer", null)
        }
        try {
            // Two or more bonded matches fail both methods; for "bondedAddress" zero matches
            // answers null.
            val matches = adapter.bondedDevices.filter { matchesPeer(it, name, expected) }
            if (matches.size > 1) return result.error("ambiguous_peer", "Multiple Nikon classic peers have this name", null)
            if (call.method == "bondedAddress") return result.success(matches.firstOrNull()?.address)
            if (call.argument<Boolean>("freshRegistration") != true) {
                return result.error("bad_request", "Fresh Nikon registration must be explicit", null)
            }
            if (matches.isNotEmpty()) {
                return result.error("fresh_pairing_required", "Existing Nikon classic bond must be re-paired for this registration", null)
            }
            if (pendingPairing != null || adapter.isDiscovering) {
                return result.error("pairing_busy", "Bluetooth discovery or pairing is already in progress", null)
            }
            // A missing or empty requestId is refused, and it is checked only after the busy test.
            val requestId = call.argument<String>("requestId")
                ?.takeIf { it.isNotEmpty() } ?: return result.error("bad_request", "No Nikon pairing request ID", null)
            val pairing = PairingSession(requestId, name, expected, result)
            pendingPairing = pairing
            val receiver = BluetoothBondReceiver(this, pairing)
            pairing.receiver = receiver
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            }
            // The receiver is exported and listens for found devices, discovery finishing and
            // bond-state changes.
            ContextCompat.registerReceiver(activity, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
            pairing.timeout = Runnable {
                // The timeout acts only if this session is still pending; finishPairing also
                // removes it.
                if (pendingPairing === pairing) finishPairing(pairing, error = "pairing_timeout")
            }
            mainHandler.postDelayed(pairing.timeout!!, 120_000L)
            Log.i("PlanItNikonPairing", "$requestId: searching classic peer $name")
            pairing.discovering = adapter.startDiscovery()
            // If discovery cannot start, the session ends at once and the receiver and timeout are
            // cleaned up.
            if (!pairing.discovering) finishPairing(pairing, error = "discovery_failed")
        } catch (e: Exception) {
            // If the session for this result was already stored, finishing it also cleans up
            // receiver and timeout; otherwise the result is answered directly.
            pendingPairing?.takeIf { it.result === result }?.let { finishPairing(it, error = "pairing_failed", message = e.message) }
                ?: result.error("pairing_failed", e.message, null)
        }
    }

    fun bondPeer(pairing: PairingSession) {
        // Stale sessions and ones that already chose a device are ignored. No candidates gives
        // classic_peer_not_found, and more than one gives ambiguous_peer.
        if (pendingPairing !== pairing || pairing.device != null) return
        val device = pairing.candidates.values.singleOrNull() ?: run {
            val code = if (pairing.candidates.isEmpty()) "classic_peer_not_found" else "ambiguous_peer"
            return finishPairing(pairing, error = code)
        }
        pairing.device = device
        // Discovery is cancelled before createBond, and the flag is cleared so finishPairing does
        // not cancel it again.
        if (pairing.discovering) {
            BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
            pairing.discovering = false
        }
        Log.i("PlanItNikonPairing", "${pairing.requestId}: classic bond ${device.address}, type=${device.type}, state=${device.bondState}")
        // An already bonded peer means fresh_pairing_required, one already bonding means
        // pairing_busy, and only BOND_NONE starts createBond.
        when (device.bondState) {
            BluetoothDevice.BOND_BONDED -> finishPairing(pairing, error = "fresh_pairing_required")
            BluetoothDevice.BOND_BONDING -> finishPairing(pairing, error = "pairing_busy")
            BluetoothDevice.BOND_NONE -> {
                pairing.bondStarted = device.createBond()
                if (!pairing.bondStarted) finishPairing(pairing, error = "bond_failed")
            }
            else -> finishPairing(pairing, error = "bond_failed")
        }
    }

    fun finishPairing(
        pairing: PairingSession,
        address: String? = null,
        error: String? = null,
        message: String? = null,
    ) {
        // pendingPairing is cleared first, so later calls from the timeout, receiver or cancel
        // return here.
        if (pendingPairing !== pairing) return
        pendingPairing = null
        pairing.timeout?.let(mainHandler::removeCallbacks)
        pairing.discoveryTimeout?.let(mainHandler::removeCallbacks)
        pairing.receiver?.let {
            try {
                // An IllegalArgumentException from a receiver that is no longer registered is
                // ignored.
                activity.unregisterReceiver(it)
            } catch (_: IllegalArgumentException) {
            }
        }
        if (pairing.discovering) {
            try {
                BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
            } catch (_: SecurityException) {
            }
        }
        Log.i("PlanItNikonPairing", "${pairing.requestId}: ${error ?: "bonded"}")
        // Success answers the address, which may be null; an error without message gets "Nikon
        // classic pairing: " plus its code.
        if (error == null) pairing.result.success(address)
        else pairing.result.error(error, message ?: "Nikon classic pairing: $error", null)
    }

    companion object {
        // A classic or dual-mode device with the given name and, if one is expected, that address.
        fun matchesPeer(device: BluetoothDevice, name: String, expected: String?): Boolean {
            val deviceName = device.name
            val address = device.address
            val type = device.type
            // LE-only or unknown-type devices never match; the name must match exactly with case,
            // while the address match ignores case.
            return (type == BluetoothDevice.DEVICE_TYPE_CLASSIC || type == BluetoothDevice.DEVICE_TYPE_DUAL) &&
                deviceName == name &&
                (expected == null || address.equals(expected, ignoreCase = true))
        }
    }
}
