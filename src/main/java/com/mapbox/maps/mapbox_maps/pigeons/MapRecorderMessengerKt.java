/*
 * Turns a call's outcome into the list shape a Flutter reply expects: a successful result becomes
 * a one-element list, and a thrown exception becomes three elements. A FlutterError supplies its
 * own code, message and details; any other exception is described from its class name, its text
 * and its cause and stack trace.
 */
package com.mapbox.maps.mapbox_maps.pigeons;

import android.util.Log;

import java.util.List;

public final class MapRecorderMessengerKt {
   static final List<Object> wrapError(Throwable exception) {
      if (exception instanceof FlutterError) {
         Object[] values = new Object[3];
         FlutterError error = (FlutterError) exception;
         values[0] = error.getCode();
         values[1] = error.getMessage();
         values[2] = error.getDetails();
         return kotlin.collections.CollectionsKt.listOf(values);
      }

      // For a non-Flutter exception, the simple class name stands in for the error code, and the
      // cause and full stack trace go in the details slot.
      return kotlin.collections.CollectionsKt.listOf(new String[]{exception.getClass().getSimpleName(), exception.toString(),
            "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception)});
   }

   static final List<Object> wrapResult(Object result) {
      return kotlin.collections.CollectionsKt.listOf(result);
   }
}
