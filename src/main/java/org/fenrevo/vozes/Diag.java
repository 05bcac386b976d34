/*
 * Appends timestamped lines to a diagnostic file in the app's private files directory, and can
 * read back its tail, delete it or describe the device. init must run first: until it sets the
 * file, write drops messages and read returns an empty string. init, write, read and clear all
 * synchronize on the class, so lines written from different threads never interleave. error turns
 * a throwable's full stack trace into a single entry.
 */
package org.fenrevo.vozes;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Diagnóstico em arquivo: eventos do motor e a pilha das exceções ficam anotados. */
final class Diag {

    private static File file;

    /**
     * Only the first call sets the path; later calls keep it, whatever context they pass.
     */
    static synchronized void init(Context context) {
        if (file == null) {
            file = new File(context.getApplicationContext().getFilesDir(), "diagnostico.txt");
        }
    }

    static File file() {
        return file;
    }

    static synchronized void write(String message) {
        if (file == null) {
            return;
        }
        try {
            SimpleDateFormat ts = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.US);
            // Append mode adds one line per call; any I/O error is swallowed, so logging never
            // throws to the caller.
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write((ts.format(new Date()) + " " + message + "\n").getBytes("UTF-8"));
            }
        } catch (Exception ignored) {
        }
    }

    static void error(String context, Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        write("ERRO em " + context + ": " + sw);
    }

    /** Devolve os últimos ~20 KB do diagnóstico, para exibir na tela. */
    static synchronized String read() {
        if (file == null || !file.exists()) {
            return "";
        }
        try (FileInputStream in = new FileInputStream(file)) {
            long len = file.length();
            // Example: a 50000-byte file skips 30000 and returns the last 20000; a file of 20000
            // bytes or less is read whole.
            long skip = Math.max(0, len - 20000);
            if (skip > 0) {
                in.skip(skip);
            }
            byte[] buf = new byte[(int) (len - skip)];
            int read = in.read(buf);
            return read > 0 ? new String(buf, 0, read, "UTF-8") : "";
        } catch (Exception e) {
            return "";
        }
    }

    static synchronized void clear() {
        if (file != null) {
            file.delete();
        }
    }

    /** Uma linha com os dados do aparelho. */
    static String deviceInfo() {
        // Stays 0 when sysconf is unavailable or fails.
        long page = 0;
        try {
            page = android.system.Os.sysconf(android.system.OsConstants._SC_PAGESIZE);
        } catch (Throwable ignored) {
        }
        StringBuilder abis = new StringBuilder();
        // ABIs are joined with spaces, and the trailing space is trimmed below.
        for (String abi : android.os.Build.SUPPORTED_ABIS) {
            abis.append(abi).append(' ');
        }
        return "Aparelho: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                + "; Android " + android.os.Build.VERSION.RELEASE
                + " (API " + android.os.Build.VERSION.SDK_INT + ")"
                + "; arquiteturas: " + abis.toString().trim()
                + "; página de memória: " + page + " bytes"
                + "; versão do aplicativo: " + BuildConfigInfo.VERSION;
    }
}
