/*
 * Tests the game's rules by calling its methods and static fields through reflection, after a
 * single start-up to the main menu. Because that state is static and shared between tests, each
 * test resets the game or loads a level before changing anything, and restores shared flags and
 * tables it alters. Most tests set a few fields, call one method, and compare the resulting fields
 * with numbers traced from the rules.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, through the game's own code, with the program started. */
public class RulesTest {
    /**
     * The game's insect, fetched once after start-up; every test works on this same object.
     */
    private static TargetChaser chaser;

    @BeforeClass
    public static void startAtTheMainMenu() {
        Phone.toMainMenu();
        chaser = (TargetChaser) Phone.get(HandsOnCanvas.class, "chaser");
    }

    private static int state(String name) {
        return Phone.getInt(HandsOnCanvas.class, name);
    }

    /**
     * Passes a collected flower of the given type straight to the collect handler, with the
     * record's other six values set to zero.
     */
    private static void take(int type) {
        Phone.call(HandsOnCanvas.class, "onFlowerCollected", (Object) new int[] {type, 0, 0, 0, 0, 0, 0});
    }

    @Test
    public void combosMatchTheLastRowWithTheChainAndTheTimerBreaksTheChain() {
        // The reset leaves the chain empty, so a first type-0 flower matches the last combo row
        // that starts with 0, which is row 17.
        HandsOnCanvas.resetGame(false);
        take(0);
        assertEquals("last row starting with 0", 17, state("matchedCombo"));
        take(0);
        take(0);
        assertEquals(12, state("matchedCombo"));
        int score = chaser.score;
        // The fourth type-0 flower completes combo row 4: matching falls back to 0, the level
        // rises to 1, 1000 times the level is paid, and the combo timer restarts at 263.
        take(0);
        assertEquals(0, state("matchedCombo"));
        assertEquals(1, state("comboLevel"));
        assertEquals("combo row 4 pays 1000 times the level", score + 1000, chaser.score);
        assertEquals(263, state("comboTimer"));

        take(1);
        assertEquals("a full chain starts again", 1, state("comboLength"));
        take(0);
        assertEquals("no combo starts 1 0: the chain breaks and restarts", 1, state("comboLength"));
        assertEquals(0, state("comboLevel"));
        assertEquals(17, state("matchedCombo"));

        // With the timer at 2, the first tick leaves the chain intact and the second empties it,
        // so the chain ends when the countdown runs out.
        Phone.set(HandsOnCanvas.class, "comboTimer", 2);
        Phone.call(HandsOnCanvas.class, "tickCombo");
        assertEquals(1, state("comboLength"));
        Phone.call(HandsOnCanvas.class, "tickCombo");
        assertEquals("time ran out", 0, state("comboLength"));
    }

    @Test
    public void energyRefillsGrowsDrainsAndTheSpecialFlowerFillsIt() {
        HandsOnCanvas.resetGame(false);
        // Types 0 to 3 in order make the top combo, which fills the energy from 300 to 1024.
        take(0);
        take(1);
        take(2);
        Phone.set(HandsOnCanvas.class, "energy", 300);
        take(3);
        assertEquals("the top combo fills the bar", 1024, state("energy"));
        Phone.set(HandsOnCanvas.class, "energy", 100);
        // A score of 50 raises the energy from 100 to 612, which is 512 more; a further 80 stops
        // at the 1024 cap.
        Phone.call(HandsOnCanvas.class, "applyScore", 50, 0);
        assertEquals(612, state("energy"));
        Phone.call(HandsOnCanvas.class, "applyScore", 80, 0);
        assertEquals("capped at the base", 1024, state("energy"));
        // With the bar's maximum lowered to 512, a score of 150 raises the maximum to 768, which
        // is 256 more.
        Phone.set(HandsOnCanvas.class, "maxEnergy", 512);
        Phone.call(HandsOnCanvas.class, "applyScore", 150, 0);
        assertEquals(768, state("maxEnergy"));

        // A frame drains 1 energy when coasting and 3 when steering, so 500 goes to 499 and then
        // to 496.
        Phone.set(HandsOnCanvas.class, "energy", 500);
        Phone.call(HandsOnCanvas.class, "updateSpeed", false);
        assertEquals(499, state("energy"));
        Phone.call(HandsOnCanvas.class, "updateSpeed", true);
        assertEquals("steering costs 2 more", 496, state("energy"));

        // The shown energy climbs 10 a frame toward the real value but falls to it at once when
        // above it: 400 becomes 410, and 600 becomes the real 496.
        Phone.set(HandsOnCanvas.class, "shownEnergy", 400);
        Phone.call(HandsOnCanvas.class, "updateFlowers", chaser);
        assertEquals("rises 10 a frame", 410, state("shownEnergy"));
        Phone.set(HandsOnCanvas.class, "shownEnergy", 600);
        Phone.call(HandsOnCanvas.class, "updateFlowers", chaser);
        assertEquals("drops at once", 496, state("shownEnergy"));

        // A type-2 flower starts a chain so the special flower can be seen breaking it.
        take(2);
        int score = chaser.score;
        // The special flower is the last flower record; catching it with energy at 10 pays 20000,
        // sets the energy to 768, and frees its grid cell.
        Phone.call(HandsOnCanvas.class, "activateSpecial");
        int[] special = ((int[][]) Phone.get(HandsOnCanvas.class, "flowerRecords"))[state("lastFlowerIdx")];
        Phone.set(HandsOnCanvas.class, "energy", 10);
        HandsOnCanvas.collectFlower(state("lastFlowerIdx"), chaser);
        assertEquals(score + 20000, chaser.score);
        assertEquals(768, state("energy"));
        assertEquals("the chain breaks", 0, state("comboLength"));
        short[][] grid = (short[][]) Phone.get(HandsOnCanvas.class, "flowerGrid");
        assertEquals("its cell is free", -1, grid[special[1]][special[2]]);

        Phone.call(HandsOnCanvas.class, "activateSpecial");
        special = ((int[][]) Phone.get(HandsOnCanvas.class, "flowerRecords"))[state("lastFlowerIdx")];
        // Pushing the blink timer past its limit makes the special flower expire uncaught.
        Phone.set(HandsOnCanvas.class, "blinkTimer", state("blinkLimit") + 1);
        Phone.call(HandsOnCanvas.class, "updateSpecial");
        assertEquals("uncaught, it times out and frees its cell", -1, grid[special[1]][special[2]]);
    }

    @Test
    public void flowersFillFreeCellsInsideTheWorldAwayFromTiles() {
        // Every placed flower must lie strictly inside the world bounds, appear in the grid at its
        // own record's cell, have a type from 0 to 3, and have no tile within 204800, that is 200
        // << 10.
        HandsOnCanvas.loadLevel(false);
        int count = state("flowerCount");
        assertTrue(count > 0 && count <= state("maxFlowers"));
        short[][] grid = (short[][]) Phone.get(HandsOnCanvas.class, "flowerGrid");
        for (int i = 0; i < count; i++) {
            int x = HandsOnCanvas.flowerWorldX(i);
            int y = HandsOnCanvas.flowerWorldY(i);
            assertTrue(x > HandsOnCanvas.worldBounds[0] && x < HandsOnCanvas.worldBounds[2]);
            assertTrue(y > HandsOnCanvas.worldBounds[1] && y < HandsOnCanvas.worldBounds[3]);
            int[] record = ((int[][]) Phone.get(HandsOnCanvas.class, "flowerRecords"))[i];
            assertEquals(i, grid[record[1]][record[2]]);
            assertTrue(record[0] >= 0 && record[0] < 4);
            assertFalse((Boolean) Phone.call(HandsOnCanvas.class, "hasTileWithin", x, y, 204800));
        }
        int columns = state("gridW");
        // Fifteen reloads cycling through levels 0 to 2 must not leave another level's grid size
        // behind when level 0 is loaded again.
        for (int load = 0; load < 15; load++) {
            Phone.set(HandsOnCanvas.class, "currentLevel", load % 3);
            HandsOnCanvas.loadLevel(false);
        }
        Phone.set(HandsOnCanvas.class, "currentLevel", 0);
        HandsOnCanvas.loadLevel(false);
        assertEquals("each load builds the level's own grid", columns, state("gridW"));
    }

    @Test
    public void aTileBouncesTheInsectThatReachesIt() {
        HandsOnCanvas.loadLevel(false);
        int[] tile = ((int[][]) Phone.get(HandsOnCanvas.class, "tiles"))[0];
        int x = (Integer) Phone.call(HandsOnCanvas.class, "tileX", (Object) tile);
        int y = (Integer) Phone.call(HandsOnCanvas.class, "tileY", (Object) tile);
        // The insect starts 10 units left of the tile's point and 26 below it, moving left at
        // 3000.
        chaser.posX = x - (10 << 10);
        chaser.posY = y + (26 << 10);
        chaser.velocity.set(-3000, 0);
        assertTrue(HandsOnCanvas.bounceOffTile(chaser));
        assertEquals("stepped back two frames", x - (10 << 10) - 5860, chaser.posX);
        assertTrue("mirrored and halved: " + chaser.velocity.x, chaser.velocity.x > 0 && chaser.velocity.x <= 1500);
        assertEquals("the tile shows its bump", 1, tile[6]);

        // Head-on at a slant: the bounce sends it straight back.
        chaser.posX = x - (13 << 10);
        chaser.posY = y + (12 << 10);
        // The velocity is built from the insect's screen offset to the tile centre with y negated,
        // so before the bounce vx has the sign of nx and vy the opposite sign of ny; the assertion
        // requires both signs to be reversed.
        Vec2 centre = new Vec2();
        Phone.call(HandsOnCanvas.class, "tileCenter", tile, centre);
        int nx = HandsOnCanvas.scaleDown(chaser.posX) - centre.x;
        int ny = HandsOnCanvas.centerScreenY(chaser.posX, chaser.posY) - centre.y;
        chaser.velocity.set(nx * 200, -ny * 200);
        assertTrue(HandsOnCanvas.bounceOffTile(chaser));
        assertTrue("sent back: " + chaser.velocity.x + ", " + chaser.velocity.y,
            chaser.velocity.x * nx < 0 && chaser.velocity.y * ny > 0);
    }

    @Test
    public void theCameraCentresTheInsectOverTheGround() {
        HandsOnCanvas.loadLevel(false);
        int bestX = 0;
        int bestY = 0;
        // Scans the world in 20-unit steps for the highest ground tile, which must be above 2 so
        // the camera is tested over a hill.
        for (int x = HandsOnCanvas.worldBounds[0]; x < HandsOnCanvas.worldBounds[2]; x += 20 << 10) {
            for (int y = HandsOnCanvas.worldBounds[1]; y < HandsOnCanvas.worldBounds[3]; y += 20 << 10) {
                if (HandsOnCanvas.tileAt(x, y) > HandsOnCanvas.tileAt(bestX, bestY)) {
                    bestX = x;
                    bestY = y;
                }
            }
        }
        assertTrue("a hill", HandsOnCanvas.tileAt(bestX, bestY) > 2);
        chaser.posX = bestX;
        chaser.posY = bestY;
        chaser.velocity.set(0, 0);
        chaser.updateTransform();
        Phone.call(HandsOnCanvas.class, "followChaser", chaser, false);
        // cameraY is fixed point, so shifting by 10 gives pixels, and adding half the screen
        // height gives the centre row, which must be within 1 of the insect's projected row.
        int centreY = (Phone.getInt(HandsOnCanvas.class, "cameraY") >> 10) + state("halfH");
        assertEquals(HandsOnCanvas.centerScreenY(bestX, bestY), centreY, 1);
    }

    @Test
    public void theArrowForAFarFlowerSitsInsideTheScreenEdge() {
        HandsOnCanvas.loadLevel(false);
        // Only the chosen flower's type gets an entry in the nearest-flower table, so a single
        // pointer is drawn.
        int[] nearest = (int[]) Phone.get(HandsOnCanvas.class, "nearestFlower");
        Arrays.fill(nearest, -1);
        int flower = 0;
        nearest[((int[][]) Phone.get(HandsOnCanvas.class, "flowerRecords"))[flower][0]] = flower;
        int x = HandsOnCanvas.scaleDown(HandsOnCanvas.flowerWorldX(flower));
        int y = HandsOnCanvas.centerScreenY(HandsOnCanvas.flowerWorldX(flower), HandsOnCanvas.flowerWorldY(flower));
        int width = Graphics2.getScreenWidth();
        int height = Graphics2.getScreenHeight();
        // The flower lies 700 px left of the screen centre.
        Phone.set(HandsOnCanvas.class, "viewX", x + 700 - (width >> 1));
        Phone.set(HandsOnCanvas.class, "viewY", y - (height >> 1));
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        Phone.call(HandsOnCanvas.class, "drawFlowerPointers", graphics);
        int[] row = new int[width];
        // The middle row of the image is scanned for non-black pixels, and the midpoint of the
        // first and last of them gives the arrow's centre.
        image.getRGB(row, 0, width, 0, height >> 1, width, 1);
        int left = width;
        int right = -1;
        for (int i = 0; i < width; i++) {
            if ((row[i] & 0xffffff) != 0) {
                left = Math.min(left, i);
                right = i;
            }
        }
        assertEquals("centred 5 px inside the left edge", 5, (left + right + 1) >> 1, 1);
    }

    @Test
    public void scoresInsertBelowEqualScoresAndNamesPackIntoSettings() {
        // insertScore returns the place a score would take, or -1 when it ranks nowhere; 200000
        // beats everything, and 95000 equals an entry and goes after it at place 3.
        HandsOnCanvas.resetScores();
        assertEquals(0, Phone.call(HandsOnCanvas.class, "insertScore", 200000));
        assertEquals("a tie goes below", 3, Phone.call(HandsOnCanvas.class, "insertScore", 95000));
        assertEquals(-1, Phone.call(HandsOnCanvas.class, "insertScore", 100));
        assertEquals(105000, GameMain.getSetting(8));
        assertEquals(95000, GameMain.getSetting(10));
        assertEquals(35000, GameMain.getSetting(16));
        assertEquals("BEE", Phone.call(HandsOnCanvas.class, "unpackName", GameMain.getSetting(19)));
        // packName puts the first letter in the low byte: 'A', 'B' and 'C' are 0x41, 0x42 and
        // 0x43, giving 0x434241.
        assertEquals(0x434241, Phone.call(HandsOnCanvas.class, "packName", "ABC"));
    }

    @Test
    public void theTextEntryTypesByMultiTapAndRanksTheRoundScore() {
        // No menu of the game opens a text entry: menu 23 stands in for one.
        GameMain.itemData[23][1] = 3;
        GameMain.showMenu(23, true);
        // Two quick taps of '2' give B; 13 idle frames commit the letter, and one tap of '3' then
        // gives D.
        Phone.press('2');
        Phone.press('2');
        Phone.frames(13);
        Phone.press('3');
        Phone.frames(13);
        // With 5000 and 3000 on the table, action 19 ranks the round's 4000 between them and
        // pushes 3000 down.
        int[] scores = ((int[][]) Phone.get(GameMain.class, "scoreTable"))[0];
        scores[0] = 5000;
        scores[1] = 3000;
        chaser.score = 4000;
        Phone.call(GameMain.class, "runAction", 19, 0);
        GameMain.itemData[23][1] = 0;
        assertEquals("BD   ", Phone.get(GameMain.class, "enteredName"));
        assertArrayEquals(new int[] {5000, 4000, 3000, 0, 0, 0, 0, 0, 0, 0}, scores);
        // The table is emptied so later tests see no scores from this one.
        Arrays.fill(scores, 0);
    }

    @Test
    public void menuLinesFollowTheirConditions() {
        assertTrue(HandsOnCanvas.checkAvailability(15));
        assertFalse(HandsOnCanvas.checkAvailability(16));
        assertTrue(HandsOnCanvas.checkAvailability(20));
        assertFalse("three levels ship", HandsOnCanvas.checkAvailability(21));
        GameMain.backPressed = true;
        assertFalse(HandsOnCanvas.checkAvailability(17));
        GameMain.backPressed = false;
        assertFalse((Boolean) Phone.call(GameMain.class, "isItemEnabled", 3, 0));
        // Recomputes the shown flag, byte 4, for each line of menu 0.
        Phone.call(GameMain.class, "updateVisibility", 0);
        assertEquals("play again", 1, GameMain.menuItems[0][1][4]);
    }

    @Test
    public void recordsAreWrittenReadAndErased() {
        // Ints, including negative ones, read back unchanged, and a good save leaves status 0;
        // after the delete the read returns null and the status is 1.
        Matrix.writeInts(1, new int[] {7, -8, 9});
        Matrix.saveRecord(1);
        assertArrayEquals(new int[] {7, -8, 9}, Matrix.readInts(1));
        assertEquals(0, Matrix.getStoreStatus());
        Matrix.writeRecord(1, new byte[] {1, 2});
        Matrix.saveRecord(1);
        assertArrayEquals(new byte[] {1, 2}, Matrix.readRecord(1, false));
        Matrix.deleteRecord(1);
        assertNull(Matrix.readRecord(1, false));
        assertEquals(1, Matrix.getStoreStatus());

        // A two-int record in slot 0 has the wrong size for settings, so loading replaces it with
        // the 34 defaults, and setting 7 is back at 105000.
        GameMain.saveSettings();
        Matrix.writeInts(0, new int[] {1, 2});
        Matrix.saveRecord(0);
        Phone.call(GameMain.class, "loadSettings");
        assertEquals("a record of the wrong size is replaced", 34, GameMain.settings.length);
        assertEquals(105000, GameMain.getSetting(7));
    }

    @Test
    public void textsTakeTheirParametersAndWrapToTheWidth() {
        // Texts are cached, so the same id returns the same object.
        assertSame(Matrix.getText(20), Matrix.getText(20));
        assertEquals("", Matrix.getText(-1));
        // Parameters fill text 17's placeholders in order: "3" and "9" give "Help 3/9".
        Matrix.setParameters(17, "3", "9");
        assertEquals("Help 3/9", Matrix.getText(17));
        Matrix.setParameterList(11, new String[] {"a", "b", "c"});
        assertEquals("a\n\nb\nc", Matrix.getText(11));

        Font font = Graphics2.headerFont;
        String text = "aaa bbb ! ccc";
        // The width fits "aaa bbb" with one pixel to spare; the first break comes after "aaa ",
        // the second keeps "!" on the line with "bbb", and -1 comes back at the end of the text.
        int width = font.stringWidth("aaa bbb") + 1;
        int end = (Integer) Phone.call(GameMain.class, "findLineBreak", 0, text, font, width);
        assertEquals("'!' stays with its word", "aaa ", text.substring(0, end));
        int next = (Integer) Phone.call(GameMain.class, "findLineBreak", end, text, font, width);
        assertEquals("bbb ! ", text.substring(end, next));
        assertEquals(-1, Phone.call(GameMain.class, "findLineBreak", text.length(), text, font, width));

        // The label is cut to the given width, which here is the width of "Tutorial".
        Matrix.setItemLabel("Tutorial hints:", 0, font.stringWidth("Tutorial"), font);
        assertEquals("Tutorial", Matrix.getItemLabel(0));
    }

    @Test
    public void theClipStackIntersectsAndRestores() {
        Graphics g = Image.createImage(100, 100).getGraphics();
        // The pushed clip is 10 to 60; clipping to 40 onward leaves x 40 and width 20, a rectangle
        // at 70 lies outside and returns false, and popping restores the pushed clip.
        g.setClip(10, 10, 50, 50);
        Graphics2.pushClip(g);
        assertTrue(Graphics2.clipToRectOn(g, 40, 40, 100, 100));
        assertEquals(40, g.getClipX());
        assertEquals(20, g.getClipWidth());
        assertFalse(Graphics2.clipToRectOn(g, 70, 70, 5, 5));
        Graphics2.popClip(g);
        assertEquals(10, g.getClipX());
        assertEquals(50, g.getClipHeight());
    }

    @Test
    public void headingAnglesMatchTheSineTable() {
        // The first argument is the y offset, and 1024 is a full turn, so 256 is a quarter turn
        // and the diagonal (-724, -724) gives 640. The 3-4-5 offset (300, -400) gives a sine near
        // 614 and a cosine near -819, and fastSqrt(100) returns 10 shifted left by 5.
        assertEquals(0, MathUtil.atan2Angle(0, 1024));
        assertEquals(256, MathUtil.atan2Angle(1024, 0));
        assertEquals(640, MathUtil.atan2Angle(-724, -724));
        int angle = MathUtil.atan2Angle(300, -400);
        assertEquals(614, Graphics2.sineLookup(angle), 8);
        assertEquals(-819, Graphics2.cosLookup(angle), 8);
        assertEquals(10 << 5, Graphics2.fastSqrt(100));
    }
}
