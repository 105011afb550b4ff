/*
 * Checks the two bitmap fonts, the word wrapping of Menu.wrapText and each language's dictionary
 * against fixed numbers. The fonts are loaded once for all tests. The helpers then drive
 * GameCanvas and Menu through their static fields: the shared textBuffer, the graphics,
 * BitmapFont.alignment and Menu.textTable. Each helper sets the state it needs before it makes its
 * call.
 */
package MILE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// the dictionaries, the fonts and the word wrapping of Menu.wrapText
public class TextTest {

    static BitmapFont small;
    static BitmapFont large;

    @BeforeClass
    public static void start() {
        Host.boot();
        // entries 6 and 7 of the image paths are the small and large fonts, which every test
        // reuses
        small = GameCanvas.loadFont(GameData.imagePaths[6]);
        large = GameCanvas.loadFont(GameData.imagePaths[7]);
    }

    static int measure(BitmapFont font, String text) {
        // measureText reads the shared buffer, so the buffer is cleared first or earlier text
        // would be counted too
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(text);
        return GameCanvas.measureText(font);
    }

    // the x of the last glyph drawText drew: each glyph clips the screen to its own box
    static int lastGlyphX(BitmapFont font, String text, int x, int alignment) {
        // drawText draws on whatever GameCanvas.graphics holds, so it is pointed at the host
        // screen first
        GameCanvas.graphics = Host.screen.getGraphics();
        // the alignment is static and stays set for later draws
        BitmapFont.alignment = alignment;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(text);
        GameCanvas.drawText(font, x, 50);
        return GameCanvas.graphics.getClipX();
    }

    static String[] wrap(String text, int width, int maxLines, boolean append) {
        // row 0 is the text to wrap and row 1 receives the lines; row 1 starts as "FIRST" so the
        // tests can see whether wrapText replaces it or appends to it
        Menu.textTable = new String[][] { { text }, { "FIRST" } };
        Menu.wrapText(large, 0, 0, 1, width, maxLines, 21, true, append);
        return Menu.textTable[1];
    }

    @Test
    public void fontsMeasureAndLayOutTextAsTheirTablesSay() {
        assertEquals(0, small.layout);
        assertEquals(12, small.height);
        assertEquals(8 + 3 + 6, measure(small, "Mia"));
        assertEquals(1, large.layout);
        assertEquals(7, large.fixedWidth);
        assertEquals(21, measure(large, "ABC"));
        // proportional layout: the last glyph 'a' starts after 'M' (8) and 'i' (3), so 10 + 8 + 3
        // = 21
        assertEquals(10 + 8 + 3, lastGlyphX(small, "Mia", 10, 0));
        // centred: the 21-pixel text starts 21 / 2 = 10 left of 88, and its third glyph is 2 * 7 =
        // 14 further on, which gives 92
        assertEquals(88 - 10 + 14, lastGlyphX(large, "ABC", 88, 1));
        // right-aligned: the text starts its full width of 21 left of 88, so the last glyph is at
        // 81
        assertEquals(88 - 21 + 14, lastGlyphX(large, "ABC", 88, 2));
    }

    @Test
    public void wrapTextWrapsAtSpacesWithinTheWidth() {
        // "AAAA BBBB" is 9 glyphs * 7 = 63 pixels, which fits 70; adding " CCCC" would make 98
        assertArrayEquals(new String[] { "AAAA BBBB", "CCCC" }, wrap("AAAA BBBB CCCC", 70, 9999, false));
        assertArrayEquals(new String[] { "FIRST", "AAAA", "BBBB" }, wrap("AAAA BBBB", 50, 9999, true));
    }

    @Test
    public void wrapTextBreaksAWordWiderThanTheLineAndKeepsToTheLimits() {
        // a width of 35 holds 5 fixed glyphs, so the word is cut every 5 characters
        assertArrayEquals(new String[] { "ABCDE", "FGHIJ", "KL" }, wrap("ABCDEFGHIJKL", 35, 9999, false));
        assertArrayEquals(new String[] { "ABCDE" }, wrap("ABCDEFGHIJKL", 35, 1, false));
        // even with width 999 the first line stops at 21 characters, matching the 21 passed in
        // wrap
        assertEquals(21, wrap("ABCDEFGHIJKLMNOPQRSTUVWXYZ", 999, 9999, false)[0].length());
        assertArrayEquals(new String[] { "" }, wrap("", 70, 9999, false));
    }

    @Test
    public void addEmptyLineLeavesTheHeadingAndAnEmptyLine() {
        wrap("HEADING", 70, 9999, false);
        Menu.addEmptyLine(1);
        assertArrayEquals(new String[] { "HEADING", "" }, Menu.textTable[1]);
    }

    @Test
    public void eachDictionaryHoldsEverySectionInCharactersTheFontsHold() {
        for (int language = 0; language < Menu.items.length; language++) {
            // the table is cleared so each language loads into a fresh table
            Menu.textTable = null;
            Menu.selection = Menu.items[language];
            GameMenu.loadDictionary();
            String[][] table = Menu.textTable;
            assertEquals(50, table.length);
            assertTrue(table[1][0].endsWith(" 1.0.2"));
            // each pair is a section index and the number of strings that section must hold
            int[][] counts = { { 0, 2 }, { 16, 2 }, { 19, 12 }, { 22, 2 }, { 31, 5 }, { 36, 4 }, { 37, 4 }, { 44, 2 } };
            for (int i = 0; i < counts.length; i++) {
                assertEquals(counts[i][1], table[counts[i][0]].length);
            }
            for (int i = 0; i < table.length; i++) {
                for (int j = 0; j < table[i].length; j++) {
                    for (int k = 0; k < table[i][j].length(); k++) {
                        char c = table[i][j].charAt(k);
                        // the message names the section, the line and the character that is
                        // missing from a font
                        assertTrue(i + ":" + j + " " + c, small.characters.indexOf(c) >= 0 && large.characters.indexOf(c) >= 0);
                    }
                }
            }
        }
    }
}
