import javax.microedition.lcdui.Graphics;

/** A filled, bordered box with a frame at its centre. */
public final class Banner
{
    /** Draw the box margin px larger than the frame on each side, centred on (x, y). */
    public static void drawBanner(final Graphics g, final int frame, final int x, final int y, final int margin)
    {
        // The clip is reset to the whole screen first, so a clip left by an earlier draw cannot
        // cut the box.
        final int[] clip = {0, 0, Globals.screenWidth, Globals.screenHeight};
        // For example, a 60 by 20 frame with margin 4 gives a 68 by 28 box.
        final int width = GameGraphics.frames[frame][3] + 2 * margin;
        final int height = GameGraphics.frames[frame][4] + 2 * margin;
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        g.setColor(0xFFFFFF);
        g.fillRect(x - width / 2, y - height / 2, width, height);
        g.setColor(0x000000);
        // drawRect covers one pixel more than its size, so width - 1 keeps the border inside the
        // filled area.
        g.drawRect(x - width / 2, y - height / 2, width - 1, height - 1);
        GameGraphics.drawFrame(g, frame, x, y, Graphics.HCENTER | Graphics.VCENTER, clip, false);
    }
}
