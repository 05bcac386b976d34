package org.fenrevo.vozes;

/** Versão reduzida da classe R gerada pelo Android a partir dos recursos. */
public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_voz = 0x7f010000;

        private drawable() {
        }
    }

    public static final class xml {
        public static int tts_engine = 0x7f030000;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f020000;
        public static int voice_marcelo = 0x7f020011;
        public static int voice_jose = 0x7f020010;
        public static int voice_paula = 0x7f020012;
        public static int settings_info = 0x7f02000e;
        public static int default_voice_label = 0x7f020001;
        public static int listen_sample = 0x7f020009;
        public static int sample_text = 0x7f02000d;
        public static int settings_title = 0x7f02000f;
        public static int diag_title = 0x7f020008;
        public static int diag_running = 0x7f020005;
        public static int diag_empty = 0x7f020004;
        public static int diag_test = 0x7f020007;
        public static int diag_share = 0x7f020006;
        public static int diag_clear = 0x7f020002;
        public static int diag_cleared = 0x7f020003;
        public static int sample_marcelo = 0x7f02000b;
        public static int sample_jose = 0x7f02000a;
        public static int sample_paula = 0x7f02000c;

        private string() {
        }
    }
}
