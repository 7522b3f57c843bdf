/*
 * Runs as the reader thread's body and as its keep-running predicate. In mode 0 it opens one SDR
 * source and streams samples into the reader's sample sink until the running flag clears or an
 * error occurs. When the stream path is used, it hands itself back in modes 1 and 2 as callbacks
 * that report that flag. On failure, the exception text becomes reader.lastError and a short
 * status code. Every exit path clears reader.running so that a later start can create a new
 * reader.
 */
package com.solriza.planitearth;


import android.util.Log;

import java.io.IOException;

public final class ReaderTask implements kotlin.jvm.functions.Function0<Object> {
   public final int mode;
   public final DecoderController reader;

   public ReaderTask(DecoderController reader, int mode) {
      this.mode = mode;
      this.reader = reader;
   }

   @Override
   public final Object invoke() {
      boolean running;
      switch (this.mode) {
         case 0: {
            DecoderController reader = this.reader;
            UsbSdrHandle handle = null;

            // Labelled blocks replace try-with-resources: "finished" means a normal close,
            // "failed" carries a Throwable and the resource to close, and "streamOpened" switches
            // to the stream path.
            finished: {
               AutoCloseable closeable;
               Throwable failure;

               failed: {
                  UsbHackRfStream stream;

                  streamOpened: {
                     try {
                        // An attached HackRF takes priority; native librtlsdr is opened only when
                        // none is present.
                        if (AsiSdk.isDevicePresent(reader.activity)) {
                           stream = AsiSdk.openStream(reader.activity, new ReaderTask(reader, 1));
                           closeable = stream;
                           break streamOpened;
                        }

                        Log.i("RtlSdrAdsb", "reader opening native librtlsdr device");
                        handle = RtlSdrNativeProbe.INSTANCE.openReader(reader.activity);
                        Log.i("RtlSdrAdsb", "native librtlsdr configured; entering read loop");
                        // Reads into a 256 KiB buffer that is reused on every pass; feed receives
                        // the byte count, so stale bytes past it are ignored.
                        byte[] buffer = new byte[262144];
                        int consecutiveErrors = 0;

                        while (reader.running) {
                           int bytesRead = RtlSdrNativeProbe.read(handle.nativeHandle, buffer);
                           // A zero-byte read adds to the error count like a failed one.
                           if (bytesRead > 0) {
                              consecutiveErrors = 0;
                              reader.sampleSink.feed(bytesRead, buffer);
                           } else {
                              consecutiveErrors++;
                              // Logs the first failed read and then every 1000th, so a stalled
                              // device does not flood the log.
                              if (consecutiveErrors == 1 || consecutiveErrors % 1000 == 0) {
                                 Log.w("RtlSdrAdsb", "bulkTransfer returned " + bytesRead + " consecutive=" + consecutiveErrors);
                              }

                              // 5000 reads in a row without data abort the loop. The message
                              // contains "samples", which the failure handler below maps to
                              // "read_failed".
                              if (consecutiveErrors >= 5000) {
                                 throw new IOException("librtlsdr did not return samples after " + consecutiveErrors + " attempts");
                              }
                           }
                        }
                     } catch (Throwable error) {
                        // handle is still null if openReader itself threw, so the cleanup below
                        // checks for null before closing.
                        closeable = handle;
                        failure = error;
                        break failed;
                     }

                     // Reached only after running turns false while the native loop is active; the
                     // handle then goes to a_2.u and a failure there still clears running.
                     Log.i("RtlSdrAdsb", "reader closing USB SDR device");

                     try {
                        com.mapbox.common.a_2.u(handle);
                        break finished;
                     } catch (Throwable error) {
                        reader.running = false;
                        throw error;
                     }
                  }

                  try {
                     // The stream is told to keep going through a mode 2 task that reads
                     // reader.running, and it delivers its data through a SampleCallback.
                     stream.streamSamples((kotlin.jvm.functions.Function0) new ReaderTask(reader, 2), new SampleCallback(reader, 1));
                  } catch (Throwable error) {
                     try {
                        // closeFinally closes the stream with the streaming error as the cause,
                        // and that error then follows the normal failure path.
                        kotlin.jdk7.AutoCloseableKt.closeFinally(closeable, error);
                        failure = error;
                     } catch (Throwable closeError) {
                        failure = closeError;
                     }
                     break failed;
                  }

                  // A clean streaming exit still closes the stream; a close error becomes the
                  // failure.
                  try {
                     kotlin.jdk7.AutoCloseableKt.closeFinally(closeable, null);
                  } catch (Throwable error) {
                     failure = error;
                     break failed;
                  }

                  Log.i("RtlSdrAdsb", "reader closing USB SDR device");
                  break finished;
               }

               try {
                  String message = failure.getMessage();
                  if (message == null) {
                     message = "RTL-SDR USB read failed";
                  }

                  Log.e("RtlSdrAdsb", "reader failed: " + message, failure);
                  reader.lastError = message;
                  // Matching ignores case and takes the first rule that fits: "permission" beats
                  // "No RTL-SDR", which beats "samples"; anything else is reported as "server".
                  reader.lastStatus = kotlin.text.StringsKt.contains(message, "permission", true) ? "permission_denied"
                        : kotlin.text.StringsKt.contains(message, "No RTL-SDR", true) ? "no_device"
                        : kotlin.text.StringsKt.contains(message, "samples", true) ? "read_failed" : "server";
                  reader.running = false;
               } catch (Throwable error) {
                  Log.i("RtlSdrAdsb", "reader closing USB SDR device");

                  try {
                     if (closeable != null) {
                        com.mapbox.common.a_2.v(closeable);
                     }
                  } finally {
                     reader.running = false;
                  }

                  throw error;
               }

               // After the failure is recorded, the opened resource, if any, is closed; running
               // was already cleared above.
               Log.i("RtlSdrAdsb", "reader closing USB SDR device");

               try {
                  if (closeable != null) {
                     com.mapbox.common.a_2.v(closeable);
                  }
               } catch (Throwable error) {
                  reader.running = false;
                  throw error;
               }
            }

            // Also reached after a normal stop, so the flag ends false on every path that returns.
            reader.running = false;
            return kotlin.Unit.INSTANCE;
         }
         // Modes 1 and 2 serve only as predicates: both return the current running flag as a boxed
         // Boolean.
         case 1:
            running = this.reader.running;
            break;
         default:
            running = this.reader.running;
            break;
      }

      return running;
   }
}
