/*
 * Serves speech recognition and text-to-speech to Flutter over one method channel. Session state
 * lives in fields: the current request id, the listening flag, the recognizer and, in continuous
 * mode, an audio stream. Incoming calls reach this object through MethodCallDispatcher, and
 * recognized text goes back through deliverResults as segment or result calls. stopRecognition and
 * stopSpeaking each tear down their own side. They report listening or speaking as false only when
 * something was active. TTS initialisation completes later through TtsInitListener, so ttsReady
 * starts false.
 */
package com.solriza.planitearth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 通过 planit/speech_recognition 通道向 Flutter 提供语音识别与 TTS。
 */
public final class SpeechRecognitionHandler {

  public final MainActivity activity;
  public final MethodChannel channel;
  public final Handler mainHandler;
  /** Runs the microphone pump of continuous recognition. */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();

  public boolean listening;
  public String requestId;
  public boolean partialResults;
  /** 每次停止识别时递增。 */
  public int sessionGeneration;
  public SpeechRecognizer recognizer;
  /** 连续识别用的音频流。 */
  public AudioPipeStream audioStream;

  /** 正在朗读的请求 id，未朗读时为 null。 */
  public volatile String speakingId;
  public boolean ttsReady;
  public final TextToSpeech tts;

  /**
   * Cleared by stopSpeaking together with everything queued on mainHandler.
   */
  public volatile LevelMeter pendingSpeech;

  public SpeechRecognitionHandler(MainActivity activity, BinaryMessenger messenger) {
    this.activity = activity;
    this.channel = new MethodChannel(messenger, "planit/speech_recognition");
    this.mainHandler = new Handler(Looper.getMainLooper());

    ttsReady = false;

    tts = new TextToSpeech(activity, new TtsInitListener(this));

    // The progress listener is attached right after creation, before any utterance can be queued.
    tts.setOnUtteranceProgressListener(new TtsProgressListener(this));

    // Registered last, after every field the handler may use has been assigned.
    channel.setMethodCallHandler(new MethodCallDispatcher(this, 5));
  }

  /**
   * 把识别结果整理后发给 Dart；文本为空时不发送。
   */
  public final void deliverResults(Bundle results, boolean finalSegment, boolean fromPartial) {
    String text = "";
    if (results != null) {
      ArrayList<String> recognized = results
          .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
      if (recognized != null) {
        // Only the first entry of the list is used, trimmed of surrounding whitespace.
        String top = (String) kotlin.collections.CollectionsKt.firstOrNull(recognized);
        if (top != null) {
          text = kotlin.text.StringsKt.trim((CharSequence) top)
              .toString();
        }
      }
    }
    if (text == null) {
      text = "";
    }
    // A null bundle, a missing or empty list and blank text all end here with nothing sent.
    boolean shouldDeliver = text.length() > 0;
    if (shouldDeliver) {
      String method;
      // fromPartial picks the method name, while finalSegment only sets the final flag. For
      // example, fromPartial true with finalSegment false sends "segment" with final false.
      if (fromPartial) {
        method = "segment";
      } else {
        method = "result";
      }
      Boolean finalValue = finalSegment;
      // requestId is read at send time, so once stopRecognition has run it is null in the map.
      channel.invokeMethod(method, kotlin.collections.MapsKt.mapOf(new kotlin.Pair("id", requestId), new kotlin.Pair("text", text), new kotlin.Pair("final", finalValue)));
    }
  }

  public final void stopRecognition() {
    String previousId = requestId;
    boolean hadSession;
    // Records whether a continuous audio stream existed before teardown, because the field is
    // cleared below.
    AudioPipeStream localStream = audioStream;
    if (localStream != null) {
      hadSession = true;
    } else {
      hadSession = false;
    }

    // The id is cleared before the recognizer is cancelled; previousId keeps it for the state
    // message.
    requestId = null;
    sessionGeneration++;

    SpeechRecognizer cancelTarget;
    cancelTarget = recognizer;
    if (cancelTarget != null) {
      // cancel runs before destroy. The field is nulled afterwards, so a second stop skips the
      // recognizer.
      cancelTarget.cancel();
    }

    SpeechRecognizer destroyTarget;
    destroyTarget = recognizer;
    if (destroyTarget != null) {
      destroyTarget.destroy();
    }
    recognizer = null;

    AudioPipeStream streamToClose;
    streamToClose = audioStream;
    if (streamToClose != null) {
      streamToClose.close();
    }

    audioStream = null;

    if (hadSession) {
      Log.d("PlanItSpeech", "Continuous recognition audio stopped");
    }

    // The state message is sent only if a session was listening, with continuous true when an
    // audio stream was open. listening is reset either way.
    if (listening) {
      channel.invokeMethod("state", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("id", previousId), new kotlin.Pair("listening", Boolean.FALSE), new kotlin.Pair("continuous", hadSession)));
    }
    listening = false;
  }

  /** 停止朗读；若正在朗读，则通知 Dart speaking=false。 */
  public final void stopSpeaking() {
    boolean wasSpeaking;
    if (speakingId != null) {
      wasSpeaking = true;
    } else {
      wasSpeaking = false;
    }

    String previousSpeakingId = speakingId;
    // The previous id is kept for the speaking=false message. The volatile field is cleared before
    // tts.stop.
    speakingId = null;

    // 清空主线程上排队的任务。
    mainHandler.removeCallbacksAndMessages(null);
    // mainHandler's queue is cleared of all work, including any unrelated to speech, not only
    // pending utterances.
    pendingSpeech = null;

    tts.stop();
    if (wasSpeaking) {
      channel.invokeMethod(
          "speaking",
          kotlin.collections.MapsKt.mapOf(
              new kotlin.Pair("id", previousSpeakingId), new kotlin.Pair("speaking", Boolean.FALSE)));
    }
  }
}
