/*
 * Plays the real game through emulated key presses and checks its board, scores, saves and
 * screens. Each key goes through press, which posts it via the emulator's display access and then
 * waits until no flag in the game's keys is set. run executes a block on the event thread with
 * callSerially and rethrows its failure on the test thread, and until repeats such a check every
 * 10 ms. Board set-ups write LinesGame's static grid directly and reset score and selection; move
 * then steers the cursor and waits for state 0. One MIDlet, started once, serves every test, so
 * each test sets the options it needs itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Starts the real MIDlet under MicroEmulator without a window and plays it through its keys.
 * Keys, board set-ups and checks run on the emulator's event thread, between the game's frames.
 */
public class LinesGameTest
{
    /**
     * Shared by all tests; the MIDlet is started only once per run.
     */
    private static LinesGame game;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        if ( game == null )
        {
            // The tests read the game's static fields directly, so the MIDlet must be loaded by
            // this class's class loader; the record store is kept in memory.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Mid"});
            game = (LinesGame) Globals.instance;
        }
        // The loading screen runs one step per paint and then shows the menu, so this waits for
        // loading to end.
        until(() -> game.screen == 0);
    }

    // ---- the jobs

    @Test
    public void startLoadsTheTableAndImagesThenShowsTheMenu() throws Exception
    {
        assertSame(game, Display.getDisplay(Mid.ins).getCurrent());
        assertEquals(-1, game.loadedCount);
        // The emulated display size; the off-screen images below are made the same size.
        assertEquals(176, Globals.screenWidth);
        assertEquals(220, Globals.screenHeight);
        assertNotNull(GameGraphics.images[0]);
        assertNotNull(GameGraphics.images[1]);
        assertNotNull(GameGraphics.frames[0]);
    }

    @Test
    public void freePlayMovesCellsAlongFreePathsAndRemovesLines() throws Exception
    {
        // Difficulty 0 gives free play a line length of 0 + 4.
        freePlay();
        assertEquals(4, LinesGame.lineLength);
        assertEquals(5, count(false));
        assertEquals(3, count(true));
        // Kind 1 at (0, 0) and at x 0 to 2 on row 1; (9, 8) and (8, 9) are filled, which leaves
        // (9, 9) with no free neighbour.
        board("1.........",
              "111.......",
              "", "", "", "", "", "",
              ".........2",
              "........3.");
        move(0, 0, 5, 0);
        assertEquals(1, LinesGame.grid[5][0].kind);
        assertEquals(0, LinesGame.grid[0][0].kind);
        assertEquals(3, count(true));
        // (9, 9) is walled in: selecting it does nothing
        move(5, 0, 9, 9);
        assertEquals(0, LinesGame.grid[9][9].kind);
        // The failed target leaves the moved cell selected.
        assertEquals(5, LinesGame.selectedX);
        // (3, 1) completes four cells of kind 1 on row 1, which scores 10 and clears them.
        move(5, 0, 3, 1);
        assertEquals(10L, LinesGame.score);
        for ( int x = 0; x < 4; x++ )
        {
            assertEquals(0, LinesGame.grid[x][1].kind);
        }
        assertEquals(3, count(true));
        // a line that takes every cell leaves only pending ones; idling then must not freeze the game
        board("1.........", "111.......");
        // The only filled cells make this line, so removing it leaves the board with no placed
        // cell.
        move(0, 0, 3, 1);
        assertEquals(0, count(false));
        // Both times set to 0 put the last input and hint far in the past; ticking then checks the
        // tick still advances, and the empty run checks that the event thread still answers.
        run(() -> LinesGame.lastInputTime = LinesGame.lastHintTime = 0L);
        ticking(true);
        run(() -> {});
    }

    @Test
    public void specialCellsWidenTheRemoval() throws Exception
    {
        freePlay();
        // status 1: the row and the column of the cell
        board("", "", "", "", "", "111....1..", "", "", "1.....1...", "...1......");
        status(0, 5, 1);
        move(3, 9, 3, 5);
        // (0, 8) shares column 0 and (7, 5) shares row 5 with the status cell, while (6, 8) shares
        // neither and stays.
        assertEquals(0, LinesGame.grid[0][8].kind);
        assertEquals(0, LinesGame.grid[7][5].kind);
        assertEquals(1, LinesGame.grid[6][8].kind);
        // status 2: both diagonals of the cell
        board("", ".....1....", "", "", "", "111.......", "", "", "....1.1...", "...1......");
        status(1, 5, 2);
        move(3, 9, 3, 5);
        assertEquals(0, LinesGame.grid[5][1].kind);
        assertEquals(0, LinesGame.grid[4][8].kind);
        assertEquals(1, LinesGame.grid[6][8].kind);
        // status 3: stands for any kind
        board("", "", "", "", "", "121.......", "", "", "", "...1......");
        status(1, 5, 3);
        move(3, 9, 3, 5);
        assertEquals(10L, LinesGame.score);
        // status 4: recolours its neighbours, which then make a line of their own
        board("", "", "", "", "", "111..1....", "2221......");
        status(1, 5, 4);
        move(5, 5, 3, 5);
        for ( int x = 0; x < 4; x++ )
        {
            assertEquals(0, LinesGame.grid[x][5].kind);
            assertEquals(0, LinesGame.grid[x][6].kind);
        }
        // status 5: selecting it removes every cell of the kind it takes
        board("1.2.3.4.5.", "", "6........", "", "", ".....1....");
        status(5, 5, 5);
        cursor(5, 5);
        key(Canvas.FIRE);
        until(() -> LinesGame.state == 0);
        assertEquals(0, LinesGame.grid[5][5].kind);
        // Whichever kind is removed, exactly one of the six marked cells goes, so five stay.
        int kept = LinesGame.grid[0][2].kind == 6 ? 1 : 0;
        for ( int x = 0; x < 10; x += 2 )
        {
            kept += LinesGame.grid[x][0].kind == x / 2 + 1 ? 1 : 0;
        }
        assertEquals(5, kept);
    }

    @Test
    public void levelsFollowTheirConfigurationUnlockAndEnd() throws Exception
    {
        // Both values are set so that the menu's level item shows 6 and select plays it.
        run(() -> GameScreen.unlockedLevel = GameScreen.lastLevel = 6);
        menu(1);
        key(Canvas.FIRE);
        // Row 6 is {4, 20, 1, 240, 60}.
        final int[] config = GameScreen.levelConfigs[6];
        assertEquals(6, LinesGame.level);
        assertEquals(config[0], LinesGame.lineLength);
        assertEquals(config[1], GameScreen.spawnChance);
        assertEquals(config[2], LinesGame.forcedStatus);
        assertEquals(config[3], LinesGame.timeLimit);
        assertEquals(config[4], LinesGame.targetScore);
        // out of time: lost, and select plays the level again
        run(() -> LinesGame.startTime -= (config[3] + 1) * 1000L);
        until(() -> game.screen == 20);
        key(Canvas.FIRE);
        assertEquals(GameScreen.GAME, game.screen);
        assertEquals(6, LinesGame.level);
        // the target reached: won, level 7 unlocked and saved, and read back at the next start
        run(() -> LinesGame.score = LinesGame.targetScore);
        until(() -> game.screen == 19);
        assertEquals(7, GameScreen.unlockedLevel);
        assertEquals(7, GameScreen.lastLevel);
        assertEquals(7, savedRecord().readInt());
        // The field is cleared, then a new init with 4 load steps must read 7 back from the record
        // store.
        run(() -> GameScreen.unlockedLevel = 0);
        run(() -> game.init(4));
        until(() -> game.screen == 0);
        assertEquals(7, GameScreen.unlockedLevel);
        // the last level
        run(() -> GameScreen.unlockedLevel = GameScreen.lastLevel = 24);
        menu(1);
        key(Canvas.FIRE);
        run(() -> LinesGame.score = LinesGame.targetScore);
        until(() -> game.screen == 21);
        assertEquals(24, GameScreen.unlockedLevel);
        key(Canvas.FIRE);
        assertEquals(0, game.screen);
    }

    @Test
    public void aFullBoardEndsFreePlayAndKeepsTheBestScore() throws Exception
    {
        // 7 above the stored best, so the game over must raise it.
        final long best = GameScreen.bestScore + 7;
        fullBoard(best);
        until(() -> game.screen == 18);
        assertEquals(best, GameScreen.bestScore);
        final DataInputStream record = savedRecord();
        record.readInt();
        assertEquals(best, record.readLong());
        key(Canvas.FIRE);
        assertEquals(0, game.screen);
        // A score of 1 below the best must leave the best as it is.
        fullBoard(1L);
        until(() -> game.screen == 18);
        assertEquals(best, GameScreen.bestScore);
    }

    @Test
    public void pauseBackAndTheMidletsPauseAndResume() throws Exception
    {
        freePlay();
        // The raw right soft key code, which GameScreen maps to pauseKey.
        press(-7);
        assertFalse(LinesGame.running);
        // Painted off-screen at the display size, so the centre is (88, 110).
        final Image image = Image.createImage(176, 220);
        run(() -> game.paint(image.getGraphics()));
        // the banner: its border, and the caption frame, cut from the sprite sheet, at its centre
        final int[] rgb = new int[3];
        // Banner puts the box's left edge at x - width / 2, so 88 - 35 is where its black border
        // must fall.
        image.getRGB(rgb, 0, 1, 88 - 35, 110, 1, 1);
        image.getRGB(rgb, 1, 1, 88, 110, 1, 1);
        GameGraphics.images[0].getRGB(rgb, 2, 1, 0, 0, 1, 1);
        assertEquals(0x000000, rgb[0] & 0xFFFFFF);
        assertEquals(rgb[2], rgb[1]);
        press(-7);
        assertTrue(LinesGame.running);
        ticking(true);
        // Goes through Mid.pauseApp and startApp; since the game already exists, startApp resumes
        // it rather than making a new one.
        MIDletBridge.getMIDletAccess().pauseApp();
        ticking(false);
        MIDletBridge.getMIDletAccess().startApp();
        ticking(true);
        // The raw left soft key code, mapped to backKey.
        press(-6);
        assertEquals(0, game.screen);
    }

    @Test
    public void menuTogglesChangeWhatTheyName() throws Exception
    {
        menu(2);
        final int difficulty = GameScreen.difficulty;
        key(Canvas.FIRE);
        assertEquals((difficulty + 1) % 4, GameScreen.difficulty);
        // Free play's line length is difficulty + 4, so 6.
        run(() -> GameScreen.difficulty = 2);
        menu(0);
        key(Canvas.FIRE);
        assertEquals(6, LinesGame.lineLength);

        menu(3);
        // Select toggles between 0 and -1, so at most one press is needed.
        while ( GameScreen.spawnChance != -1 )
        {
            key(Canvas.FIRE);
        }
        menu(0);
        key(Canvas.FIRE);
        assertEquals(-1, GameScreen.spawnChance);
        // With spawnChance -1, no cell has a status, whether placed or pending.
        for ( int x = 0; x < 10; x++ )
        {
            for ( int y = 0; y < 10; y++ )
            {
                assertEquals(0, LinesGame.grid[x][y].status + LinesGame.grid[x][y].pendingStatus());
            }
        }

        // The proxy counts vibrate calls and passes every call on to the real device; finally puts
        // the real device back for the other tests.
        final Device device = DeviceFactory.getDevice();
        final int[] vibrations = {0};
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
            (proxy, method, args) -> {
                if ( method.getName().equals("vibrate") )
                {
                    vibrations[0]++;
                }
                return method.invoke(device, args);
            }));
        try
        {
            // The private player array is read by reflection; index 3 is the one checked after a
            // line.
            final Field field = SoundPlayer.class.getDeclaredField("midiPlayers");
            field.setAccessible(true);
            final Player lineSound = ((Player[]) field.get(null))[3];
            // Items 4 and 5 toggle sound and vibration, both on by default, so here both go off.
            for ( final int item : new int[] {4, 5} )
            {
                menu(item);
                key(Canvas.FIRE);
            }
            assertFalse(Settings.soundOn);
            assertFalse(Settings.vibrateOn);
            // Releasing the players first means no player is still started from earlier play.
            SoundPlayer.releaseAll();
            lineInFreePlay();
            assertNotEquals(Player.STARTED, lineSound.getState());
            assertEquals(0, vibrations[0]);
            // Both are toggled back on, so the next line must start the player and vibrate.
            for ( final int item : new int[] {4, 5} )
            {
                menu(item);
                key(Canvas.FIRE);
            }
            lineInFreePlay();
            assertEquals(Player.STARTED, lineSound.getState());
            assertTrue(vibrations[0] > 0);
        }
        finally
        {
            DeviceFactory.setDevice(device);
        }
    }

    // ---- the rules the jobs rest on

    @Test
    public void linesCountInFourDirectionsAndScoreTriangularly() throws Exception
    {
        freePlay();
        final String[][] boards = {
            {"", "", "111*"},                 // row
            {"..1", "..1", "..1", "..*"},     // column
            {"1", ".1", "..1", "...*"},       // diagonal
            {"...1", "..1", ".1", "*"},       // anti-diagonal
            {"", "", "11*11"},                // five cells
            {"", "", "111.*"}};               // an empty cell breaks the line
        // the target '*' is on each board's last row; the cell that moves there stands at (9, 9)
        final long[] scores = {10, 10, 10, 10, 15, 0};
        // Scores are triangular in the line length n, n * (n + 1) / 2: four cells give 10 and five
        // give 15; the last board has a gap at x 3, so nothing is removed.
        for ( int i = 0; i < boards.length; i++ )
        {
            final String[] rows = new String[10];
            Arrays.fill(rows, "");
            System.arraycopy(boards[i], 0, rows, 0, boards[i].length);
            // The moving cell at (9, 9); board also zeroes the score for each board.
            rows[9] = ".........1";
            board(rows);
            // The last row of board i, the one that holds '*'.
            final int y = boards[i].length - 1;
            move(9, 9, rows[y].indexOf('*'), y);
            assertEquals("board " + i, scores[i], LinesGame.score);
        }
    }

    @Test
    public void everyFrameThatTheCodeDrawsIsInTheTable()
    {
        final int[][] ranges = {{0, 0}, {5, 5}, {10, 27}, {42, 42}, {78, 83}, {101, 106}, {110, 130}, {132, 132}, {135, 137}};
        final Graphics g = Image.createImage(176, 220).getGraphics();
        final int[] clip = {0, 0, 176, 220};
        for ( final int[] range : ranges )
        {
            for ( int id = range[0]; id <= range[1]; id++ )
            {
                // drawFrame reads frames[id][0], so an id with no table entry would throw here.
                GameGraphics.drawFrame(g, id, 88, 110, Graphics.HCENTER | Graphics.VCENTER, clip, false);
            }
        }
        // Each frame id listed by animations 0 to 23 must have a table entry.
        for ( int anim = 0; anim <= 23; anim++ )
        {
            for ( int i = 1; i < GameGraphics.anims[anim].length; i++ )
            {
                assertNotNull("animation " + anim, GameGraphics.frames[GameGraphics.anims[anim][i]]);
            }
        }
    }

    @Test
    public void anAnimationIsDoneOnceItHasPlayedThrough() throws Exception
    {
        // Run on the event thread so that frames cannot change the tick between the steps; the
        // saved tick is put back at the end.
        run(() -> {
            final int saved = GameGraphics.tick;
            // Ticks per frame times the frame count: the ticks the animation needs to play
            // through.
            final int length = GameGraphics.anims[6][0] * (GameGraphics.anims[6].length - 1);
            // begun at tick 998: the count goes on past the wrap at 1000
            GameGraphics.tick = (998 + length - 1) % 1000;
            // Elapsed is (tick - start + 1000) % 1000; with a length of 6, tick 4 gives (4 - 998 +
            // 1000) % 1000 = 6, so one tick less is not yet done.
            assertFalse(GameGraphics.isReady(6, 998));
            GameGraphics.tick = (998 + length) % 1000;
            assertTrue(GameGraphics.isReady(6, 998));
            assertTrue(GameGraphics.isEffectDone(6, 998, 2));
            // Mode 1 loops and is never done.
            assertFalse(GameGraphics.isEffectDone(6, 998, 1));
            GameGraphics.tick = saved;
        });
    }

    // ---- helpers

    private static void run(final Runnable action) throws Exception
    {
        // A failure on the event thread would otherwise be lost, so it is carried back and
        // rethrown as an AssertionError.
        final Throwable[] failure = {null};
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(Mid.ins).callSerially(() -> {
            try
            {
                action.run();
            }
            catch (final Throwable t)
            {
                failure[0] = t;
            }
            done.countDown();
        });
        // The block must run within 10 s, or the test fails with "event thread".
        assertTrue("event thread", done.await(10, TimeUnit.SECONDS));
        if ( failure[0] != null )
        {
            throw new AssertionError(failure[0]);
        }
    }

    private static void until(final BooleanSupplier condition) throws Exception
    {
        final boolean[] met = {false};
        // At most 1000 checks 10 ms apart, each one run on the event thread between the game's
        // frames.
        for ( int i = 0; i < 1000 && !met[0]; i++ )
        {
            run(() -> met[0] = condition.getAsBoolean());
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", met[0]);
    }

    /** A key as the emulator hands it on, then wait until the game has taken it. */
    private static void press(final int keyCode) throws Exception
    {
        // Sent as the emulator would send a real key; the empty run waits until the event thread
        // has handled it.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        run(() -> {});
        // Only the game screen sets flags, so on other screens this returns at once.
        until(() -> {
            for ( final boolean held : game.keys )
            {
                if ( held )
                {
                    return false;
                }
            }
            return true;
        });
    }

    private static void key(final int gameAction) throws Exception
    {
        // getKeyCode gives a device code, which keyPressed maps back through getGameAction.
        press(game.getKeyCode(gameAction));
    }

    private static void menu(final int item) throws Exception
    {
        // showScreen keeps menuItem, so this steps down with wrap, at most six presses.
        run(() -> game.showScreen(0));
        while ( game.menuItem != item )
        {
            key(Canvas.DOWN);
        }
    }

    private static void freePlay() throws Exception
    {
        run(() -> {
            GameScreen.difficulty = 0;
            GameScreen.spawnChance = 0;
        });
        menu(0);
        key(Canvas.FIRE);
        assertEquals(GameScreen.GAME, game.screen);
    }

    /**
     * A known board: one string a row, a digit the kind, anything else empty; pending kinds 4, 5
     * and 6 at (9, 0), (9, 1) and (9, 2), as the game always has some.
     */
    private static void board(final String... rows) throws Exception
    {
        run(() -> {
            // Recounted below so the game's count of filled cells matches the new board.
            LinesGame.filledCount = 0;
            for ( int y = 0; y < 10; y++ )
            {
                for ( int x = 0; x < 10; x++ )
                {
                    // Missing rows and characters past a row's end count as empty.
                    final char c = y < rows.length && x < rows[y].length() ? rows[y].charAt(x) : '.';
                    final boolean filled = c >= '1' && c <= '6';
                    LinesGame.grid[x][y] = new Slot((short) (filled ? c - '0' : 0), (short) 0);
                    LinesGame.filledCount += filled ? 1 : 0;
                }
            }
            for ( int y = 0; y < 3; y++ )
            {
                LinesGame.grid[9][y].setPending((short) (4 + y), (short) 0);
            }
            // Each move's score is measured from zero, with no cell selected or dragged.
            LinesGame.score = 0L;
            LinesGame.selectedX = LinesGame.selectedY = -1;
            LinesGame.dragging = false;
        });
    }

    private static void fullBoard(final long score) throws Exception
    {
        freePlay();
        final String[] rows = new String[10];
        for ( int y = 0; y < 10; y++ )
        {
            rows[y] = "";
            for ( int x = 0; x < 10; x++ )
            {
                // Row 0 reads 1231231231 and row 1 4564564564; no two neighbouring cells in the
                // four line directions share a kind, so the full board makes no line.
                rows[y] += 1 + x % 3 + 3 * (y % 2);
            }
        }
        board(rows);
        run(() -> LinesGame.score = score);
    }

    private static void status(final int x, final int y, final int status) throws Exception
    {
        run(() -> LinesGame.grid[x][y].status = (short) status);
    }

    private static void cursor(final int x, final int y) throws Exception
    {
        // x first, then y, one key at a time; each press waits until the game has taken the key.
        while ( LinesGame.cursorX != x )
        {
            key(LinesGame.cursorX < x ? Canvas.RIGHT : Canvas.LEFT);
        }
        while ( LinesGame.cursorY != y )
        {
            key(LinesGame.cursorY < y ? Canvas.DOWN : Canvas.UP);
        }
    }

    /** Select the cell at (fromX, fromY), then the cell at (toX, toY), and wait for the board to settle. */
    private static void move(final int fromX, final int fromY, final int toX, final int toY) throws Exception
    {
        cursor(fromX, fromY);
        key(Canvas.FIRE);
        cursor(toX, toY);
        key(Canvas.FIRE);
        // State 0 is awaited so that removals and new cells are done before any check.
        until(() -> LinesGame.state == 0);
    }

    private static void lineInFreePlay() throws Exception
    {
        freePlay();
        // Kind 1 at x 0 to 2 of row 2, with (3, 9) moving in to make four at line length 4.
        board("", "", "111", "", "", "", "", "", "", "...1");
        move(3, 9, 3, 2);
        assertEquals(10L, LinesGame.score);
    }

    /** Cells on the board, or pending cells. */
    private static int count(final boolean pending)
    {
        int n = 0;
        for ( int x = 0; x < 10; x++ )
        {
            for ( int y = 0; y < 10; y++ )
            {
                n += (pending ? LinesGame.grid[x][y].hasPending : LinesGame.grid[x][y].kind != 0) ? 1 : 0;
            }
        }
        return n;
    }

    /** Whether the game's tick moves on over 300 ms. */
    private static void ticking(final boolean expected) throws Exception
    {
        // The first sleep lets a pause or resume settle; the tick advances once per 90 ms, so 300
        // ms spans several advances while the game runs.
        Thread.sleep(100);
        final int tick = GameGraphics.tick;
        Thread.sleep(300);
        assertEquals(expected, tick != GameGraphics.tick);
    }

    private static DataInputStream savedRecord() throws Exception
    {
        // The same record GameScreen saves: an int level, then a long best score.
        final RecordStore store = RecordStore.openRecordStore("qlines.save", false);
        final byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }
}
