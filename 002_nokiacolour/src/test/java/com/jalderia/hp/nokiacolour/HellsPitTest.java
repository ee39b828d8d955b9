/*
 * Plays the HellsPit MIDlet in a headless MicroEmulator through key codes and command events,
 * reading HellsPitCanvas fields it can see from the same package. Tests begin on the menu screen,
 * use startGame to press FIRE into the game and backToMenu to leave it again. Leaving stops the
 * game's tick thread, which lets one test call tick by hand on a board that stays still. The menu
 * is checked by painting it into an image and reading its pixels.
 */
package com.jalderia.hp.nokiacolour;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs HellsPit in MicroEmulator, in-process and headless, and plays it through keys and commands.
 */
public class HellsPitTest {

    private MIDlet midlet;
    private Display display;
    private DisplayAccess da;

    @Before
    public void start() throws Exception {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "HellsPit"});
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The menu screen is set by startApp and may lag the launch, so waiting keeps tests from
        // reading a null screen.
        waitFor(() -> display.getCurrent() != null);
    }

    @Test
    public void menuShowsInHellsPitsColoursFullScreenAndWraps() throws Exception {
        Displayable menu = display.getCurrent();
        assertFalse(menu instanceof HellsPitCanvas);
        // Full-screen mode gives the menu the whole 220-pixel height.
        assertEquals(220, menu.getHeight());
        // The first entry starts selected; UP wraps to the last entry, and each DOWN then
        // alternates between the two.
        assertTrue(selectedBarIsAboveTheMiddle());
        key(Canvas.UP);
        assertFalse(selectedBarIsAboveTheMiddle());
        key(Canvas.DOWN);
        assertTrue(selectedBarIsAboveTheMiddle());
        key(Canvas.DOWN);
        assertFalse(selectedBarIsAboveTheMiddle());
        key(Canvas.DOWN);
        assertTrue(selectedBarIsAboveTheMiddle());
    }

    @Test
    public void startShowsTheGameWhereThePlayerWalksToAWallAndMonstersCloseIn() throws Exception {
        HellsPitCanvas game = startGame();
        int distance = distance(game);
        // Two rows up from the start the wall under the middle block stops him.
        da.keyPressed(game.getKeyCode(Canvas.UP));
        waitFor(() -> game.playerY == 108);
        Thread.sleep(200);
        da.keyReleased(game.getKeyCode(Canvas.UP));
        assertEquals(108, game.playerY);
        assertEquals(72, game.playerX);
        // Meanwhile the summed distance of all monsters to the player has dropped.
        assertTrue(distance(game) < distance);
    }

    @Test
    public void menuGoesBackStartGoesOnAndExitEnds() throws Exception {
        HellsPitCanvas game = startGame();
        Monster[] monsters = game.monsters;
        // On the menu the tick thread ends, so the first monster's x stays put.
        backToMenu(game);
        int x = monsters[0].getXPos();
        Thread.sleep(200);
        assertEquals(x, monsters[0].getXPos());
        key(Canvas.FIRE);
        waitFor(() -> display.getCurrent() == game);
        // The same monsters come back, because showNotify starts a level only when monsters is
        // null.
        assertSame(monsters, game.monsters);
        waitFor(() -> monsters[0].getXPos() != x);
        backToMenu(game);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void aCatchSendsAllBackAndTheLastDeathStartsTheLevelAgain() throws Exception {
        HellsPitCanvas game = startGame();
        // Back on the menu the game's thread stops, and the test ticks it by hand.
        backToMenu(game);
        // 100 ms is more than two 40 ms ticks, so the old thread sees it was replaced and stops,
        // and tick runs here alone.
        Thread.sleep(100);
        Monster[] monsters = game.monsters;
        int x = monsters[2].getXPos();
        // deadHole sends monster 2 towards a point 20 pixels to its left, so it is dying and
        // exempt from the reset.
        monsters[2].deadHole(x - 20, monsters[2].getYPos());
        // Setting the player's top-left 6 pixels up and left puts his centre on monster 0's
        // centre, a sure catch.
        game.playerX = monsters[0].getXPos() - 6;
        game.playerY = monsters[0].getYPos() - 6;
        game.tick();
        assertEquals(HellsPitCanvas.PLAYER_X, game.playerX);
        assertEquals(HellsPitCanvas.PLAYER_Y, game.playerY);
        assertEquals(30, monsters[0].getXPos());
        assertEquals(30, monsters[0].getYPos());
        assertEquals(138, monsters[1].getXPos());
        assertEquals(30, monsters[1].getYPos());
        // A dying monster goes on sliding into its hole.
        assertEquals(x - 1, monsters[2].getXPos());

        // With every monster dead, the next tick starts the level again with a new array.
        for (int i = 0; i < monsters.length; i++) monsters[i].dead = true;
        game.tick();
        assertNotSame(monsters, game.monsters);
        assertFalse(game.monsters[0].getDead());
    }

    // ---------------------------------------------------------------- helpers

    private HellsPitCanvas startGame() throws Exception {
        key(Canvas.FIRE);
        waitFor(() -> display.getCurrent() instanceof HellsPitCanvas);
        HellsPitCanvas game = (HellsPitCanvas) display.getCurrent();
        // monsters is set in showNotify, which can run after the canvas becomes current.
        waitFor(() -> game.monsters != null);
        return game;
    }

    private void backToMenu(HellsPitCanvas game) throws Exception {
        da.commandAction(command("menu"), game);
        waitFor(() -> !(display.getCurrent() instanceof HellsPitCanvas));
    }

    private int distance(HellsPitCanvas game) {
        int sum = 0;
        for (int i = 0; i < game.monsters.length; i++) {
            sum += Math.abs(game.monsters[i].getXPos() - game.playerX) + Math.abs(game.monsters[i].getYPos() - game.playerY);
        }
        return sum;
    }

    /** Paints the menu screen as the phone shows it and finds its inverted bar on the left edge. */
    private boolean selectedBarIsAboveTheMiddle() {
        Displayable menu = display.getCurrent();
        Image screen = Image.createImage(menu.getWidth(), menu.getHeight());
        da.paint(screen.getGraphics());
        int[] column = new int[menu.getHeight()];
        // Reads the pixel column at x 2, where the full-width selection bar shows but the centred
        // text does not, so the first black pixel is the bar.
        screen.getRGB(column, 0, 1, 2, 0, 1, menu.getHeight());
        assertEquals(0xffffff, column[0] & 0xffffff);
        for (int y = 0; y < column.length; y++) {
            // With two entries centred vertically, the first lies above the middle and the second
            // below.
            if ((column[y] & 0xffffff) == 0) return y < menu.getHeight() / 2;
        }
        throw new AssertionError("no selected entry");
    }

    private void key(int action) throws Exception {
        int code = ((Canvas) display.getCurrent()).getKeyCode(action);
        da.keyPressed(code);
        da.keyReleased(code);
        Thread.sleep(50);
    }

    private Command command(String label) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector<?>) m.invoke(display.getCurrent())) {
            if (((Command) c).getLabel().equals(label)) return (Command) c;
        }
        return null;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(50);
        assertTrue(condition.call());
    }
}
