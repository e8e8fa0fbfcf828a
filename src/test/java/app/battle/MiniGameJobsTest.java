/*
 * Plays mini-games 0, 1 and 2 from a new game. start() opens one and clears its tutorial, and
 * quiet() stops spawning and empties the obstacle slots so each test places its own ball, rock or
 * wave. Private fields such as lives, state and positions are read and set by reflection. Each
 * test loses a life, loses them all to reach retry(), then wins and follows carryOn() to what
 * comes next.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.core.res.ResourceSource;
import app.script.Interpreter;
import app.text.BitOps;
import app.text.Phone;

public class MiniGameJobsTest {
    private GameScreen scene;

    private int get(String name) throws Exception {
        return ((Integer) Phone.get(this.scene, name)).intValue();
    }

    private static int lives() throws Exception {
        // lives is static on GameScreen, so it is read from the class.
        return ((Integer) Phone.get(GameScreen.class, "lives")).intValue();
    }

    private static void set(Object target, String name, int value) throws Exception {
        Phone.set(target, name, new Integer(value));
    }

    // Rocks, balls and waves come only where the test puts them (`none`: the kind of an empty slot)
    private int[][] quiet(int none) throws Exception {
        set(this.scene, "spawnDelay", Integer.MAX_VALUE);
        int[][] obstacles = (int[][]) Phone.get(this.scene, "obstacles");
        for (int i = 0; i < obstacles.length; i++) {
            obstacles[i][0] = none;
        }
        return obstacles;
    }

    // A new game past its intro; the guide's script starts the mini-game (opcode 81), which loads and shows its
    // tutorial block with the play paused until the block lets it run
    private void start(int id) throws Exception {
        this.scene = Phone.newGame();
        Phone.settle(this.scene);
        BitOps.game.startScriptedMiniGame(id);
        // Waits up to 60 frames for the tutorial talk, which must hold play paused at time 0; key
        // 53 steps through it, and then play must run.
        for (int i = 0; i < 60 && !this.scene.talking; i++) {
            Phone.frame();
        }
        Phone.frames(5);
        assertTrue(GameScreen.paused);
        assertEquals(0, get("gameTime"));
        while (this.scene.talking) {
            Phone.press(53);
        }
        Phone.frames(2);
        assertFalse(GameScreen.paused);
        assertTrue(get("gameTime") > 0);
    }

    // The runner has lost: the retry picture slides in and 重新挑战 starts the same game, without its tutorial,
    // letting go of the pictures of the game it ends
    private void retry(int id) throws Exception {
        // State 12 is the lost screen, and 15 frames let its picture slide in. -6 releases the
        // mini-game images at once, and within 60 frames state 2 restarts the same game with 4
        // lives and no tutorial.
        for (int i = 0; i < 3 && get("state") != 12; i++) {
            Phone.frame();
        }
        assertEquals(12, get("state"));
        Phone.frames(15);
        ResourceSource pictures = (ResourceSource) Phone.get(this.scene, "miniImages");
        Phone.press(-6);
        assertNull(pictures.image);
        for (int i = 0; i < 60 && get("state") != 2; i++) {
            Phone.frame();
        }
        Phone.frame();
        assertEquals(id, get("miniGameId"));
        assertEquals(4, lives());
        assertFalse(GameScreen.paused || this.scene.talking);
    }

    // Won: the stars fly in, then 继续
    private void carryOn() throws Exception {
        Phone.frame();
        // State 11 is the won screen; its stars get 40 frames before -6.
        assertEquals(11, get("state"));
        Phone.frames(40);
        Phone.press(-6);
        Phone.frame();
    }

    // The kicker kicks; returns when its ball flies
    private void kick() throws Exception {
        // Clearing ballFlying and setting kicker action 1 at frame 0 starts a kick, and up to 20
        // frames wait for the ball.
        Phone.set(this.scene, "ballFlying", Boolean.FALSE);
        set(GameScreen.class, "kickerAction", 1);
        set(GameScreen.class, "kickerFrame", 0);
        for (int i = 0; i < 20 && !((Boolean) Phone.get(this.scene, "ballFlying")).booleanValue(); i++) {
            Phone.frame();
        }
    }

    @Test
    public void runnerJumpsTheKickersBallLosesALifeStandingAndWinsByLasting() throws Exception {
        start(0);
        quiet(-1);
        kick();
        Phone.frames(2);
        // A jump two frames after the kick lifts the keeper above y 143 and the ball passes with
        // lives still at 4; the keeper lands back at 143, and the next kick without a jump takes a
        // life.
        Phone.press(-5);
        Phone.frames(4);
        assertTrue(get("keeperY") < 143);
        Phone.frames(6);
        assertEquals(4, lives());
        Phone.frames(10);
        assertEquals(143, get("keeperY"));
        kick();
        Phone.frames(12);
        assertEquals(3, lives());
        set(GameScreen.class, "lives", 0);
        kick();
        Phone.frames(12);
        retry(0);
        set(this.scene, "gameTime", 420);
        Phone.frame();
        carryOn();
        assertEquals(6, get("state"));
        assertEquals(0, get("storyId"));
        for (int i = 0; i < 100 && (get("state") != 2 || this.scene.talking); i++) {
            Phone.press(53);
        }
        BitOps.game.startScriptedMiniGame(2);
        Phone.frames(30);
        assertTrue(this.scene.miniGame);
    }

    @Test
    public void flightDodgesRocksThatHitThePursuerAndWinsWhenItIsBeaten() throws Exception {
        start(1);
        int[][] rocks = quiet(-1);
        int x = get("playerX");
        Phone.press(-3);
        // -3 moves the player 16 to the left; a rock on the player costs a life, and one at the
        // pursuer's height lowers enemyLife to 9.
        assertEquals(x - 16, get("playerX"));
        rocks[0] = new int[] {0, get("playerX"), get("playerY")};
        Phone.frame();
        assertEquals(3, lives());
        rocks[0] = new int[] {0, get("playerX"), get("enemyY")};
        Phone.frame();
        assertEquals(9, ((Integer) Phone.get(GameScreen.class, "enemyLife")).intValue());
        Phone.frames(5);
        set(GameScreen.class, "lives", 0);
        rocks[0] = new int[] {0, get("playerX"), get("playerY")};
        Phone.frame();
        retry(1);
        rocks = quiet(-1);
        set(GameScreen.class, "enemyLife", 0);
        rocks[0] = new int[] {0, get("playerX"), get("enemyY")};
        for (int i = 0; i < 40 && get("state") == 2; i++) {
            Phone.frame();
        }
        carryOn();
        assertEquals(74, Interpreter.vars[7]);
    }

    @Test
    public void fishJumpsTheWavesLosesALifeToOneAndWinsAfterTheWaterRises() throws Exception {
        start(2);
        // Here an empty slot has kind 0; a kind 1 wave at 114, 120 takes a life, and -5 lifts the
        // fish above y 73.
        int[][] waves = quiet(0);
        waves[0] = new int[] {1, 114, 120};
        Phone.frame();
        assertEquals(3, lives());
        Phone.press(-5);
        Phone.frames(2);
        assertTrue(((Integer) Phone.get(GameScreen.class, "fishY")).intValue() < 73);
        Phone.frames(20);
        set(GameScreen.class, "lives", 0);
        waves[0] = new int[] {1, 114, 120};
        Phone.frame();
        retry(2);
        quiet(0);
        set(this.scene, "gameTime", 450);
        for (int i = 0; i < 60 && get("state") == 2; i++) {
            Phone.frame();
        }
        assertTrue(((Integer) Phone.get(GameScreen.class, "groundY")).intValue() > 73);
        carryOn();
        Actor leader = this.scene.world.actors[this.scene.world.leader()];
        assertTrue(leader.frozen);
        for (int i = 0; i < 60 && get("state") != 2; i++) {
            Phone.frame();
        }
        assertEquals(0, this.scene.world.mapId);
        assertEquals(60, leader.x);
        assertEquals(388, leader.y);
    }
}
