/*
 * Drives the game from a cold start to the main menu, then checks what startup leaves: loaded item
 * data, language text, default settings and a running clock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startsThroughLoadingSplashesLanguageAndSoundToTheMainMenu() {
        long started = System.currentTimeMillis();
        Phone.start();
        Phone.waitFor("loading", () -> Matrix.getLoadState() == 2);
        assertEquals(27, GameMain.itemData.length);
        Phone.waitFor("first splash", () -> Matrix.isImageLoaded(1));
        Phone.toMainMenu();
        assertEquals("English", Matrix.getText(27));
        assertEquals(0, GameMain.settings[0]);
        assertEquals(0, GameMain.settings[2]);
        // The expected width is the 176-pixel canvas width less 8.
        assertEquals("laid out by the shown canvas", 176 - 8, Phone.getInt(GameMain.class, "textAreaWidth"));
        assertTrue(Graphics2.running);
        // Play time cannot exceed the wall time since the test began.
        assertTrue("play time counts from 0", Graphics2.getPlayTime() <= System.currentTimeMillis() - started);
    }
}
