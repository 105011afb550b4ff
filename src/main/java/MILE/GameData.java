package MILE;

// the tables the game indexes
final class GameData {

    // pictures and fonts; for 5, 8, 9 and 15 the case digit replaces char 4, 5, 2 and 4
    static final String[] imagePaths = {
        "/logo", "/menu", "/flags", "/hud", "/cases", "/enm0", "/small", "/large", "/tile0", "/o0",
        "/splash", null, null, "/digits", null, "/rid0", null, null, "/small", "/large"
    };

    // 0 music, 1 obstacle hit, 2 shot, 3 enemy hit, 4 finish
    static final String[] soundPaths = { "/music.mid", "/hit.mid", "/shot.mid", "/enemy.mid", "/finish.mid" };

    // { srcX, srcY, w, h, sprite index, offX, offY, flip }
    static final short[][] spriteFrames = {
        null,
        null,
        { 0, 0, 120, 36, 0, 0, 0, 0 },          // 2 logo
        { 0, 0, 120, 36, 0, 0, 4, 0 },          // 3 logo above the menus
        { 0, 0, 176, 208, 10, 0, 0, 0 },        // 4 splash
        { 0, 0, 176, 36, 4, 0, 0, 0 },          // 5 header, then one row per case
        { 0, 180, 24, 24, 4, 0, 6, 0 },         // 6 lock
        { 0, 0, 176, 208, 1, 0, 0, 0 },         // 7 menu background
        { 0, 0, 160, 160, 16, 0, 0, 0 },        // 8 block background: no picture, the case's colour
        { 0, 48, 8, 8, 3, 4, 0, 0 },            // 9 bullet, eight frames; ammo in the HUD
        { 0, 56, 8, 8, 3, 0, 0, 0 },            // 10 dust, four frames
        { 0, 0, 32, 45, 15, 0, 0, 0 },          // 11 rider, one row of 45 per step of the turn
        { 32, 0, 32, 16, 15, 0, 0, 0 },         // 12 shadow in a jump
        { 0, 0, 32, 32, 9, 0, 0, 0 },           // 13 ramp
        { 32, 0, 32, 32, 9, 0, 0, 0 },          // 14 ramp
        { 64, 0, 32, 32, 9, 0, 0, 0 },          // 15 ramp
        { 96, 0, 32, 32, 9, 0, 0, 0 },          // 16 ramp
        { 128, 0, 32, 32, 9, 0, 0, 0 },         // 17 obstacle
        { 0, 64, 64, 32, 9, 0, 0, 0 },          // 18 obstacle over two cells
        { 160, 0, 32, 32, 9, 0, 0, 0 },         // 19 obstacle
        { 192, 0, 32, 32, 9, 0, 0, 0 },         // 20 obstacle
        { 224, 0, 32, 32, 9, 0, 0, 0 },         // 21 obstacle
        { 0, 32, 32, 32, 9, 0, 0, 0 },          // 22 obstacle
        { 64, 32, 32, 32, 9, 0, 0, 0 },         // 23 drawn above the rest
        { 32, 32, 32, 32, 9, 0, 0, 0 },         // 24 obstacle
        { 96, 32, 32, 32, 9, 0, 0, 0 },         // 25 ammo
        { 128, 32, 32, 32, 9, 0, 0, 0 },        // 26 bonus
        { 160, 32, 32, 32, 9, 0, 0, 0 },        // 27 life
        { 192, 32, 32, 32, 9, 0, 0, 0 },        // 28
        { 224, 32, 32, 32, 9, 0, 0, 0 },        // 29
        { 64, 64, 32, 32, 9, 0, 0, 0 },         // 30
        { 96, 64, 32, 32, 9, 0, 0, 0 },         // 31 bomb
        { 128, 64, 16, 16, 9, 150, 40, 0 },     // 32 bomb in the HUD
        { 160, 64, 32, 32, 9, 0, 0, 0 },        // 33 clock
        { 192, 64, 16, 16, 9, 0, 0, 0 },        // 34 clock in the HUD
        { 0, 96, 64, 32, 9, 0, 0, 0 },          // 35 obstacle over two cells, two frames
        { 0, 0, 32, 32, 5, 0, 0, 0 },           // 36 enemy, then its frame when it shoots
        { 0, 32, 32, 32, 5, 0, 0, 0 },          // 37 enemy
        { 0, 40, 8, 8, 3, 28, 4, 0 },           // 38 - 44 one per life
        { 0, 40, 8, 8, 3, 38, 4, 0 },
        { 0, 40, 8, 8, 3, 48, 4, 0 },
        { 0, 40, 8, 8, 3, 58, 4, 0 },
        { 0, 40, 8, 8, 3, 68, 4, 0 },
        { 0, 40, 8, 8, 3, 78, 4, 0 },
        { 0, 40, 8, 8, 3, 88, 4, 0 },
        { 160, 30, 24, 24, 0, 0, 0, 0 },        // 45 junction box: centre x, top, w, h
        { 0, 64, 8, 8, 3, 8, 0, 0 },            // 46 - 49 turn arrows: up, right, down, left
        { 8, 64, 8, 8, 3, 16, 8, 0 },
        { 16, 64, 8, 8, 3, 8, 16, 0 },
        { 8, 64, 8, 8, 3, 0, 8, 1 },
        { 0, 80, 32, 32, 3, 0, 0, 0 },          // 50 - 53 start countdown
        { 32, 80, 32, 32, 3, 0, 0, 0 },
        { 64, 80, 32, 32, 3, 0, 0, 0 },
        { 96, 80, 32, 32, 3, 0, 0, 0 },
        { 0, 24, 72, 16, 3, 4, 0, 0 },          // 54 lives bar
        { 0, 0, 24, 24, 3, 0, 0, 0 },           // 55 case badge, one per case
        { 0, 112, 16, 16, 3, -16, -16, 0 },     // 56 corner
        { 0, 0, 32, 24, 2, 0, 0, 0 },           // 57 language flags
        { 0, 128, 24, 12, 3, 12, 6, 0 },        // 58 floating bonus
        { 24, 128, 24, 12, 3, 12, 6, 0 },       // 59 floating life
        { 48, 128, 24, 12, 3, 12, 6, 0 },       // 60 floating ammo
        { 0, 72, 8, 8, 3, 8, 0, 0 },            // 61 - 64 exits: up, right, down, left
        { 8, 72, 8, 8, 3, 16, 8, 0 },
        { 0, 72, 8, 8, 3, 8, 16, 2 },
        { 8, 72, 8, 8, 3, 0, 8, 1 },
        { 0, 140, 48, 16, 3, 4, 20, 0 },        // 65 time is up
        { 0, 156, 48, 16, 3, 4, 20, 0 }         // 66 time runs short
    };

    // the images loadResources loads for flags 1, 2, 4 and 8
    static final byte[][] imageGroups = { { 0, 2, 10 }, { 1 }, { 3 }, { 4 } };

    // { x, y, w, h }: 0 help and about, 1 name entry, 2 high scores, 3 case texts, 5 results,
    // 6 settings and reset, 7 exit
    static final short[][] clipRects = {
        { 12, 36, 152, 140 },
        { 20, 60, 136, 80 },
        { 24, 62, 128, 124 },
        { 14, 84, 148, 100 },
        null,
        { 12, 44, 152, 140 },
        { 20, 88, 136, 84 },
        { 20, 88, 136, 84 }
    };

    // level and tiles of each case
    static final int[][] caseFiles = { { 0, 0 }, { 1, 1 }, { 2, 2 }, { 3, 3 } };

    // fill colour of each case
    static final int[] caseColours = { 0x3A5F0B, 0x5A5A5A, 0x9C7A3C, 0x2E4A6B };

    // multi-tap letters of keys 1 - 9, 0, * and #
    static final short[][] multiTapLetters = {
        { '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' }, { 'G', 'H', 'I', '4' },
        { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' },
        { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' }, { ' ', '0' }, {}, {}
    };

    // 32 steps a full turn, 1.0 = 32768
    static final int[] sineTable = {
        0, 6393, 12540, 18205, 23170, 27246, 30274, 32138, 32768, 32138, 30274, 27246, 23170, 18205, 12540, 6393,
        0, -6393, -12540, -18205, -23170, -27246, -30274, -32138, -32768, -32138, -30274, -27246, -23170, -18205, -12540, -6393
    };

    /**
     * Each cosine entry is the sine entry eight steps on, a quarter turn. For example,
     * cosineTable[0] equals sineTable[8], 32768, and cosineTable[8] equals sineTable[16], 0. Step
     * 4 is an eighth of a turn, and 23170 / 32768 is about 0.7071. An angle must be wrapped into 0
     * - 31, for example with & 31, before it indexes either table, because index 32 throws. To
     * scale a value by an entry, multiply and shift right by 15, so 100 * 23170 >> 15 gives 70.
     * The entries reach 32768, which is one past the largest short, so both tables are int arrays.
     * That product overflows int once the other factor passes 65535, because 65536 * 32768 is
     * 2^31.
     */
    static final int[] cosineTable = {
        32768, 32138, 30274, 27246, 23170, 18205, 12540, 6393, 0, -6393, -12540, -18205, -23170, -27246, -30274, -32138,
        -32768, -32138, -30274, -27246, -23170, -18205, -12540, -6393, 0, 6393, 12540, 18205, 23170, 27246, 30274, 32138
    };
}
