/*
 * Drives DtTtsService through onSynthesizeText as the framework would, with a Recorder in place of
 * the framework's callback, and also calls the service's static helpers and TimeStretcher
 * directly. speak() builds a SynthesisRequest and sets voice, rate and pitch through reflection.
 * Synthesis finishes before onSynthesizeText returns, so the Recorder already holds the sample
 * rate, byte total and end state. Some tests share the engine from DtEngine.get, and two poll with
 * sleeps because warm-up and self-test work completes on another thread.
 */
package org.fenrevo.vozes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Speech through DtTtsService and the native engine, called as Android's TTS framework calls it. */
@RunWith(RobolectricTestRunner.class)
public class SpeechJobsTest {

    /** The framework's callback, recording what the service hands it. */
    static class Recorder implements SynthesisCallback {
        /**
         * Stays 0 until start() runs, and hasStarted relies on that.
         */
        int rate;
        int bytes;
        boolean done;
        /**
         * Stays 0 unless an error is reported; TextToSpeech.ERROR is nonzero, so any error marks
         * the request finished.
         */
        int error;
        Runnable onAudio = () -> { };

        /**
         * The stop test's 8192-byte total equals exactly one buffer of this size.
         */
        @Override public int getMaxBufferSize() { return 8192; }
        @Override public int start(int sampleRate, int format, int channels) {
            rate = sampleRate;
            return TextToSpeech.SUCCESS;
        }
        @Override public int audioAvailable(byte[] buffer, int offset, int length) {
            bytes += length;
            // Hook that lets a test act in the middle of synthesis, for example by stopping the
            // service.
            onAudio.run();
            return TextToSpeech.SUCCESS;
        }
        @Override public int done() { done = true; return TextToSpeech.SUCCESS; }
        @Override public void error() { error(TextToSpeech.ERROR); }
        @Override public void error(int code) { error = code; }
        @Override public boolean hasStarted() { return rate != 0; }
        @Override public boolean hasFinished() { return done || error != 0; }
    }

    private static DtTtsService service() {
        return Robolectric.buildService(DtTtsService.class).create().get();
    }

    private static Recorder speak(DtTtsService service, String text, String voice, int rate,
                                  Recorder callback) {
        SynthesisRequest request = new SynthesisRequest(text, new Bundle());
        ReflectionHelpers.callInstanceMethod(request, "setVoiceName",
                ClassParameter.from(String.class, voice));
        ReflectionHelpers.callInstanceMethod(request, "setSpeechRate",
                ClassParameter.from(int.class, rate));
        // Pitch 100 is the normal level, which mapPitch turns into native level 10.
        ReflectionHelpers.callInstanceMethod(request, "setPitch",
                ClassParameter.from(int.class, 100));
        service.onSynthesizeText(request, callback);
        return callback;
    }

    private static Recorder speak(String text, String voice, int rate) {
        return speak(service(), text, voice, rate, new Recorder());
    }

    @Test
    public void speaksTwoSentencesInTheDefaultVoice() {
        Recorder one = speak("Olá.", null, 100);
        Recorder two = speak("Olá. Tudo bem com você?", null, 100);
        // The default voice produces 16000 Hz audio, while Paula below produces 22050 Hz.
        assertEquals(16000, two.rate);
        assertTrue(two.done && two.error == 0);
        // Two sentences must give more audio than one, and a single short sentence must still give
        // some.
        assertTrue(two.bytes > one.bytes && one.bytes > 0);
    }

    @Test
    public void namedVoiceIsUsed() {
        Recorder paula = speak("Bom dia.", DtTtsService.VOICE_PAULA, 100);
        assertEquals(22050, paula.rate);
        assertTrue(paula.done && paula.bytes > 0);
    }

    @Test
    public void rateAboveTheFastestLevelIsStretched() {
        String text = "Uma frase um pouco mais longa para medir a velocidade.";
        // Rate 255 maps to native level 20 with no stretch. Rate 400 maps to level 20 with a
        // factor of 4.0/2.555 ≈ 1.57, so its output should be about 0.64 of the fastest; the check
        // allows up to 0.8.
        Recorder fastest = speak(text, null, 255);
        Recorder faster = speak(text, null, 400);
        assertTrue(faster.done);
        assertTrue(faster.bytes + " vs " + fastest.bytes, faster.bytes < fastest.bytes * 0.8);
    }

    @Test
    public void stopEndsWithDoneAndCutsTheSentence() {
        DtTtsService service = service();
        Recorder callback = new Recorder();
        // onStop runs inside the first audioAvailable call.
        callback.onAudio = service::onStop;
        speak(service, "Uma frase longa que não chega ao fim. E outra depois dela.", null, 100,
                callback);
        assertTrue(callback.done && callback.error == 0);
        // Exactly one full buffer is delivered before the cut. Reading 0 afterwards shows the
        // engine keeps no leftover audio from the stopped sentence.
        assertEquals(8192, callback.bytes);
        assertEquals(0, DtEngine.get(service).read(new byte[512]));
    }

    @Test
    public void emptyTextStartsAndEndsWithoutAudio() {
        // Even with no text, the callback is started with a sample rate and ends with done.
        Recorder empty = speak("", null, 100);
        assertTrue(empty.rate > 0 && empty.done);
        assertEquals(0, empty.bytes);
    }

    @Test
    public void warmUpOpensTheSavedDefaultVoice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DtEngine engine = DtEngine.get(context);
        // The reset ensures the voice checked below comes from the service's warm-up. The
        // preference must be written before the service is created, because creation starts that
        // warm-up.
        engine.reset();
        context.getSharedPreferences(DtTtsService.PREFS, 0).edit()
                .putString(DtTtsService.PREF_DEFAULT_VOICE, DtTtsService.VOICE_JOSE).commit();
        service();
        // Waits up to 100 × 50 ms = 5 s for the warm-up on another thread to open José.
        for (int i = 0; i < 100 && engine.voice() != DtEngine.VOICE_JOSE; i++) {
            Thread.sleep(50);
        }
        assertEquals(DtEngine.VOICE_JOSE, engine.voice());
    }

    @Test
    public void languagesAndVoices() {
        RuntimeEnvironment.getApplication().getSharedPreferences(DtTtsService.PREFS, 0).edit()
                .putString(DtTtsService.PREF_DEFAULT_VOICE, DtTtsService.VOICE_PAULA).commit();
        DtTtsService service = service();
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE,
                service.onIsLanguageAvailable("por", "BRA", ""));
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.onLoadLanguage("eng", "USA", ""));
        // Three voices are expected: Marcelo, José and Paula, the same ones the self-test reports.
        assertEquals(3, service.onGetVoices().size());
        assertEquals(TextToSpeech.ERROR, service.onLoadVoice("pt-br-x-outra"));
        // The default name follows the saved preference, Paula here.
        assertEquals(DtTtsService.VOICE_PAULA, service.onGetDefaultVoiceNameFor("por", "BRA", ""));
    }

    @Test
    public void selfTestReportsAllVoices() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppJobsTest.button(activity, R.string.diag_test).performClick();
        TextView log = (TextView) AppJobsTest.root(activity).getChildAt(8);
        // Polls for up to 10 s, idling the main looper so that results posted from the worker
        // thread reach the log view.
        for (int i = 0; i < 200 && !log.getText().toString().contains("Autoteste: "); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        String report = log.getText().toString();
        assertTrue(report, report.contains("Marcelo: ") && report.contains("José: ")
                && report.contains("Paula: ") && report.contains("Tudo certo."));
    }

    @Test
    public void rateAndPitchMapToNativeLevels() {
        // mapRate returns {native level, stretch factor}. Rates 0, 100 and 255 give levels 1, 10
        // and 20 with no stretch. Above 255 the level stays at 20 and the factor is rate/100 ÷
        // 2.555: 400 gives about 1.57, and for 1000 the result (about 3.91) is held at 3.0.
        assertArrayEquals(new double[]{10, 1}, DtTtsService.mapRate(100), 0);
        assertArrayEquals(new double[]{1, 1}, DtTtsService.mapRate(0), 0);
        assertArrayEquals(new double[]{20, 1}, DtTtsService.mapRate(255), 0);
        assertArrayEquals(new double[]{20, 3.0}, DtTtsService.mapRate(1000), 1e-9);
        assertEquals(4.0 / 2.555, DtTtsService.mapRate(400)[1], 1e-9);
        // Pitch pairs: 100 → 10, 150 → 14, 10 → 3, 400 → 15.
        assertEquals(10, DtTtsService.mapPitch(100));
        assertEquals(14, DtTtsService.mapPitch(150));
        assertEquals(3, DtTtsService.mapPitch(10));
        assertEquals(15, DtTtsService.mapPitch(400));
    }

    @Test
    public void sentencesSplitOnPunctuationAndLongPieces() {
        // Splits only where punctuation is followed by whitespace, so "1.5" stays whole; pieces
        // are trimmed and newlines count as spaces.
        assertEquals(List.of("Oi.", "Tudo bem?", "1.5 e 2"), pieces("Oi. Tudo bem?\n  1.5 e 2 "));
        StringBuilder longText = new StringBuilder();
        // Forty 8-character words make 320 characters. The comma added to word 30 is the 248th
        // character, so the first piece ends there, within the 251 limit.
        for (int i = 0; i < 40; i++) {
            longText.append(i == 30 ? "palavra, " : "palavra ");
        }
        List<String> cut = pieces(longText.toString());
        assertTrue(cut.get(0), cut.get(0).endsWith(",") && cut.get(0).length() <= 251);
        assertEquals(List.of(), pieces(" \n "));
    }

    private static List<String> pieces(String text) {
        List<String> out = new ArrayList<>();
        // ISO-8859-1 keeps one byte per character, so byte pieces map straight back to the same
        // text.
        for (byte[] piece : DtTtsService.splitSentences(text.getBytes(StandardCharsets.ISO_8859_1))) {
            out.add(new String(piece, StandardCharsets.ISO_8859_1));
        }
        return out;
    }

    @Test
    public void singleAccentedLettersAreSpelled() {
        // A lone accented letter, even with spaces around it, is replaced by its spoken name. A
        // plain letter, or an accented word inside longer text, is returned unchanged.
        assertEquals("a crase", DtTtsService.spellingFix(" à "));
        assertEquals("é agudo", DtTtsService.spellingFix("É"));
        assertEquals("e", DtTtsService.spellingFix("e"));
        assertEquals(" é isso ", DtTtsService.spellingFix(" é isso "));
    }

    @Test
    public void stretcherShortensBySpeed() {
        int rate = 16000;
        // Eight seconds of 16-bit little-endian mono sine at 150 Hz and 16 kHz, which is 256000
        // bytes.
        byte[] tone = new byte[rate * 8 * 2];
        for (int i = 0; i < tone.length / 2; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 150 * i / rate));
            tone[2 * i] = (byte) s;
            tone[2 * i + 1] = (byte) (s >> 8);
        }
        for (double speed : new double[]{1.5, 3.0}) {
            TimeStretcher stretcher = new TimeStretcher(rate, speed);
            byte[] out = new byte[4096];
            int total = 0;
            // Feeds 4096-byte blocks and drains all available output after each one; flush() then
            // releases what is still held.
            for (int off = 0; off < tone.length; off += 4096) {
                stretcher.write(Arrays.copyOfRange(tone, off, off + 4096), 4096);
                while (stretcher.available() > 0) {
                    total += stretcher.read(out, out.length);
                }
            }
            stretcher.flush();
            while (stretcher.available() > 0) {
                total += stretcher.read(out, out.length);
            }
            // Output must be the input length divided by speed, within 3%: about 170667 bytes at
            // 1.5 and 85333 at 3.0.
            assertEquals(tone.length / speed, total, tone.length / speed * 0.03);
        }
    }
}
