/*
 * Holds the state of one camera preview session: a Flutter texture entry and its surface, an
 * ImageReader with its fixed width and height, and the Flutter result waiting for the session to
 * open. The final fields are fixed by the constructor, while device, session, timestamp and
 * pendingResult can be reassigned. device and session start as null. paused and closed are
 * volatile, so a write on one thread is seen by reads on other threads.
 */
package com.solriza.planitearth;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.media.ImageReader;
import android.view.Surface;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.concurrent.atomic.AtomicReference;

public final class CameraSession2 {
  public final int textureId;
  public final TextureRegistry.SurfaceTextureEntry textureEntry;
  public final Surface surface;
  public final ImageReader imageReader;
  public final int width;
  public final int height;
  public final AtomicReference pendingCapture;
  public long timestamp;
  public MethodChannel.Result pendingResult;
  public volatile boolean paused;
  public volatile boolean closed;
  public CameraDevice device;
  public CameraCaptureSession session;

  public CameraSession2(int textureId, TextureRegistry.SurfaceTextureEntry textureEntry, Surface surface,
                        ImageReader imageReader, int width, int height, MethodChannel.Result pendingResult) {
    this.textureId = textureId;
    this.textureEntry = textureEntry;
    this.surface = surface;
    this.imageReader = imageReader;
    this.width = width;
    this.height = height;
    this.pendingResult = pendingResult;
    // Starts empty, holding null, and is shared by every holder of this session for atomic
    // get-and-set handoff.
    this.pendingCapture = new AtomicReference<>();
  }
}
