package MILE;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class MILEENTRY extends MIDlet {

    static MILEENTRY midlet;

    protected void startApp() {
        midlet = this;
        // MicroEmulator calls showNotify before it makes a screen current, and GameCanvas.showNotify
        // repaints at once: something must be current before the canvas
        Display.getDisplay(this).setCurrent(new Form(""));
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
        GameCanvas.instance.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void exitApp() {
        midlet.notifyDestroyed();
    }
}
