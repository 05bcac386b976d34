/*
 * Measures, for each of the three voices, how long the engine takes to switch to it and to
 * synthesize one fixed sentence with an emoji, and returns the timings as one Portuguese status
 * string. run first checks that the native library loaded and opens the engine at its current
 * voice. For each voice it then calls configure, normalizes the sentence, calls begin, and reads
 * audio until read returns zero or less. Each failing step returns early with the text gathered so
 * far plus the error, so the caller gets a string rather than an exception.
 */
package org.fenrevo.vozes;

import android.content.Context;

import java.util.Locale;

/**
 * Autoteste: abre o motor e mede, para cada voz, a troca de voz e a síntese
 * de uma frase completa com emoji.
 */
final class SelfTest {

    private static final String[] NAMES = {"Marcelo", "José", "Paula"};

    static String run(Context context) {
        StringBuilder out = new StringBuilder("Autoteste: ");
        try {
            DtEngine engine = DtEngine.get(context);
            if (DtEngine.libraryError() != null) {
                return out.append("a biblioteca nativa não carregou: ")
                        .append(DtEngine.libraryError()).toString();
            }
            long t0 = System.nanoTime();
            // Holds the engine's monitor across opening, all three voice switches and every read,
            // so other code that synchronizes on the same instance cannot interleave calls with
            // the test.
            synchronized (engine) {
                // A negative voice() is treated as voice 0, both for opening and for the visiting
                // order.
                int start = engine.voice() >= 0 ? engine.voice() : 0;
                if (!engine.ensureOpen(start)) {
                    return out.append("o motor não abriu: ").append(engine.lastError()).toString();
                }
                long tOpen = System.nanoTime();
                out.append("motor pronto em ").append((tOpen - t0) / 1_000_000).append(" ms. ");
                TextNormalizer normalizer = new TextNormalizer(context.getAssets());
                for (int k = 0; k < NAMES.length; k++) {
                    // Visits each of the three voices once, beginning at start: start 2 gives 2,
                    // 0, 1.
                    int voice = (start + k) % NAMES.length;
                    long a = System.nanoTime();
                    if (!engine.configure(voice, DtEngine.NORMAL_LEVEL, DtEngine.NORMAL_LEVEL)) {
                        return out.append("falha ao escolher a voz ")
                                .append(NAMES[voice]).append(": ").append(engine.lastError())
                                .toString();
                    }
                    long b = System.nanoTime();
                    byte[] text = normalizer.normalize(
                            "Teste da voz, um dois três. \uD83D\uDE00");
                    long c = System.nanoTime();
                    // A nonzero return code means the utterance did not start; the code and the
                    // engine's last error are reported.
                    int rc = engine.begin(text);
                    if (rc != 0) {
                        return out.append("falha ao começar a fala: ").append(rc).append(" ")
                                .append(engine.lastError()).toString();
                    }
                    byte[] buf = new byte[DtEngine.CHUNK_BYTES];
                    int bytes = 0, n;
                    long firstAudio = 0;
                    // Reads fixed-size blocks until read returns 0 (end) or a negative value
                    // (failure); firstAudio records the time of the first non-empty block.
                    while ((n = engine.read(buf)) > 0) {
                        if (firstAudio == 0) {
                            firstAudio = System.nanoTime();
                        }
                        bytes += n;
                    }
                    if (n < 0) {
                        return out.append("falha na geração: ").append(engine.lastError()).toString();
                    }
                    long z = System.nanoTime();
                    // Audio seconds divide bytes by twice the sample rate, that is two bytes per
                    // sample: 44100 bytes at 11025 Hz gives 2.0 s. If firstAudio is still 0, no
                    // block arrived and 0 ms is printed.
                    out.append(NAMES[voice]).append(": ")
                            .append(String.format(Locale.US,
                                    "troca de voz em %d ms, %.1f s de áudio em %d ms "
                                            + "(primeiro bloco em %d ms). ",
                                    (b - a) / 1_000_000,
                                    bytes / (2.0 * DtEngine.sampleRate(voice)),
                                    (z - c) / 1_000_000,
                                    firstAudio == 0 ? 0 : (firstAudio - c) / 1_000_000));
                }
                out.append(String.format(Locale.US, "Memória do emulador: %.1f MB. ",
                        engine.heapUsed() / (1024.0 * 1024.0)));
            }
            return out.append("Tudo certo.").toString();
        } catch (Throwable t) {
            // Catches Throwable, so Errors as well as exceptions are logged through Diag and
            // appended to the partial result.
            Diag.error("autoteste", t);
            return out.append("erro: ").append(t).toString();
        }
    }
}
