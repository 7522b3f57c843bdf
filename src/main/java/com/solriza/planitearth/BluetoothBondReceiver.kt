/*
 * Handles Bluetooth broadcasts for a single pairing session and acts only while the owner's
 * pending pairing is that same session object. Discovery results matching the expected name and
 * address are collected by address. A second distinct match ends the session as ambiguous, while
 * the first match posts one 700 ms timeout task. When discovery finishes with no device chosen,
 * the owner is asked to bond. Bond-state changes for the chosen device end the session as a
 * success or an error, and any exception ends it with "pairing_failed" and the exception's
 * message.
 */
package com.solriza.planitearth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BluetoothBondReceiver(val owner: NikonPairingHandler, val pairingState: PairingSession) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // This is a reference comparison, so a receiver still registered for a session the owner
        // has replaced returns without doing anything.
        if (owner.pendingPairing !== pairingState) return
        val state = pairingState
        val foundDevices = state.candidates
        val found = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        try {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> if (found != null && NikonPairingHandler.matchesPeer(
                        found,
                        state.expectedName,
                        state.expectedAddress
                    )
                ) {
                    // The map is keyed by address, so repeated ACTION_FOUND broadcasts for one
                    // device never count twice, and a size above 1 means two different matching
                    // addresses.
                    foundDevices[found.address] = found
                    if (foundDevices.size > 1) {
                        owner.finishPairing(
                            state,
                            error = "ambiguous_peer"
                        )
                    } else if (state.discoveryTimeout == null) {
                        val timeout = PairingTask(owner, state, 1)
                        state.discoveryTimeout = timeout
                        // Give a second, physically nearby camera a finite window to appear before bonding is allowed.
                        owner.mainHandler.postDelayed(timeout, 700)
                    }
                }

                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    state.discovering = false
                    // Bonding is requested only when no device has been chosen yet.
                    if (state.device == null) owner.bondPeer(state)
                }

                // The default of BluetoothDevice.ERROR matches neither branch, and neither does
                // BOND_BONDING, so those broadcasts are ignored.
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> if (found?.address == state.device?.address) when (intent.getIntExtra(
                    BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR
                )) {
                    // A bond that arrives while bondStarted is false is reported as
                    // "unconfirmed_registration" rather than as a success.
                    BluetoothDevice.BOND_BONDED -> if (state.bondStarted) owner.finishPairing(
                        state,
                        address = found!!.address
                    ) else owner.finishPairing(
                        state,
                        error = "unconfirmed_registration"
                    )

                    BluetoothDevice.BOND_NONE -> owner.finishPairing(
                        state,
                        error = "bond_failed"
                    )
                }
            }
        } catch (e: Exception) {
            owner.finishPairing(
                state,
                error = "pairing_failed",
                message = e.message
            )
        }
    }
}
