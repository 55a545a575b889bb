import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A small sprite engine. Frames are regions of the images "/0.png" (the sprite sheet) and
 * "/1.png" (the board); animations are lists of frames, each shown for the same number of ticks.
 *
 * Both are read from a plain text table, one entry a line; blank lines and lines that start with
 * '#' are skipped, numbers are separated by single spaces:
 *   f id image x y width height       a frame: the source rectangle in images[image]
 *   a id ticks frame frame ...        an animation: each frame is shown for ticks ticks
 */
public final class GameGraphics
{
    /** Advanced by the game once per 90 ms, modulo 1000; animations count from a start tick. */
    public static int tick;
    /**
     * images[0] is the sprite sheet and images[1] the board; loadResource fills both.
     */
    public static Image[] images = new Image[2];
    /** frames[id] = {image, x, y, width, height}; anims[id] = {ticks, frame, frame, ...}. */
    static final int[][] frames = new int[256][];
    /**
     * Ids in the table must stay below 256 for frames and below 64 for animations.
     */
    static final int[][] anims  = new int[64][];

    /** Read the frame and animation table "/" + name and load images 0 and 1. */
    public static void loadResource(final String name) throws Exception
    {
        final InputStream in = GameGraphics.class.getResourceAsStream("/" + name);
        final StringBuffer text = new StringBuffer();
        int c;
        // Each byte becomes one char, so the table must be single-byte text.
        while ( (c = in.read()) != -1 )
        {
            text.append((char) c);
        }
        in.close();
        final String table = text.toString();
        int pos = 0;
        while ( pos < table.length() )
        {
            // Lines end at '\n' only; the trim below also drops a trailing '\r'.
            int end = table.indexOf('\n', pos);
            if ( end < 0 )
            {
                end = table.length();
            }
            final String line = table.substring(pos, end).trim();
            // On the last line without a newline, pos passes the length and the loop ends.
            pos = end + 1;
            if ( line.length() == 0 || line.charAt(0) == '#' )
            {
                continue;
            }
            // The leading letter is dropped and the first number is the id. For example, "f 3 0 16
            // 0 8 8" stores frames[3] = {0, 16, 0, 8, 8}.
            final int[] values = numbers(line.substring(1).trim());
            final int[] entry = new int[values.length - 1];
            System.arraycopy(values, 1, entry, 0, entry.length);
            // Any letter other than 'f' stores an animation.
            if ( line.charAt(0) == 'f' )
            {
                frames[values[0]] = entry;
            }
            else
            {
                anims[values[0]] = entry;
            }
        }
        for ( int i = 0; i < images.length; i++ )
        {
            images[i] = Image.createImage("/" + i + ".png");
        }
    }

    /**
     * Splits on single spaces. Two spaces in a row give an empty piece, which parseInt rejects
     * with NumberFormatException.
     */
    private static int[] numbers(final String line)
    {
        // The line length is an upper bound on the count of numbers.
        final int[] found = new int[line.length()];
        int count = 0;
        int pos = 0;
        while ( pos < line.length() )
        {
            int end = line.indexOf(' ', pos);
            if ( end < 0 )
            {
                end = line.length();
            }
            found[count++] = Integer.parseInt(line.substring(pos, end));
            pos = end + 1;
        }
        final int[] values = new int[count];
        System.arraycopy(found, 0, values, 0, count);
        return values;
    }

    /** Draw a frame with the given anchor, clipped to clip {x, y, width, height}. */
    public static void drawFrame(final Graphics g, final int frame, final int x, final int y, final int anchor, final int[] clip, final boolean flip)
    {
        // The id must be one the table defined; other entries are null.
        final int[] f = frames[frame];
        // The clip is set on every call, so the caller's clip is replaced.
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        g.drawRegion(images[f[0]], f[1], f[2], f[3], f[4], flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
    }

    public static void drawGlyph(final Graphics g, final int frame, final int x, final int y, final int anchor, final int[] clip, final boolean flip)
    {
        drawFrame(g, frame, x, y, anchor, clip, flip);
    }

    /** Draw a frame with its top left corner at (x, y). */
    public static void drawClipped(final Graphics g, final int frame, final int x, final int y, final boolean flip, final int[] clip)
    {
        drawFrame(g, frame, x, y, Graphics.TOP | Graphics.LEFT, clip, flip);
    }

    /** Draw an animation begun at tick start, centred on (x, y), looping. */
    public static void drawFrame(final Graphics g, final int anim, final int x, final int y, final int start, final boolean flip, final int[] clip)
    {
        drawFrame(g, anim, x, y, start, 1, flip, clip);
    }

    public static void drawSprite(final Graphics g, final int anim, final int x, final int y, final int start, final boolean flip, final int[] clip)
    {
        drawFrame(g, anim, x, y, start, 1, flip, clip);
    }

    /** Draw an animation begun at tick start: mode 1 loops, mode 2 holds the last frame. */
    public static void drawFrame(final Graphics g, final int anim, final int x, final int y, final int start, final int mode, final boolean flip, final int[] clip)
    {
        final int[] a = anims[anim];
        final int count = a.length - 1;
        // For example, with 3 ticks a frame, 4 frames and 14 ticks elapsed, step is 4. Mode 1
        // shows frame 0 and mode 2 shows frame 3.
        int step = elapsed(start) / a[0];
        // count excludes a[0], which holds the ticks.
        step = mode == 1 ? step % count : Math.min(step, count - 1);
        drawFrame(g, a[1 + step], x, y, Graphics.HCENTER | Graphics.VCENTER, clip, flip);
    }

    /** True once the animation begun at tick start has played through; never for mode 1. */
    public static boolean isEffectDone(final int anim, final int start, final int mode)
    {
        // Done once elapsed reaches ticks times frames, for example 3 * 4 = 12.
        return mode != 1 && elapsed(start) >= anims[anim][0] * (anims[anim].length - 1);
    }

    public static boolean isReady(final int anim, final int start)
    {
        return isEffectDone(anim, start, 2);
    }

    private static int elapsed(final int start)
    {
        // Adding 1000 keeps the result positive across the wrap; start 998 at tick 2 gives 4.
        // Spans of 1000 ticks or more wrap back to small values.
        return (tick - start + 1000) % 1000;
    }
}
