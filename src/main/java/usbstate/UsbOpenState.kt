package usbstate

/**
 * Open bookkeeping of the USB camera, guarded by the session lock: the generation of the newest
 * open, the device it is opening, whether that device left the bus meanwhile, and the device of
 * the committed session.
 */
class UsbOpenState {
    var generation = 0
    var pendingName: String? = null
    var detachRequested = false
    var committedName: String? = null
}
