package MILE;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

// starts MicroEmulator with no window and plays the game frame by frame, as GameCanvas.run does
public class Host extends MIDlet {

    static Image screen;

    static void boot() {
        Headless.main(new String[] { "--usesystemclassloader", "MILE.Host" });
        screen = Image.createImage(176, 208);
        GameMenu.init();
    }

    static void frame() {
        GameCanvas.updateKeys();
        GameCanvas.graphics = screen.getGraphics();
        GameMenu.paint();
        GameCanvas.frameCount++;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        frame();
        GameCanvas.instance.keyReleased(keyCode);
        frame();
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
