/*
 * Moves one enemy sprite toward a given player position on a tile map of 12-pixel cells, where
 * tile values above 64 block movement. While alive, each move call counts ticks and, every `move`
 * ticks, takes one step toward the player, then resolves wall collisions, hole capture and
 * teleporter jumps in that order. Once a hole has captured it, move instead slides it onto the
 * hole centre and then advances a death animation until dead is set. Positions are sprite centres,
 * and collide and paint both use a 12x12 box around them.
 */
package com.jalderia.hp.nokiacolour;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Monster {

    /**
     * Each teleporter row holds entry x, y then destination x, y; each hole row holds a hole
     * centre x, y.
     */
    int[][] teleporters, holes;
    /**
     * Destination of the last teleport, kept so teleporting is re-armed only after moving 12
     * pixels away from it.
     */
    int teleToX, teleToY;
    int xPos, origXPos, dx;
    int yPos, origYPos, dy;
    int currentFrame;
    /**
     * Number of move calls between steps; with 3, a step fires on every third call.
     */
    int move;
    int moveCounter;
    int moveToX, moveToY;
    /**
     * Alternates so that every second step moves two pixels instead of one.
     */
    int moveOffSetCounter;
    private Image monsterImages;
    boolean allowTeleport;
    boolean dying;
    boolean dead;
    private byte[][] level;

    public Monster(byte[][] level, int[][] teleporters, int[][] holes, Image images, int xPos, int yPos, int move) {
        this.level = level;
        this.teleporters = teleporters;
        this.holes = holes;
        this.monsterImages = images;
        this.xPos = xPos;
        this.yPos = yPos;
        this.move = move;
        this.origXPos = this.xPos;
        this.origYPos = this.yPos;
        currentFrame = 0;
        this.allowTeleport = true;
    }

    public void reset(){
        this.xPos = this.origXPos;
        this.yPos = this.origYPos;
        this.dx = 0;
        this.dy = 0;
    }
    
    public boolean getDead(){
        return this.dead;
    }
    
    /**
     * Records the hole centre as the target and sets dx and dy to the sign of the remaining
     * offset. For example, xPos 40 toward a hole at 36 gives dx -1, so the dying branch of move
     * slides one pixel per call on each axis until it lands exactly on the centre.
     */
    public void deadHole(int holeX, int holeY) {
        this.moveToX = holeX;
        this.moveToY = holeY;
        dying = true;
        moveCounter = 0;
        if (this.xPos - moveToX > 0) {
            dx = -1;
        } else if (this.xPos - moveToX < 0) {
            dx = 1;
        } else {
            dx = 0;
        }
        if (this.yPos - moveToY > 0) {
            dy = -1;
        } else if (this.yPos - moveToY < 0) {
            dy = 1;
        } else {
            dy = 0;
        }
    }

    public void move(int playerX, int playerY) {
        if (!dying) {
            moveCounter++;
            if (moveCounter == this.move) {
                moveCounter = 0;
                dx = playerX - xPos;
                dy = playerY - yPos;
                moveOffSetCounter++;

                // On an axis where the monster is already level with the player, the offset stays
                // 0, so there is no movement on that axis.
                if (moveOffSetCounter == 2) {
                    moveOffSetCounter = 0;
                    if (dx > 0) {
                        dx = 2;
                    } else if (dx < 0) {
                        dx = -2;
                    }
                    if (dy > 0) {
                        dy = 2;
                    } else if (dy < 0) {
                        dy = -2;
                    }
                } else {
                    if (dx > 0) {
                        dx = 1;
                    } else if (dx < 0) {
                        dx = -1;
                    }
                    if (dy > 0) {
                        dy = 1;
                    } else if (dy < 0) {
                        dy = -1;
                    }
                }

                xPos += dx;
                yPos += dy;

                //Collision Detection for Up
                int mapX1 = (xPos - 3) / 12;
                int mapX2 = (xPos + 3) / 12;
                int mapY = (yPos - 6) / 12;
                if (this.level[mapY][mapX1] > 64
                        || this.level[mapY][mapX2] > 64) {
                    yPos = (mapY + 1) * 12 + 6;
                    dy = 0;
                }

                //Collision Detection for Down
                mapX1 = (xPos - 3) / 12;
                mapX2 = (xPos + 3) / 12;
                mapY = (yPos + 6) / 12;
                if (this.level[mapY][mapX1] > 64
                        || this.level[mapY][mapX2] > 64) {
                    yPos = (mapY) * 12 - 6;
                    dy = 0;
                }

                //Collision Detection for Left
                int mapY1;
                int mapY2;
                mapX1 = (xPos - 6) / 12;
                mapY1 = (yPos - 3) / 12;
                mapY2 = (yPos + 3) / 12;
                if (this.level[mapY1][mapX1] > 64
                        || this.level[mapY2][mapX1] > 64) {
                    // Places the centre 6 pixels right of the blocking tile's right edge; xPos 29
                    // gives mapX1 1 and a new xPos of 30.
                    xPos = (mapX1) * 12 + 18;
                    dx = 0;
                }
                //Collision Detection for Right
                mapX1 = (xPos + 6) / 12;
                mapY1 = (yPos - 3) / 12;
                mapY2 = (yPos + 3) / 12;
                if (this.level[mapY1][mapX1] > 64
                        || this.level[mapY2][mapX1] > 64) {
                    // Places the centre 6 pixels left of the blocking tile's left edge; xPos 20
                    // gives mapX1 2 and a new xPos of 18.
                    xPos = (mapX1) * 12 - 6;
                    dx = 0;
                }

                // Capture needs the centre within 12 pixels of a hole centre on both axes; a later
                // matching hole overrides an earlier one.
                for (int i = 0; i < holes.length; i++) {
                    if (xPos > (holes[i][0] - 12) && xPos < (holes[i][0] + 12) && yPos > (holes[i][1] - 12) && yPos < (holes[i][1] + 12)) {
                        deadHole(holes[i][0], holes[i][1]);
                    }
                }

                //If the monster has moved away from the teleporter he came out of, allow him to teleport again.
                if (!allowTeleport && (Math.abs(xPos - teleToX) >= 12 || Math.abs(yPos - teleToY) >= 12)) {
                    allowTeleport = true;
                }
                //Teleport if standing on a teleporter
                if (allowTeleport) {
                    for (int i = 0; i < teleporters.length; i++) {
                        // Entry needs the centre within 3 pixels of the teleporter on each axis;
                        // setting i to the array length ends the loop after the first jump.
                        if (xPos > (teleporters[i][0] - 3) && xPos < (teleporters[i][0] + 3) && yPos > (teleporters[i][1] - 3) && yPos < (teleporters[i][1] + 3)) {
                            xPos = teleporters[i][2];
                            yPos = teleporters[i][3];
                            teleToX = xPos;
                            teleToY = yPos;
                            i = teleporters.length;
                            allowTeleport = false;
                        }
                    }
                }
            }
        } else {
            // Once on the hole centre, every fifth call advances the frame; four advances from
            // frame 0, about 20 calls, set dead.
            if (xPos == moveToX && yPos == moveToY) {
                moveCounter++;
                if (moveCounter == 5) {
                    moveCounter = 0;
                    currentFrame++;
                    if (currentFrame == 4) {
                        dead = true;
                    }
                }
            } else {
                // Each axis stops on its own once aligned, so a diagonal approach finishes as a
                // straight slide.
                if (xPos == moveToX) {
                    dx = 0;
                }
                if (yPos == moveToY) {
                    dy = 0;
                }
                xPos += dx;
                yPos += dy;
            }
        }
    }

    public int getXPos() {
        return this.xPos;
    }

    public int getYPos() {
        return this.yPos;
    }

    /**
     * True when the point 6 pixels right of and below the player position lies inside the
     * monster's 12x12 box, edges included.
     */
    public boolean collide(int playerX, int playerY) {
        if (playerX + 6 >= xPos - 6 && playerX + 6 <= xPos + 6
                && playerY + 6 >= yPos - 6 && playerY + 6 <= yPos + 6) {
            return true;
        }
        return false;
    }

    public void paint(Graphics g, int x, int y) {
        g.setClip(x + this.xPos - 6, y + this.yPos - 6, 12, 12);
        // Shifting the image left by currentFrame*12 under the 12x12 clip shows only one
        // 12-pixel-wide frame of a horizontal strip.
        g.drawImage(this.monsterImages, x + this.xPos - 6 - (currentFrame * 12), y + this.yPos - 6,
                Graphics.LEFT | Graphics.TOP);
    }
}
