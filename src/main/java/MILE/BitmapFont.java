package MILE;

// a loaded font (GameCanvas.loadFontFile) and the text alignment of drawText
final class BitmapFont {

    // 0 left, 1 centre, 2 right, 3 justify
    static int alignment = 0;

    // the glyph picture
    Sprite picture;

    // 0 proportional, 1 fixed width
    int layout;

    // glyph height
    int height;

    // the characters the font holds
    String characters;

    // proportional glyphs: x, y and width of each character in the picture
    byte[] glyphX;
    /**
     * Bytes are signed in Java, so a value over 127 reads as negative unless it is masked with
     * 0xFF.
     */
    byte[] glyphY;
    byte[] glyphWidth;

    // extra width per character, may be null
    byte[] extraWidth;

    // fixed glyph width
    int fixedWidth;

    // line width to justify to
    int lineWidth;

    // width of a character the font lacks
    int missingWidth;

    // letter spacing
    int spacing;

    // justification: extra width per space, the remainder, the space that takes the remainder
    int spaceWidth;
    int spaceRemainder;
    int spaceCount;
}
