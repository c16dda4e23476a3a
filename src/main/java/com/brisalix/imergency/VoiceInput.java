/*
 * Adds dictation to an EditText with Android's SpeechRecognizer, with the host Activity supplying
 * the microphone permission request, a fallback dialog and a listening-state hook. The speak
 * button toggles between start() and stop(); start() creates one recognizer on first use and
 * reuses it, and its Listener appends the best result to the field or hands failures to the
 * fallback. Every change of the listening flag goes through setListening, so the host is told once
 * per change. release() must be called to destroy the recognizer.
 */
package com.brisalix.imergency;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Dictation into an EditText: a tap on the speak button starts or stops listening. Without the
 * microphone permission the host asks for it (and calls start() once granted); where speech
 * recognition is missing or fails, the host's fallback dialog takes over. Heard text is appended
 * as a sentence.
 */
public class VoiceInput {

    /**
     * Implemented by the screen that owns the field; every method is called on the Activity's side
     * of the flow.
     */
    public interface Host {
        void requestMicPermission(VoiceInput v);
        void fallbackDialog(EditText target);
        void onVoiceState(VoiceInput v, boolean on);
    }

    private final Activity activity;
    private final EditText target;
    private final Host host;
    private SpeechRecognizer recognizer;
    /**
     * True between startListening and the first result, error or stop(); host.onVoiceState mirrors
     * it.
     */
    private boolean listening;

    public VoiceInput(Activity activity, EditText target, View speakButton, Host host) {
        this.activity = activity;
        this.target = target;
        this.host = host;
        // A tap while listening stops; otherwise the permission is checked first, and only a
        // granted one starts listening.
        if (speakButton != null) speakButton.setOnClickListener(v -> {
            if (listening) stop();
            else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) host.requestMicPermission(this);
            else start();
        });
    }

    public void start() {
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            host.fallbackDialog(target);
            return;
        }
        // Created once and reused for later taps; release() clears it so a later start() makes a
        // new one.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            recognizer.setRecognitionListener(new Listener());
        }
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Recognition is asked in Filipino (Philippines), with only the single best result.
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fil-PH");
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        recognizer.startListening(i);
        setListening(true);
    }

    public void stop() {
        // stopListening is skipped when not listening, yet the state is still set to off.
        if (recognizer != null && listening) recognizer.stopListening();
        setListening(false);
    }

    public void release() {
        stop();
        // The recognizer is destroyed after stop(), so no callback is left listening.
        if (recognizer != null) recognizer.destroy();
        recognizer = null;
    }

    private void setListening(boolean on) {
        // Repeated calls with the same state do not notify the host again.
        if (listening == on) return;
        listening = on;
        host.onVoiceState(this, on);
    }

    private void append(String heard) {
        String words = heard.trim();
        if (words.isEmpty()) return;
        String before = target.getText().toString().trim();
        String sentence = Character.toUpperCase(words.charAt(0)) + words.substring(1);
        target.setText(before.isEmpty() ? sentence
                : before + (before.matches(".*[.!?]$") ? " " : ". ") + sentence);
        // Puts the cursor after the appended text.
        target.setSelection(target.getText().length());
    }

    private class Listener implements RecognitionListener {
        @Override public void onResults(Bundle results) {
            setListening(false);
            ArrayList<String> heard = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (heard != null && !heard.isEmpty()) append(heard.get(0));
        }
        @Override public void onError(int error) {
            // An error arriving after stop() finds the flag already off and opens no fallback.
            boolean wasListening = listening;
            setListening(false);
            // Nothing heard is no failure; other errors hand over to the system's speech dialog.
            if (wasListening && error != SpeechRecognizer.ERROR_NO_MATCH
                    && error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT) host.fallbackDialog(target);
        }
        @Override public void onReadyForSpeech(Bundle params) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onPartialResults(Bundle partialResults) {}
        @Override public void onEvent(int eventType, Bundle params) {}
    }
}
