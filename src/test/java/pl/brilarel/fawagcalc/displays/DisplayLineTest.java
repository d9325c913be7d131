/*
 * Unit tests of DisplayLine's text and values under the Polish locale. typed builds a line from a
 * key string, where ',' is the comma, '*' is multiply and anything else is a digit. The tests
 * cover "gr" entry, free "zł" entry, piece counts, static text and rounding to grosze.
 */
package pl.brilarel.fawagcalc.displays;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import java.util.Locale;

import pl.brilarel.fawagcalc.MainActivity;

public class DisplayLineTest {

    @Before
    public void polishLocale() {
        // Expected texts use commas, so the default locale must be Polish before each test.
        Locale.setDefault(new Locale("pl", "PL"));
    }

    static DisplayLine typed(String mode, double mass, String keys) {
        DisplayLine line = new DisplayLine(mode);
        line.setMass(mass);
        for (char key : keys.toCharArray()) {
            if (key == ',') line.insertComma();
            else if (key == '*') line.insertMult();
            else line.insertDigit(key - '0');
        }
        return line;
    }

    @Test
    public void grEntryHasTwoImpliedDecimalsAndSixDigits() {
        // In "gr" mode "005" reads as 0,05, the trailing comma changes nothing, and 0,05 × 2 kg
        // gives 0,10 zł.
        assertEquals("*0,05 zł/kg=0,10 zł", typed("gr", 2, "005,").getText());
        DisplayLine line = typed("gr", 0.5, "12599999");
        // Only six of the eight digits are kept: 125999 reads as 1259,99, and × 0.5 kg = 629.995,
        // which rounds to 630,00.
        assertEquals("*1259,99 zł/kg=630,00 zł", line.getText());
        assertEquals(1259.99, line.getPrice(), 1e-9);
        line.setPrice(1.25);
        line.insertComma();
        // After setPrice, 1,25 × 0.5 kg = 0.625, which rounds half up to 0,63.
        assertEquals("*1,25 zł/kg=0,63 zł", line.getText());
    }

    @Test
    public void freeEntryKeepsCommaRules() {
        assertEquals("*0, zł/kg=0,00 zł", typed("zł", 1, "0,").getText());
        // A leading comma gives "0,", the second comma is ignored, and a third decimal is not
        // taken.
        assertEquals("*0,55 zł/kg=0,55 zł", typed("zł", 1, ",55,5").getText());
        assertEquals("*12345,6 zł/kg=12345,60 zł", typed("zł", 1, "12345,67").getText());
        // The expected texts show the entry capped at seven characters, as in 12345,6 and 1234567.
        assertEquals("*1234567 zł/kg=1234567,00 zł", typed("zł", 1, "123456,78").getText());
    }

    @Test
    public void piecesMultiplyPriceByCountOfUpToThreeDigits() {
        DisplayLine line = typed("gr", 2, "125*1234");
        line.setPrice(9);
        // The count keeps three digits, so 1234 becomes 123 and 1,25 × 123 = 153,75; setPrice(9)
        // leaves the typed unit price shown here.
        assertEquals("1,25 zł/szt*123 szt=153,75 zł", line.getText());
        assertEquals(123, line.getQuantity(), 0);
        line.clear();
        line.setPrice(3.5);
        assertEquals("*3,50 zł/kg=7,00 zł", line.getText());
        // After clear, the quantity reads -1, and the per-kg line uses the new price: 3,50 × 2 kg
        // = 7,00.
        assertEquals(-1, line.getQuantity(), 0);
    }

    @Test
    public void staticTextStaysUntilInput() {
        DisplayLine line = typed("gr", 1, "1");
        // The static text stays through a mass change; the next digit brings back the line, with
        // "1" then "0" giving 0,10 × 3 kg = 0,30.
        line.setStaticText("Tara");
        line.setMass(3);
        assertEquals("Tara", line.getText());
        line.insertDigit(0);
        assertEquals("*0,10 zł/kg=0,30 zł", line.getText());
    }

    @Test
    public void toCurrencyRoundsToGrosze() {
        assertEquals(1.01, MainActivity.toCurrency(1.005), 0);
        assertEquals(2.34, MainActivity.toCurrency(2.3449), 0);
        // 0,05 zł/kg × 0.125 kg = 0.00625, which rounds to 0.01.
        assertEquals(0.01, typed("gr", 0.125, "5").getValue(), 0);
    }
}
