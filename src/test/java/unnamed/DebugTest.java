package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DebugTest {
    private static void toggle(int key) {
        for (int k : new int[] {'#', '2', '0', '0', key}) {
            Phone.press(k);
        }
    }

    @Test
    public void theKeySequenceTogglesTheOptionsOfTable31() {
        Phone.toMainMenu();
        Phone.toRound();
        toggle('6');
        assertTrue(Graphics2.isToggleOn(5));
        toggle('6');
        assertFalse(Graphics2.isToggleOn(5));
        toggle('3');
        assertTrue("endless energy", Graphics2.isToggleOn(2));
        Phone.play(20);
        assertTrue(Phone.getInt(HandsOnCanvas.class, "zoomTarget") >= 1000);
        toggle('5');
        Phone.waitFor("round ended", () -> GameMain.getCurrentItem() == 4 || GameMain.getCurrentItem() == 8);
    }
}
