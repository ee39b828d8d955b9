/*
 * Checks Monster's stepping, wall stops, holes, teleporters and collision box on a 7x7 map of
 * 12-pixel tiles, passing no image since nothing is painted.
 */
package com.jalderia.hp.nokiacolour;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules of Monster on a small map of 7x7 tiles, walls all round.
 */
public class MonsterTest {

    private static final byte W = 100;
    private static final byte[][] MAP = {
        {W, W, W, W, W, W, W},
        {W, 0, 0, 0, 0, 0, W},
        {W, 0, 0, 0, 0, 0, W},
        {W, 0, 0, 0, 0, 0, W},
        {W, 0, 0, 0, 0, 0, W},
        {W, 0, 0, 0, 0, 0, W},
        {W, W, W, W, W, W, W}};
    private static final int[][] NONE = {};

    @Test
    public void chaseStepsEveryMoveCallsAlternatingOneAndTwoPixels() {
        // With interval 2 the first call leaves it in place, the second steps one pixel on each
        // axis, and the next two add two more towards (60, 60).
        Monster m = new Monster(MAP, NONE, NONE, null, 30, 30, 2);
        m.move(60, 60);
        assertEquals(30, m.getXPos());
        m.move(60, 60);
        assertEquals(31, m.getXPos());
        assertEquals(31, m.getYPos());
        m.move(60, 60);
        m.move(60, 60);
        assertEquals(33, m.getXPos());
        assertEquals(33, m.getYPos());
    }

    @Test
    public void aWallStopsTheChase() {
        // Chasing left from x 20, the monster stops at 18, where its left edge, 6 pixels out,
        // meets the wall tile covering pixels 0 to 11.
        Monster m = new Monster(MAP, NONE, NONE, null, 20, 30, 1);
        for (int i = 0; i < 4; i++) {
            m.move(0, 30);
        }
        assertEquals(18, m.getXPos());
        assertEquals(30, m.getYPos());
    }

    @Test
    public void aHoleSwallowsAMonsterThatDiesAfterItsFrames() {
        Monster m = new Monster(MAP, NONE, new int[][]{{54, 30}}, null, 40, 30, 1);
        m.move(80, 30);
        assertFalse(m.dying);
        m.move(80, 30);
        assertTrue(m.dying);
        // It slides 11 pixels to the centre, then shows four frames of five calls each.
        for (int i = 0; i < 30; i++) {
            m.move(80, 30);
        }
        // 11 sliding calls plus 4 frames of 5 calls make 31, so after 30 it sits on the hole's
        // centre still alive and the 31st marks it dead.
        assertEquals(54, m.getXPos());
        assertFalse(m.getDead());
        m.move(80, 30);
        assertTrue(m.getDead());
    }

    @Test
    public void aTeleporterCarriesTheMonsterAndNotStraightBack() {
        int[][] teleporters = {{30, 30, 66, 66}, {66, 66, 30, 30}};
        Monster m = new Monster(MAP, teleporters, NONE, null, 26, 30, 1);
        m.move(60, 30);
        assertEquals(27, m.getXPos());
        m.move(60, 30);
        // The second step reaches the teleporter at (30, 30) and puts the monster on (66, 66).
        assertEquals(66, m.getXPos());
        assertEquals(66, m.getYPos());
        // Standing on the return teleporter, it is not sent back but steps towards the player.
        m.move(60, 30);
        assertEquals(65, m.getXPos());
        assertEquals(65, m.getYPos());
    }

    @Test
    public void collideCountsThePlayersCentreInsideTheBoxEdgesIncluded() {
        Monster m = new Monster(MAP, NONE, NONE, null, 50, 50, 1);
        // The player's centre is his top-left plus 6: (38, 38) puts it on the box corner (44, 44),
        // while 37 gives 43, one pixel outside.
        assertTrue(m.collide(38, 38));
        assertTrue(m.collide(50, 50));
        assertFalse(m.collide(37, 44));
        assertFalse(m.collide(51, 44));
        assertFalse(m.collide(44, 37));
        assertFalse(m.collide(44, 51));
    }
}
