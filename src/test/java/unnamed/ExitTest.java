/*
 * Checks that quitting the full game from the main menu shows the goodbye screen while the program
 * still runs, and that the program then stops.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
    @Test
    public void theFullGameSaysGoodbyeAndEnds() {
        MathUtil.trial = false;
        Phone.toMainMenu();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("quit?", () -> GameMain.getCurrentItem() == 16);
        Phone.choose(0);
        Phone.waitFor("goodbye", () -> GameMain.getCurrentItem() == 17);
        assertEquals(true, Graphics2.running);
        Phone.waitFor("the end", () -> !Graphics2.running);
    }
}
