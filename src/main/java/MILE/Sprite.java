/*
 * Holds one loaded image set: its pixel size and its frames.
 */
package MILE;

import javax.microedition.lcdui.Image;

public final class Sprite {

    int width;

    int height;

    Image[] frames;

}
