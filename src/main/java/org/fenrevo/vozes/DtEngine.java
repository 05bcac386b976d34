package org.fenrevo.vozes;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.nio.charset.Charset;

/** Interface singleton com o motor nativo. */
final class DtEngine {

    /**
     * These indexes are the voice type passed to the native calls and must follow the order of
     * DtTtsService.VOICE_NAMES.
     */
    static final int VOICE_MARCELO = 0;
    static final int VOICE_JOSE = 1;
    static final int VOICE_PAULA = 2;
    /** Volume passado ao motor nativo. */
    static final int VOLUME = 20;
    /** Tamanho dos buffers de leitura do áudio. */
    static final int CHUNK_BYTES = 16384;
    static final String TAG = "VozesFenreVo";

    private static DtEngine instance;
    private final AssetManager assets;

    /**
     * Static and set by the single constructor. When it is false, libError holds the load failure
     * text and every native call is skipped.
     */
    private static boolean libLoaded;
    private static String libError;
    private boolean open;
    /** Voz efetivamente aberta no motor (-1 = nenhuma). */
    private int voice = -1;
    /**
     * -1 means "unknown", which forces the next configure to send the value to the native side.
     */
    private int rate = -1;
    private int pitch = -1;

    static String libraryError() {
        return libError;
    }

    private DtEngine(Context context) {
        assets = context.getApplicationContext().getAssets();
        Diag.init(context);
        // A load failure still builds the instance. ensureOpen then always returns false instead
        // of throwing.
        try {
            System.loadLibrary("vozesdt");
            libLoaded = true;
            if (Diag.file() != null) {
                nativeInitDiag(Diag.file().getPath());
            }
        } catch (Throwable t) {
            // Uma biblioteca nativa incompatível com o aparelho fica registrada no diagnóstico.
            libError = t.toString();
            Diag.write(Diag.deviceInfo());
            Diag.error("carregamento da biblioteca nativa", t);
        }
    }

    /** Instância única do motor; nunca null (mesmo se a biblioteca nativa falhar). */
    static synchronized DtEngine get(Context context) {
        if (instance == null) {
            instance = new DtEngine(context);
        }
        return instance;
    }

    /** Abre o motor na voz pedida, se ainda não estiver aberto. */
    synchronized boolean ensureOpen(int voice) {
        if (!libLoaded) {
            return false;
        }
        // Opens only once. When the engine is already open the voice argument is ignored, and
        // configure handles the switch.
        if (!open) {
            long t0 = System.nanoTime();
            open = nativeOpen(assets, voice);
            String msg = "motor " + (open ? "iniciado" : "falhou") + " em "
                    + (System.nanoTime() - t0) / 1000000 + " ms";
            Log.i(TAG, msg);
            if (!open) {
                Diag.write(msg + ": " + nativeLastError());
            }
            // The opened voice is remembered so that configure skips nativeSelectVoice when the
            // same voice is asked for.
            this.voice = open ? voice : -1;
            pitch = -1;
            rate = -1;
            if (open) {
                warmUp();
            }
        }
        return open;
    }

    /** Sintetiza e descarta uma frase para aquecer o motor antes da primeira fala real. */
    private void warmUp() {
        long t0 = System.nanoTime();
        byte[] frase = "Olá! Ação, coração: 1, 2, 3 e 45,6% às 10h30 de 25/12. Teste, botão, você? Sim."
                .getBytes(Charset.forName("ISO-8859-1"));
        byte[] buf = new byte[CHUNK_BYTES];
        // Warm-up failures are ignored. A failed set-params or begin just skips the discard loop.
        if (nativeSetParams(NORMAL_LEVEL, VOLUME, NORMAL_LEVEL) == 0
                && nativeBegin(frase) == 0) {
            while (nativeRead(buf) > 0) {
                // descarta o áudio
            }
        }
        pitch = -1; // o próximo configure repõe os parâmetros
        rate = -1;
        Log.i(TAG, "aquecimento em " + (System.nanoTime() - t0) / 1000000 + " ms");
    }

    /** Aplica voz, velocidade e tom; devolve false se o motor falhou. */
    synchronized boolean configure(int voice, int rate, int pitch) {
        if (!ensureOpen(voice)) {
            return false;
        }
        // A voice switch invalidates the cached rate and pitch, so they are sent again below.
        if (voice != this.voice) {
            long t0 = System.nanoTime();
            if (nativeSelectVoice(voice) != 0) {
                Log.e(TAG, "voz: " + nativeLastError());
                return false;
            }
            Log.i(TAG, "troca de voz em " + (System.nanoTime() - t0) / 1000000 + " ms");
            this.voice = voice;
            this.pitch = -1;
            this.rate = -1;
        }
        // Native parameters are only pushed when they differ from the cached ones.
        if (rate != this.rate || pitch != this.pitch) {
            if (nativeSetParams(rate, VOLUME, pitch) != 0) {
                Log.e(TAG, "parâmetros: " + nativeLastError());
                return false;
            }
            this.rate = rate;
            this.pitch = pitch;
        }
        return true;
    }

    synchronized int voice() {
        return voice;
    }

    /** Começa a sintetizar o texto; 0 = sucesso, -1 se o motor não estiver aberto. */
    synchronized int begin(byte[] text) {
        // begin, read and stop become no-ops or -1 while the engine is closed, for example after
        // reset.
        return open ? nativeBegin(text) : -1;
    }

    /** Lê um bloco do áudio. Devolve bytes (2/amostra), 0 no fim da frase ou -1 no erro. */
    synchronized int read(byte[] buf) {
        return open ? nativeRead(buf) : -1;
    }

    /** Interrompe a frase atual. */
    synchronized void stop() {
        if (open) {
            nativeStop();
        }
    }

    synchronized String lastError() {
        return libLoaded ? nativeLastError() : String.valueOf(libError);
    }

    /** Memória usada pelo heap do motor nativo. */
    synchronized int heapUsed() {
        return open ? nativeHeapUsed() : 0;
    }

    /** Fecha o motor para reabrir "limpo" na próxima chamada (após uma falha). */
    synchronized void reset() {
        // The reason is taken before closing, while the native side still holds it.
        String motivo = libLoaded ? nativeLastError() : libError;
        if (open) {
            nativeClose();
        }
        Diag.write("motor reiniciado após erro: " + motivo);
        open = false;
        voice = -1;
        pitch = -1;
        rate = -1;
    }

    /** Taxa de amostragem da voz (16000 para marcelo, 22050 para as demais). */
    static int sampleRate(int voice) {
        // Matches the voice indexes: 0 gives 16000 and 1 or 2 give 22050.
        return voice == VOICE_MARCELO ? VOICE_MARCELO_RATE : OTHER_RATE;
    }

    private static final int OTHER_RATE = 22050;
    private static final int VOICE_MARCELO_RATE = 16000;
    static final int NORMAL_LEVEL = 10; // base 10 = velocidade 1.00 e tom normal da voz

    private static native boolean nativeOpen(AssetManager assets, int type);

    private static native int nativeSelectVoice(int type);

    private static native int nativeSetParams(int speed, int volume, int pitch);

    private static native int nativeBegin(byte[] text);

    private static native int nativeRead(byte[] buf);

    private static native void nativeStop();

    private static native void nativeClose();

    private static native int nativeHeapUsed();

    private static native String nativeLastError();

    private static native void nativeInitDiag(String path);
}
