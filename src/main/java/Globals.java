/**
 * Values shared by classes that have no reference to the game canvas. GameScreen.init fills them
 * before any Slot exists.
 */
public final class Globals
{
    public static GameScreen instance;  // the game canvas; resources are loaded through its class
    /**
     * Canvas size in full screen mode.
     */
    public static int screenWidth;
    public static int screenHeight;
}
