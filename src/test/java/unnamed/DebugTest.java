/*
 * Sends the key sequence '#200' plus a digit and checks that each digit flips its option, that
 * endless energy keeps the energy at or above 1000, and that a round ended with hints off asks
 * about turning them on again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DebugTest {
    private static void toggle(int key) {
        // Each toggle is the four-key prefix followed by the chosen digit, each sent as a separate
        // press.
        for (int k : new int[] {'#', '2', '0', '0', key}) {
            Phone.press(k);
        }
    }

    @Test
    public void theKeySequenceTogglesTheOptionsOfTable31AndTheRoundEndsOnTheHintsQuestion() {
        Phone.toMainMenu();
        toggle('7');
        Phone.waitFor("a round started before any other", () -> {
            Phone.play(1);
            return GameMain.getScreenState() == 2 && !(Boolean) Phone.get(HandsOnCanvas.class, "menuActive");
        });
        toggle('6');
        assertTrue(Graphics2.isToggleOn(5));
        toggle('6');
        assertFalse(Graphics2.isToggleOn(5));
        toggle('3');
        assertTrue("endless energy", Graphics2.isToggleOn(2));
        Phone.play(20);
        assertTrue(Phone.getInt(HandsOnCanvas.class, "energy") >= 1000);

        // Hints are turned off first, so the round ended after the '5' toggle stops on the hints
        // question instead of the results.
        GameMain.setSetting(5, -1);
        toggle('5');
        Phone.waitFor("round ended with hints off", () -> GameMain.getCurrentItem() == 8);
        assertEquals("Hints are off. Turn them on again?", Matrix.getText(GameMain.itemData[8][0]));
        Phone.choose(0);
        Phone.waitFor("results", () -> GameMain.getCurrentItem() == 4);
        assertEquals("hints on", 0, GameMain.getSetting(5));
    }
}
