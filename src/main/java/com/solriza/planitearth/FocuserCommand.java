/*
 * Runs one focuser request built from a Flutter MethodCall. Mode 0 moves to a requested position.
 * Any other mode applies settings: max step, beep and reverse, each falling back to the device's
 * current value when its argument is absent. Every check runs before anything is sent, so a
 * rejected request leaves the focuser unchanged.
 */
package com.solriza.planitearth;

import io.flutter.plugin.common.MethodCall;

public final class FocuserCommand implements kotlin.jvm.functions.Function0 {
   public final int mode;
   public final EafUsbBridge focuser;
   public final MethodCall call;

   public FocuserCommand(EafUsbBridge focuser, MethodCall call, int i) {
      this.mode = i;
      this.focuser = focuser;
      this.call = call;
   }

   @Override
   public final Object invoke() {
      switch (this.mode) {
         case 0: {
            Number positionNumber = (Number) this.call.argument("position");
            EafUsbBridge focuser = this.focuser;
            // A missing "position" argument means the current position, which turns the move into
            // a resend of where the focuser already is.
            int requested = positionNumber != null ? positionNumber.intValue() : focuser.getPosition();
            int maxStep = focuser.getMaxStep();
            // A max step of zero or less falls back to 65535, so the upper bound of coerceIn is
            // always at least 1. For example, a request of 70000 with maxStep 60000 becomes 60000.
            int target = kotlin.ranges.RangesKt.coerceIn(requested, 0, maxStep <= 0 ? 65535 : maxStep);

            // Reachable only when the reported max step exceeds 65535. For example, maxStep 70000
            // and position 68000 give target 68000, which is rejected here.
            if (target > 65535) {
               throw new IllegalArgumentException("EAF targets above 65535 require an unverified 24-bit control format");
            }

            focuser.sendMoveCommand(target, true);
            break;
         }
         default: {
            EafUsbBridge focuser = this.focuser;
            MethodCall call = this.call;
            Number positionNumber = (Number) call.argument("position");
            int position = positionNumber != null ? positionNumber.intValue() : focuser.getPosition();
            // The position argument may only repeat the current position; any other value is
            // refused instead of being silently ignored.
            if (position != focuser.getPosition()) {
               throw new IllegalArgumentException("Resetting the EAF position is not available over direct USB");
            }

            Number speedNumber = (Number) call.argument("maxStep");
            int speed = speedNumber != null ? speedNumber.intValue() : focuser.getMaxStep();
            // The new max step must fit in 16 bits (0 to 65535) before any setter runs.
            if (speed < 0 || speed >= 65536) {
               throw new IllegalArgumentException("EAF maximum steps above 65535 require an unverified 24-bit control format");
            }

            int currentPos = focuser.getPosition();
            // The current position must also fit in 16 bits, because it is resent unchanged below.
            if (currentPos < 0 || currentPos >= 65536) {
               throw new IllegalArgumentException("EAF positions above 65535 require an unverified 24-bit control format");
            }

            // All validation is finished, so max step, beep and reverse are applied together and
            // then pushed with a single command that carries the unchanged position.
            focuser.setMaxStep(speed);
            Boolean beepArg = (Boolean) call.argument("beep");
            focuser.setBeep(beepArg != null ? beepArg.booleanValue() : focuser.getBeep());
            Boolean reverseArg = (Boolean) call.argument("reverse");
            focuser.setReverse(reverseArg != null ? reverseArg.booleanValue() : focuser.getReverse());

            focuser.sendMoveCommand(focuser.getPosition(), false);
            break;
         }
      }

      return null;
   }
}
