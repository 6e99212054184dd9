import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteImage
{
    private Image   image;
    private int     offsetX;
    private int     offsetY;
    public int      width;
    public int      height;
    private int     anchorX;
    private int     anchorY;


    public SpriteImage()
    {
    }

    /**
     * Zero draws normally; any other value draws mirrored.
     */
    public final void drawFlipped(Graphics graphics, int x, int y, int flipped)
    {
        if(flipped == 0)
        {
            drawTransformed(graphics, x, y, 1);
            return;
        } else
        {
            drawTransformed(graphics, x, y, 2);
            return;
        }
    }

    /**
     * Transform 1 is normal, 2 mirrors about the anchor, 0 flips, 90 and 270 rotate; other values
     * draw nothing.
     */
    public final void drawTransformed(Graphics graphics, int x, int y, int transform)
    {
        x -= anchorX;
        y -= anchorY;

        // The clip limits drawing to one frame, and the negative offsets shift the sheet so that
        // frame lands inside it.
        switch (transform)
        {
            case 1:
                graphics.setClip(x, y, width, height);
                DirectUtils.getDirectGraphics(graphics).drawImage(image, ((x - offsetX)), y - offsetY, Graphics.TOP | Graphics.LEFT, 0);
            break;

            case 2:
                // Reflects the frame about the anchor: x=50, anchorX=5, width=16 gives a clip from
                // 39 to 55 instead of 45 to 61.
                x = x + ((anchorX << 1) - width) - 1;
                graphics.setClip(x + 1, y, width, height);
                // The right-edge anchor places the flipped frame.
                DirectUtils.getDirectGraphics(graphics).drawImage(image, ((x + offsetX) + width), y - offsetY, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
                break;

            case 0:
                x     = x + width - 1;
                graphics.setClip(x + 1, y, width, height);
                DirectUtils.getDirectGraphics(graphics).drawImage(image, (x + offsetX) + width, y - offsetY, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
                break;

            case 90:
                // Rotated frames swap width and height in the clip.
                graphics.setClip(x, y, height, width);
                DirectUtils.getDirectGraphics(graphics).drawImage(image, (x + offsetY) + height, y - offsetX, Graphics.TOP | Graphics.RIGHT, DirectGraphics.ROTATE_270);
                break;

            case 270:
                graphics.setClip(x, y, height, width);
                DirectUtils.getDirectGraphics(graphics).drawImage(image, x - offsetY, (y + offsetX) + width, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.ROTATE_90);
                break;

        }
        // The clip is always reset to a fixed 128x128 area, whatever it was before the call.
        graphics.setClip(0, 0, 128, 128);
    }

    public final void drawMirrored(Graphics graphics, int x, int y)
    {
        drawTransformed(graphics, x, y, 2);
    }

    public final void drawNormal(Graphics graphics, int x, int y)
    {
        drawTransformed(graphics, x, y, 1);
    }

    public static final SpriteImage create(Image image, int offsetX, int offsetY, int width, int height, int anchorX, int anchorY)
    {
        SpriteImage spriteimage;
        (spriteimage = new SpriteImage()).image = image;
        spriteimage.offsetX = offsetX;
        spriteimage.offsetY = offsetY;
        spriteimage.width = width;
        spriteimage.height = height;
        spriteimage.anchorX = anchorX;
        spriteimage.anchorY = anchorY;
        return spriteimage;
    }
}
