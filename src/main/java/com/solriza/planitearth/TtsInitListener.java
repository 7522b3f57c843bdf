package com.solriza.planitearth;

import android.speech.tts.TextToSpeech;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
  public final SpeechRecognitionHandler owner;

  public TtsInitListener(final SpeechRecognitionHandler owner) {
    this.owner = owner;
  }

  @Override
  public final void onInit(final int status) {
    // Any status other than SUCCESS sets ttsReady to false.
    owner.ttsReady = status == TextToSpeech.SUCCESS;
  }
}
