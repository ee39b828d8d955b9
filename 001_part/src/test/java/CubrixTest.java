/*
 * Drives the Cubrix MIDlet end to end inside a headless MicroEmulator. Each test calls
 * Headless.main again, steers the game only through key presses and command events sent to
 * DisplayAccess, and reads or writes the MIDlet's private fields with reflection. The helpers
 * chain together: openTitleMenu or openGameMenu raises a MenuCanvas, choose walks it down to an
 * entry and fires, and waitFor polls until the emulator's own threads catch up. The board pfRaster
 * is indexed by column, then row, then cube number and rotation, with -1 in the cube slot marking
 * an empty cell.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs Cubrix in MicroEmulator, in-process and headless, and plays it through keys and commands.
 */
public class CubrixTest {

    private Cubrix midlet;
    private DisplayAccess da;

    @Before
    public void start() throws Exception {
        // --rms memory keeps record stores in memory, and the system class loader makes Cubrix the
        // same class the test is compiled against, so the cast below holds.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Cubrix"});
        midlet = (Cubrix) MIDletBridge.getCurrentMIDlet();
        da = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    @After
    public void stop() throws Exception {
        // Cancelling the game's timer stops its scheduled tasks from running on after the test;
        // the field may still be null.
        Timer timer = (Timer) get(midlet, "timer");
        if (timer != null) timer.cancel();
    }

    @Test
    public void startShowsLogoThenTitleAndSeedsHighScores() throws Exception {
        // The title first sits in state 3 without a menu command, which arrives only once it moves
        // on to state 0.
        waitFor(() -> current() == title());
        assertEquals(3, get(title(), "currentlyShowing"));
        assertNull(command("menu"));
        // openRecordStore with false throws if the store is missing, so this also checks that
        // start-up created it.
        RecordStore rs = RecordStore.openRecordStore("HighScore", false);
        assertEquals(10, rs.getNumRecords());
        // Each record is 18 characters: the score right-aligned in four, then the name padded with
        // spaces; record 1 holds the top score and record 10 the lowest.
        assertEquals("3500ALPHA         ", new String(rs.getRecord(1)));
        assertEquals("  77STUDIO        ", new String(rs.getRecord(10)));
        rs.closeRecordStore();
        waitFor(() -> command("menu") != null);
        assertEquals(0, get(title(), "currentlyShowing"));
    }

    @Test
    public void titleMenuMovesChoosesAndCancels() throws Exception {
        openTitleMenu();
        MenuCanvas menu = (MenuCanvas) current();
        assertEquals("[start, highscore, instructions, credits, exit]", entries(menu));
        // UP on the first entry leaves it there, because the menu does not wrap.
        key(keyCode(Canvas.UP));
        assertEquals(0, get(menu, "actualEntry"));
        // Six presses against five entries check that DOWN stops on the last one, index 4.
        for (int i = 0; i < 6; i++) key(keyCode(Canvas.DOWN));
        assertEquals(4, get(menu, "actualEntry"));
        key(keyCode(Canvas.UP));
        assertEquals(3, get(menu, "actualEntry"));
        da.commandAction(command("cancel"), menu);
        waitFor(() -> current() == title());
        // Each opening starts on the first entry, and ok chooses it.
        openTitleMenu();
        // menu still refers to the canvas from the first opening, so this checks that reopening
        // shows that same object reset to entry 0.
        assertEquals(0, get(menu, "actualEntry"));
        da.commandAction(command("ok"), menu);
        waitFor(() -> current() == game());
    }

    @Test
    public void cubeMovesRotatesDropsAndABlockedStartEndsTheGame() throws Exception {
        startGame();
        GameCanvas game = game();
        int cube = (Integer) get(game, "actualCube");
        // 4 and 6 move the cube one column from its start in column 2; the move may show only
        // after a later tick, so the test polls.
        key(Canvas.KEY_NUM4);
        waitFor(() -> get(game, "xPos").equals(1));
        key(Canvas.KEY_NUM6);
        waitFor(() -> get(game, "xPos").equals(2));
        key(Canvas.KEY_NUM5);
        assertEquals(1, get(game, "rotPos"));
        // 8 drops the cube down column 2 to the bottom row 6, where the cell keeps both its cube
        // and its rotation.
        key(Canvas.KEY_NUM8);
        int[][][] pf = board();
        waitFor(() -> pf[2][6][0] == cube);
        assertEquals(1, pf[2][6][1]);
        // The next cube can only land on its start cell.
        pf[2][1][0] = 24;
        // The test waits for fallState 0 before pressing 8, so the earlier landing is finished
        // before the next drop.
        waitFor(() -> game.fallState == 0);
        key(Canvas.KEY_NUM8);
        // fallState 9 marks the ended game; the title then returns and running goes false.
        waitFor(() -> game.fallState == 9);
        waitFor(() -> current() == title());
        assertEquals(false, get(midlet, "running"));
    }

    @Test
    public void threeMatchingSidesClearAndScore() throws Exception {
        startGame();
        GameCanvas game = game();
        int[][][] pf = board();
        // Cube 0 turned 0 has 4 on its left and right: three in a row match.
        pf[1][6] = new int[]{0, 0, 0};
        pf[3][6] = new int[]{0, 0, 0};
        set(game, "actualCube", 0);
        key(Canvas.KEY_NUM8);
        waitFor(() -> get(game, "score").equals(3));
        waitFor(() -> game.fallState == 0);
        // The single landing took cubesToGo down to 17, and all three matched cells went back to
        // -1.
        assertEquals(17, get(game, "cubesToGo"));
        assertEquals(-1, board()[1][6][0]);
        assertEquals(-1, board()[2][6][0]);
        assertEquals(-1, board()[3][6][0]);
    }

    @Test
    public void aRowIsPushedInAndALevelEndsWithABonus() throws Exception {
        startGame();
        GameCanvas game = game();
        int cube = (Integer) get(game, "actualCube");
        set(game, "nextHover", 1);
        key(Canvas.KEY_NUM8);
        // Polling on the last column waits until the whole pushed row is in; the loop below then
        // checks every column.
        waitFor(() -> board()[4][6][0] != -1);
        assertEquals(cube, board()[2][5][0]);
        for (int x = 0; x < 5; x++) assertNotEquals(-1, board()[x][6][0]);
        // With no cubes left to go the next landing ends the level: rows 0 to 3 are clear and
        // give 3 points each on level 1.
        set(game, "cubesToGo", 0);
        waitFor(() -> game.fallState == 0);
        key(Canvas.KEY_NUM8);
        // Level 2 shows that the level ended: 12 points, a fresh count of 30 cubes and an emptied
        // board.
        waitFor(() -> get(game, "level").equals(2));
        assertEquals(12, get(game, "score"));
        assertEquals(30, get(game, "cubesToGo"));
        assertEquals(-1, board()[2][6][0]);
    }

    @Test
    public void zeroOrTheGameMenuPausesAndLeavingTheScreenPauses() throws Exception {
        startGame();
        GameCanvas game = game();
        key(Canvas.KEY_NUM0);
        waitFor(() -> get(game, "paused").equals(true));
        // While paused, countDown must hold still for 300 ms; a second 0 resumes it.
        Object countDown = get(game, "countDown");
        Thread.sleep(300);
        assertEquals(countDown, get(game, "countDown"));
        key(Canvas.KEY_NUM0);
        waitFor(() -> !get(game, "countDown").equals(countDown));

        openGameMenu();
        choose("pause (0)");
        waitFor(() -> current() == game);
        waitFor(() -> get(game, "paused").equals(true));
        // Once the game is paused, its menu offers continue, which clears paused at once.
        openGameMenu();
        choose("continue");
        assertEquals(false, get(game, "paused"));

        // Replacing the game with any other screen pauses it.
        midlet.display.setCurrent(new Form("call"));
        waitFor(() -> get(game, "paused").equals(true));
    }

    @Test
    public void gameMenuCancelGoesOnAndMainMenuReturnsToTitle() throws Exception {
        startGame();
        GameCanvas game = game();
        openGameMenu();
        assertEquals("[pause (0), main menu]", entries((MenuCanvas) current()));
        // cancel returns to the game with the countdown still running, so cancel does not pause.
        da.commandAction(command("cancel"), current());
        waitFor(() -> current() == game);
        Object countDown = get(game, "countDown");
        waitFor(() -> !get(game, "countDown").equals(countDown));
        openGameMenu();
        choose("main menu");
        waitFor(() -> current() == title());
        assertEquals(false, get(midlet, "running"));
    }

    @Test
    public void aRankingScoreTakesANameAndStoresItAtItsRank() throws Exception {
        startGame();
        set(game(), "score", 2900);
        gameOver();
        // Title state 2 is the name entry, which a ranking score brings up.
        waitFor(() -> current() == title() && get(title(), "currentlyShowing").equals(2));
        // 5 picks the letter under the cursor, at most seven of them.
        for (int i = 0; i < 8; i++) key(Canvas.KEY_NUM5);
        // The eighth 5 is ignored because seven letters are already in.
        assertEquals("AAAAAAA", get(title(), "inputWord"));
        // 176 pixels hold 12 cells a row: two rows down is Y, then Z, "<-" and ok.
        key(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM5);
        assertEquals("AAAAAA", get(title(), "inputWord"));
        // The following moves end on ok, where 5 saves the name and the table (state 1) appears.
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM5);
        waitFor(() -> get(title(), "currentlyShowing").equals(1));
        RecordStore rs = RecordStore.openRecordStore("HighScore", false);
        // 2900 goes in at rank 3, below 3000; 2800 and everything after it move down one place,
        // and the old last entry drops off.
        assertEquals("3000STUDIO        ", new String(rs.getRecord(2)));
        assertEquals("2900AAAAAA        ", new String(rs.getRecord(3)));
        assertEquals("2800BERNARD       ", new String(rs.getRecord(4)));
        assertEquals(" 633BERNARD       ", new String(rs.getRecord(10)));
        rs.closeRecordStore();
        // The game has ended, so a resume by the host shows the title and not the game.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor(() -> current() == title());
    }

    @Test
    public void aScoreRanksAboveTheFirstLowerScore() throws Exception {
        assertEquals(3, midlet.getHighPosition(2900));
        // A tie goes below the stored score, so 3000 passes the 3000 at rank 2 and stops above the
        // 2800 at rank 3.
        assertEquals(3, midlet.getHighPosition(3000));
        assertEquals(1, midlet.getHighPosition(3501));
        assertEquals(10, midlet.getHighPosition(78));
        // 77 ties the lowest of the ten entries, so it gets rank 11, off the table.
        assertEquals(11, midlet.getHighPosition(77));
    }

    @Test
    public void highScoreTableShowsForFiveSecondsThenTheTitle() throws Exception {
        openTitleMenu();
        choose("highscore");
        waitFor(() -> get(title(), "currentlyShowing").equals(1));
        assertNull(command("menu"));
        // After 4 s the table is still up; waitFor's limit then allows for the switch back to
        // state 0 shortly after.
        Thread.sleep(4000);
        assertEquals(1, get(title(), "currentlyShowing"));
        waitFor(() -> get(title(), "currentlyShowing").equals(0));
        assertNotNull(command("menu"));
    }

    @Test
    public void instructionsAndCreditsShowTheirTextUntilOk() throws Exception {
        openTitleMenu();
        choose("instructions");
        assertTrue(info().startsWith("Coloured Cubes are falling down."));
        da.commandAction(command("ok"), current());
        waitFor(() -> current() == title());
        openTitleMenu();
        choose("credits");
        assertEquals("www.gamestudio.example", info());
        da.commandAction(command("ok"), current());
        waitFor(() -> current() == title());
    }

    @Test
    public void passingLevelTenAddsStartTen() throws Exception {
        startGame();
        set(game(), "level", 11);
        gameOver();
        waitFor(() -> current() == title());
        // openRecordStore with false throws unless the Level10 store exists, so reaching level 11
        // must have created it.
        RecordStore.openRecordStore("Level10", false).closeRecordStore();
        openTitleMenu();
        assertEquals("[start, start 10, highscore, instructions, credits, exit]", entries((MenuCanvas) current()));
        assertEquals("[start, start 10, highscore, instructions, credits, exit]",
                entries(new TitleCanvas(midlet).menu));
        // An entry goes after the last one too, and none goes in after a missing one.
        MenuCanvas menu = new TitleCanvas(midlet).menu;
        menu.addAfterCommand(new MenuItem("end"), new MenuItem("exit"));
        menu.addAfterCommand(new MenuItem("lost"), new MenuItem("none"));
        assertEquals("[start, start 10, highscore, instructions, credits, exit, end]", entries(menu));
        // choose works on the displayed menu, not on the separate one built above.
        choose("start 10");
        waitFor(() -> current() == game());
        assertEquals(10, get(game(), "level"));
        assertEquals(1000, get(game(), "score"));
    }

    @Test
    public void aResumedGameComesBackAndExitEndsTheMidlet() throws Exception {
        startGame();
        // Suspending, putting another screen in front and resuming while a game runs brings the
        // game back.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        midlet.display.setCurrent(new Form("call"));
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor(() -> current() == game());
        openGameMenu();
        choose("main menu");
        openTitleMenu();
        choose("exit");
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    // ---------------------------------------------------------------- helpers

    private GameCanvas game() throws Exception {
        return (GameCanvas) get(midlet, "gameCanvas");
    }

    private int keyCode(int action) {
        // Maps a game action such as UP or FIRE to the key code of the current canvas, so presses
        // do not depend on the key layout.
        return ((Canvas) current()).getKeyCode(action);
    }

    private int[][][] board() throws Exception {
        return (int[][][]) get(game(), "pfRaster");
    }

    private void key(int code) throws Exception {
        da.keyPressed(code);
        da.keyReleased(code);
        // The pause gives the emulator's event thread time to handle both events before the next
        // step.
        Thread.sleep(50);
    }

    private void openTitleMenu() throws Exception {
        // The menu command appears only after the logo, so the helper waits for it before sending
        // it.
        waitFor(() -> current() == title() && command("menu") != null);
        da.commandAction(command("menu"), current());
        waitFor(() -> current() instanceof MenuCanvas);
    }

    private void openGameMenu() throws Exception {
        da.commandAction(command("menu"), current());
        waitFor(() -> current() instanceof MenuCanvas);
    }

    private void startGame() throws Exception {
        openTitleMenu();
        choose("start");
        waitFor(() -> current() == game());
    }

    /** Blocks the cell below the start, so the falling cube lands there and the game ends. */
    private void gameOver() throws Exception {
        board()[2][1][0] = 24;
        key(Canvas.KEY_NUM8);
        waitFor(() -> game().fallState == 9);
    }

    private void choose(String entry) throws Exception {
        MenuCanvas menu = (MenuCanvas) current();
        Object[] entries = (Object[]) get(menu, "entries");
        while (!entries[(Integer) get(menu, "actualEntry")].toString().equals(entry)) key(keyCode(Canvas.DOWN));
        key(keyCode(Canvas.FIRE));
    }

    private static String entries(MenuCanvas menu) throws Exception {
        Object[] entries = (Object[]) get(menu, "entries");
        // The entries array may hold more slots than numEntries, so the list is cut there.
        return java.util.Arrays.asList(entries).subList(0, (Integer) get(menu, "numEntries")).toString();
    }

    private String info() {
        return ((javax.microedition.lcdui.StringItem) ((Form) current()).get(0)).getText();
    }

    private Object title() throws Exception {
        return get(midlet, "titleCanvas");
    }

    private Displayable current() {
        return midlet.display.getCurrent();
    }

    private Command command(String label) throws Exception {
        // Displayable's getCommands is not public, so it is called through reflection to list the
        // current screen's commands.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector<?>) m.invoke(current())) {
            if (((Command) c).getLabel().equals(label)) return (Command) c;
        }
        return null;
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 s, then checks once more so a timeout fails the
        // test.
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(50);
        assertTrue(condition.call());
    }

    private static Field field(Object o, String name) throws Exception {
        // Walks up from the object's class, so private fields declared in superclasses are found
        // too.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // The search ends at the class directly below Object and rethrows when no class
                // declared the field.
                if (c.getSuperclass() == Object.class) throw e;
            }
        }
    }

    private static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }
}
