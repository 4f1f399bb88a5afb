/*
 * Speaks one fixed text once. The constructor creates a TextToSpeech engine with this object as
 * its init listener. When init succeeds, onInit sets the default locale, speaks the text, and
 * shuts the engine down once that utterance finishes or fails. isAllowed returns false until init
 * has succeeded.
 */
package com.calbefen.m_calbefen;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.Locale;

public class Orateur implements TextToSpeech.OnInitListener {

    private final String TAGLOG = "Orateur";
    private final String texte;
    private TextToSpeech tts;
    private boolean allowed = false;

    public Orateur(Context contexte, String texte) {
        this.texte = texte;
        if (tts == null) {
            tts = new TextToSpeech(contexte, this);
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            tts.setLanguage(Locale.getDefault());
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    tts.shutdown();
                }

                @Override
                public void onError(String utteranceId) {
                    tts.shutdown();
                }
            });
            convertTextToSpeech();
            // allowed is set only after speaking has been requested, so it reflects the outcome of
            // init.
            allowed = true;
        } else {
            allowed = false;
        }
    }

    private void convertTextToSpeech() {
        if (tts.isSpeaking()) {
            tts.stop();
        }
        // QUEUE_FLUSH drops anything queued. Passing an utterance id lets the progress listener
        // receive onDone or onError, and those callbacks shut the engine down.
        tts.speak(this.texte, TextToSpeech.QUEUE_FLUSH, null, TAGLOG);
    }

    public boolean isAllowed() {
        return(allowed);
    }

    @Override
    protected void finalize() {
        if (tts != null) {
            try {
                if (tts.isSpeaking()) {
                    Thread.sleep(1000);
                }
                tts.stop();
                tts.shutdown();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.d(TAGLOG, "finalize(): InterruptedException() -> e=" + e.getLocalizedMessage());
            }
        }
    }

}
