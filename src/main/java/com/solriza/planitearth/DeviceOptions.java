/*
 * Immutable set of capture settings. The constructor takes a defaultsMask in which each set bit
 * forces one optional field to a fixed value. Only bitsPerSample, exposureSteps, fallbackCurve,
 * offsetSeconds, enabled and autoExposure depend on the mask. Every other field is stored exactly
 * as passed.
 */
package com.solriza.planitearth;

public final class DeviceOptions {
  public final int mode;
  public final String label;
  public final double latitude;
  public final double longitude;
  public final int width;
  public final int height;
  public final int stride;
  public final int bitDepth;
  public final int frameRate;
  public final int bitsPerSample;
  public final CommandScript gainCurve;
  public final long timestampMs;
  public final int[] exposureSteps;
  public final CommandScript fallbackCurve;
  public final Double offsetSeconds;
  public final boolean enabled;
  public final boolean autoExposure;

  public DeviceOptions(final int mode, final String label, final double latitude, final double longitude, final int width, final int height, final int stride, final int bitDepth, final int frameRate, final int bitsPerSample, final CommandScript gainCurve, final long timestampMs, final int[] exposureSteps, final CommandScript fallbackCurve, final boolean autoExposure, final int defaultsMask) {
    Double defaultOffset = 0.0;
    // 按 defaultsMask 决定各可选字段的取值
    final int resolvedBitsPerSample = (defaultsMask & 0x200) != 0 ? 8 : bitsPerSample;
    // A set bit stores null; otherwise the caller's array reference is kept without copying.
    final int[] resolvedSteps = (defaultsMask & 0x1000) != 0 ? null : exposureSteps;
    final CommandScript resolvedFallback = (defaultsMask & 0x2000) != 0 ? null : fallbackCurve;
    // offsetSeconds has no parameter: it is 0.0 unless bit 0x4000 makes it null.
    final Double resolvedOffset = (defaultsMask & 0x4000) != 0 ? null : defaultOffset;
    // enabled has no parameter either and is true unless bit 0x8000 is set.
    final boolean resolvedEnabled = (0x8000 & defaultsMask) == 0;
    // Bit 0x10000 forces autoExposure off. For example, mask 0x8200 gives bitsPerSample 8 and
    // enabled false, offsetSeconds 0.0, and takes the steps, fallback curve and autoExposure from
    // the arguments.
    final boolean resolvedAutoExposure = (defaultsMask & 0x10000) == 0 ? autoExposure : false;
    this.mode = mode;
    this.label = label;
    this.latitude = latitude;
    this.longitude = longitude;
    this.width = width;
    this.height = height;
    this.stride = stride;
    this.bitDepth = bitDepth;
    this.frameRate = frameRate;
    this.bitsPerSample = resolvedBitsPerSample;
    this.gainCurve = gainCurve;
    this.timestampMs = timestampMs;
    this.exposureSteps = resolvedSteps;
    this.fallbackCurve = resolvedFallback;
    this.offsetSeconds = resolvedOffset;
    this.enabled = resolvedEnabled;
    this.autoExposure = resolvedAutoExposure;
  }
}
