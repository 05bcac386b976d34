/*
 * Converts Unicode text into Latin-1 bytes for the speech engine. normalizeToString first composes
 * with NFC, removes variation selectors and spells out ordinals, then walks the code points.
 * Printable ASCII, newline and Latin-1 letters pass through and control characters become spaces.
 * Every other character is tried in turn against the special map, the longest dictionary key, the
 * separator and mark categories, and NFKD decomposition. Characters that no step handles collect
 * in a pending run, which flushPending transliterates with ICU just before the next output is
 * written, so order is kept. collapseSpaces then merges and trims blanks.
 */
package org.fenrevo.vozes;

import android.content.res.AssetManager;
import android.icu.text.Transliterator;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prepara o texto para o motor do FenreVo, que recebe Latin-1: troca
 * símbolos por nomes em português, pontuação por equivalentes simples,
 * decompõe acentos, translitera o que sobra e expande ordinais como
 * “10º” em “décimo”.
 */
public final class TextNormalizer {

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /** Nomes em português de símbolos, acrescentados ao dicionário. */
    private static final Object[][] SYMBOL_NAMES = {
        {'\u2713', "marca de seleção"}, {'\u2717', "marca de xis"},
        {'\u2030', "por mil"}, {'\u00A6', "barra interrompida"},
        {'\u00AF', "mácron"}, {'\u00B8', "cedilha"}, {'\u00BC', "um quarto"},
        {'\u00BD', "meio"}, {'\u00BE', "três quartos"}, {'\u00B0', "graus"},
        {'\u00B2', "ao quadrado"}, {'\u00B3', "ao cubo"},
    };

    /** Pontuação trocada por equivalentes ASCII. */
    private static final Object[][] PUNCT = {
        {0xA1, "!"}, {0xBF, "?"}, {0xAB, "\""}, {0xBB, "\""}, {0xB7, " "},
        {0xAD, ""}, {0x2018, "'"}, {0x2019, "'"}, {0x201A, "'"}, {0x201B, "'"},
        {0x2032, "'"}, {0x2035, "'"}, {0x201C, "\""}, {0x201D, "\""},
        {0x201E, "\""}, {0x201F, "\""}, {0x2033, "\""}, {0x2036, "\""},
        {0x2039, "\""}, {0x203A, "\""}, {0x300C, "\""}, {0x300D, "\""},
        {0x2010, "-"}, {0x2011, "-"}, {0x2012, " - "}, {0x2013, " - "},
        {0x2014, " - "}, {0x2015, " - "}, {0x2212, " menos "}, {0x2026, "..."},
        {0x2022, " "}, {0x2023, " "}, {0x2043, " "}, {0x25E6, " "},
        {0x2027, " "}, {0x2024, "."}, {0x3001, ","}, {0x3002, "."},
        {0xFF0C, ","}, {0xFF0E, "."}, {0x2028, "\n"}, {0x2029, "\n"},
    };

    /**
     * Letters with no useful decomposition, given their closest ASCII spelling. They are merged
     * into special after PUNCT, so a code point listed in both would take its LETTERS value.
     */
    private static final Object[][] LETTERS = {
        {0x141, "L"}, {0x142, "l"}, {0x110, "D"}, {0x111, "d"},
        {0x126, "H"}, {0x127, "h"}, {0x131, "i"}, {0x152, "OE"},
        {0x153, "oe"}, {0x14A, "N"}, {0x14B, "n"}, {0x17F, "s"},
        {0x192, "f"}, {0x166, "T"}, {0x167, "t"}, {0x138, "k"},
        {0x149, "n"}, {0x237, "j"}, {0x1E5, "g"}, {0x1E4, "G"},
        {0x180, "b"}, {0x189, "D"}, {0x256, "d"}, {0x257, "d"},
        {0x1E9E, "SS"}, {0x259, "e"}, {0x18F, "E"},
    };

    /** Transliterator do ICU, guardado como Object porque só existe a partir da API 29. */
    private Object transliterator;

    /**
     * Keys from cldr_pt.tsv plus SYMBOL_NAMES, matched by longest key; each value is written
     * surrounded by spaces.
     */
    private final Map<String, String> dict = new HashMap<>();
    /**
     * Maps a code point to its replacement; it is checked before the dictionary, and its values
     * are written without added spaces.
     */
    private final Map<Integer, String> special = new HashMap<>();
    /**
     * Length in UTF-16 chars of the longest dictionary key, which bounds the lookahead; it starts
     * at 1 so a one-char lookup is always tried.
     */
    private int maxKey = 1;

    /** Carrega cldr_pt.tsv dos assets e monta as tabelas. */
    public TextNormalizer(AssetManager assets) {
        // A read error partway through keeps the entries already stored, and later lookups use
        // that partial table.
        try (InputStream in = assets.open("cldr_pt.tsv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.charAt(0) == '#') {
                    continue;
                }
                int tab = line.indexOf('\t');
                // Skips lines with no tab or with a tab at position 0 (an empty key). The value is
                // everything after the first tab, and a repeated key keeps its last value.
                if (tab <= 0) {
                    continue;
                }
                String key = line.substring(0, tab);
                dict.put(key, line.substring(tab + 1));
                maxKey = Math.max(maxKey, key.length());
            }
        } catch (IOException ignored) {
            // sem dicionário o normalizador só decompõe acentos
        }
        // Symbol names go in after the file, so they replace any file entry with the same key;
        // maxKey is not updated here, and each of these keys is one char long.
        for (Object[] name : SYMBOL_NAMES) {
            dict.put(String.valueOf(name[0]), (String) name[1]);
        }
        for (Object[] pair : PUNCT) {
            special.put((Integer) pair[0], (String) pair[1]);
        }
        for (Object[] pair : LETTERS) {
            special.put((Integer) pair[0], (String) pair[1]);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // Any-Latin turns other scripts into Latin letters, then Latin-ASCII reduces those
                // to ASCII; on older releases, or if creation throws, the field stays null.
                transliterator = Transliterator.getInstance("Any-Latin; Latin-ASCII");
            } catch (Throwable ignored) {
                // sem transliterador, flushPending troca o trecho por um espaço
            }
        }
    }

    /** Transforma o texto em Latin-1 pronto para o motor. */
    public byte[] normalize(CharSequence text) {
        // String.getBytes with a Charset substitutes the charset's replacement byte for any
        // character Latin-1 cannot map, instead of throwing.
        return normalizeToString(text).getBytes(LATIN1);
    }

    /** Núcleo testável fora do dispositivo: bytes são esta string em Latin-1. */
    public String normalizeToString(CharSequence text) {
        if (text == null) {
            return "";
        }
        // NFC comes first so that a letter followed by a combining accent becomes one Latin-1
        // letter that passes through. Removing U+FE0F and U+FE0E lets an emoji with a presentation
        // selector be looked up as the bare emoji. Ordinals are expanded before the walk, which
        // would otherwise treat º and ª as single symbols.
        String raw = expandOrdinals(Normalizer
                .normalize(text.toString(), Normalizer.Form.NFC)
                .replace("\uFE0F", "")
                .replace("\uFE0E", ""));
        int len = raw.length();
        StringBuilder out = new StringBuilder(len + 16);
        StringBuilder pending = new StringBuilder();
        for (int i = 0; i < len; ) {
            int cp = raw.codePointAt(i);
            int size = Character.charCount(cp);
            // Caracteres seguidos de U+20E3 (tecla) passam pelo dicionário,
            // assim como tudo fora do ASCII e das letras Latin-1.
            if (i + size < len && raw.charAt(i + size) == '\u20E3'
                    || (cp < 0x20 || cp >= 0x7F) && cp != '\n'
                    && (cp < 0xC0 || cp > 0xFF || cp == 0xD7 || cp == 0xF7)) {
                // C0 controls including tab, DEL, C1 controls and the no-break space U+00A0 each
                // become one space, which is collapsed later.
                if (cp < 0x20 || (cp >= 0x7F && cp <= 0xA0)) {
                    flushPending(pending, out);
                    out.append(' ');
                } else {
                    // special takes priority over the dictionary, so U+2212 becomes " menos " even
                    // if the file also has a key for it.
                    String name = special.get(cp);
                    if (name != null) {
                        flushPending(pending, out);
                        out.append(name);
                        i += size;
                        continue;
                    }
                    // Tries the longest piece first, from min(maxKey, remaining chars) down to the
                    // current code point's size. With maxKey 4 and ten chars left it tries lengths
                    // 4, 3, 2 and 1, stops at the first hit, and consumes that whole piece.
                    int longest = Math.min(maxKey, len - i);
                    int best = 0;
                    String found = null;
                    for (int n = longest; n >= size; n--) {
                        String piece = raw.substring(i, i + n);
                        String value = dict.get(piece);
                        if (value != null) {
                            best = n;
                            found = value;
                            break;
                        }
                    }
                    if (found != null) {
                        flushPending(pending, out);
                        // Padding keeps dictionary names from fusing with neighbouring words;
                        // collapseSpaces removes the extra spaces.
                        out.append(' ').append(found).append(' ');
                        i += best;
                        continue;
                    }
                    int general = Character.getType(cp);
                    if (general == Character.SPACE_SEPARATOR
                            || general == Character.LINE_SEPARATOR
                            || general == Character.PARAGRAPH_SEPARATOR) {
                        flushPending(pending, out);
                        out.append(' ');
                    } else if (general == Character.FORMAT
                            || general == Character.NON_SPACING_MARK
                            || general == Character.ENCLOSING_MARK
                            || general == Character.COMBINING_SPACING_MARK) {
                        // formatação e marcas combinantes soltas são descartadas
                    } else {
                        // Example: U+0101 (a with macron) decomposes to "a" plus a mark and is
                        // written as "a"; a code point with no such decomposition goes to pending
                        // for ICU.
                        String decomposed = decompose(cp);
                        if (decomposed != null) {
                            flushPending(pending, out);
                            out.append(decomposed);
                        } else {
                            // Pending collects consecutive unhandled code points, so ICU
                            // transliterates a whole run, such as a word in another script, as one
                            // string.
                            pending.appendCodePoint(cp);
                        }
                    }
                }
            } else {
                flushPending(pending, out);
                out.appendCodePoint(cp);
            }
            i += size;
        }
        // Flushes the last pending run, which no later character would flush.
        flushPending(pending, out);
        return collapseSpaces(out);
    }

    /**
     * Decomposição de compatibilidade sem marcas combinantes; null se sobrar
     * algo fora do Latin-1, nada, ou o próprio caractere.
     */
    private static String decompose(int cp) {
        // NFKD splits compatibility forms and accents: U+FB01 gives "fi", and U+0101 gives "a"
        // once the mark is skipped. A leftover code point above U+00FF, an empty result, or a
        // result equal to the input all return null, and the caller then falls back to pending.
        String decomposed = Normalizer.normalize(new String(Character.toChars(cp)),
                Normalizer.Form.NFKD);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < decomposed.length(); ) {
            int c = decomposed.codePointAt(i);
            i += Character.charCount(c);
            int type = Character.getType(c);
            if (type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
                    || type == Character.ENCLOSING_MARK) {
                continue;
            }
            if (c > 0xFF) {
                return null;
            }
            result.appendCodePoint(c);
        }
        if (result.length() == 0 || result.toString()
                .equals(new String(Character.toChars(cp)))) {
            return null;
        }
        return result.toString();
    }

    /**
     * Must run before anything else is appended to out, so transliterated text stays in its
     * original position. Each transliterated code point that is printable Latin-1 or a newline is
     * kept, and anything else is decomposed or replaced by a space. Without a transliterator, or
     * if it throws, the whole run becomes one space.
     */
    private void flushPending(StringBuilder pending, StringBuilder out) {
        if (pending.length() == 0) {
            return;
        }
        String transliterated = null;
        if (transliterator != null) {
            try {
                transliterated = ((Transliterator) transliterator)
                        .transliterate(pending.toString());
            } catch (Throwable ignored) {
                // trecho sem transliteração vira um espaço abaixo
            }
        }
        if (transliterated != null) {
            for (int i = 0; i < transliterated.length(); ) {
                int code = transliterated.codePointAt(i);
                i += Character.charCount(code);
                if (code <= 0xFF && (code >= 0x20 || code == '\n')) {
                    out.appendCodePoint(code);
                } else {
                    String decomposed = decompose(code);
                    out.append(decomposed != null ? decomposed : " ");
                }
            }
        } else {
            out.append(' ');
        }
        // Clearing pending lets the same builder collect the next run.
        pending.setLength(0);
    }

    /**
     * Runs of spaces and tabs become one space, and leading and trailing spaces are dropped: "  oi
     * \t mundo  " becomes "oi mundo". Newlines are kept, along with any single spaces next to
     * them.
     */
    private static String collapseSpaces(StringBuilder in) {
        StringBuilder out = new StringBuilder(in.length());
        boolean space = false;
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            if (c == ' ' || c == '\t') {
                if (!space && out.length() > 0) {
                    out.append(' ');
                }
                space = true;
            } else {
                out.append(c);
                space = false;
            }
        }
        int end = out.length();
        while (end > 0 && out.charAt(end - 1) == ' ') {
            end--;
        }
        out.setLength(end);
        return out.toString();
    }

    /**
     * Matches abbreviations of "número" such as "nº 5", "N.º5" or "n° 12". The lookahead leaves
     * the digit outside the match, so only the abbreviation becomes "número " and the number
     * stays.
     */
    private static final Pattern NUMERO = Pattern.compile(
            "\\b([Nn])\\.?\\s?[º°]\\s?(?=\\d)");
    /**
     * Matches one to three digits not preceded by a digit, dot or comma and not followed by a
     * letter or digit, so "1.000º", "2,5º" and "10ºC" are left alone. The degree sign is not
     * accepted here, so "10°" is left for the dictionary.
     */
    private static final Pattern ORDINAL = Pattern.compile(
            "(?<![\\d.,])(\\d{1,3})\\.?([ºª])(?![\\p{L}\\d])");
    private static final String[] UNITS = {"", "primeiro", "segundo",
        "terceiro", "quarto", "quinto", "sexto", "sétimo", "oitavo", "nono"};
    private static final String[] TENS = {"", "décimo", "vigésimo",
        "trigésimo", "quadragésimo", "quinquagésimo", "sexagésimo",
        "septuagésimo", "octogésimo", "nonagésimo"};
    private static final String[] HUNDREDS = {"", "centésimo", "ducentésimo",
        "trecentésimo", "quadringentésimo", "quingentésimo", "sexcentésimo",
        "septingentésimo", "octingentésimo", "noningentésimo"};

    static String expandOrdinals(String raw) {
        // Returns early when none of º, ª or ° appears, since both patterns need one of them.
        if (raw.indexOf('\u00BA') < 0 && raw.indexOf('\u00AA') < 0
                && raw.indexOf('\u00B0') < 0) {
            return raw;
        }
        Matcher named = NUMERO.matcher(raw);
        StringBuffer out = new StringBuffer();
        while (named.find()) {
            // quoteReplacement makes the replacement literal, so appendReplacement does not read
            // group references in it.
            named.appendReplacement(out, Matcher.quoteReplacement("número "));
        }
        named.appendTail(out);
        Matcher numbered = ORDINAL.matcher(out.toString());
        out = new StringBuffer();
        while (numbered.find()) {
            int value = Integer.parseInt(numbered.group(1));
            // Zero keeps the original match because the tables have no word for it, and ª selects
            // the feminine form: "10º" becomes "décimo" and "2ª" becomes "segunda".
            String spelled = value == 0 ? numbered.group(0)
                    : ordinal(value, numbered.group(2).charAt(0) == '\u00AA');
            numbered.appendReplacement(out, Matcher.quoteReplacement(spelled));
        }
        numbered.appendTail(out);
        return out.toString();
    }

    static String ordinal(int value, boolean feminine) {
        StringBuilder out = new StringBuilder();
        // Splits value into hundreds, tens and units and spells each non-empty part. This covers 1
        // to 999, which is the range ORDINAL can pass: 123 gives "centésimo vigésimo terceiro",
        // and 100 gives just "centésimo".
        String[] parts = {HUNDREDS[value / 100], TENS[value / 10 % 10],
            UNITS[value % 10]};
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            // Feminine replaces each part's final letter, an "o" in every table entry, with "a":
            // 123 gives "centésima vigésima terceira".
            out.append(feminine ? part.substring(0, part.length() - 1) + "a" : part);
        }
        return out.toString();
    }
}
