/*
 * Walks the info menu: the instructions page, four help pages with wrapping and a soft-key jump
 * back to the first page, the application details, and the about text, going back to info with the
 * right soft key each time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InfoTest {
    @Test
    public void instructionsHelpPagesAboutAndApplicationInfo() {
        Phone.toMainMenu();
        Phone.choose(5);
        Phone.waitFor("info", () -> GameMain.getCurrentItem() == 10);
        Phone.choose(0);
        Phone.waitFor("instructions", () -> GameMain.getCurrentItem() == 9);
        // The instructions page shows text 90 at its start.
        assertTrue(Matrix.getText(9).startsWith(Matrix.getText(90)));
        assertEquals("the left soft key chooses", "Left key: choose, Right key: back", Matrix.getText(14));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("info", () -> GameMain.getCurrentItem() == 10);

        Phone.choose(4);
        Phone.waitFor("help", () -> GameMain.getCurrentItem() == 24);
        assertEquals("Help 1/4", Matrix.getText(17));
        assertEquals(Matrix.getPageText(0), Matrix.getText(139));
        Phone.press(Phone.RIGHT);
        assertEquals("Help 2/4", Matrix.getText(17));
        // From page 2, two LEFT presses pass page 1 and land on page 4, so stepping left from the
        // first page wraps to the last.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals("paging wraps", "Help 4/4", Matrix.getText(17));
        // From page 4, the left soft key goes straight back to page 1.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("Help 1/4", Matrix.getText(17));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("info", () -> GameMain.getCurrentItem() == 10);

        Phone.choose(5);
        Phone.waitFor("application", () -> GameMain.getCurrentItem() == 14);
        assertEquals("Garden\nby unnamed\nversion 1.0.0", Matrix.getText(10));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(6);
        Phone.waitFor("about", () -> GameMain.getCurrentItem() == 26);
        assertEquals("Garden\n" + Matrix.getText(83), Matrix.getText(6));
    }
}
