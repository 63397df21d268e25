/*
 * Walks the tutorial dialog: starting a game shows two tutorial texts in turn, a restart from
 * pause shows none, and collecting a flower brings the chain tutorial.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TutorialTest {
    @Test
    public void eachTutorialShowsOnceInTheDialog() {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.waitFor("tutorial", () -> GameMain.getCurrentItem() == 20);
        // Text 147 must match tutorial text 94 here, then 95 after the soft key, and 96 after a
        // flower.
        assertEquals(Matrix.getText(94), Matrix.getText(147));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("second tutorial", () -> Matrix.getText(95).equals(Matrix.getText(147)));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("round", () -> GameMain.getScreenState() == 2);
        assertEquals(3, GameMain.getSetting(5));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("pause", () -> GameMain.getScreenState() == 1);
        Phone.choose(1);
        Phone.waitFor("restarted", () -> GameMain.getScreenState() == 2);
        // Ten frames give a tutorial time to appear, so staying in state 2 shows the restart
        // skipped it.
        Phone.frames(10);
        assertEquals("no tutorial again", 2, GameMain.getScreenState());

        HandsOnCanvas.collectFlower(0, (TargetChaser) Phone.get(HandsOnCanvas.class, "chaser"));
        Phone.waitFor("chain tutorial", () -> GameMain.isFlagSet(5, 2));
        assertEquals(Matrix.getText(96), Matrix.getText(147));
    }
}
