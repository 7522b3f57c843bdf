/*
 * A UsbControlTransfer whose transfer never moves data: every call throws IllegalStateException,
 * with mode 0 giving one message and any other mode another.
 */
package app.device2;

public final class UsbValidationStub implements UsbControlTransfer {
    public final int mode;

    public UsbValidationStub(int mode) {
        this.mode = mode;
    }

    @Override // app.device2.UsbControlTransfer
    public final int transfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        switch (this.mode) {
            case 0:
                throw new IllegalStateException("USB in validation procedure");
            default:
                throw new IllegalStateException("USB in validation");
        }
    }
}
