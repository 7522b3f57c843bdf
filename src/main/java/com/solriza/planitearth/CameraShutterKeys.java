package com.solriza.planitearth;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;

public final class CameraShutterKeys {
  public final MethodChannel channel;
  /**
   * LinkedHashMap keeps entries in insertion order.
   */
  public final LinkedHashMap pendingKeys;
  public boolean shutterHeld;
  public Integer lastTarget;

  public CameraShutterKeys(BinaryMessenger messenger) {
    this.channel = new MethodChannel(messenger, "planit/camera_shutter_keys");
    this.pendingKeys = new LinkedHashMap<>();
    channel.setMethodCallHandler(new MethodCallDispatcher(this, 7));
  }

  /**
   * No result callback is passed, so delivery failures are not reported here.
   */
  public final void sendKeyEvent(int target, String action) {
    channel.invokeMethod("key", A9.A_2.f(
        new z9.g_2("target", Integer.valueOf(target)),
        new z9.g_2("action", action)
    ));
  }
}
