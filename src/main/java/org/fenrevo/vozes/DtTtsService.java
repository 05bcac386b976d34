/*
 * Serves Brazilian Portuguese text-to-speech through the native engine, offering three named
 * voices whose positions in VOICE_NAMES are the engine's voice numbers. onCreate prepares the text
 * normalizer, then opens and warms the engine on a background thread in the saved default voice.
 * Each request runs through synthesize: it resolves the voice, maps rate and pitch to native
 * levels, normalizes the text to bytes and splits it into sentences. It then streams each
 * sentence's PCM to the callback, through a TimeStretcher when the rate exceeds the fastest native
 * level. onStop only sets a volatile flag that those loops poll.
 */
package org.fenrevo.vozes;

import android.media.AudioFormat;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.speech.tts.Voice;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** Serviço TTS do sistema usando o motor nativo. */
public class DtTtsService extends TextToSpeechService {

    static final String VOICE_MARCELO = "pt-br-x-marcelo";
    static final String VOICE_JOSE = "pt-br-x-jose";
    static final String VOICE_PAULA = "pt-br-x-paula";
    /**
     * Each name's index is the voice number given to DtEngine; index 0 is the fallback.
     */
    static final String[] VOICE_NAMES = {VOICE_MARCELO, VOICE_JOSE, VOICE_PAULA};
    static final String PREFS = "vozes";
    static final String PREF_DEFAULT_VOICE = "voz_padrao";

    /** Velocidade relativa de cada nível nativo (nível 10 = 1.00). */
    private static final double[] NATIVE_SPEED = {
            0.581, 0.609, 0.640, 0.674, 0.714, 0.757, 0.807, 0.861, 0.926, 1.000,
            1.062, 1.131, 1.211, 1.305, 1.412, 1.538, 1.689, 1.873, 2.084, 2.555
    };

    /** Tom de cada nível nativo. */
    private static final double[] NATIVE_PITCH = {
            65, 65, 66, 70, 74, 80, 85, 89, 95, 99,
            113, 124, 138, 148, 151, 151, 151, 151, 151, 151
    };

    /** Multiplicador máximo de velocidade pedido ao TimeStretcher. */
    private static final double MAX_EXTRA = 3.0;

    /** Nível nativo normal e faixa de níveis usada para o tom. */
    private static final int NORMAL_LEVEL = 10;
    /**
     * mapPitch searches only levels 3 to 15, so levels 1, 2 and 16 to 20 are never chosen for
     * pitch.
     */
    private static final int PITCH_MIN_LEVEL = 3;
    private static final int PITCH_MAX_LEVEL = 15;
    /**
     * Set by onStop from another thread and polled by the streaming loops; cleared when each
     * request starts.
     */
    private volatile boolean stopRequested;
    private DtEngine engine;
    /**
     * Null if its constructor throws in onCreate; synthesize then sends the raw ISO-8859-1 bytes.
     */
    private TextNormalizer normalizer;

    @Override
    public void onCreate() {
        super.onCreate();
        Diag.init(this);
        try {
            normalizer = new TextNormalizer(getAssets());
        } catch (Throwable t) {
            Diag.error("preparação do texto", t);
        }
        engine = DtEngine.get(this);
        // Abre e aquece o motor em segundo plano, já na voz padrão.
        final int inicial = voiceIndex(defaultVoiceName());
        // Opening here lets ensureOpen's throwaway warm-up phrase run before the first request,
        // which meanwhile waits on the engine's lock. Failures only reach the diagnostic file.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    engine.ensureOpen(inicial);
                } catch (Throwable e) {
                    Diag.error("abertura do motor", e);
                }
            }
        }, "aquecimento");
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    private static boolean isPortuguese(String language) {
        return "por".equalsIgnoreCase(language) || "pt".equalsIgnoreCase(language);
    }

    @Override
    protected int onIsLanguageAvailable(String language, String country, String variant) {
        if (!isPortuguese(language)) {
            return TextToSpeech.LANG_NOT_SUPPORTED;
        }
        // Any other country, including an empty one, still gets LANG_AVAILABLE; the variant is
        // never checked.
        if ("BRA".equalsIgnoreCase(country) || "BR".equalsIgnoreCase(country)) {
            return TextToSpeech.LANG_COUNTRY_AVAILABLE;
        }
        return TextToSpeech.LANG_AVAILABLE;
    }

    @Override
    protected String[] onGetLanguage() {
        return new String[]{"por", "BRA", ""};
    }

    @Override
    protected int onLoadLanguage(String language, String country, String variant) {
        return onIsLanguageAvailable(language, country, variant);
    }

    static int voiceIndex(String name) {
        for (int i = 0; i < VOICE_NAMES.length; i++) {
            if (VOICE_NAMES[i].equals(name)) return i;
        }
        // Unknown or null names map to index 0, the Marcelo voice.
        return DtEngine.VOICE_MARCELO;
    }

    private static Voice makeVoice(String name) {
        // Quality 300 and latency 100 equal Voice.QUALITY_NORMAL and Voice.LATENCY_VERY_LOW; no
        // features, and no network needed.
        return new Voice(name, new Locale("pt", "BR"),
                300, 100, false, new HashSet<String>()); // qualidade 300, latência 100, sem rede
    }

    @Override
    public List<Voice> onGetVoices() {
        List<Voice> list = new ArrayList<>();
        for (String name : VOICE_NAMES) list.add(makeVoice(name));
        return list;
    }

    @Override
    public int onIsValidVoiceName(String name) {
        for (String n : VOICE_NAMES) {
            if (n.equals(name)) return TextToSpeech.SUCCESS;
        }
        return TextToSpeech.ERROR;
    }

    @Override
    public int onLoadVoice(String name) {
        return onIsValidVoiceName(name);
    }

    @Override
    public String onGetDefaultVoiceNameFor(String lang, String country, String variant) {
        // Country and variant are ignored, so every Portuguese locale gets the same saved default.
        if (!isPortuguese(lang)) {
            return null;
        }
        return defaultVoiceName();
    }

    private String defaultVoiceName() {
        String saved = getSharedPreferences(PREFS, MODE_PRIVATE)
                .getString(PREF_DEFAULT_VOICE, VOICE_MARCELO);
        // A stored name that is no longer valid falls back to Marcelo.
        return onIsValidVoiceName(saved) == TextToSpeech.SUCCESS ? saved : VOICE_MARCELO;
    }

    @Override
    protected void onStop() {
        // Only raises the flag; the synthesis thread notices it between chunks and sentences,
        // stops the engine and reports done.
        stopRequested = true;
    }

    /** Mapeia a velocidade pedida (100 = normal) em [nível nativo, multiplicador extra].
     *  Acima da maior velocidade nativa usa o nível máximo e pede o excedente ao
     *  TimeStretcher, com teto de {@link #MAX_EXTRA}. Abaixo disso, escolhe o nível nativo
     *  mais próximo, com multiplicador 1. */
    static double[] mapRate(int rate) {
        // Example: rate 400 gives target 4.0, above 2.555, so the result is level 20 with extra
        // 4.0/2.555 ≈ 1.57; rate 1000 would need 3.91 and is capped at 3.0.
        double target = Math.max(0.1, rate / 100.0);
        if (target > NATIVE_SPEED[NATIVE_SPEED.length - 1] * (1 + 1e-4)) {
            double bonus = Math.min(MAX_EXTRA, target / NATIVE_SPEED[NATIVE_SPEED.length - 1]);
            return new double[]{NATIVE_SPEED.length, bonus};
        }
        // Nível nativo de menor distância logarítmica até a velocidade pedida.
        int best = NORMAL_LEVEL;
        // Levels are 1-based, level l using NATIVE_SPEED[l-1]. Rate 150 (1.5) lands on level 16
        // (1.538), not 15 (1.412). Anything under about 0.58 gets level 1, with no further
        // slowing.
        for (int l = 1; l <= NATIVE_SPEED.length; l++) {
            double d = Math.abs(Math.log(NATIVE_SPEED[l - 1] / target));
            double db = Math.abs(Math.log(NATIVE_SPEED[best - 1] / target));
            if (d < db - 1e-9) {
                best = l;
            }
        }
        return new double[]{best, 1.0};
    }

    /** Mapeia o tom pedido (100 = normal) no nível nativo entre {@link #PITCH_MIN_LEVEL} e
     *  {@link #PITCH_MAX_LEVEL} cuja razão com o tom do nível normal fica mais próxima. */
    static int mapPitch(int pitch) {
        double target = Math.max(0.1, pitch / 100.0);
        int nivel = NORMAL_LEVEL;
        // Each level's pitch is taken relative to level 10's 99. Example: pitch 150 picks level 13
        // (148/99 ≈ 1.49); pitch 50 stops at level 3 (66/99 ≈ 0.67), the lowest searched.
        for (int l = PITCH_MIN_LEVEL; l <= PITCH_MAX_LEVEL; l++) {
            // razão a partir do tom do nível normal
            double d = Math.abs(Math.log((NATIVE_PITCH[l - 1] / NATIVE_PITCH[NORMAL_LEVEL - 1]) / target));
            double db = Math.abs(Math.log((NATIVE_PITCH[nivel - 1] / NATIVE_PITCH[NORMAL_LEVEL - 1]) / target));
            if (d < db - 1e-9) {
                nivel = l;
            }
        }
        return nivel;
    }

    /** Troca um texto de um só caractere acentuado (à, é, ó) pelo nome falado dele. */
    static String spellingFix(String text) {
        // Null passes through; a text that trims to anything other than one of these six letters
        // is returned untrimmed and unchanged.
        if (text == null) return null;
        String t = text.trim();
        if (t.length() != 1) return text;
        switch (t.charAt(0)) {
            case 'à': case 'À':
                return "a crase";
            case 'é': case 'É':
                return "é agudo";
            case 'ó': case 'Ó':
                return "ó agudo";
            default:
                return text;
        }
    }

    @Override
    protected void onSynthesizeText(SynthesisRequest request, SynthesisCallback callback) {
        try {
            synthesize(request, callback);
        } catch (Throwable t) {
            Diag.error("síntese", t);
            // Um erro inesperado reinicia o motor para a próxima frase vir "limpa".
            try {
                engine.reset();
            } catch (Throwable ignored) {
            }
            callback.error(TextToSpeech.ERROR_SYNTHESIS);
        }
    }

    private void synthesize(SynthesisRequest request, SynthesisCallback callback) {
        // Cleared per request, so a stop aimed at an earlier utterance does not cancel this one.
        stopRequested = false;
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Throwable ignored) {
        }

        String voiceName = request.getVoiceName();
        if (voiceName == null || voiceName.isEmpty() || onIsValidVoiceName(voiceName) != TextToSpeech.SUCCESS) {
            voiceName = defaultVoiceName();
        }

        int type = voiceIndex(voiceName);
        int sampleRate = DtEngine.sampleRate(type);
        // speed[0] is the native level and speed[1] the TimeStretcher multiplier, 1.0 when no
        // stretching is needed.
        double[] speed = mapRate(request.getSpeechRate());
        int pitch = mapPitch(request.getPitch());

        CharSequence charText = request.getCharSequenceText();
        String text = charText != null ? charText.toString() : request.getText();
        text = spellingFix(text);

        byte[] inBuf;
        try {
            inBuf = normalizer.normalize(text);
        } catch (Throwable t) {
            Diag.error("tratamento do texto", t);
            // Any normalizer failure, including a null normalizer, falls back to ISO-8859-1 bytes,
            // or none for null text.
            inBuf = text == null ? new byte[0] : text.getBytes(Charset.forName("ISO-8859-1"));
        }

        // Fixes 16-bit mono PCM at 16000 Hz for Marcelo, 22050 Hz otherwise; if start is refused,
        // neither done nor error follows.
        if (callback.start(sampleRate, AudioFormat.ENCODING_PCM_16BIT, 1) != TextToSpeech.SUCCESS) {
            return;
        }
        if (inBuf.length == 0 || stopRequested) {
            callback.done();
            return;
        }

        // Synchronizing on the engine shares the lock of DtEngine's synchronized methods, so no
        // other caller can reconfigure or read from it mid-utterance.
        synchronized (engine) {
            // One retry after reset: the engine is closed and reopened in the requested voice
            // before giving up.
            if (!engine.configure(type, (int) speed[0], pitch)) {
                engine.reset();
                if (!engine.configure(type, (int) speed[0], pitch)) {
                    callback.error(TextToSpeech.ERROR_SYNTHESIS);
                    return;
                }
            }

            TimeStretcher stretch = (speed[1] > 1.0) ? new TimeStretcher(sampleRate, speed[1]) : null;
            byte[] raw = new byte[DtEngine.CHUNK_BYTES];
            byte[] outBuf = new byte[DtEngine.CHUNK_BYTES];
            // Each audioAvailable call gets at most this many bytes: the callback's limit, clamped
            // between 512 and 16384. A limit of 4096 gives 4096; 100000 gives 16384.
            int maxOut = Math.max(512, Math.min(callback.getMaxBufferSize(), DtEngine.CHUNK_BYTES));

            boolean erro = false;
            // Falhas seguidas no início da fala; na segunda o motor é reiniciado
            int seguidas = 0;
            for (byte[] frase : splitSentences(inBuf)) {
                if (stopRequested || erro) {
                    break;
                }
                int r = engine.begin(frase);
                if (r != 0) {
                    Log.e(DtEngine.TAG, "início da fala: " + engine.lastError());
                    Diag.write("início da fala falhou (" + r + "): " + engine.lastError());
                    // One failed start just skips that sentence; two in a row reset the engine and
                    // end the utterance with an error. Any successful start zeroes the count.
                    if (++seguidas >= 2) {
                        engine.reset();
                        erro = true;
                    }
                    continue;
                }
                seguidas = 0;
                while (!stopRequested) {
                    int got = engine.read(raw);
                    // A read error abandons only the current sentence; the loop moves on without
                    // marking the request failed.
                    if (got < 0) {
                        Log.e(DtEngine.TAG, "leitura: " + engine.lastError());
                        Diag.write("geração falhou: " + engine.lastError());
                        break;
                    }
                    if (got == 0) {
                        break; // fim desta frase
                    }
                    if (stretch != null) {
                        stretch.write(raw, got);
                        if (!deliver(stretch, outBuf, maxOut, callback)) {
                            erro = true;
                            break;
                        }
                    } else if (!send(raw, got, maxOut, callback)) {
                        erro = true;
                        break;
                    }
                }
            }

            // Pushes out the audio the stretcher still holds, unless the request already failed or
            // was stopped.
            if (!erro && !stopRequested && stretch != null) {
                stretch.flush();
                if (!deliver(stretch, outBuf, maxOut, callback)) {
                    erro = true;
                }
            }

            if (stopRequested || erro) {
                engine.stop();
            }
            // After a stop the request ends with done, not an error, even if a write had also
            // failed.
            if (erro && !stopRequested) {
                callback.error(TextToSpeech.ERROR_SYNTHESIS);
            } else {
                callback.done();
            }
        }
    }

    /** Parte o texto em frases: quebra após cada quebra de linha e após . ! ? ; : seguidos
     *  de espaço, quebra de linha ou fim do texto; trechos que chegam a 250 bytes são
     *  cortados na última vírgula ou, sem ela, no último espaço. */
    static List<byte[]> splitSentences(byte[] input) {
        // Example: "Oi. Tudo bem?" gives "Oi." and "Tudo bem?", while "3.5 kg" stays whole since
        // that dot is not followed by a space, a newline or the end.
        List<byte[]> out = new ArrayList<>();
        int start = 0;
        final int maxChunk = 250;
        final int minGood = 50;    // não cortar perto demais do início do trecho
        int n = input.length;
        for (int i = 0; i < n; i++) {
            byte c = input[i];
            boolean breaker = (c == '\n');
            if (!breaker && (c == '.' || c == '!' || c == '?' || c == ';' || c == ':')) {
                // pontuação seguida de outro caractere (abreviação, decimal) não quebra a frase
                breaker = (i + 1 == n || input[i + 1] == ' ' || input[i + 1] == '\n');
            }
            // A piece of 250 bytes without a break is cut at the nearest comma before i, else the
            // nearest space, never within its first 51 bytes. Example: start 0, i 250, comma at
            // 180 gives bytes 0 to 180, and scanning resumes at 181.
            if (!breaker && i - start >= maxChunk) {
                int cut = -1;
                for (int j = i; j > start + minGood; j--) {
                    if (input[j] == ',') {
                        cut = j;
                        break;
                    }
                }
                if (cut < 0) {
                    for (int j = i; j > start + minGood; j--) {
                        if (input[j] == ' ') {
                            cut = j;
                            break;
                        }
                    }
                }
                // With no comma or space in range, the piece keeps growing until the next ordinary
                // break or the end.
                if (cut > 0) {
                    i = cut;
                    breaker = true;
                }
            }
            if (breaker) {
                addPiece(out, input, start, i + 1);
                start = i + 1;
            }
        }
        addPiece(out, input, start, n);
        return out;
    }

    private static void addPiece(List<byte[]> out, byte[] src, int a, int b) {
        // Leading and trailing spaces and newlines are dropped; a piece left empty is not added.
        while (a < b && (src[a] == ' ' || src[a] == '\n')) {
            a++;
        }
        while (b > a && (src[b - 1] == ' ' || src[b - 1] == '\n')) {
            b--;
        }
        if (b > a) {
            out.add(Arrays.copyOfRange(src, a, b));
        }
    }

    /** Despeja todo o áudio pronto no TimeStretcher. Devolve false se o cliente desistiu. */
    private boolean deliver(TimeStretcher stretch, byte[] outBuf, int maxOut,
                            SynthesisCallback callback) {
        // Drains everything the stretcher has ready, at most maxOut bytes per call; a stop ends it
        // early but still counts as success.
        while (stretch.available() > 0 && !stopRequested) {
            if (callback.audioAvailable(outBuf, 0, stretch.read(outBuf, maxOut))
                    != TextToSpeech.SUCCESS) {
                return false;
            }
        }
        return true;
    }

    /** Entrega os bytes em blocos de até maxOut; false se o cliente desistiu. */
    private boolean send(byte[] buf, int got, int maxOut, SynthesisCallback callback) {
        int offset = 0;
        while (offset < got && !stopRequested) {
            // Example: 16384 bytes with maxOut 4096 go out as four calls of 4096.
            int len = Math.min(maxOut, got - offset);
            if (callback.audioAvailable(buf, offset, len)
                    != TextToSpeech.SUCCESS) {
                return false;
            }
            offset += len;
        }
        return true;
    }
}
