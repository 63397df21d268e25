/*
 * Plays a round through its main steps: steering right moves the insect and lowers the shown
 * energy, then it heads for the nearest flower until one is taken, waits for the shown score to
 * catch up, and finally forces the energy below zero to end the round.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest {
    @Test
    public void steersTakesAFlowerDrainsEnergyAndEndsWhenTheEnergyRunsOut() {
        Phone.toMainMenu();
        Phone.toRound();
        TargetChaser chaser = (TargetChaser) Phone.get(HandsOnCanvas.class, "chaser");
        // Steering is measured only after the start message appears, so the round is already
        // running.
        Phone.waitFor("start message", () -> Phone.getInt(HandsOnCanvas.class, "messageId") == 103);
        int x = chaser.posX;
        int energy = Phone.getInt(HandsOnCanvas.class, "shownEnergy");
        Phone.hold(Phone.RIGHT, 10);
        assertTrue("moved right", chaser.posX > x);
        assertTrue("energy drains", Phone.getInt(HandsOnCanvas.class, "shownEnergy") < energy);

        Phone.waitFor("a flower taken", () -> {
            Phone.play(1);
            int flower = (Integer) Phone.call(HandsOnCanvas.class, "findNearestFlower", chaser.posX, chaser.posY, false);
            int dx = HandsOnCanvas.flowerWorldX(flower) - chaser.posX;
            int dy = HandsOnCanvas.flowerWorldY(flower) - chaser.posY;
            // With no flower in reach, the insect is held toward the nearest one along its larger
            // offset (for example dx 5000, dy -8000 picks UP); once a flower can be targeted, FIRE
            // is held for 30 frames to take it.
            if (HandsOnCanvas.pickTargetFlower(chaser.posX, chaser.posY) == -1) {
                Phone.hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP), 4);
            } else {
                Phone.hold(Phone.FIRE, 30);
            }
            return Phone.getInt(HandsOnCanvas.class, "flowersCollected") > 0;
        });
        assertTrue("score", chaser.score >= 100);
        Phone.waitFor("score shown", () -> {
            Phone.play(1);
            return Phone.getInt(HandsOnCanvas.class, "displayedScore") == chaser.score;
        });
        Phone.set(HandsOnCanvas.class, "energy", -1);
        Phone.waitFor("end message", () -> Phone.getInt(HandsOnCanvas.class, "messageId") == 104);
        Phone.waitFor("results", () -> GameMain.getCurrentItem() == 4 || GameMain.getCurrentItem() == 8);
        // The results text ends with the round's score on its own line.
        assertTrue(Matrix.getText(11).endsWith("\n" + chaser.score));
    }
}
