/*
 * Checks the demo build: the menu marks the demo, a label blinks, and a round forced to fifteen
 * flowers passes through the offer and goodbye items until the game stops.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TrialTest {
    @Test
    public void theDemoIsLabelledCutAfterFifteenFlowersAndEndsWithTheOffer() {
        Phone.toMainMenu();
        assertEquals(1, GameMain.menuItems[0][6][4]);
        // This polls because the label blinks. It passes once any pixel in the top 20 rows of a
        // fresh 176x220 overlay is opaque yellow.
        Phone.waitFor("the blinking demo label", () -> {
            Image image = Image.createImage(176, 220);
            HandsOnCanvas.drawOverlay(image.getGraphics());
            int[] pixels = new int[176 * 20];
            image.getRGB(pixels, 0, 176, 0, 0, 176, 20);
            for (int pixel : pixels) {
                if (pixel == 0xFFFFFF00) {
                    return true;
                }
            }
            return false;
        });

        Phone.toRound();
        Phone.set(HandsOnCanvas.class, "flowersCollected", 15);
        Phone.waitFor("offer", () -> GameMain.getCurrentItem() == 25);
        Phone.waitFor("goodbye", () -> GameMain.getCurrentItem() == 17);
        Phone.waitFor("the end", () -> !Graphics2.running);
    }
}
