/*
 * Checks TrGrammar's static helpers against fixed strings: case endings attached after an
 * apostrophe to dates, times and amounts, and whole numbers spelled out in Turkish and English.
 */
package gg.melnonix.mobile.cloud;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Turkish endings follow the spoken word: vowel harmony, voiceless consonants, the dative's y. */
public class TrGrammarTest {
    @Test
    public void datesTimesAndAmountsTakeTheEndingOfTheirSpokenLastWord() {
        assertEquals("20 Nisan'da", TrGrammar.locativeDate(20, 4));
        assertEquals("3 Mart'tan", TrGrammar.ablativeDate(3, 3));
        assertEquals("1 Eylül'e", TrGrammar.dativeDate(1, 9));
        assertEquals("29 Ekim 1923'te", TrGrammar.locativeDate(29, 10, 1923));
        assertEquals("14:30'da", TrGrammar.locativeTime("14:30"));
        assertEquals("14:00'te", TrGrammar.locativeTime("14:00"));
        assertEquals("06:00'ya", TrGrammar.dativeTime("06:00"));
        // The shown digits and the numeric value are passed separately, and the ending follows the
        // spoken form: 1500 reads "bin beş yüz", which ends in yüz, so it takes 'e.
        assertEquals("1.500'e", TrGrammar.dative("1.500", 1500));
    }

    @Test
    public void numbersInWords() {
        assertEquals("bin beş yüz", TrGrammar.words(1500, "tr"));
        assertEquals("iki bin yirmi altı", TrGrammar.words(2026, "tr"));
        assertEquals("bir milyon yüz", TrGrammar.words(1_000_100, "tr"));
        assertEquals("one thousand five hundred", TrGrammar.words(1500, "en"));
        assertEquals("twenty-one", TrGrammar.words(21, "en"));
    }
}
