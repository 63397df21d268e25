/*
 * Checks that choosing the third level from the level menu builds a wider world with more grid
 * columns than the first round's, that only the shipped levels are listed, and that play again
 * after the results starts that same level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest {
    @Test
    public void aChosenLevelBuildsItsOwnWorldAndPlayAgainReplaysIt() {
        Phone.toMainMenu();
        Phone.toRound();
        // The first round's width and column count are kept so the chosen level's world can be
        // compared with them.
        int smallWidth = HandsOnCanvas.worldBounds[2];
        int smallColumns = Phone.getInt(HandsOnCanvas.class, "gridW");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("pause", () -> GameMain.getScreenState() == 1);
        Phone.choose(4);
        Phone.waitFor("main menu", () -> GameMain.getCurrentItem() == 0);
        Phone.choose(2);
        Phone.waitFor("levels", () -> GameMain.getCurrentItem() == 2);
        byte[][] lines = GameMain.menuItems[2];
        // Byte 4 of a menu line is its shown flag: the line for level 2 is shown and the line
        // after it is not.
        assertEquals(1, lines[2][4]);
        assertEquals("only the shipped levels show", 0, lines[3][4]);
        Phone.choose(2);
        Phone.waitFor("round", () -> GameMain.getScreenState() == 2);
        assertEquals(2, HandsOnCanvas.levelId);
        assertTrue(HandsOnCanvas.worldBounds[2] > smallWidth);
        assertTrue(Phone.getInt(HandsOnCanvas.class, "gridW") > smallColumns);
        TargetChaser chaser = (TargetChaser) Phone.get(HandsOnCanvas.class, "chaser");
        // The insect must start within the new, wider right bound.
        assertTrue(chaser.posX <= HandsOnCanvas.worldBounds[2]);

        Phone.set(HandsOnCanvas.class, "energy", -1);
        Phone.waitFor("results", () -> GameMain.getCurrentItem() == 4 || GameMain.getCurrentItem() == 8);
        Phone.press(Phone.FIRE);
        Phone.waitFor("main menu", () -> GameMain.getCurrentItem() == 0);
        Phone.choose(1);
        Phone.waitFor("round", () -> GameMain.getScreenState() == 2);
        assertEquals(2, HandsOnCanvas.levelId);
    }
}
