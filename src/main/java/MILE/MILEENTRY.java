package MILE;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MILEENTRY extends MIDlet {

    static MILEENTRY midlet;

    protected void startApp() {
        midlet = this;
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
