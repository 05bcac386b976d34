package org.fenrevo.vozes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;

/** Responde à verificação de dados de voz (obrigatória para um motor TTS). */
public class CheckVoiceData extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Os dados das vozes vêm no próprio APK, então o português do Brasil está sempre disponível.
        ArrayList<String> disponiveis = new ArrayList<String>();
        disponiveis.add("por-BRA");
        Intent retorno = new Intent();
        retorno.putStringArrayListExtra(
                TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, disponiveis);
        retorno.putStringArrayListExtra(
                TextToSpeech.Engine.EXTRA_UNAVAILABLE_VOICES, new ArrayList<String>());
        // The available list holds only "por-BRA" and the unavailable list is always empty, so
        // this check always passes without looking at the request.
        setResult(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, retorno);
        finish();
    }
}
