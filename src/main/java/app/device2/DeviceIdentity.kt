/*
 * Immutable identity of a USB device: vendor id, product id and optional serial; equal when all
 * three match.
 */
package app.device2

data class DeviceIdentity(val vendor: Int, val product: Int, val serial: String?) {
    override fun toString() = "Identity(vendor=$vendor, product=$product, serial=$serial)"
}
