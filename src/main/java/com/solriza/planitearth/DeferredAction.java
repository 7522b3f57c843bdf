/*
 * A deferred focuser action: mode 0 reads the device status and returns it, and any other mode
 * closes the device and returns null.
 */
package com.solriza.planitearth;

public final class DeferredAction implements kotlin.jvm.functions.Function0 {
   public final int mode;
   public final EafUsbBridge focuser;

   public DeferredAction(EafUsbBridge focuser, int i) {
      this.mode = i;
      this.focuser = focuser;
   }

   @Override
   public final Object invoke() {
      // Only 0 is checked, so modes 1, 2 or any other value all close the device.
      switch (this.mode) {
         case 0:
            return this.focuser.readStatus();
         default:
            this.focuser.closeDevice();
            return null;
      }
   }
}
