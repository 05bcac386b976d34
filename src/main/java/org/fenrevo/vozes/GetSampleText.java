/*
 * Hands the caller the sample sentence from the string resources, with LANG_AVAILABLE as the
 * result code, and finishes immediately.
 */
package org.fenrevo.vozes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

/** Responde ao pedido de exemplo de voz. */
public class GetSampleText extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent retorno = new Intent();
        retorno.putExtra(TextToSpeech.Engine.EXTRA_SAMPLE_TEXT, getString(R.string.sample_text));
        setResult(TextToSpeech.LANG_AVAILABLE, retorno);
        finish();
    }
}
