/*
 * Builds the settings screen in code. A radio group stores the default voice name in shared
 * preferences, and a button speaks a sample in the selected voice through a TextToSpeech client
 * bound to this package's own engine. A diagnostics section runs the self-test on a background
 * thread, writes its result to the Diag log, and shows it again on the UI thread. The text that is
 * shown and shared is rebuilt from Diag by fullReport each time, so test, clear and share all work
 * on the same log.
 */
package org.fenrevo.vozes;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Set;

/**
 * Tela de configurações: escolha da voz padrão e teste audível de cada voz,
 * além do diagnóstico com autoteste, compartilhamento e limpeza do registro.
 */
public class SettingsActivity extends Activity {

    /**
     * Created at the end of onCreate and shut down in onDestroy; used only after ttsReady turns
     * true.
     */
    private TextToSpeech tts;
    /**
     * Set by the init callback; sample clicks are ignored while it is false, including when
     * initialization failed.
     */
    private boolean ttsReady;
    private TextView diagText;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Diag.init(this);
        setTitle(R.string.settings_title);

        SharedPreferences prefs = getSharedPreferences(DtTtsService.PREFS, MODE_PRIVATE);
        // Converts 16 dp to pixels: at density 2.0 the padding is 32 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView voiceTitle = new TextView(this);
        voiceTitle.setText(R.string.default_voice_label);
        voiceTitle.setTextSize(20);
        root.addView(voiceTitle);

        RadioGroup group = new RadioGroup(this);
        group.setContentDescription(getString(R.string.default_voice_label));
        // Index i must name the same voice in labelRes, sampleRes and VOICE_NAMES, because one
        // button index selects the label, the sample text and the stored voice name.
        int[] labelRes = {R.string.voice_marcelo, R.string.voice_jose, R.string.voice_paula};
        int[] sampleRes = {R.string.sample_marcelo, R.string.sample_jose, R.string.sample_paula};
        final RadioButton[] buttons = new RadioButton[DtTtsService.VOICE_NAMES.length];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new RadioButton(this);
            // Generated ids let both listeners map a checked id back to its index in buttons.
            buttons[i].setId(View.generateViewId());
            buttons[i].setText(labelRes[i]);
            buttons[i].setTextSize(18);
            group.addView(buttons[i]);
        }
        String current = prefs.getString(DtTtsService.PREF_DEFAULT_VOICE,
                DtTtsService.VOICE_MARCELO);
        // The saved choice is checked before the listener is attached, so restoring it does not
        // write the preference again.
        group.check(buttons[DtTtsService.voiceIndex(current)].getId());
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup g, int checkedId) {
                for (int i = 0; i < buttons.length; i++) {
                    if (buttons[i].getId() == checkedId) {
                        // apply writes asynchronously; the stored value is the voice name, not the
                        // index.
                        prefs.edit().putString(DtTtsService.PREF_DEFAULT_VOICE,
                                DtTtsService.VOICE_NAMES[i]).apply();
                    }
                }
            }
        });
        root.addView(group);

        Button listen = new Button(this);
        listen.setText(R.string.listen_sample);
        listen.setTextSize(18);
        listen.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!ttsReady) {
                    return;
                }
                // Falls back to index 0 if no button is checked.
                int index = 0;
                for (int i = 0; i < buttons.length; i++) {
                    if (buttons[i].getId() == group.getCheckedRadioButtonId()) {
                        index = i;
                    }
                }
                // Picks the engine voice whose name equals the chosen voice name. If none matches
                // or getVoices returns null, the sample is spoken with whatever voice the client
                // already uses.
                Set<Voice> voices = tts.getVoices();
                if (voices != null) {
                    for (Voice voice : voices) {
                        if (voice.getName().equals(DtTtsService.VOICE_NAMES[index])) {
                            tts.setVoice(voice);
                            break;
                        }
                    }
                }
                // QUEUE_FLUSH drops a sample that is still playing, so repeated clicks do not pile
                // up.
                tts.speak(getString(sampleRes[index]), TextToSpeech.QUEUE_FLUSH,
                        null, "exemplo");
            }
        });
        root.addView(listen);

        TextView info = new TextView(this);
        info.setText(R.string.settings_info);
        info.setTextSize(16);
        info.setPadding(0, pad, 0, 0);
        root.addView(info);

        // Diagnóstico: autoteste, compartilhamento e limpeza do registro.
        TextView diagTitle = new TextView(this);
        diagTitle.setText(R.string.diag_title);
        diagTitle.setTextSize(20);
        diagTitle.setPadding(0, pad * 2, 0, 0);
        root.addView(diagTitle);

        Button test = new Button(this);
        test.setText(R.string.diag_test);
        test.setTextSize(18);
        root.addView(test);

        Button share = new Button(this);
        share.setText(R.string.diag_share);
        share.setTextSize(18);
        root.addView(share);

        Button clear = new Button(this);
        clear.setText(R.string.diag_clear);
        clear.setTextSize(18);
        root.addView(clear);

        diagText = new TextView(this);
        diagText.setTextSize(15);
        diagText.setTextIsSelectable(true);
        diagText.setPadding(0, pad, 0, 0);
        root.addView(diagText);
        refreshDiag();

        test.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                diagText.setText(R.string.diag_running);
                // SelfTest opens the engine and synthesizes audio synchronously, so it runs off
                // the UI thread; views are touched again only inside runOnUiThread.
                new Thread(new Runnable() {
                    @Override public void run() {
                        final String result = SelfTest.run(SettingsActivity.this);
                        // The result is appended to the log before the refresh, so the refreshed
                        // report already contains it.
                        Diag.write(result);
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                refreshDiag();
                                // Leitores de tela anunciam o resultado do
                                // teste sem que o usuário procure o texto.
                                diagText.announceForAccessibility(result);
                            }
                        });
                    }
                }, "autoteste").start();
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT,
                        "Diagnóstico das Vozes FenreVo");
                // Shares the same text that fullReport builds for the screen, device info
                // included.
                send.putExtra(Intent.EXTRA_TEXT, fullReport());
                startActivity(Intent.createChooser(send,
                        getString(R.string.diag_share)));
            }
        });
        clear.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Diag.clear();
                refreshDiag();
                diagText.announceForAccessibility(getString(R.string.diag_cleared));
            }
        });

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        // Passing getPackageName() as the engine argument binds this client to the engine in this
        // app instead of the system default engine.
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override public void onInit(int status) {
                ttsReady = (status == TextToSpeech.SUCCESS);
            }
        }, getPackageName());
    }

    /** Relatório para compartilhar: dados do aparelho e o registro de diagnóstico. */
    private String fullReport() {
        String log = Diag.read();
        // An empty log is replaced by the diag_empty message, so the report never ends with a
        // blank section.
        return Diag.deviceInfo() + "\n\n" + (log.isEmpty()
                ? getString(R.string.diag_empty) : log);
    }

    private void refreshDiag() {
        diagText.setText(fullReport());
    }

    @Override protected void onDestroy() {
        if (tts != null) {
            // Releases the client's connection to the engine; tts is null only if onCreate stopped
            // before creating it.
            tts.shutdown();
        }
        super.onDestroy();
    }
}
