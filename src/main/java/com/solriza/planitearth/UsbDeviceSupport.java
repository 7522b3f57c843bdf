/*
 * Static USB helpers: an allowlist of vendor and product ID pairs for supported cameras, and a
 * level meter for 16-bit PCM audio.
 */
package com.solriza.planitearth;

import kotlin.ranges.RangesKt;

import android.hardware.usb.UsbDevice;

public abstract class UsbDeviceSupport {
    public static final boolean isSupportedCamera(UsbDevice device) {
        int vendor = device.getVendorId();
        int product = device.getProductId();
        // Five vendor IDs are listed, each with its own product IDs; any other pair returns false.
        return (vendor == 3034 && (product == 10290 || product == 10296)) || (vendor == 3277 && (product == 169 || product == 179 || product == 211 || product == 224)) || ((vendor == 8013 && (product == 47107 || product == 51203 || product == 53894)) || ((vendor == 6235 && (product == 1568 || product == 1616 || product == 1664)) || (vendor == 7040 && (product == 54163 || product == 54164 || product == 54165))));
    }

    /**
     * Maps the RMS level of 16-bit little-endian PCM samples to a 0..1 meter value.
     */
    public static final double pcmLevel(int byteCount, byte[] pcm) {
        int count = 0;
        int index = 0;
        double sum = 0.0d;
        while (true) {
            // Reads little-endian signed 16-bit pairs and skips an odd final byte; byteCount must
            // not exceed pcm.length.
            int n = index + 1;
            if (n >= byteCount) {
                break;
            }
            double v = (short) ((pcm[index] & 255) | (pcm[n] << 8)) / 32768.0d;
            sum += v * v;
            count++;
            index += 2;
        }
        if (count == 0) {
            return 0.0d;
        }
        double rms = Math.sqrt(sum / count);
        // RMS is converted to dBFS, floored at -120 dB, and mapped so that -50 dB gives 0 and -8
        // dB gives 1. For example, RMS 0.01 is -40 dB, which gives 10/42 ≈ 0.24.
        return RangesKt.coerceIn((Math.log10(rms < 1.0E-6d ? 1.0E-6d : rms) * 20 + 50) / 42, 0.0d, 1.0d);
    }
}
