/*
 * Runs the app's activities and application class under Robolectric and checks what they return to
 * the TTS framework, what they save and what they log. Activities are built from the intents the
 * system would send, and the settings screen is rebuilt through start() for each check. root()
 * assumes a fixed view tree: position 1 holds the voice radio group and position 8 the log text,
 * while button() finds controls by their label. The crash test replaces the JVM-wide default
 * uncaught exception handler and restores it in finally.
 */
package org.fenrevo.vozes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The app's screens and its crash log, started as Android starts them from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    @Test
    public void checkVoiceDataPassesWithBrazilianPortuguese() {
        // CheckVoiceData must set its result and finish during onCreate. The voice list is
        // compared in its toString form, so it must hold exactly one entry.
        Activity activity = Robolectric.buildActivity(CheckVoiceData.class,
                new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA)).create().get();
        assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("[por-BRA]", String.valueOf(result.getStringArrayListExtra(
                TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getSampleTextGivesTheSample() {
        Activity activity = Robolectric.buildActivity(GetSampleText.class,
                new Intent(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT)).create().get();
        assertEquals(TextToSpeech.LANG_AVAILABLE, shadowOf(activity).getResultCode());
        assertEquals(activity.getString(R.string.sample_text), shadowOf(activity)
                .getResultIntent().getStringExtra(TextToSpeech.Engine.EXTRA_SAMPLE_TEXT));
    }

    @Test
    public void chosenVoiceIsSavedAndCheckedAgain() {
        SettingsActivity activity = start().get();
        // Radio child 2 is the button whose click stores VOICE_PAULA under PREF_DEFAULT_VOICE.
        voiceButtons(activity).getChildAt(2).performClick();
        assertEquals(DtTtsService.VOICE_PAULA, activity.getSharedPreferences(DtTtsService.PREFS, 0)
                .getString(DtTtsService.PREF_DEFAULT_VOICE, null));
        // A second, fresh activity shows the choice is read back from preferences rather than kept
        // in the first instance.
        RadioGroup again = voiceButtons(start().get());
        assertTrue(((RadioButton) again.getChildAt(2)).isChecked());
    }

    @Test
    public void listenSpeaksTheChosenVoicesSample() {
        // The shadow TTS is given the service's own voices before the screen creates its
        // TextToSpeech client, so that the José voice can be set and read back below.
        for (Voice voice : Robolectric.buildService(DtTtsService.class).get().onGetVoices()) {
            ShadowTextToSpeech.addVoice(voice);
        }
        SettingsActivity activity = start().get();
        voiceButtons(activity).getChildAt(1).performClick();
        // The screen's client is the last TextToSpeech the shadow saw created. Nothing binds an
        // engine in the test, so its init listener is called by hand.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The host reports the bound engine ready.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        button(activity, R.string.listen_sample).performClick();
        assertEquals(activity.getString(R.string.sample_jose), tts.getLastSpokenText());
        assertEquals(DtTtsService.VOICE_JOSE, tts.getCurrentVoice().getName());
    }

    @Test
    public void shareSendsDeviceLineAndLog() {
        SettingsActivity activity = start().get();
        // The line is written after setup, so the shared text must be gathered from the log at
        // click time.
        Diag.write("evento de teste");
        button(activity, R.string.diag_share).performClick();
        // The share is a chooser wrapping an ACTION_SEND intent, whose text begins with the device
        // line and then carries the log.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Aparelho: ") && text.contains("evento de teste"));
    }

    @Test
    public void clearDeletesTheLog() {
        SettingsActivity activity = start().get();
        Diag.write("evento de teste");
        button(activity, R.string.diag_clear).performClick();
        assertFalse(Diag.file().exists());
        // Child 8 is the log view; after clearing, its text must end with the diag_empty string.
        TextView log = (TextView) root(activity).getChildAt(8);
        assertTrue(log.getText().toString().endsWith(activity.getString(R.string.diag_empty)));
    }

    @Test
    public void crashIsLoggedAndPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passed = new Throwable[1];
        // This handler records what VozesApp forwards. Calling onCreate again installs the app's
        // handler on top of it, so the app's handler chains to this one.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed[0] = e);
        try {
            // Clearing first means the checked text can only come from this crash.
            Diag.clear();
            ((VozesApp) RuntimeEnvironment.getApplication()).onCreate();
            Throwable crash = new IllegalStateException("falha de teste");
            // The installed handler must write the device line before the exception message and
            // pass the very same Throwable on.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, passed[0]);
            String log = new String(Files.readAllBytes(Diag.file().toPath()), StandardCharsets.UTF_8);
            assertTrue(log, log.contains("Aparelho: ")
                    && log.indexOf("Aparelho: ") < log.indexOf("falha de teste"));
        } finally {
            // Without restoring, the global handler would carry over into later tests in the same
            // JVM.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    private static ActivityController<SettingsActivity> start() {
        // setup() runs create, start and resume, so views exist and can be clicked.
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    /**
     * Descends two single-child levels below android.R.id.content to reach the screen's main
     * container.
     */
    static ViewGroup root(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static RadioGroup voiceButtons(Activity activity) {
        return (RadioGroup) root(activity).getChildAt(1);
    }

    /**
     * Scans only the root's direct children, matching visible text against the label string, and
     * throws AssertionError naming the label when none matches.
     */
    static TextView button(Activity activity, int label) {
        ViewGroup root = root(activity);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof TextView view
                    && view.getText().toString().equals(activity.getString(label))) {
                return view;
            }
        }
        throw new AssertionError("no button " + activity.getString(label));
    }
}
