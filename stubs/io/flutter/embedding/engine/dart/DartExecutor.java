// Stand-in for the Flutter embedding's DartExecutor. It is the engine's messenger and also plays
// the Dart side: invokeMethod, listen and cancel reach the handlers that the app registered (a
// handler's exception answers its call with an error), and everything the app sends to Dart is kept
// in order in toDart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    /** One call or event from the app to Dart; method is success, error or endOfStream for events. */
    public static final class Message {
        public final String channel;
        public final String method;
        public final Object arguments;
        public final MethodChannel.Result reply;

        Message(String channel, String method, Object arguments, MethodChannel.Result reply) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
            this.reply = reply;
        }
    }

    public final Map<String, Object> handlers = new ConcurrentHashMap<>();
    public final List<Message> toDart = Collections.synchronizedList(new ArrayList<>());

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, String method, Object arguments, MethodChannel.Result callback) {
        toDart.add(new Message(channel, method, arguments, callback));
    }

    /**
     * Dart calls a method; with no handler on the channel the reply is notImplemented, and a handler
     * that throws is answered with error "error" and the exception's message, as Flutter's.
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        Object handler = handlers.get(channel);
        if (handler instanceof MethodChannel.MethodCallHandler) {
            try {
                ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
            } catch (RuntimeException e) {
                result.error("error", e.getMessage(), null);
            }
        } else {
            result.notImplemented();
        }
    }

    /** Dart listens to an event channel; false when the app registered no stream handler there. */
    public boolean listen(String channel, Object arguments) {
        Object handler = handlers.get(channel);
        if (!(handler instanceof EventChannel.StreamHandler)) return false;
        ((EventChannel.StreamHandler) handler).onListen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                send(channel, "success", event, null);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                send(channel, "error", java.util.Arrays.asList(errorCode, errorMessage, errorDetails), null);
            }

            @Override
            public void endOfStream() {
                send(channel, "endOfStream", null, null);
            }
        });
        return true;
    }

    public void cancel(String channel, Object arguments) {
        Object handler = handlers.get(channel);
        if (handler instanceof EventChannel.StreamHandler) ((EventChannel.StreamHandler) handler).onCancel(arguments);
    }
}
