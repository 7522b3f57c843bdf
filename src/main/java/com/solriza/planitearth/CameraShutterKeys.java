/*
 * Connects hardware shutter keys with Dart over the planit/camera_shutter_keys channel. Dart calls
 * in to set which target the keys act on and whether the focus key is enabled. That state is kept
 * in public fields for other code to read. sendKeyEvent goes the other way and pushes one key
 * action for a target to Dart as a map.
 */
package com.solriza.planitearth;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class CameraShutterKeys {
  public final MethodChannel channel;
  public final LinkedHashMap<Pair<Integer, Integer>, Integer> pendingKeys;
  public boolean shutterHeld;
  public Integer lastTarget;
  public boolean focusKeyEnabled;

  public CameraShutterKeys(BinaryMessenger messenger) {
    this.channel = new MethodChannel(messenger, "planit/camera_shutter_keys");
    this.pendingKeys = new LinkedHashMap<>();
    // The handler is registered in the constructor, so Dart calls are served from the moment the
    // object exists.
    channel.setMethodCallHandler(new MethodCallDispatcher(this, 7));
  }

  /**
   * Dart names the target that shutter keys act on ("setTarget", null for none) and whether the
   * focus key sends "focus" ("setFocusKeyEnabled").
   */
  public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
    switch (call.method) {
      case "setTarget":
        // call.argument yields null when target is absent or null, which clears the target.
        lastTarget = call.argument("target");
        result.success(null);
        return;
      case "setFocusKeyEnabled":
        // Boolean.TRUE.equals treats a missing, null or non-Boolean argument as false instead of
        // throwing on unboxing.
        focusKeyEnabled = Boolean.TRUE.equals(call.argument("enabled"));
        result.success(null);
        return;
      default:
        result.notImplemented();
    }
  }

  public final void sendKeyEvent(int target, String action) {
    // Sends a two-entry map; for example, target 2 with action "focus" arrives in Dart as {target:
    // 2, action: focus}.
    channel.invokeMethod("key", MapsKt.mapOf(
        new Pair<>("target", Integer.valueOf(target)),
        new Pair<>("action", action)
    ));
  }
}
