/*
 * Stand-in for the native speech engine libvozesdt, which the project does not hold. It serves
 * the native methods of org.fenrevo.vozes.DtEngine only, written from their callers in DtEngine,
 * DtTtsService and SelfTest. It is no speech engine: it makes plain synthetic speech-like audio
 * computed from the text (a pulse train through two resonators for letters, noise for hissing
 * consonants, silence for spaces and punctuation). The audio's length follows the text and the
 * speed level, its tone the voice and the pitch level, and its sample rate is the one
 * DtEngine.sampleRate gives for the voice.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define VOICES 3
#define MIN_LEVEL 1
#define MAX_LEVEL 20
#define NORMAL_LEVEL 10
#define MAX_VOLUME 100

/* Per voice: sample rate (as DtEngine.sampleRate) and base pitch in Hz (Marcelo, José, Paula). */
static const int RATE[VOICES] = {16000, 22050, 22050};
static const double BASE_F0[VOICES] = {115.0, 100.0, 210.0};

static int opened;
static int voice;
static int speed = NORMAL_LEVEL, volume = 20, pitch = NORMAL_LEVEL;
static char error[256];
static char diag_path[1024];

/* The sentence being spoken: its text, the character whose sound is playing and its samples. */
static unsigned char *text;
static int text_len, text_pos, seg_pos, seg_len;
static double phase, r1[2], r2[2];
static unsigned int noise = 12345;

static void diag(const char *fmt, ...) {
    char stamp[32];
    time_t now = time(NULL);
    FILE *f;
    va_list args;
    if (!diag_path[0] || !(f = fopen(diag_path, "a"))) {
        return;
    }
    strftime(stamp, sizeof stamp, "%d/%m %H:%M:%S", localtime(&now));
    fprintf(f, "%s vozesdt: ", stamp);
    va_start(args, fmt);
    vfprintf(f, fmt, args);
    va_end(args);
    fputc('\n', f);
    fclose(f);
}

static int fail(const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    vsnprintf(error, sizeof error, fmt, args);
    va_end(args);
    diag("%s", error);
    return -1;
}

static void end_sentence(void) {
    free(text);
    text = NULL;
    text_len = text_pos = seg_pos = seg_len = 0;
}

/* Latin-1 vowels, plain or accented. */
static int is_vowel(int c) {
    return (c != 0 && strchr("aeiouAEIOU", c))
            || (c >= 0xC0 && c <= 0xDC && c != 0xC7 && c != 0xD7)
            || (c >= 0xE0 && c <= 0xFC && c != 0xE7 && c != 0xF7);
}

static int is_hiss(int c) {
    return (c != 0 && strchr("sfxcktpSFXCKTPh", c)) || c == 0xC7 || c == 0xE7;
}

/* Milliseconds a character lasts at normal speed. */
static int char_ms(int c) {
    if (c == '.' || c == '!' || c == '?' || c == '\n') return 300;
    if (c == ',' || c == ';' || c == ':') return 160;
    if (c == ' ') return 50;
    if (is_vowel(c) || (c >= '0' && c <= '9')) return 95;
    if (c > ' ' && c != 0x7F) return 55;
    return 0;
}

static void start_segment(void) {
    while (text_pos < text_len) {
        int ms = char_ms(text[text_pos]);
        if (ms > 0) {
            /* a higher speed level, shorter sounds: level 20 is twice as fast as level 10 */
            seg_len = (int) ((double) ms * RATE[voice] / 1000.0 * NORMAL_LEVEL / speed);
            seg_pos = 0;
            return;
        }
        text_pos++;
    }
    seg_len = 0;
}

/* Two-pole resonator at freq Hz; s holds its last two outputs. */
static double resonate(double *s, double x, double freq, double width) {
    double rate = RATE[voice];
    double r = exp(-M_PI * width / rate);
    double y = (1 - r) * x + 2 * r * cos(2 * M_PI * freq / rate) * s[0] - r * r * s[1];
    s[1] = s[0];
    s[0] = y;
    return y;
}

static short sample(void) {
    int c = text[text_pos];
    double rate = RATE[voice];
    /* pitch level 10 is the voice's own tone; each level moves it about a semitone */
    double f0 = BASE_F0[voice] * pow(2.0, (pitch - NORMAL_LEVEL) / 12.0)
            * (1.05 - 0.1 * text_pos / text_len);
    double x = 0, y, env;
    int lower = c | 0x20;
    if (is_hiss(c)) {
        noise = noise * 1103515245u + 12345u;
        x = ((noise >> 16) & 0x7FFF) / 16384.0 - 1.0;
        y = 0.25 * x;
    } else if (char_ms(c) < 160 && c != ' ') {
        phase += f0 / rate;
        if (phase >= 1.0) {
            phase -= 1.0;
            x = 1.0;
        }
        /* formants from the letter, so each vowel and consonant has its own colour */
        double f1 = is_vowel(c) ? 300 + (lower * 37 % 500) : 250;
        double f2 = is_vowel(c) ? 900 + (lower * 151 % 1500) : 1200 + (lower * 73 % 800);
        y = 18 * (resonate(r1, x, f1, 80) + 0.6 * resonate(r2, x, f2, 120));
        if (!is_vowel(c)) y *= 0.4;
    } else {
        y = 0;
    }
    /* 5 ms fades at both ends of each sound, so sounds do not click */
    env = 1.0;
    if (seg_pos < rate / 200) env = seg_pos / (rate / 200);
    if (seg_len - seg_pos < rate / 200) env = (seg_len - seg_pos) / (rate / 200);
    y *= env * 12000.0 * volume / 20.0;
    return (short) (y > 32767 ? 32767 : y < -32768 ? -32768 : y);
}

static int check_voice(int type) {
    if (type < 0 || type >= VOICES) {
        return fail("voz desconhecida: %d", type);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_org_fenrevo_vozes_DtEngine_nativeInitDiag(JNIEnv *env, jclass cls,
        jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(diag_path, sizeof diag_path, "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT jboolean JNICALL Java_org_fenrevo_vozes_DtEngine_nativeOpen(JNIEnv *env, jclass cls,
        jobject assets, jint type) {
    if (check_voice(type) != 0) {
        return JNI_FALSE;
    }
    end_sentence();
    opened = 1;
    voice = type;
    speed = pitch = NORMAL_LEVEL;
    volume = 20;
    error[0] = 0;
    diag("motor aberto na voz %d (%d Hz)", type, RATE[type]);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_org_fenrevo_vozes_DtEngine_nativeSelectVoice(JNIEnv *env, jclass cls,
        jint type) {
    if (!opened) {
        return fail("motor fechado");
    }
    if (check_voice(type) != 0) {
        return -1;
    }
    end_sentence();
    voice = type;
    return 0;
}

JNIEXPORT jint JNICALL Java_org_fenrevo_vozes_DtEngine_nativeSetParams(JNIEnv *env, jclass cls,
        jint new_speed, jint new_volume, jint new_pitch) {
    if (!opened) {
        return fail("motor fechado");
    }
    if (new_speed < MIN_LEVEL || new_speed > MAX_LEVEL || new_pitch < MIN_LEVEL
            || new_pitch > MAX_LEVEL || new_volume < 0 || new_volume > MAX_VOLUME) {
        return fail("parâmetros fora da faixa: velocidade %d, volume %d, tom %d",
                new_speed, new_volume, new_pitch);
    }
    speed = new_speed;
    volume = new_volume;
    pitch = new_pitch;
    return 0;
}

JNIEXPORT jint JNICALL Java_org_fenrevo_vozes_DtEngine_nativeBegin(JNIEnv *env, jclass cls,
        jbyteArray input) {
    jsize n = (*env)->GetArrayLength(env, input);
    if (!opened) {
        return fail("motor fechado");
    }
    if (n == 0) {
        return fail("texto vazio");
    }
    end_sentence();
    text = malloc(n);
    (*env)->GetByteArrayRegion(env, input, 0, n, (jbyte *) text);
    text_len = n;
    phase = r1[0] = r1[1] = r2[0] = r2[1] = 0;
    start_segment();
    return 0;
}

JNIEXPORT jint JNICALL Java_org_fenrevo_vozes_DtEngine_nativeRead(JNIEnv *env, jclass cls,
        jbyteArray buf) {
    jsize size = (*env)->GetArrayLength(env, buf) / 2 * 2;
    jsize written = 0;
    jbyte *out;
    if (!opened) {
        return fail("motor fechado");
    }
    out = (*env)->GetByteArrayElements(env, buf, NULL);
    while (written < size && text_pos < text_len) {
        short s = sample();
        out[written++] = (jbyte) (s & 0xFF);
        out[written++] = (jbyte) (s >> 8);
        if (++seg_pos >= seg_len) {
            text_pos++;
            start_segment();
        }
    }
    (*env)->ReleaseByteArrayElements(env, buf, out, 0);
    if (text_pos >= text_len) {
        end_sentence();
    }
    return written;
}

JNIEXPORT void JNICALL Java_org_fenrevo_vozes_DtEngine_nativeStop(JNIEnv *env, jclass cls) {
    end_sentence();
}

JNIEXPORT void JNICALL Java_org_fenrevo_vozes_DtEngine_nativeClose(JNIEnv *env, jclass cls) {
    end_sentence();
    opened = 0;
    diag("motor fechado");
}

JNIEXPORT jint JNICALL Java_org_fenrevo_vozes_DtEngine_nativeHeapUsed(JNIEnv *env, jclass cls) {
    return (jint) (text_len + sizeof error + sizeof diag_path);
}

JNIEXPORT jstring JNICALL Java_org_fenrevo_vozes_DtEngine_nativeLastError(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, error);
}
