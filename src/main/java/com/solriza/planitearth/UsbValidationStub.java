/*
 * A ControlTransfer that refuses every transfer by throwing IllegalStateException; the mode only
 * selects the message.
 */
package com.solriza.planitearth;

public final class UsbValidationStub implements ControlTransfer {
   public final int mode;

   public UsbValidationStub(int mode) {
      this.mode = mode;
   }

   @Override
   public final int transfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
      // Mode 0 names the validation procedure; every other mode uses the shorter message.
      switch (mode) {
         case 0:
            throw new IllegalStateException("USB in validation procedure");
         default:
            throw new IllegalStateException("USB in validation");
      }
   }
}
