/*
 * Runs the game's frame loop on its own thread and provides the static drawing, input, save, sound
 * and bitmap-font helpers that GameMenu calls. run() calls GameMenu.init once, then on each timed
 * tick samples the keys and repaints synchronously; paint stores the Graphics and passes control
 * to GameMenu.paint, whose drawing goes through the helpers here, shifted by offsetX/offsetY and
 * cut to the clip window. Key events set bits in keyBits, and updateKeys turns them into held and
 * newly-pressed masks once per frame. Saving and loading hand a data stream to GameMenu over a
 * single record. The text helpers read the shared textBuffer, which loadSprite and loadFontFile
 * overwrite, so text must be placed there after any such load.
 */
package MILE;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Created when the class loads, which also runs the constructor and so creates a GameMenu;
     * run() reassigns it to the running canvas.
     */
    static GameCanvas instance = new GameCanvas();

    /**
     * Non-null once start() has launched the loop; it is never cleared, so the loop can be started
     * only once.
     */
    private volatile Thread thread = null;

    /**
     * Checked only between frame batches; once true, run() leaves its loop and calls
     * MILEENTRY.exitApp.
     */
    static boolean quit = false;

    /**
     * Reset to false at the start of each outer pass; the inner loop keeps producing frames until
     * it becomes true.
     */
    static boolean frameReady = false;

    /**
     * Target frame rate: at 15 a frame is drawn once more than 1000 / 15 = 66 ms have passed since
     * the last one.
     */
    static int fps = 15;

    /**
     * Shared scratch text: file names are built here while loading, and measureText/drawText draw
     * whatever it holds.
     */
    static StringBuffer textBuffer = new StringBuffer(256);

    static int frameCount = 0;

    /**
     * The Graphics from the current paint call; the drawing helpers use it, so they belong inside
     * GameMenu.paint.
     */
    static Graphics graphics;

    /**
     * Running estimate of image memory at 2 bytes per pixel per loaded frame, raised by loadSprite
     * and lowered by unloadSprite.
     */
    static int imageBytes = 0;

    /**
     * Clip window in screen pixels; left/top are inclusive and right/bottom exclusive, matching
     * the 176 x 208 defaults.
     */
    static int clipLeft = 0;

    static int clipTop = 0;

    static int clipRight = 176;

    static int clipBottom = 208;

    /**
     * Added to every coordinate the drawing helpers receive, after clipping has been set up
     * against the window.
     */
    static int offsetX = 0;

    static int offsetY = 0;

    /**
     * Fixed-point factor with 8 fraction bits: 256 draws at 1:1 and 128 at half size in
     * drawSpriteTransformed.
     */
    static int scale = 0;

    static int originX = 0;

    static int originY = 0;

    static int viewWidth = 176;

    static int viewHeight = 208;

    static int scrollX = 0;

    static int scrollY = 0;

    static int pivotX = 0;

    static int spriteX = 0;

    static int spriteY = 0;

    /**
     * Raw held-key mask, changed at any time by key events; bit 0x1..0x40 are the negative codes
     * -1..-7, 0x1000..0x100000 digits 1..9, 0x200000 is 0, 0x400000 star, 0x800000 pound.
     */
    static int keyBits;
    static int keysPrev;
    /**
     * Copy of keyBits taken once per frame so every part of a frame sees the same keys.
     */
    static int keysSampled;
    /**
     * Keys that are down in this frame's sample but were up in the previous one.
     */
    static int keysPressed;

    /**
     * Record read by loadState and written by saveState; -1 makes saveState delete the whole store
     * and then write record 1.
     */
    static int recordId = 1;

    static boolean soundEnabled = true;

    static SoundPlayer currentTrack = null;

    public GameCanvas() {
        new GameMenu();
    }

    public final void start()
    {
        if(thread != null)
        {
            return;
        }

        thread = new Thread(this);
        thread.start();
    }

    protected final void showNotify()
    {
        // The argument 2 here and 1 in hideNotify are the only difference between the two
        // visibility callbacks.
        GameMenu.onExit(2);
    }

    protected final void hideNotify()
    {
        GameMenu.onExit(1);
        // Drops all key state so keys held when the canvas was hidden do not carry over as held.
        clearKeys();
    }

    public final void run()
    {
        long nextTime = 0L;
        // Rebinds the static instance to the canvas actually running, which flush and openResource
        // use.
        instance = this;
        GameMenu.init();
        long time = 0L;

        while(!quit)
        {
            frameReady = false;

            while(!frameReady)
            {
                time = System.currentTimeMillis();
                // Busy-waits with no sleep; a frame runs only once strictly more than 1000 / fps
                // ms have passed.
                if(time - nextTime > 1000 / fps)
                {
                    // Keys are sampled before painting so the frame drawn sees this tick's input.
                    updateKeys();
                    nextTime = time;
                    this.repaint();
                    // Blocks until paint has finished, so frames never overlap and each tick is
                    // one complete frame.
                    this.serviceRepaints();
                    Thread.yield();
                    frameCount++;
                }
            }
        }

        MILEENTRY.exitApp();
    }
    protected final void paint(Graphics g) {
        graphics = g;
        GameMenu.paint();
    }

    static final int abs(int n) {
        if(n < 0)
        {
            n = -n;
        }
        return n;
    }

    /**
     * Stores the view size, origin, pivot and scale for drawSpriteTransformed; viewX and viewY are
     * not stored.
     */
    static final void setViewport(int viewX, int viewY, int viewW, int viewH, int scrollXIn, int scrollYIn, int pivotXIn, int scaleIn) {
        scale = scaleIn;
        viewWidth = viewW;
        viewHeight = viewH;
        originX = scrollXIn;
        originY = scrollYIn;
        pivotX = pivotXIn;
    }

    static final void drawSpriteTransformed(Sprite s, int x, int y, int w, int h, int flags, int anim, int imgFlags) {
        // Scales the world position then shifts it: with originX 10, x 100, scale 128 and scrollX
        // 0, spriteX = 10 + 50 = 60. Width and height are passed unscaled.
        spriteX = originX + (x * scale >> 8) - scrollX;
        spriteY = originY + (y * scale >> 8) - scrollY;
        // flags, anim and imgFlags are passed on as drawSpriteClipped's srcX, srcY and mode.
        drawSpriteClipped(s, spriteX, spriteY, w, h, flags, anim, imgFlags);
    }

    /**
     * Loads name.png into frame 0 and the _flipped, _flippedvert and _flippedboth variants into
     * frames 1..3, indexed to match drawSpriteClipped's mode bits.
     */
    static final Sprite loadSprite(String name) {
        Sprite sprite = new Sprite();
        try
        {
            sprite.frames = new Image[4];
            textBuffer.setLength(0);
            textBuffer.append(name);
            textBuffer.append(".png");
            sprite.frames[0] = Image.createImage(textBuffer.toString());

            sprite.width = sprite.frames[0].getWidth();
            sprite.height = sprite.frames[0].getHeight();
            imageBytes += sprite.width * sprite.height * 2;
            textBuffer.setLength(0);
            textBuffer.append(name);
            textBuffer.append("_flipped.png");
            sprite.frames[1] = Image.createImage(textBuffer.toString());

            imageBytes += sprite.width * sprite.height * 2;
            textBuffer.setLength(0);
            textBuffer.append(name);
            textBuffer.append("_flippedvert.png");
            sprite.frames[2] = Image.createImage(textBuffer.toString());

            imageBytes += sprite.width * sprite.height * 2;
            textBuffer.setLength(0);
            textBuffer.append(name);
            textBuffer.append("_flippedboth.png");
            sprite.frames[3] = Image.createImage(textBuffer.toString());

            imageBytes += sprite.width * sprite.height * 2;
        }
        catch(Exception e)
        {
            // If only a later variant failed, the sprite is kept with that frame and the ones
            // after it null; drawSpriteClipped then flips frame 0 at run time instead.
            if(sprite.frames[0] == null)
            {
                return null;
            }
        }
        return sprite;
    }

    /**
     * Subtracts 2 bytes per pixel for each frame actually loaded, mirroring loadSprite, and
     * returns null so a caller can write s = unloadSprite(s).
     */
    static final Sprite unloadSprite(Sprite s) {
        if(s == null)
        {
            return s;
        }
        if(s.frames != null)
        {
            for(int i = 0; i < s.frames.length; i++)
            {
                if(s.frames[i] != null)
                {
                    imageBytes -= s.width * s.height * 2;
                }
            }
            s.frames = null;
        }
        return null;
    }

    /**
     * Draws the drawW x drawH area starting at (srcX, srcY) in the sprite at screen point (x, y)
     * plus offset; mode bit 1 flips horizontally and bit 2 vertically.
     */
    static final void drawSpriteClipped(Sprite s, int x, int y, int drawW, int drawH, int srcX, int srcY, int mode) {

        int dx = srcX;
        int dy = srcY;
        int dw = drawW;
        int dh = drawH;
        int clip = 1;
        int cx = x + offsetX;
        int cy = y + offsetY;

        if(s == null)
        {
            return;
        }

        if(s.frames == null)
        {
            return;
        }
        // No transform by default
        int transform = 0;
        if((mode & 1) == 1)
        {
            transform = DirectGraphics.FLIP_HORIZONTAL;
            // Mirrors the source area so the same region is shown after flipping: width 64, srcX
            // 16, dw 8 gives dx = 64 - 16 - 8 = 40.
            dx = s.width - dx - dw;
        }
        if((mode & 2) == 2)
        {
            transform |= DirectGraphics.FLIP_VERTICAL;
            dy = s.height - dy - dh;
        }
        // Skip drawing unless at least one corner lies inside the clip area
        if(cx >= clipLeft && cx < clipRight && cy >= clipTop && cy < clipBottom)
        {
            clip = 0;
        }
        if(cx + dw >= clipLeft && cx + dw < clipRight && cy + dh >= clipTop && cy + dh < clipBottom)
        {
            clip = 0;
        }
        if(cx >= clipLeft && cx < clipRight && cy + dh >= clipTop && cy + dh < clipBottom)
        {
            clip = 0;
        }
        if(cx + dw >= clipLeft && cx + dw < clipRight && cy >= clipTop && cy < clipBottom)
        {
            clip = 0;
        }
        if(clip == 1)
        {
            return;
        }
        // Trims the destination to the window: cx -5, dw 20 with clipLeft 0 gives clipX 0 and
        // clipW 15; widths that go negative are held at 0.
        int clipX = cx;
        int clipY = cy;
        int clipW = dw;
        int clipH = dh;
        if(clipX < clipLeft)
        {
            clipW -= abs(clipX - clipLeft);
            clipX = clipLeft;
        }
        if(clipY < clipTop)
        {
            clipH -= abs(clipY - clipTop);
            clipY = clipTop;
        }
        if(clipX + clipW >= clipRight)
        {
            clipW = clipRight - clipX;
        }
        if(clipW < 0)
        {
            clipW = 0;
        }
        if(clipY + clipH >= clipBottom)
        {
            clipH = clipBottom - clipY;
        }
        if(clipH < 0)
        {
            clipH = 0;
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
        // clipRect intersects with the rectangle just set, so the clip stays exactly this
        // rectangle.
        graphics.clipRect(clipX, clipY, clipW, clipH);
        if(transform != 0)
        {
            // Mode is used directly as the frame index, so 1, 2 and 3 pick the pre-flipped images;
            // when that image is absent, frame 0 is flipped through Nokia's DirectGraphics.
            if(s.frames[mode] == null)
            {
                DirectUtils.getDirectGraphics(graphics).drawImage(s.frames[0], cx - dx, cy - dy, Graphics.TOP | Graphics.LEFT, transform);
            }
            else
            {
                // The image is placed at (cx - dx, cy - dy) so source pixel (dx, dy) lands on (cx,
                // cy) and the clip exposes only the requested area.
                graphics.drawImage(s.frames[mode], cx - dx, cy - dy, Graphics.TOP | Graphics.LEFT);
            }
        }
        else
        {
            graphics.drawImage(s.frames[0], cx - dx, cy - dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the whole of frame 0 at (x, y) plus offset, clipped to the window, with no corner test
     * and no flipping.
     */
    static final void drawSprite(Sprite s, int x, int y) {

        if(s == null)
        {
            return;
        }

        if(s.frames == null)
        {
            return;
        }

        int cx = x + offsetX;
        int cy = y + offsetY;
        int dx = cx;
        int dy = cy;
        int dw = s.width;
        int dh = s.height;

        if(dx < clipLeft)
        {
            dw -= abs(dx - clipLeft);
            dx = clipLeft;
        }
        if(dy < clipTop)
        {
            dh -= abs(dy - clipTop);
            dy = clipTop;
        }
        if(dx + dw >= clipRight)
        {
            dw = clipRight - dx;
        }
        if(dw < 0)
        {
            dw = 0;
        }
        if(dy + dh >= clipBottom)
        {
            dh = clipBottom - dy;
        }
        if(dh < 0)
        {
            dh = 0;
        }
        graphics.setClip(dx, dy, dw, dh);
        graphics.clipRect(dx, dy, dw, dh);
        graphics.drawImage(s.frames[0], cx, cy, Graphics.TOP | Graphics.LEFT);
    }

    static final void drawLine(int x1, int y1, int x2, int y2, int color) {
        int lx1 = x1 + offsetX;
        int ly1 = y1 + offsetY;
        int lx2 = x2 + offsetX;
        int ly2 = y2 + offsetY;
        // Lines use the whole clip window as their clip since they have no bounding box computed
        // here.
        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        graphics.clipRect(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        graphics.setColor(color);
        graphics.drawLine(lx1, ly1, lx2, ly2);
    }

    /**
     * Clips like fillRect, then draws the outline inside the clip set here.
     */
    static final void drawRectOutline(int x, int y, int w, int h, int color) {
        int cx = x + offsetX;
        int cy = y + offsetY;
        int dx = cx;
        int dy = cy;
        int dw = w;
        int dh = h;

        if(dx < clipLeft)
        {
            dw -= abs(dx - clipLeft);
            dx = clipLeft;
        }
        if(dy < clipTop)
        {
            dh -= abs(dy - clipTop);
            dy = clipTop;
        }
        if(dx + dw >= clipRight)
        {
            dw = clipRight - dx;
        }
        if(dw < 0)
        {
            dw = 0;
        }
        if(dy + dh >= clipBottom)
        {
            dh = clipBottom - dy;
        }
        if(dh < 0)
        {
            dh = 0;
        }
        graphics.setClip(dx, dy, dw, dh);
        graphics.setColor(color);
        // MIDP drawRect covers width + 1 pixels, so w - 1 and h - 1 make the outline exactly w by
        // h.
        graphics.drawRect(cx, cy, w - 1, h - 1);
    }

    static final void fillRect(int x, int y, int w, int h, int color) {
        int cx = x + offsetX;
        int cy = y + offsetY;
        int dx = cx;
        int dy = cy;
        int dw = w;
        int dh = h;

        if(dx < clipLeft)
        {
            dw -= abs(dx - clipLeft);
            dx = clipLeft;
        }
        if(dy < clipTop)
        {
            dh -= abs(dy - clipTop);
            dy = clipTop;
        }
        if(dx + dw >= clipRight)
        {
            dw = clipRight - dx;
        }
        if(dw < 0)
        {
            dw = 0;
        }
        if(dy + dh >= clipBottom)
        {
            dh = clipBottom - dy;
        }
        if(dh < 0)
        {
            dh = 0;
        }
        graphics.setClip(dx, dy, dw, dh);
        graphics.clipRect(dx, dy, dw, dh);
        graphics.setColor(color);
        graphics.fillRect(cx, cy, w, h);
    }

    /**
     * Forces an immediate synchronous repaint outside the timed loop.
     */
    static final void flush() {
        instance.repaint();
        instance.serviceRepaints();
        Thread.yield();
    }

    static final void updateKeys() {
        keysPrev = keysSampled;
        keysSampled = keyBits;
        // New presses are bits set now and clear before: prev 0x10, now 0x30 gives keysPressed
        // 0x20.
        keysPressed = keysSampled & (keysPrev ^ 0xFFFFFFFF);
    }

    static final void clearKeys() {
        keysPrev = keysSampled = keysPressed = keyBits = 0;
    }

    protected final void keyPressed(int keyCode) {

        // FullCanvas reports the navigation and soft keys as negative codes; unknown codes are
        // ignored.
        switch(keyCode)
        {
        case -7:
            keyBits |= 0x40;
            return;

        case -6:
            keyBits |= 0x20;
            return;

        case -5:
            keyBits |= 0x10;
            return;

        case -4:
            keyBits |= 8;
            return;

        case -3:
            keyBits |= 4;
            return;

        case -2:
            keyBits |= 2;
            return;

        case -1:
            keyBits |= 1;
            return;

        case Canvas.KEY_POUND:
            keyBits |= 0x800000;
            return;

        case Canvas.KEY_STAR:
            keyBits |= 0x400000;
            return;

        case Canvas.KEY_NUM0:
            keyBits |= 0x200000;
            return;

        case Canvas.KEY_NUM1:
            keyBits |= 0x1000;
            return;

        case Canvas.KEY_NUM2:
            keyBits |= 0x2000;
            return;

        case Canvas.KEY_NUM3:
            keyBits |= 0x4000;
            return;

        case Canvas.KEY_NUM4:
            keyBits |= 0x8000;
            return;

        case Canvas.KEY_NUM5:
            keyBits |= 0x10000;
            return;

        case Canvas.KEY_NUM6:
            keyBits |= 0x20000;
            return;

        case Canvas.KEY_NUM7:
            keyBits |= 0x40000;
            return;

        case Canvas.KEY_NUM8:
            keyBits |= 0x80000;
            return;

        case Canvas.KEY_NUM9:
            keyBits |= 0x100000;
            return;

        default:
            break;
        }
    }

    /**
     * Clears the same bit keyPressed set for each code, leaving other held keys alone.
     */
    protected final void keyReleased(int keyCode) {

        switch(keyCode)
        {
        case -7:
            keyBits &= ~0x40;
            return;

        case -6:
            keyBits &= ~0x20;
            return;

        case -5:
            keyBits &= ~0x10;
            return;

        case -4:
            keyBits &= ~8;
            return;

        case -3:
            keyBits &= ~4;
            return;

        case -2:
            keyBits &= ~2;
            return;

        case -1:
            keyBits &= ~1;
            return;

        case Canvas.KEY_POUND:
            keyBits &= ~0x800000;
            return;

        case Canvas.KEY_STAR:
            keyBits &= ~0x400000;
            return;

        case Canvas.KEY_NUM0:
            keyBits &= ~0x200000;
            return;

        case Canvas.KEY_NUM1:
            keyBits &= ~0x1000;
            return;

        case Canvas.KEY_NUM2:
            keyBits &= ~0x2000;
            return;

        case Canvas.KEY_NUM3:
            keyBits &= ~0x4000;
            return;

        case Canvas.KEY_NUM4:
            keyBits &= ~0x8000;
            return;

        case Canvas.KEY_NUM5:
            keyBits &= ~0x10000;
            return;

        case Canvas.KEY_NUM6:
            keyBits &= ~0x20000;
            return;

        case Canvas.KEY_NUM7:
            keyBits &= ~0x40000;
            return;

        case Canvas.KEY_NUM8:
            keyBits &= ~0x80000;
            return;

        case Canvas.KEY_NUM9:
            keyBits &= ~0x100000;
            return;

        default:
            return;
        }
    }

    /**
     * Path is resolved relative to this class; a missing resource yields null.
     */
    static final InputStream openResource(String name) {
        return instance.getClass().getResourceAsStream(name);
    }

    /**
     * The argument is not used.
     */
    static final void collectGarbage(String dummy) {
        System.gc();
    }

    static final boolean loadState(String file) {
        RecordStore stateStore = null;
        try
        {
            // Opens without creating, so a missing store throws and is ignored, leaving the game
            // state untouched.
            stateStore = RecordStore.openRecordStore(file, false);

            // The record count and free space are queried but their results are not used.
            stateStore.getNumRecords();
            stateStore.getSizeAvailable();

            byte[] data = stateStore.getRecord(recordId);
            if(data != null)
            {
                try
                {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                    // GameMenu.load reads the record's bytes in whatever order GameMenu.save wrote
                    // them.
                    GameMenu.load(input);
                    input.close();
                }
                catch(IOException e) {}
            }
        }
        catch(Exception e) {}
        if(stateStore != null)
        {
            try
            {
                stateStore.closeRecordStore();
            }
            catch(RecordStoreException e) {}
        }
        // Returns true in every path, whether or not a record was read.
        return true;
    }

    static final boolean saveState(String file) {
        RecordStore stateStore = null;
        DataOutputStream output = null;
        ByteArrayOutputStream byteOutput = null;
        byte[] data = null;
        if(recordId == -1)
        {
            try
            {
                RecordStore.deleteRecordStore(file);
            }
            catch(RecordStoreException e) {}
        }
        try
        {
            try
            {
                // The state is serialized before the store is opened; an IOException becomes a
                // RecordStoreException that skips the write and still returns true.
                byteOutput = new ByteArrayOutputStream();
                output = new DataOutputStream(byteOutput);
                GameMenu.save(output);
                data = byteOutput.toByteArray();
                output.close();
            }
            catch(IOException e)
            {
                throw new RecordStoreException();
            }
            try
            {
                stateStore = RecordStore.openRecordStore(file, true);
            }
            catch(RecordStoreException e)
            {
                // Failure to open or create the store is the only path that returns false.
                return false;
            }

            int id = recordId;
            if(recordId == -1)
            {
                id = 1;
            }

            try
            {
                stateStore.setRecord(id, data, 0, data.length);
            }
            catch(RecordStoreException e)
            {
                // setRecord fails when the record id does not exist; addRecord then appends, and
                // in a new store the first id assigned is 1.
                stateStore.addRecord(data, 0, data.length);
            }
        }
        catch(RecordStoreException e)
        {

        }
        finally
        {
            if(stateStore != null)
            {
                try
                {
                    stateStore.closeRecordStore();
                }
                catch(RecordStoreException e) {}
            }
        }
        return true;
    }

    /**
     * Returns null when the player fails to load, so callers can pass the result straight to
     * playTrack, which rejects null.
     */
    static final SoundPlayer openPlayer(String name) {
        SoundPlayer player = new SoundPlayer();
        player.fileName = name;
        if(!player.load())
        {
            return null;
        }
        return player;
    }

    static final boolean playTrack(SoundPlayer player, int loop) {
        if(!soundEnabled)
        {
            return false;
        }
        if(player == null)
        {
            return false;
        }
        if(currentTrack != null)
        {
            // Only one track plays at a time; the current one is stopped before switching.
            currentTrack.stop();
        }
        // Recorded as current even if playing then fails.
        currentTrack = player;
        boolean played = player.play(loop, 255);
        // When mediaError is 1 the player is closed, reloaded and played once more; any further
        // failure is returned as false.
        if(!played && player.mediaError == 1)
        {
            player.close();
            player.load();
            played = player.play(loop, 255);
        }
        return played;
    }

    /**
     * Clears currentTrack even when the player stopped is not the current one.
     */
    static final boolean stopTrack(SoundPlayer player) {
        if(player == null)
        {
            return false;
        }
        player.stop();
        currentTrack = null;
        return true;
    }

    static final BitmapFont loadFont(String name) {
        return loadFontFile(name, name);
    }

    /**
     * Builds a font from the image baseName.png and the metrics file fontName.fnt; any read error
     * is printed and the partly filled font is still returned.
     */
    static final BitmapFont loadFontFile(String baseName, String fontName) {
        int pad = 0;
        int i = 0;
        DataInputStream input = null;
        BitmapFont font = new BitmapFont();
        font.picture = loadSprite(baseName);
        try
        {
            input = new DataInputStream(openResource(fontName + ".fnt"));
            // Header bytes: character count, layout flag (1 gives per-glyph layout 0, anything
            // else fixed-width layout 1) and glyph height, then one byte per character.
            int chars = input.readUnsignedByte();
            font.layout = input.readUnsignedByte() == 1 ? 0 : 1;
            font.height = input.readUnsignedByte();
            textBuffer.setLength(0);
            for(int j = 0; j < chars; j++)
            {
                textBuffer.append((char) input.readUnsignedByte());
            }
            font.characters = textBuffer.toString();
            if(font.layout == 0)
            {
                font.glyphWidth = new byte[chars];
                font.glyphX = new byte[chars];
                font.glyphY = new byte[chars];
                // read may return fewer bytes than asked, so each table is read in a loop until
                // full or end of stream; the three tables follow in x, y, width order.
                do
                {
                    pad = input.read(font.glyphX, i, font.glyphX.length - i);
                    i += pad;
                }
                while(pad != -1 && i < font.glyphX.length);

                i = 0;
                do
                {
                    pad = input.read(font.glyphY, i, font.glyphY.length - i);
                    i += pad;
                }
                while(pad != -1 && i < font.glyphY.length);

                i = 0;
                do
                {
                    pad = input.read(font.glyphWidth, i, font.glyphWidth.length - i);
                    i += pad;
                }
                while(pad != -1 && i < font.glyphWidth.length);
            }
            else
            {
                // Fixed-width fonts store just one width byte after the character list.
                font.fixedWidth = input.readUnsignedByte();
            }
            input.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return font;
    }

    /**
     * Counts spaces in the given buffer; drawText calls it with textBuffer to justify a line.
     */
    static final int countSpaces(StringBuffer buffer) {
        int count = 0;
        for(int i = buffer.length() - 1; i >= 0; i--)
        {
            if(buffer.charAt(i) == ' ')
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Sums the width of textBuffer: each character adds its glyph width (plus extraWidth if set)
     * and spacing, then one trailing spacing is removed. Glyph widths 5 and 6 with spacing 1 give
     * 12; empty text gives -spacing.
     */
    static final int measureText(BitmapFont font) {
        int width = 0;
        for(int i = textBuffer.length() - 1; i >= 0; i--)
        {
            char letter = textBuffer.charAt(i);
            int index;
            // Characters not in the font, including a space if it is not listed, count
            // missingWidth.
            if((index = font.characters.indexOf(letter)) == -1)
            {
                width += font.missingWidth;
            }
            else if(font.layout == 0)
            {
                width += font.glyphWidth[index];
                if(font.extraWidth != null)
                {
                    width += font.extraWidth[index];
                }
            }
            else
            {
                width += font.fixedWidth;
            }
            width += font.spacing;
        }
        width -= font.spacing;
        return width;
    }

    /**
     * Draws textBuffer at (x, y) and returns its measured width; BitmapFont.alignment 1 centres on
     * x, 2 ends at x and 3 justifies to lineWidth.
     */
    static final int drawText(BitmapFont font, int x, int y) {
        if(font == null)
        {
            return 0;
        }

        int w = font.fixedWidth;
        int i = 0;
        int sx = 0;
        int sy = 0;
        int spaces = 0;
        int len = measureText(font);
        if(BitmapFont.alignment != 0)
        {
            int width = len;
            if(BitmapFont.alignment == 1)
            {
                // Centring moves x left by half the width: width 40 starts the text 20 pixels left
                // of x.
                x -= width >> 1;
            }
            else if(BitmapFont.alignment == 2)
            {
                x -= width;
            }
        }
        if(BitmapFont.alignment == 3)
        {
            // Spread the leftover width over the spaces of the text
            int diff;
            font.spaceWidth = 0;
            font.spaceRemainder = 0;
            // Justified text spreads lineWidth - len over the spaces: 100 - 90 with 3 spaces gives
            // spaceWidth 3 and spaceRemainder 1, the remainder added after the third space.
            if((diff = font.lineWidth - len) > 0 && countSpaces(textBuffer) > 0)
            {
                font.spaceWidth = diff / countSpaces(textBuffer);
                font.spaceRemainder = diff % countSpaces(textBuffer);
                font.spaceCount = countSpaces(textBuffer);
            }
        }
        else
        {
            font.spaceWidth = 0;
            font.spaceRemainder = 0;
        }
        for(i = 0; i < textBuffer.length(); i++)
        {
            char letter = textBuffer.charAt(i);
            int index = 0;
            sy = 0;
            // Every character missing from the font, space or not, advances by missingWidth +
            // spacing plus spaceWidth and counts toward spaceCount; only non-spaces get the red
            // box.
            if((index = font.characters.indexOf(letter)) == -1)
            {
                if(letter != ' ')
                {
                    fillRect(x, y, font.missingWidth + font.spacing, font.height, 0xFFFF0000);  // RED
                }
                x += font.missingWidth + font.spacing;
                spaces++;
                x += font.spaceWidth;
                if(spaces == font.spaceCount)
                {
                    x += font.spaceRemainder;
                }
                continue;
            }
            if(font.layout == 0)
            {
                // Per-glyph table bytes are masked to read as 0..255, so glyph positions up to 255
                // pixels work.
                int mask = 0xFF;
                w = font.glyphWidth[index];
                sx = font.glyphX[index] & mask;
                sy = font.glyphY[index] & mask;
            }
            else if((sx = index * w) >= font.picture.width)
            {
                // Fixed-width glyphs sit in rows across the picture: w 8, picture width 64, index
                // 10 gives sx 80, so sy = 1 * height and sx = 16.
                sy = sx / font.picture.width * font.height;
                sx %= font.picture.width;
            }
            drawSpriteClipped(font.picture, x, y, w, font.height, sx, sy, 0);
            if(font.layout == 0)
            {
                x += font.glyphWidth[index] + font.spacing;
                if(font.extraWidth != null)
                {
                    x += font.extraWidth[index];
                }
                continue;
            }
            x += font.fixedWidth + font.spacing;
        }
        return len;
    }
}
