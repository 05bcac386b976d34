/*
 * Builds a TextNormalizer from the packaged assets and checks normalizeToString output. Emoji and
 * symbols become Portuguese words from the table, ordinals are spelled out with gender, Cyrillic
 * and Polish letters become Latin, and typographic punctuation and extra whitespace are reduced to
 * plain forms. Each call builds a fresh normalizer.
 */
package org.fenrevo.vozes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Text preparation on the packaged assets/cldr_pt.tsv, as DtTtsService builds it. */
@RunWith(RobolectricTestRunner.class)
public class TextNormalizerTest {

    private static String normalize(String text) {
        return new TextNormalizer(RuntimeEnvironment.getApplication().getAssets())
                .normalizeToString(text);
    }

    @Test
    public void readsSymbolsEmojiOrdinalsAndOtherScripts() {
        assertEquals("Oba rosto risonho , 5 euro no décimo dia em Moskva.",
                normalize("Oba \uD83D\uDE00, 5 € no 10º dia em Москва."));
    }

    @Test
    public void longestKeyWins() {
        // The thumbs-up plus skin-tone sequence matches as one longer key, whereas the bare
        // thumbs-up matches the shorter one.
        assertEquals("polegar para cima: pele morena e polegar para cima",
                normalize("\uD83D\uDC4D\uD83C\uDFFD e \uD83D\uDC4D"));
        assertEquals("bandeira: Brasil tecla: 1", normalize("\uD83C\uDDE7\uD83C\uDDF7 1\uFE0F\u20E3"));
    }

    @Test
    public void ordinals() {
        assertEquals("primeiro, vigésima primeira, centésimo vigésimo terceiro",
                normalize("1º, 21ª, 123º"));
        // "Nº" reads as número and "°" after a number as graus, while "0º" is written as "0o"
        // instead of an ordinal word.
        assertEquals("número 5, 0o e 10 graus", normalize("Nº 5, 0º e 10°"));
    }

    @Test
    public void punctuationLettersAndSpaces() {
        assertEquals("\"Lódz\" - disse... a b", normalize("“Łódź” — disse…  a \t b "));
        // The Unicode minus sign between spaces is read as "menos".
        assertEquals("a menos b", normalize("a − b"));
    }
}
