/*
 * Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry serves.
 * Only the drawImage that SpriteImage calls, with the manipulations it passes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    /** Mirrors the image left to right. */
    int FLIP_HORIZONTAL = 0x2000;
    /** Rotates the image 90 degrees counter-clockwise. */
    int ROTATE_90 = 90;
    /** Rotates the image 270 degrees counter-clockwise. */
    int ROTATE_270 = 270;

    /** Draws the image turned by manipulation (0 or one of the constants), anchored at x, y. */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
