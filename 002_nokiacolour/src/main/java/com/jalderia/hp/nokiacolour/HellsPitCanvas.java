package com.jalderia.hp.nokiacolour;

import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen of one level: the player walks the map on 12-pixel tiles, the monsters chase
 * him, and holes swallow them. A thread runs one tick every TICK milliseconds while the canvas is
 * shown.
 */
public class HellsPitCanvas extends Canvas implements Runnable {

    static final int TICK = 40;
    static final byte W = 100;
    // Tiles above 64 are walls, as Monster reads them; a wall runs all round the map.
    static final byte[][] LEVEL = {
        {W, W, W, W, W, W, W, W, W, W, W, W, W, W},
        {W, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, W},
        {W, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, W},
        {W, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, W},
        {W, 0, 0, 0, W, W, W, W, 0, 0, 0, 0, 0, W},
        {W, 0, 0, 0, 0, 0, 0, W, 0, 0, 0, 0, 0, W},
        {W, 0, 0, 0, 0, 0, 0, W, 0, 0, 0, 0, 0, W},
        {W, 0, 0, 0, 0, 0, 0, W, 0, 0, 0, 0, 0, W},
        {W, 0, 0, 0, W, W, W, W, 0, 0, 0, 0, 0, W},
        {W, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, W},
        {W, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, W},
        {W, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, W},
        {W, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, W},
        {W, W, W, W, W, W, W, W, W, W, W, W, W, W}};
    // Centres of the holes and teleporters; the teleporter on the left leads next to a hole.
    static final int[][] HOLES = {{126, 78}, {42, 138}};
    static final int[][] TELEPORTERS = {{18, 78, 138, 78}, {138, 78, 18, 78}};
    // The player's top left corner, and each monster's centre with its move interval.
    static final int PLAYER_X = 72, PLAYER_Y = 132;
    static final int[][] MONSTERS = {{30, 30, 1}, {138, 30, 2}, {138, 138, 2}};

    int playerX, playerY;
    int direction;
    Monster[] monsters;
    private Image monsterImage;
    private Image playerImage;
    private Thread thread;

    void startLevel() {
        playerX = PLAYER_X;
        playerY = PLAYER_Y;
        monsters = new Monster[MONSTERS.length];
        for (int i = 0; i < MONSTERS.length; i++) {
            monsters[i] = new Monster(LEVEL, TELEPORTERS, HOLES, monsterImage, MONSTERS[i][0], MONSTERS[i][1], MONSTERS[i][2]);
        }
    }

    /**
     * The images are read when the canvas is first shown: HellsPit creates it before its MIDlet
     * exists, and resources can't be read then.
     */
    protected void showNotify() {
        if (monsters == null) {
            try {
                monsterImage = Image.createImage("/monster.png");
                playerImage = Image.createImage("/player.png");
            } catch (IOException e) {
                System.out.println("Unable to read the images");
            }
            startLevel();
        }
        thread = new Thread(this);
        thread.start();
    }

    protected void hideNotify() {
        thread = null;
    }

    public void run() {
        while (thread == Thread.currentThread()) {
            tick();
            repaint();
            try {
                Thread.sleep(TICK);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void keyPressed(int keyCode) {
        direction = getGameAction(keyCode);
    }

    protected void keyReleased(int keyCode) {
        if (getGameAction(keyCode) == direction) {
            direction = 0;
        }
    }

    /**
     * The player steps 2 pixels a tick, a little faster than a monster's 1.5.
     */
    synchronized void tick() {
        int x = playerX;
        int y = playerY;
        if (direction == UP) {
            y -= 2;
        } else if (direction == DOWN) {
            y += 2;
        } else if (direction == LEFT) {
            x -= 2;
        } else if (direction == RIGHT) {
            x += 2;
        }
        // The player's 12x12 box may not reach into a wall tile at any corner.
        if (LEVEL[y / 12][x / 12] <= 64 && LEVEL[y / 12][(x + 11) / 12] <= 64
                && LEVEL[(y + 11) / 12][x / 12] <= 64 && LEVEL[(y + 11) / 12][(x + 11) / 12] <= 64) {
            playerX = x;
            playerY = y;
        }
        boolean caught = false;
        boolean allDead = true;
        for (int i = 0; i < monsters.length; i++) {
            if (!monsters[i].getDead()) {
                monsters[i].move(playerX, playerY);
                caught = caught || monsters[i].collide(playerX, playerY);
                allDead = false;
            }
        }
        if (caught) {
            playerX = PLAYER_X;
            playerY = PLAYER_Y;
            for (int i = 0; i < monsters.length; i++) {
                if (!monsters[i].dying) {
                    monsters[i].reset();
                }
            }
        }
        if (allDead) {
            startLevel();
        }
    }

    protected synchronized void paint(Graphics g) {
        // The map is centred on the screen; x and y are its top left corner.
        int x = (getWidth() - LEVEL[0].length * 12) / 2;
        int y = (getHeight() - LEVEL.length * 12) / 2;
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x606060);
        for (int row = 0; row < LEVEL.length; row++) {
            for (int col = 0; col < LEVEL[row].length; col++) {
                if (LEVEL[row][col] > 64) {
                    g.fillRect(x + col * 12, y + row * 12, 12, 12);
                }
            }
        }
        g.setColor(0x000000);
        for (int i = 0; i < HOLES.length; i++) {
            g.fillRect(x + HOLES[i][0] - 6, y + HOLES[i][1] - 6, 12, 12);
        }
        g.setColor(0x00c0c0);
        for (int i = 0; i < TELEPORTERS.length; i++) {
            g.fillRect(x + TELEPORTERS[i][0] - 6, y + TELEPORTERS[i][1] - 6, 12, 12);
        }
        for (int i = 0; i < monsters.length; i++) {
            if (!monsters[i].getDead()) {
                monsters[i].paint(g, x, y);
            }
        }
        // Monster.paint leaves its clip behind.
        g.setClip(0, 0, getWidth(), getHeight());
        g.drawImage(playerImage, x + playerX, y + playerY, Graphics.LEFT | Graphics.TOP);
    }
}
