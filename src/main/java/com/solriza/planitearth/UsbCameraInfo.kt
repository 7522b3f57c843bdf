package com.solriza.planitearth

/** What identifies an attached USB camera across reconnections: its ids and serial number. */
data class UsbCameraInfo(val vendorId: Int, val productId: Int, val serialNumber: String?)
