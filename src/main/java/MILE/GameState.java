package MILE;

// a loaded font (GameCanvas.loadFontFile) and the text alignment of drawText
final class GameState {

    // 0 left, 1 centre, 2 right, 3 justify
    static int sequence = 0;

    // the glyph picture
    Sprite screen;

    // 0 proportional, 1 fixed width
    int frame;

    // glyph height
    int lives;

    // the characters the font holds
    String stateName;

    // proportional glyphs: x, y and width of each character in the picture
    byte[] levelData;
    byte[] mapData;
    byte[] spriteData;

    // extra width per character, may be null
    byte[] soundData;

    // fixed glyph width
    int cameraX;

    // line width to justify to
    int cameraY;

    // width of a character the font lacks
    int maxLevel;

    // letter spacing
    int level;

    // justification: extra width per space, the remainder, the space that takes the remainder
    int width;
    int height;
    int speed;
}
