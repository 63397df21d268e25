/*
 * Plays a round with its score forced to 90000, enters a three-letter name, and checks the
 * high-score settings both in memory and after they are read back from the store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreTest {
    @Test
    public void aNewHighScoreTakesThreeLettersAndIsKeptInTheStore() {
        Phone.toMainMenu();
        Phone.toRound();
        ((TargetChaser) Phone.get(HandsOnCanvas.class, "chaser")).score = 90000;
        // Negative energy ends the round within a few frames, so the score set above is the one
        // that gets ranked.
        Phone.set(HandsOnCanvas.class, "energy", -1);
        Phone.waitFor("results", () -> GameMain.getCurrentItem() == 4);
        assertEquals("Flower legend\n\nNew high score!\n90000", Matrix.getText(11));
        Phone.press(Phone.FIRE);
        Phone.waitFor("name entry", () -> GameMain.getCurrentItem() == 1);
        assertEquals("AAA", Matrix.getText(12));
        // UP steps a letter forward and DOWN steps it back, so the second A goes down to the
        // underscore; after the two RIGHT presses the third letter is edited, and two UPs turn it
        // into C.
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("B_C", Matrix.getText(12));
        Phone.press(Phone.FIRE);
        Phone.waitFor("high scores", () -> GameMain.getCurrentItem() == 3);
        // The score lands third, between 95000 and 85000, and setting 6 holds 2, which is that
        // place counted from zero.
        assertEquals(2, GameMain.getSetting(6));
        assertEquals(95000, GameMain.getSetting(8));
        assertEquals(90000, GameMain.getSetting(9));
        assertEquals(85000, GameMain.getSetting(10));

        // as at the next start: the stores are opened and read again
        Matrix.closeStores();
        GameMain.settings = null;
        Phone.call(GameMain.class, "loadSettings");
        assertEquals(90000, GameMain.getSetting(9));
        assertEquals("B_C", Phone.call(HandsOnCanvas.class, "unpackName", GameMain.getSetting(19)));
    }
}
