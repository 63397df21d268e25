package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pausesByTheRightSoftKeyOrWhenHiddenThenContinuesRestartsOrLeaves() {
        Phone.toMainMenu();
        Phone.toRound();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("pause", () -> GameMain.getCurrentItem() == 5 && GameMain.getScreenState() == 1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("continued", () -> GameMain.getScreenState() == 2);

        // Hiding the application pauses a running round onto the same pause menu as the soft key.
        Graphics2.pauseGame();
        Phone.waitFor("paused when hidden", () -> GameMain.getScreenState() == 1);
        assertEquals(5, GameMain.getCurrentItem());
        TargetChaser chaser = (TargetChaser) Phone.get(HandsOnCanvas.class, "chaser");
        // A nonzero score is set so the restart can be seen clearing it.
        chaser.score = 500;
        Phone.choose(1);
        Phone.waitFor("restarted", () -> GameMain.getScreenState() == 2);
        assertEquals(0, chaser.score);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("pause", () -> GameMain.getScreenState() == 1);
        Phone.choose(4);
        Phone.waitFor("main menu", () -> GameMain.getCurrentItem() == 0);
        assertTrue(GameMain.backPressed == false);
    }
}
