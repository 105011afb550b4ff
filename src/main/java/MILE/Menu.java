package MILE;

import java.util.Vector;

// the languages and the texts of the selected one
final class Menu {

    // the chosen language
    static int selection = 0;

    // the languages offered on the grid of screen 0, each the index of its flag and its file suffix
    static byte[] items = { 0, 1 };

    /**
     * Parallel to items, so dictNames[i] is the file suffix of language i, and both arrays must
     * grow together.
     */
    static String[] dictNames = { "en", "de" };

    // the sections of the dictionary, filled by GameMenu.loadDictionary
    static String[][] textTable = null;

    // word-wraps textTable[source][line] into lines no wider than width pixels and no longer
    // than maxChars characters, at most maxLines of them, into textTable[target]
    static final void wrapText(BitmapFont font, int source, int line, int target, int width, int maxLines, int maxChars, boolean words, boolean append) {
        Vector lines = new Vector();
        if (append && textTable[target] != null) {
            for (int i = 0; i < textTable[target].length; i++) {
                lines.addElement(textTable[target][i]);
            }
        }
        String rest = textTable[source][line];
        int count = 0;
        do {
            int cut = rest.length();
            // With words set, the cut jumps back to the last space before it; otherwise it drops
            // one character. It stops at one character, so a glyph wider than width still makes a
            // line and the loop always advances.
            while (cut > 1 && !fits(font, rest.substring(0, cut), width, maxChars)) {
                int space = words ? rest.lastIndexOf(' ', cut - 1) : -1;
                // A space at index 0 is not taken as a break, which leaves cutting by characters.
                cut = (space > 0) ? space : cut - 1;
            }
            lines.addElement(rest.substring(0, cut));
            // Trimming drops the spaces at the break, so no line starts with one.
            rest = rest.substring(cut).trim();
            count++;
        } while (rest.length() > 0 && count < maxLines);
        textTable[target] = new String[lines.size()];
        lines.copyInto(textTable[target]);
    }

    static final boolean fits(BitmapFont font, String text, int width, int maxChars) {
        // This overwrites the shared GameCanvas.textBuffer, so anything a caller held there is
        // lost.
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(text);
        return text.length() <= maxChars && GameCanvas.measureText(font) <= width;
    }

    // adds an empty line to textTable[target]
    static final void addEmptyLine(int target) {
        String[] lines = new String[textTable[target].length + 1];
        System.arraycopy(textTable[target], 0, lines, 0, textTable[target].length);
        lines[lines.length - 1] = "";
        textTable[target] = lines;
    }
}
