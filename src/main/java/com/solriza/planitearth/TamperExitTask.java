/*
 * Ends the process through TamperDetector when its timer fires.
 */
package com.solriza.planitearth;

import java.util.TimerTask;

public final class TamperExitTask extends TimerTask {
   @Override
   public final void run() {
      TamperDetector.exitProcess();
   }
}
