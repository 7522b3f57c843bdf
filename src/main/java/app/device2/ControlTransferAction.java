/*
 * Adapts six boxed arguments into one UsbDeviceConnection.controlTransfer call and returns the
 * transfer's int result boxed as an Integer.
 */
package app.device2;

import android.hardware.usb.UsbDeviceConnection;

public final class ControlTransferAction implements kotlin.jvm.functions.Function6 {
    public final int kind;
    public final UsbDeviceConnection connection;

    public ControlTransferAction(UsbDeviceConnection usbDeviceConnection, int kind) {
        this.kind = kind;
        this.connection = usbDeviceConnection;
    }

    /**
     * The first four arguments and timeout must be Integers: a null one throws
     * NullPointerException on unboxing, and another type throws ClassCastException. Data may be
     * null, in which case a length of 0 is sent.
     */
    @Override
    public final Object invoke(Object requestType, Object request, Object value, Object index, Object data, Object timeout) {
        int length;
        // The kind 0 branch and every other kind make the same call with the same argument order,
        // so kind does not change the transfer.
        switch (this.kind) {
            case 0:
                int intValue = ((Integer) requestType).intValue();
                int intValue2 = ((Integer) request).intValue();
                int intValue3 = ((Integer) value).intValue();
                int intValue4 = ((Integer) index).intValue();
                byte[] bArr = (byte[]) data;
                if (bArr != null) {
                    length = bArr.length;
                } else {
                    length = 0;
                }
                // controlTransfer returns the number of bytes transferred, or a negative value on
                // failure, and that value is passed back unchanged; for example, a 4-byte buffer
                // sent in full returns 4.
                return Integer.valueOf(this.connection.controlTransfer(intValue, intValue2, intValue3, intValue4, bArr, length, ((Integer) timeout).intValue()));
            default:
                int intValue5 = ((Integer) requestType).intValue();
                int intValue6 = ((Integer) request).intValue();
                int intValue7 = ((Integer) value).intValue();
                int intValue8 = ((Integer) index).intValue();
                byte[] bArr2 = (byte[]) data;
                if (bArr2 != null) {
                    length = bArr2.length;
                } else {
                    length = 0;
                }
                return Integer.valueOf(this.connection.controlTransfer(intValue5, intValue6, intValue7, intValue8, bArr2, length, ((Integer) timeout).intValue()));
        }
    }
}
