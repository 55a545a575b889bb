/*
 * Runs the game's screens on one full-screen canvas and leaves the board itself to a subclass.
 * init sizes the screen, reads the saved level and best score, queues the load steps and shows the
 * loading screen. The loading screen's paint runs one step per call through handleAction, then
 * switches to the menu. keyPressed turns key codes into indices and routes them by screen: on the
 * game screen it only raises a flag in keys, and elsewhere it edits menu options or starts play.
 * play calls startLevel, shows the game screen and starts a thread that repaints every 50 ms;
 * showing any other screen ends that thread by clearing loop.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's full-screen canvas: key flags, the frame thread, the loading screen, the menu, the
 * result screens, the level table and the saved record. The game itself is painted by the
 * subclass in paintGame.
 */
public abstract class GameScreen extends Canvas implements Runnable
{
    /** Indices into keys; keys[0] is up. */
    public static final int leftKey   = 1;
    public static final int rightKey  = 2;
    public static final int downKey   = 3;
    public static final int selectKey = 4;
    public static final int pauseKey  = 5;   // right soft key
    public static final int backKey   = 6;   // left soft key

    /** Screens of showScreen besides the menu (0) and the result screens 18 to 21. */
    public static final int LOADING = 1;
    /**
     * keyPressed stores key flags, and paint hands over to paintGame, only while screen equals
     * GAME; it is also the only screen that keeps the frame thread.
     */
    public static final int GAME    = 2;

    /**
     * The record store that init reads record 1 from and saveRecord writes through nextLevel.
     */
    private static final String RECORD = "qlines.save";
    /**
     * The order matches menuKey's item numbers 0 to 6 and paint's values array; the trailing
     * spaces separate a label from the value that paint appends.
     */
    private static final String[] MENU = {"Free play", "Level ", "Difficulty ", "Special cells ", "Sound ", "Vibrate ", "Exit"};

    /** Per level: line length, special chance %, forced status (0: any), time limit s (0: none), target score. */
    public static final int[][] levelConfigs = {
        {4,  0, 0,   0,  30}, {4, 10, 1,   0,  40}, {4, 10, 2,   0,  50}, {4, 15, 3,   0,  60}, {4, 15, 4,   0,  70},
        {4, 20, 5,   0,  80}, {4, 20, 1, 240,  60}, {5,  0, 0,   0,  45}, {5, 10, 1,   0,  60}, {5, 10, 2,   0,  75},
        {5, 15, 3,   0,  90}, {5, 15, 4,   0, 105}, {5, 20, 5,   0, 120}, {5, 20, 2, 300,  90}, {6,  0, 0,   0,  63},
        {6, 10, 1,   0,  84}, {6, 10, 2,   0, 105}, {6, 15, 3,   0, 126}, {6, 15, 4,   0, 147}, {6, 20, 5,   0, 168},
        {6, 20, 3, 420, 126}, {7, 10, 0,   0,  84}, {7, 15, 3,   0, 112}, {7, 20, 0,   0, 140}, {7, 20, 4, 600, 140}};

    public static int unlockedLevel = 0;   // highest playable level
    public static int lastLevel     = 0;   // the level that the menu shows and screens 19 and 20 play
    public static int spawnChance   = 0;   // percent of new cells with a special status; -1: none
    public static int difficulty    = 0;   // 0..3; free play's line length is difficulty + 4
    /**
     * Raised only in saveRecord and read back by init, so it holds the highest score saved so far.
     */
    public static long bestScore    = 0L;

    public final boolean[] keys = new boolean[7];
    public int width;
    public int height;
    /**
     * Whole-screen clip in the {x, y, width, height} form that GameGraphics.drawFrame takes.
     */
    public int[] screenClip;
    /**
     * Load step ids, handed to handleAction in order; init fills it with 0 to steps - 1.
     */
    public int[] loadQueue;
    /** Load steps run so far; -1 once loading is over. */
    public int loadedCount;
    /**
     * 0 is the menu, then LOADING, GAME, or a result screen 18 to 21; keyPressed and paint both
     * switch on it.
     */
    public int screen;
    int menuItem;
    /**
     * Volatile because stopLoop and startLoop write it from other threads while run reads it.
     */
    private volatile Thread loop;

    public abstract void paintGame(Graphics g);
    /**
     * Called by the loading screen once with each entry of loadQueue.
     */
    public abstract void handleAction(int action);
    /**
     * play passes the level index, or -42 from the menu's free play item.
     */
    public abstract void startLevel(int levelIndex);
    public abstract void pauseGame();
    public abstract void resumeGame();

    /** Full screen, sizes, the saved record, then the loading screen with steps 0..steps-1. */
    public final void init(final int steps)
    {
        // Full screen first, so getWidth and getHeight below give the whole display.
        this.setFullScreenMode(true);
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.screenClip = new int[] {0, 0, this.width, this.height};
        // Filled here so that Banner can size its clip from Globals without a canvas reference.
        Globals.instance = this;
        Globals.screenWidth = this.width;
        Globals.screenHeight = this.height;
        // A missing store or record throws, the exception is swallowed, and any field not yet read
        // keeps the value it had.
        try
        {
            final RecordStore rs = RecordStore.openRecordStore(RECORD, false);
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            unlockedLevel = in.readInt();
            bestScore = in.readLong();
            rs.closeRecordStore();
        }
        catch (final Exception x) {}
        lastLevel = unlockedLevel;
        // With steps = 4 the queue is {0, 1, 2, 3}, run over four loading paints.
        this.loadQueue = new int[steps];
        for ( int i = 0; i < steps; i++ )
        {
            this.loadQueue[i] = i;
        }
        // Reset so that a second init loads anew; the -1 left by the last load would index the
        // queue out of range.
        this.loadedCount = 0;
        this.showScreen(LOADING);
    }

    /** Write unlockedLevel and the best score into the record store name. */
    public final void saveRecord(final String name)
    {
        // The larger value is kept: with a best of 50, a score of 57 saves 57 and a score of 1
        // keeps 50.
        if ( LinesGame.score > bestScore )
        {
            bestScore = LinesGame.score;
        }
        try
        {
            // An int, then a long: the order init reads them in.
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(unlockedLevel);
            out.writeLong(bestScore);
            final byte[] data = bytes.toByteArray();
            final RecordStore rs = RecordStore.openRecordStore(name, true);
            // A new store gets its first record with id 1; later saves overwrite record 1, the one
            // init reads.
            if ( rs.getNumRecords() == 0 )
            {
                rs.addRecord(data, 0, data.length);
            }
            else
            {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (final Exception x) {}
    }

    /** After a won level raised unlockedLevel: play it next, and keep the unlock. */
    public final void nextLevel()
    {
        // The menu and screen 19's select play lastLevel, so it moves to the new unlock before
        // saving.
        lastLevel = unlockedLevel;
        this.saveRecord(RECORD);
    }

    /** The screen to paint next. Only the game screen keeps the frame thread. */
    public final void showScreen(final int id)
    {
        this.screen = id;
        // The loading screen drives itself with its own repaint calls instead of this thread.
        if ( id != GAME )
        {
            this.stopLoop();
        }
        this.repaint();
    }

    public final void startLoop()
    {
        // At most one thread runs: a call while one is running does nothing.
        if ( this.loop == null )
        {
            this.loop = new Thread(this);
            this.loop.start();
        }
    }

    public final void stopLoop()
    {
        // run sees the change on its next check and returns; the thread is not interrupted, so one
        // more frame may still be painted.
        this.loop = null;
    }

    /** The frame thread: a repaint every 50 ms until stopLoop. */
    public final void run()
    {
        final Thread me = Thread.currentThread();
        // Comparing with its own thread lets an old thread end even after stopLoop and startLoop
        // have installed a new one.
        while ( this.loop == me )
        {
            this.repaint();
            this.serviceRepaints();
            try
            {
                Thread.sleep(50L);
            }
            catch (final InterruptedException x) {}
        }
    }

    private void play(final int level)
    {
        // startLevel comes first, so the first paintGame sees the new level; showScreen(GAME)
        // keeps any running thread, and startLoop starts one only if none runs.
        this.startLevel(level);
        this.showScreen(GAME);
        this.startLoop();
    }

    protected void keyPressed(final int keyCode)
    {
        // -1 stands for no mapped key; the soft keys -6 and -7 are matched as raw codes before
        // getGameAction.
        int key = -1;
        if ( keyCode == -6 )
        {
            key = backKey;
        }
        else if ( keyCode == -7 )
        {
            key = pauseKey;
        }
        else
        {
            switch ( this.getGameAction(keyCode) )
            {
                case UP:    key = 0;         break;
                case LEFT:  key = leftKey;   break;
                case RIGHT: key = rightKey;  break;
                case DOWN:  key = downKey;   break;
                case FIRE:  key = selectKey; break;
                default:    break;
            }
        }
        switch ( this.screen )
        {
            case GAME:
                // Unmapped keys are dropped; a mapped key only sets its flag, which is left for
                // the game code to read.
                if ( key >= 0 )
                {
                    this.keys[key] = true;
                }
                break;
            case 0:
                // menuKey also receives -1 for unmapped keys, and that value matches none of its
                // branches.
                this.menuKey(key);
                break;
            case 19:
            case 20:
                // Select replays lastLevel, the level that screen 19 names; back returns to the
                // menu.
                if ( key == selectKey )
                {
                    this.play(lastLevel);
                }
                else if ( key == backKey )
                {
                    this.showScreen(0);
                }
                break;
            case 18:
            case 21:
                // Any key, mapped or not, returns to the menu.
                this.showScreen(0);
                break;
            default:
                break;
        }
        this.repaint();
    }

    private void menuKey(final int key)
    {
        // +1 for right, -1 for left, 0 for any other key.
        final int step = key == rightKey ? 1 : key == leftKey ? -1 : 0;
        if ( key == 0 || key == downKey )
        {
            // Adding MENU.length - 1 steps back by one with wrap: up from item 0 goes to 6, and
            // down from 6 goes back to 0.
            this.menuItem = (this.menuItem + (key == 0 ? MENU.length - 1 : 1)) % MENU.length;
        }
        else if ( this.menuItem == 1 && step != 0 )
        {
            // Clamped to 0..unlockedLevel: with both at 3, right keeps 3 and left gives 2.
            lastLevel = Math.max(0, Math.min(unlockedLevel, lastLevel + step));
        }
        else if ( this.menuItem == 2 && (step != 0 || key == selectKey) )
        {
            // Right or select adds 1 and left adds 3, which is minus 1 mod 4, so left from 0 gives
            // 3; select on item 2 stops here and never reaches the switch below.
            difficulty = (difficulty + (step < 0 ? 3 : 1)) % 4;
        }
        else if ( key == selectKey )
        {
            switch ( this.menuItem )
            {
                case 0: this.play(-42); break;
                case 1: this.play(lastLevel); break;
                // The menu only switches between -1 (no special cells) and 0.
                case 3: spawnChance = spawnChance == -1 ? 0 : -1; break;
                case 4: Settings.soundOn = !Settings.soundOn; break;
                case 5: Settings.vibrateOn = !Settings.vibrateOn; break;
                case 6:
                    // destroyApp releases the sound players before the MIDlet reports itself
                    // destroyed.
                    Mid.ins.destroyApp(true);
                    Mid.ins.notifyDestroyed();
                    break;
                default: break;
            }
        }
    }

    private static String onOff(final boolean on)
    {
        return on ? "on" : "off";
    }

    protected void paint(final Graphics g)
    {
        if ( this.screen == GAME )
        {
            this.paintGame(g);
            return;
        }
        g.setClip(0, 0, this.width, this.height);
        g.setColor(0x102040);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(0xFFFFFF);
        final int anchor = Graphics.TOP | Graphics.HCENTER;
        final int x = this.width / 2;
        switch ( this.screen )
        {
            case LOADING:
                // One load step a frame; the next frame is asked for until all have run.
                this.handleAction(this.loadQueue[this.loadedCount++]);
                g.drawString("Loading", x, this.height / 2 - 20, anchor);
                g.drawRect(10, this.height / 2, this.width - 21, 8);
                // The bar's width follows progress: on a 176 px screen with 4 steps, one step done
                // gives 156 * 1 / 4 = 39 px.
                g.fillRect(10, this.height / 2, (this.width - 20) * this.loadedCount / this.loadQueue.length, 8);
                if ( this.loadedCount == this.loadQueue.length )
                {
                    this.loadedCount = -1;
                    this.showScreen(0);
                }
                else
                {
                    // No frame thread runs on this screen, so this request is what brings the next
                    // step.
                    this.repaint();
                }
                break;
            case 0:
                // One value per MENU entry; free play and exit show none, and spawnChance -1 shows
                // off.
                final String[] values = {"", "" + lastLevel, "" + difficulty, onOff(spawnChance != -1),
                                         onOff(Settings.soundOn), onOff(Settings.vibrateOn), ""};
                for ( int i = 0; i < MENU.length; i++ )
                {
                    g.setColor(i == this.menuItem ? 0xFFFF00 : 0xFFFFFF);
                    final String label = MENU[i] + values[i];
                    // Arrows mark the selected level or difficulty, the two items that left and
                    // right change; rows are 24 px apart from y = 30.
                    g.drawString(i == this.menuItem && (i == 1 || i == 2) ? "< " + label + " >" : label, x, 30 + i * 24, anchor);
                }
                break;
            case 18:
                g.drawString("Game over", x, 40, anchor);
                g.drawString("Score " + LinesGame.score, x, 80, anchor);
                g.drawString("Best " + bestScore, x, 110, anchor);
                break;
            case 19:
                g.drawString("Level done", x, 40, anchor);
                g.drawString("Select: level " + lastLevel, x, 80, anchor);
                g.drawString("Back: menu", x, 110, anchor);
                break;
            case 20:
                g.drawString("Level lost", x, 40, anchor);
                g.drawString("Select: try again", x, 80, anchor);
                g.drawString("Back: menu", x, 110, anchor);
                break;
            case 21:
                g.drawString("All levels done", x, 40, anchor);
                g.drawString("Score " + LinesGame.score, x, 80, anchor);
                break;
            default:
                break;
        }
    }
}
