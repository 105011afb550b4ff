package MILE;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

// starts MicroEmulator with no window and plays the game frame by frame, as GameCanvas.run does
public class Host extends MIDlet {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Image screen;

    static void boot() {
        Headless.main(new String[] { "--usesystemclassloader", "MILE.Host" });
        // 176 x 208 is the screen the data tables assume, as in the splash and menu frames.
        screen = Image.createImage(176, 208);
        GameMenu.init();
    }

    static void frame() {
        GameCanvas.updateKeys();
        // Each frame takes a fresh Graphics, so a clip set by the last paint does not carry over.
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
        // One frame with the key held and one after release, so updateKeys sees a single press.
        GameCanvas.instance.keyReleased(keyCode);
        frame();
    }

    // plays frames until the condition holds; false when it never did
    static boolean until(BooleanSupplier condition, int maxFrames) {
        for (int i = 0; i < maxFrames && !condition.getAsBoolean(); i++) {
            frame();
        }
        // The condition is checked once more, so one met on the last frame still counts.
        return condition.getAsBoolean();
    }

    static boolean untilState(int state) {
        // 1000 frames bound the wait, so a state never reached fails the test instead of hanging.
        return until(() -> GameMenu.currentState == state, 1000);
    }

    // the first start: language grid, splash, logo, sound question (sound on), main menu
    static void toMainMenu() {
        boot();
        press(FIRE);
        // Splash and logo pass by themselves, and state 3 is the sound question.
        untilState(3);
        press(DOWN);
        press(FIRE);
    }

    // from the main menu: PLAY, the case intro, the case, then the countdown
    static void startCase(int index) {
        press(FIRE);
        press(FIRE);
        for (int i = 0; i < index; i++) {
            press(RIGHT);
        }
        press(FIRE);
        // 60 frames bound the wait for the start countdown.
        until(() -> GameMenu.countdown <= 0, 60);
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
