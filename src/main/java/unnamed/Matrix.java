/*
 * Keeps the game's resources in static arrays indexed by id: the texts of the chosen language with
 * parameters put in on request, number tables read from /data text files, and PNG sprites kept
 * either as Images or as packed 4444 pixels, with tables and sprites sharing the rows and cols
 * arrays. startLoading reads the start-up tables in a fixed order, reports each step through
 * GameMain.setProgress and ends by calling GameMain.nextPhase. openStores must run before any
 * record call; each store is used through the first record it returns, and writes wait in a buffer
 * until saveRecord. The rectangle and box helpers change their four-int corner arrays in place.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Resources and utilities: texts, fonts, tables, sprites, record stores and rectangles.
 * Tables and sprites share one id space; a table has rows and columns of cells, a sprite rows and
 * columns of pixels.
 */
public final class Matrix {
    /**
     * Size of every per-id array below, so table and sprite ids run from 0 to 127.
     */
    private static final int RESOURCES = 128;
    /** Texts from this id on are the help pages. */
    private static final int FIRST_PAGE = 150;

    /**
     * Index into MathUtil.presets of the loaded language, set by loadLanguage; its start value is
     * not one of the two presets.
     */
    public static int languageIndex = 6;
    private static String[] texts;
    /**
     * Parameter slots exist only for ids below FIRST_PAGE, so setParameterList needs such an id
     * and help pages never get substitution.
     */
    private static String[][] parameters = new String[FIRST_PAGE][];
    private static String[] dynamicTexts = new String[0];
    private static int dynamicCount;
    private static final String[] itemLabels = new String[24];

    /**
     * Per-id resource state: a table fills tables and cellWidths, a sprite fills images or pixels
     * and spriteTypes, and both write rows and cols, so the last of loadTable or loadSprite for an
     * id decides its size.
     */
    private static final byte[][] tables = new byte[RESOURCES][];
    private static final int[] cellWidths = new int[RESOURCES];
    private static final int[] rows = new int[RESOURCES];
    private static final int[] cols = new int[RESOURCES];
    /**
     * 0 means no sprite is loaded, and rowCount and colCount then read the id as a table.
     */
    private static final int[] spriteTypes = new int[RESOURCES];
    private static final Image[] images = new Image[RESOURCES];
    private static final short[][] pixels = new short[RESOURCES][];
    /**
     * 0 before startLoading, 1 while it runs, 2 once it has finished.
     */
    private static int loadState;
    private static int loadedCount;

    /**
     * stores, storeNames and pending are parallel arrays indexed by store number, all made by
     * openStores.
     */
    private static RecordStore[] stores;
    private static String[] storeNames;
    private static byte[][] pending;
    /**
     * 1 after readRecord finds nothing or fails, 0 after it reads a record.
     */
    private static int storeStatus;

    /**
     * Values kept by setCounter and clearCounter for ids 0 to 63.
     */
    private static final int[] counters = new int[64];

    private Matrix() {}

    // ---- texts ----

    /**
     * The text with its parameters put in for %0, %1 and %2; a text without parameters is the
     * stored String itself. Null until a language is loaded, "" for an id outside the list.
     */
    public static String getText(int id) {
        if (texts == null) {
            return null;
        }
        if (id < 0 || id >= texts.length) {
            return "";
        }
        String text = texts[id];
        // Ids at or above FIRST_PAGE have no parameter slot, so their text comes back unchanged.
        String[] values = id < parameters.length ? parameters[id] : null;
        if (values == null) {
            return text;
        }
        StringBuffer sb = new StringBuffer();
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            int n;
            // A % is replaced only when the next character is a digit below the count of values;
            // e.g. with values {"3"} the text "Level %0 of %1" becomes "Level 3 of %1".
            if (c == '%' && i + 1 < length && (n = text.charAt(i + 1) - '0') >= 0 && n < values.length) {
                sb.append(values[n]);
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Ignored until a language is loaded or for ids outside the list; loading a language again
     * replaces these changes.
     */
    public static void setText(int id, String s) {
        if (texts != null && id >= 0 && id < texts.length) {
            texts[id] = s;
        }
    }

    public static void setParameter(int id, String value) {
        setParameterList(id, new String[]{value});
    }

    public static void setParameters(int id, String first, String second) {
        setParameterList(id, new String[]{first, second});
    }

    /**
     * The array is kept as given and replaces any earlier parameters for the id; null removes
     * them.
     */
    public static void setParameterList(int id, String[] values) {
        parameters[id] = values;
    }

    public static int textWidth(int id, Font font) {
        return stringWidth(getText(id), font);
    }

    /** Loads the texts of language i (MathUtil.presets[i]) from /text/code.txt, one text a line. */
    public static void loadLanguage(int i) {
        // A missing or unreadable file leaves the current texts and languageIndex as they were.
        String data = readText("/text/" + MathUtil.presets[i] + ".txt");
        if (data == null) {
            return;
        }
        Vector lines = new Vector(200, 50);
        StringBuffer line = new StringBuffer();
        for (int pos = 0; pos < data.length(); pos++) {
            char c = data.charAt(pos);
            // Carriage returns are dropped, so files with CRLF line ends give the same texts.
            if (c == '\r') {
                continue;
            }
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else if (c == '\\' && pos + 1 < data.length() && data.charAt(pos + 1) == 'n') {
                line.append('\n');
                pos++;
            } else {
                line.append(c);
            }
        }
        // A last line without a trailing newline is still kept, but a file ending in a newline
        // adds no empty text.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] loaded = new String[lines.size()];
        lines.copyInto(loaded);
        texts = loaded;
        languageIndex = i;
    }

    /**
     * A code that matches no preset loads nothing.
     */
    public static void selectLanguage(String code) {
        for (int i = 0; i < MathUtil.presets.length; i++) {
            if (MathUtil.presets[i].equals(code)) {
                loadLanguage(i);
                return;
            }
        }
    }

    public static int getPageCount() {
        // Every text from FIRST_PAGE to the end of the list counts as one page.
        return texts == null ? 0 : texts.length - FIRST_PAGE;
    }

    public static String getPageText(int page) {
        return getText(FIRST_PAGE + page);
    }

    public static void allocateDynamicTexts(int size) {
        // Resets the count, so codes from an earlier allocation stop reading back their lines.
        dynamicTexts = new String[size];
        dynamicCount = 0;
    }

    /** Stores a wrapped line and returns the code that getLineText reads it back with. */
    public static int addDynamicText(String s) {
        // Codes are handed out 0, 1, 2 in call order; the size given to allocateDynamicTexts
        // bounds how many calls may follow.
        dynamicTexts[dynamicCount] = s;
        return dynamicCount++;
    }

    public static String getLineText(int code) {
        return dynamicTexts[code];
    }

    /** Keeps the label of menu line i, cut at the end until it fits the width. */
    public static void setItemLabel(String label, int i, int width, Font font) {
        int length = label.length();
        // Drops one character at a time from the end; e.g. at 6 px a character, "Options" in 30 px
        // keeps "Optio", and a width too small for one character stores "".
        while (length > 0 && font.substringWidth(label, 0, length) > width) {
            length--;
        }
        itemLabels[i] = label.substring(0, length);
    }

    public static String getItemLabel(int i) {
        return itemLabels[i];
    }

    // ---- fonts ----

    public static int fontHeight(Font font) {
        return font.getHeight();
    }

    public static int charWidth(char c, Font font) {
        return font.charWidth(c);
    }

    public static int stringWidth(String s, Font font) {
        return font.stringWidth(s);
    }

    public static int substringWidth(String s, int offset, int length, Font font) {
        return font.substringWidth(s, offset, length);
    }

    // ---- tables ----

    /**
     * The cells of table t, read once from /data/t.txt and kept: the same array each time. The
     * file gives the columns and the bytes a cell, then the cells in rows, big-endian and signed.
     */
    public static byte[] loadTable(int t) {
        // Example: a file of 3, 2 and six cells gives 3 columns, 2 rows and 12 bytes, with the
        // cell 300 stored as the bytes 1, 44.
        if (tables[t] == null) {
            int[] values = readNumbers(readText("/data/" + t + ".txt"));
            int width = values[1];
            cols[t] = values[0];
            // A part row at the end still has its bytes in data but is not counted in rows.
            rows[t] = (values.length - 2) / values[0];
            cellWidths[t] = width;
            byte[] data = new byte[(values.length - 2) * width];
            for (int i = 2; i < values.length; i++) {
                for (int b = 0; b < width; b++) {
                    // Writes the most significant byte first, shifting by (width - 1 - b) * 8.
                    data[(i - 2) * width + b] = (byte) (values[i] >> ((width - 1 - b) << 3));
                }
            }
            tables[t] = data;
        }
        return tables[t];
    }

    public static int cell(int t, int row, int col) {
        byte[] data = loadTable(t);
        int width = cellWidths[t];
        int pos = (row * cols[t] + col) * width;
        // The first byte keeps its sign and the rest are added unsigned, so with width 2 the bytes
        // 0xFF, 0x38 give -200.
        int value = data[pos];
        for (int b = 1; b < width; b++) {
            value = value << 8 | data[pos + b] & 0xFF;
        }
        return value;
    }

    /** Rows of a table, or the pixel rows of a sprite. */
    public static int rowCount(int t) {
        // A loaded sprite answers from the pixel size set by loadSprite without reading any table.
        if (spriteTypes[t] == 0) {
            loadTable(t);
        }
        return rows[t];
    }

    /** Columns of a table, or the pixel columns of a sprite. */
    public static int colCount(int t) {
        if (spriteTypes[t] == 0) {
            loadTable(t);
        }
        return cols[t];
    }

    /** Unsigned byte of a command row. */
    public static int rowValue(byte[] row, int col) {
        return row[col] & 0xFF;
    }

    // ---- sprites and images ----

    /**
     * Loads the menus, commands, icons and the sprites listed in table "sprites", reporting each
     * step to GameMain, then moves on to the next start-up phase.
     */
    public static void startLoading() {
        loadState = 1;
        byte[][] sprites = readRows("sprites");
        // Five fixed steps (menus, their lines, commands, icons, icon frames) plus one per sprite
        // row give the progress maximum.
        int steps = 5 + sprites.length;
        GameMain.setProgressMax(steps);
        GameMain.itemData = readRows("menus");
        step();
        byte[][] lines = readRows("lines");
        // Each row of table lines names its menu in column 0 and has six bytes after it; the first
        // pass counts the lines of menu m to size its array, the second copies them in file order,
        // and rows naming no menu are dropped.
        byte[][][] menus = new byte[GameMain.itemData.length][][];
        for (int m = 0; m < menus.length; m++) {
            int count = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i][0] == m) {
                    count++;
                }
            }
            menus[m] = new byte[count][6];
            count = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i][0] == m) {
                    System.arraycopy(lines[i], 1, menus[m][count++], 0, 6);
                }
            }
        }
        GameMain.menuItems = menus;
        step();
        Graphics2.commandTable = readRows("commands");
        step();
        // Only the first row of table icons is kept.
        GameMain.iconImages = readRows("icons")[0];
        step();
        GameMain.iconFrames = readRows("iconframes");
        step();
        for (int i = 0; i < sprites.length; i++) {
            // Each sprite row gives the id and the load type that loadSprite takes.
            loadSprite(sprites[i][0], sprites[i][1]);
            step();
        }
        // Set before nextPhase so the next phase finds loading finished.
        loadState = 2;
        GameMain.nextPhase();
    }

    private static void step() {
        GameMain.setProgress(++loadedCount);
    }

    public static int getLoadState() {
        return loadState;
    }

    public static int getLoadedCount() {
        return loadedCount;
    }

    public static void loadImage(int id) {
        // Skips negative ids and ids already loaded; an id loaded here is kept as an Image, type
        // 1.
        if (id >= 0 && spriteTypes[id] == 0) {
            loadSprite(id, 1);
        }
    }

    public static void unloadImage(int id) {
        images[id] = null;
        pixels[id] = null;
        // With type 0 back, rowCount and colCount read the id as a table again.
        spriteTypes[id] = 0;
    }

    public static boolean isImageLoaded(int id) {
        return spriteTypes[id] != 0;
    }

    /** Type 1 keeps /img/id.png as an Image, type 3 as ARGB 4444 pixels. */
    private static void loadSprite(int id, int type) {
        try {
            Image image = Image.createImage("/img/" + id + ".png");
            int w = image.getWidth();
            int h = image.getHeight();
            if (type == 3) {
                int[] argb = new int[w * h];
                image.getRGB(argb, 0, w, 0, 0, w, h);
                short[] packed = new short[w * h];
                for (int i = 0; i < argb.length; i++) {
                    int p = argb[i];
                    // Keeps the top four bits of alpha, red, green and blue, so 0xFF336699 packs
                    // to 0xF369.
                    packed[i] = (short) ((p >>> 28) << 12 | (p >> 20 & 0xF) << 8 | (p >> 12 & 0xF) << 4 | p >> 4 & 0xF);
                }
                pixels[id] = packed;
            } else {
                images[id] = image;
            }
            cols[id] = w;
            rows[id] = h;
            spriteTypes[id] = type;
        } catch (Exception e) {
            // A missing or undecodable image leaves the id at type 0.
            spriteTypes[id] = 0;
        }
    }

    public static int spriteType(int id) {
        return id < 0 ? 0 : spriteTypes[id];
    }

    public static Image spriteImage(int id) {
        return images[id];
    }

    public static short[] spritePixels(int id) {
        return pixels[id];
    }

    public static int spriteWidth(int id) {
        return id < 0 ? 0 : cols[id];
    }

    public static int spriteHeight(int id) {
        return id < 0 ? 0 : rows[id];
    }

    // ---- record stores: record n is the one record of store n ----

    public static void openStores(String[] names) {
        storeNames = names;
        stores = new RecordStore[names.length];
        pending = new byte[names.length][];
        for (int i = 0; i < names.length; i++) {
            try {
                // true creates the store when it does not exist; a store that cannot be opened
                // stays null, and later calls on it end in their catch blocks.
                stores[i] = RecordStore.openRecordStore(names[i], true);
            } catch (Exception e) {
                stores[i] = null;
            }
        }
    }

    /** The id of the store's record, or -1 when it has none. */
    private static int recordId(int n) throws Exception {
        // The first record the enumeration returns is treated as the store's one record; destroy
        // in finally releases the enumeration even when reading fails.
        RecordEnumeration records = stores[n].enumerateRecords(null, null, false);
        try {
            return records.hasNextElement() ? records.nextRecordId() : -1;
        } finally {
            records.destroy();
        }
    }

    /** The record's bytes; the status is 1 and the result null when there is no record. */
    public static byte[] readRecord(int n, boolean keep) {
        storeStatus = 1;
        try {
            int id = recordId(n);
            if (id != -1) {
                byte[] data = stores[n].getRecord(id);
                storeStatus = 0;
                // A record stored with no data comes back from getRecord as null, so it is
                // returned as an empty array to tell it apart from a missing record.
                return data == null ? new byte[0] : data;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static void writeRecord(int n, byte[] data) {
        // Only buffers the bytes; nothing reaches the store before saveRecord(n), and a second
        // write before that replaces the first.
        pending[n] = data;
    }

    /** Writes what writeRecord or writeInts gave for record n into its store. */
    public static void saveRecord(int n) {
        byte[] data = pending[n];
        if (data == null) {
            return;
        }
        try {
            int id = recordId(n);
            // Adds the record the first time and overwrites it afterwards, so the store keeps a
            // single record.
            if (id == -1) {
                stores[n].addRecord(data, 0, data.length);
            } else {
                stores[n].setRecord(id, data, 0, data.length);
            }
            // The buffer is cleared only after a write that succeeds, so a failed save is tried
            // again by the next saveRecord.
            pending[n] = null;
        } catch (Exception e) {
        }
    }

    public static int[] readInts(int n) {
        byte[] data = readRecord(n, false);
        if (data == null) {
            return null;
        }
        // Bytes past a multiple of four are ignored; e.g. a 10-byte record gives two ints.
        int[] values = new int[data.length / 4];
        DataInputStream in = openInput(data);
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
        } catch (Exception e) {
            return null;
        } finally {
            closeInput(in);
        }
        return values;
    }

    public static void writeInts(int n, int[] values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
        } catch (Exception e) {
        }
        closeOutput(out);
        // The bytes are only buffered; saveRecord(n) must follow to store them.
        writeRecord(n, bytes.toByteArray());
    }

    public static void createRecord(int n) {
        try {
            // Adds an empty record only when the store has none, so a later saveRecord overwrites
            // it.
            if (recordId(n) == -1) {
                stores[n].addRecord(new byte[0], 0, 0);
            }
        } catch (Exception e) {
        }
    }

    public static void deleteRecord(int n) {
        try {
            int id = recordId(n);
            if (id != -1) {
                stores[n].deleteRecord(id);
            }
        } catch (Exception e) {
        }
    }

    /** Erases every store and opens them again empty. */
    public static void clearStores() {
        // Stores are closed first because RecordStore.deleteRecordStore fails on a store that is
        // still open.
        closeStores();
        for (int i = 0; i < storeNames.length; i++) {
            try {
                RecordStore.deleteRecordStore(storeNames[i]);
            } catch (Exception e) {
            }
        }
        // Reopening with create true leaves every store empty, and openStores makes new buffers,
        // so unsaved writes are dropped.
        openStores(storeNames);
    }

    public static int getStoreStatus() {
        return storeStatus;
    }

    public static DataInputStream openInput(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static void closeInput(DataInputStream in) {
        try {
            in.close();
        } catch (Exception e) {
        }
    }

    public static void closeOutput(DataOutputStream out) {
        try {
            out.close();
        } catch (Exception e) {
        }
    }

    /** Closes the record stores; openStores opens them again. */
    public static void closeStores() {
        // The stores check ends the loop at once when openStores has never run.
        for (int i = 0; stores != null && i < stores.length; i++) {
            try {
                stores[i].closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // ---- rectangles as corners {x1, y1, x2, y2} ----

    public static void setRect(int[] r, int x, int y, int w, int h) {
        // Stores corners, not a size: setRect(r, 10, 20, 30, 40) gives {10, 20, 40, 60}.
        r[0] = x;
        r[1] = y;
        r[2] = x + w;
        r[3] = y + h;
    }

    public static void copyClip(int[] dst, int[] src) {
        System.arraycopy(src, 0, dst, 0, 4);
    }

    public static void intersectClip(int[] r, int[] other) {
        // Clips r to other in place; rectangles that do not overlap end up empty by isEmptyRect.
        r[0] = Math.max(r[0], other[0]);
        r[1] = Math.max(r[1], other[1]);
        r[2] = Math.min(r[2], other[2]);
        r[3] = Math.min(r[3], other[3]);
    }

    public static boolean isEmptyRect(int[] r) {
        // The far corner is exclusive, so a zero width or height counts as empty.
        return r[2] <= r[0] || r[3] <= r[1];
    }

    /** Whether the rectangle overlaps the ground of any of the scene's layers. */
    public static boolean isInView(Scene scene, int x, int y, int w, int h) {
        for (int i = 0; i < scene.layers.length; i++) {
            Board board = scene.layers[i];
            // The board's x range runs from 0 to its unpadded width, and y is checked against the
            // visible band from viewTop to viewBottom.
            if (board != null && x < board.getPaddedWidth() - 32 && x + w > 0 && y < board.viewBottom && y + h > board.viewTop) {
                return true;
            }
        }
        return false;
    }

    // ---- boxes {x1, y1, x2, y2} moved and grown in place ----

    public static void clearBox(int[] box) {
        box[0] = 0;
        box[1] = 0;
        box[2] = 0;
        box[3] = 0;
    }

    public static void translate(int[] box, int x, int y) {
        box[0] += x;
        box[1] += y;
        box[2] += x;
        box[3] += y;
    }

    /** Grows the box by n pixels on every side. */
    public static void grow(int[] box, int n) {
        // Boxes are in fixed point with 10 fraction bits, so grow(box, 2) moves each edge by 2048.
        box[0] -= n << 10;
        box[1] -= n << 10;
        box[2] += n << 10;
        box[3] += n << 10;
    }

    public static void shift(int[] box, int n) {
        for (int i = 0; i < 4; i++) {
            // The shift keeps the sign, so shift(box, 10) turns fixed point into whole pixels,
            // rounding negative values down as well.
            box[i] >>= n;
        }
    }

    // ---- counters ----

    public static void setCounter(int id, int value) {
        counters[id] = value;
    }

    public static void clearCounter(int id) {
        counters[id] = 0;
    }

    /** Seeds the random source for the level being built. */
    public static void seedRandom(int seed) {
        RandomSource.seed(seed);
    }

    // ---- resource files ----

    private static String readText(String path) {
        // Returns null for a missing file or a failed read; otherwise the whole file is decoded as
        // UTF-8.
        InputStream in = Matrix.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** The whole numbers of a text; a '#' starts a comment that runs to the end of the line. */
    private static int[] readNumbers(String data) {
        Vector numbers = new Vector(64, 64);
        int length = data.length();
        for (int pos = 0; pos < length; pos++) {
            char c = data.charAt(pos);
            if (c == '#') {
                // Leaves pos on the newline, which the loop's increment then steps past.
                while (pos < length && data.charAt(pos) != '\n') {
                    pos++;
                }
            } else if (c == '-' || c >= '0' && c <= '9') {
                int end = pos + 1;
                while (end < length && data.charAt(end) >= '0' && data.charAt(end) <= '9') {
                    end++;
                }
                numbers.addElement(Integer.valueOf(data.substring(pos, end)));
                // pos is set to the last digit so the increment lands just past the number.
                pos = end - 1;
            }
        }
        int[] values = new int[numbers.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((Integer) numbers.elementAt(i)).intValue();
        }
        return values;
    }

    /** A byte table from /data/name.txt: the columns, then the cells. */
    private static byte[][] readRows(String name) {
        int[] values = readNumbers(readText("/data/" + name + ".txt"));
        // values[0] is the column count; e.g. 2, 5, 6, 7, 8 gives {{5, 6}, {7, 8}}.
        byte[][] result = new byte[(values.length - 1) / values[0]][values[0]];
        for (int i = 1; i < values.length; i++) {
            // Each number is cut to its low byte, so 200 is stored as -56.
            result[(i - 1) / values[0]][(i - 1) % values[0]] = (byte) values[i];
        }
        return result;
    }
}
