/*
 * Goes through the options menu: sound switches to 50, hints are turned off and then reset,
 * erasing all data brings back the defaults, and choosing the second language changes both the
 * menu texts and the stored record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundHintsLanguageAndErasingAllData() {
        Phone.toMainMenu();
        Phone.choose(4);
        Phone.waitFor("options", () -> GameMain.getCurrentItem() == 6);
        assertEquals("Sound: Off", Matrix.getText(2));
        Phone.choose(0);
        assertEquals(50, GameMain.getSetting(0));
        assertEquals("Sound: On", Matrix.getText(2));

        assertEquals("On", Matrix.getText(13));
        Phone.choose(1);
        assertEquals(-1, GameMain.getSetting(5));
        assertEquals("Off", Matrix.getText(13));
        Phone.choose(2);
        assertEquals("hints reset", 0, GameMain.getSetting(5));
        assertEquals("On", Matrix.getText(13));

        // Setting 7 is changed to 1 so the erase can be seen putting back its default of 105000.
        GameMain.setSetting(7, 1);
        Phone.choose(4);
        Phone.waitFor("erase?", () -> GameMain.getCurrentItem() == 21);
        Phone.choose(0);
        Phone.waitFor("back in options", () -> GameMain.getCurrentItem() == 6);
        assertEquals(105000, GameMain.getSetting(7));
        assertEquals("sound back to its default", 0, GameMain.getSetting(0));
        // After the erase, record 0 of the store reads as null.
        assertEquals(null, Matrix.readRecord(0, false));

        Phone.choose(3);
        Phone.waitFor("languages", () -> GameMain.getCurrentItem() == 19);
        Phone.choose(1);
        Phone.waitFor("menu", () -> GameMain.getScreenState() == 1 && GameMain.getCurrentItem() != 19);
        assertEquals(1, GameMain.getSetting(2));
        assertEquals("Neues Spiel", Matrix.getText(18));
        // The language choice is written to the store at once, as the third int of record 0.
        assertEquals(1, Matrix.readInts(0)[2]);
    }
}
