package com.jalderia.nokiacolor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet base with a menu screen of "start" and "exit"; "start" shows the game canvas, whose
 * "menu" command leads back here.
 */
public class BSMenu extends MIDlet implements CommandListener {

    static final String[] ENTRIES = {"start", "exit"};
    Canvas game;
    MenuScreen menuScreen;
    Command menuCommand;
    boolean wrap;
    int[] colors;
    int selected;

    /**
     * colors[0] is the ground of the menu screen, colors[1] its text; wrap lets the selection run
     * from one end of the entries to the other.
     */
    public BSMenu(Canvas game, boolean fullScreen, boolean wrap, int[] colors) {
        this.game = game;
        this.wrap = wrap;
        this.colors = colors;
        this.menuScreen = new MenuScreen();
        this.menuScreen.setFullScreenMode(fullScreen);
        this.menuCommand = new Command("menu", Command.SCREEN, 1);
        game.addCommand(menuCommand);
        game.setCommandListener(this);
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(menuScreen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable d) {
        if (c == menuCommand) {
            Display.getDisplay(this).setCurrent(menuScreen);
        }
    }

    /**
     * Entry 0 shows the game as it was left, entry 1 ends the MIDlet.
     */
    void choose() {
        if (selected == 0) {
            Display.getDisplay(this).setCurrent(game);
        } else {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    class MenuScreen extends Canvas {

        protected void paint(Graphics g) {
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            int lineHeight = font.getHeight() + 4;
            int top = (getHeight() - ENTRIES.length * lineHeight) / 2;
            g.setFont(font);
            g.setColor(colors[0]);
            g.fillRect(0, 0, getWidth(), getHeight());
            for (int i = 0; i < ENTRIES.length; i++) {
                // The selected entry is inverted: a bar in the text colour, its text in the ground colour.
                if (i == selected) {
                    g.setColor(colors[1]);
                    g.fillRect(0, top + i * lineHeight, getWidth(), lineHeight);
                    g.setColor(colors[0]);
                } else {
                    g.setColor(colors[1]);
                }
                g.drawString(ENTRIES[i], getWidth() / 2, top + i * lineHeight + 2, Graphics.HCENTER | Graphics.TOP);
            }
        }

        protected void keyPressed(int keyCode) {
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    if (selected > 0) {
                        selected--;
                    } else if (wrap) {
                        selected = ENTRIES.length - 1;
                    }
                    break;
                case Canvas.DOWN:
                    if (selected < ENTRIES.length - 1) {
                        selected++;
                    } else if (wrap) {
                        selected = 0;
                    }
                    break;
                case Canvas.FIRE:
                    choose();
                    break;
            }
            repaint();
        }
    }
}
