package com.solriza.planitearth;

public abstract class PixelFormatSwitchMap {
   /**
    * Indexed by PixelFormat ordinal: RGB24 gives 1, MONO8 gives 2, and any other constant stays 0.
    */
   public static final int[] $SwitchMap$com$solriza$planitearth$PixelFormat;

   static {
      int[] data = new int[PixelFormat.values().length];

      try {
         data[PixelFormat.RGB24.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         data[PixelFormat.MONO8.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      $SwitchMap$com$solriza$planitearth$PixelFormat = data;
   }
}
