package com.solriza.planitearth

import usb.HidFeatureWriter

/** Sets the ASI6200's amplifier level on its control link, run under the register lock. */
class AmplifierWriter(val level: Int, val previous: Int, val writer: HidFeatureWriter) : () -> Unit {
    override fun invoke() {
        writer.amplifier = level
    }
}
