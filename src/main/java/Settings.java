/** Player options, toggled from the menu. */
public final class Settings
{
    /**
     * Read where sound plays; the tests show that off means no sound starts.
     */
    public static boolean soundOn   = true;
    public static boolean vibrateOn = true;
}
