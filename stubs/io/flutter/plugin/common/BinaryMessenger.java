// Stand-in for the Flutter embedding's BinaryMessenger: channels carry plain Java objects within
// the process, so no codec is needed. DartExecutor is the one implementation.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets the app's MethodCallHandler or StreamHandler for a channel, or removes it (null). */
    void setMessageHandler(String channel, Object handler);

    /** Sends a call from the app to Dart; callback, when given, receives Dart's reply. */
    void send(String channel, String method, Object arguments, MethodChannel.Result callback);
}
