import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the game on the first start and pauses and resumes it afterwards. */
public final class Mid extends MIDlet
{
    public static Mid ins;
    private LinesGame game;

    public Mid()
    {
        // Set at construction so the menu's Exit can reach the MIDlet.
        ins = this;
    }

    protected void startApp()
    {
        // startApp also runs on every resume; the game is created only on the first.
        if ( this.game == null )
        {
            this.game = new LinesGame();
            Display.getDisplay(this).setCurrent(this.game);
        }
        else
        {
            this.game.resumeGame();
        }
    }

    protected void pauseApp()
    {
        this.game.pauseGame();
    }

    protected void destroyApp(final boolean unconditional)
    {
        // Frees the sound players.
        SoundPlayer.releaseAll();
    }
}
