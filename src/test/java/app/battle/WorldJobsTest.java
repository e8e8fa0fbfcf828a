/*
 * Plays the world through key presses on a fresh game from Phone.newGame: the intro, walking,
 * doors, the guide's talk and choices, the doctor's show and the story ending. Script progress is
 * read from Interpreter.vars, and screen progress from GameScreen's private state field, where 2
 * means the player is free on the map. Helpers reach the guide step by step: finishScript settles
 * the intro, place puts the leader on a spot, and waitForMap runs frames until a map loads and
 * plays.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import app.script.Interpreter;
import app.text.BitOps;
import app.text.Dialog;
import app.text.Phone;

public class WorldJobsTest {
    private GameScreen scene;

    @Before
    public void start() throws Exception {
        this.scene = Phone.newGame();
    }

    private int state() throws Exception {
        return ((Integer) Phone.get(this.scene, "state")).intValue();
    }

    private Actor leader() {
        // world.leader() gives the index of the leading actor in actors.
        return this.scene.world.actors[this.scene.world.leader()];
    }

    private void finishScript() throws Exception {
        Phone.settle(this.scene);
    }

    private void waitForMap(int map) throws Exception {
        // Gives up after 300 frames; the assert after the loop then fails with the map actually
        // reached.
        for (int i = 0; i < 300 && !(this.scene.world.mapId == map && state() == 2); i++) {
            Phone.frame();
        }
        assertEquals(map, this.scene.world.mapId);
    }

    // Walks the leader onto a spot of the current map, facing up
    private void place(int x, int y) {
        // Coordinates are set directly without running a frame, so any event on that spot fires on
        // a later frame.
        leader().x = x;
        leader().y = y;
        leader().direction = 0;
    }

    @Test
    public void aNewGameStartsAtHomeAndRunsTheIntro() throws Exception {
        assertEquals(3, this.scene.world.mapId);
        assertTrue(this.scene.talking);
        assertEquals(0, this.scene.lineIndex);
        // vars[7] is 0 before the intro has run and 10 once it is finished.
        assertEquals(0, Interpreter.vars[7]);
        finishScript();
        assertEquals(10, Interpreter.vars[7]);
    }

    @Test
    public void arrowKeysWalkTheLeaderUntilAWallStopsIt() throws Exception {
        finishScript();
        int x = leader().x;
        Phone.hold(-4, 5);
        assertTrue(leader().x > x);
        // Forty frames of -3 reach the wall; five more leave x where it stopped.
        Phone.hold(-3, 40);
        int stopped = leader().x;
        Phone.hold(-3, 5);
        assertEquals(stopped, leader().x);
        assertTrue(stopped >= 24);
        // The map did not scroll on this walk, so screenX stays 0.
        assertEquals(0, TileMap.screenX);
    }

    @Test
    public void steppingOnTheDoorChangesTheMapAndRunsItsEntryEvent() throws Exception {
        finishScript();
        // (84, 236) is the home door; stepping there loads map 4.
        place(84, 236);
        waitForMap(4);
        assertEquals(84, leader().x);
        // Actor 10 exists only after map 4's entry event has run.
        assertNotNull(this.scene.world.actors[10]);
    }

    // From home through the door to the town, into the guide, past his line to his list of choices
    private void talkToTheGuide() throws Exception {
        finishScript();
        place(84, 236);
        waitForMap(4);
        place(156, 236);
        // Runs up to 10 frames for the guide's touch to start his talk.
        for (int i = 0; i < 10 && !this.scene.talking; i++) {
            Phone.frame();
        }
        assertEquals(4, Interpreter.vars[1]);
        assertEquals(10, Interpreter.vars[8]);
        assertEquals(5, this.scene.lineIndex);
        // 53 moves past the line, and after 8 frames his list of choices is open.
        Phone.press(53);
        Phone.frames(8);
        assertTrue(Dialog.isActive());
    }

    @Test
    public void answeringNoToTheGuidesPromptEndsTheEventAndFreesThePlayer() throws Exception {
        talkToTheGuide();
        // Four presses of -2 move to the choice whose confirm prompt is answered with -7.
        for (int i = 0; i < 4; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        Phone.frames(12);
        assertTrue(Dialog.isActive());
        Phone.press(-7);
        Phone.frames(8);
        // The script ended, state is back to 2, and -2 now walks the leader down.
        assertFalse(BitOps.game.scriptRunning);
        assertEquals(2, state());
        int y = leader().y;
        Phone.hold(-2, 4);
        assertTrue(leader().y > y);
    }

    // A 否 given in the menu is that prompt's answer only: back on the map the guide's list still waits for the player
    @Test
    public void aNoToOverwritingASaveDoesNotEndTheGuidesEvent() throws Exception {
        finishScript();
        // Opens the menu, picks the save slots, saves once, then refuses the overwrite prompt.
        Phone.press(-6);
        Phone.frames(8);
        Phone.press(-3);
        Phone.press(-5);
        Phone.frame();
        Phone.press(-5);
        FarmJobsTest.answer(-5);
        Phone.press(-5);
        FarmJobsTest.answer(-7);
        // Records the 否 as a cancelled prompt; the checks below show it is not carried over to the
        // guide's list.
        assertTrue(Dialog.isCancelled());
        Phone.press(-7);
        Phone.press(-7);
        Phone.frames(8);
        assertEquals(2, state());
        talkToTheGuide();
        Phone.frames(4);
        // Four frames later the guide's script is still running, still waiting for an answer.
        assertTrue(BitOps.game.scriptRunning);
    }

    @Test
    public void touchingAnActorRunsTheTalkBlockAndItsChoiceLeadsToTheCredits() throws Exception {
        talkToTheGuide();
        // Fire on the first choice, with no -2 presses, starts the path to map 16.
        Phone.press(-5);
        Phone.frames(2);
        assertEquals(0, Interpreter.vars[2]);
        boolean credits = false;
        for (int i = 0; i < 300 && !(this.scene.world.mapId == 16 && state() == 2); i++) {
            Phone.frame();
            // creditShown is sampled on every frame because it may be set only for part of the
            // run.
            credits |= ((Boolean) Phone.get(this.scene, "creditShown")).booleanValue();
        }
        assertTrue(credits);
        finishScript();
        assertEquals(50, Interpreter.vars[7]);
    }

    @Test
    public void theDoctorsShowRunsTheScreenEffectsAndWaitsForTheFiveKey() throws Exception {
        finishScript();
        // Sets vars[7] to the value the story reaches after the credits, then jumps straight to
        // map 16.
        Interpreter.vars[7] = 50;
        this.scene.changeMap(16, 156, 140, (byte) 0);
        waitForMap(16);
        String[] effects = {"whiteFlash", "effectOn", "showMiners", "noticeOn", "fadeIn"};
        boolean[] seen = new boolean[effects.length];
        // Lines are advanced with 53 whenever talking is on, and frames run otherwise, until the
        // event waits for a key.
        for (int i = 0; i < 200 && !this.scene.waitKey; i++) {
            if (this.scene.talking) {
                Phone.press(53);
            } else {
                Phone.frame();
            }
            for (int e = 0; e < effects.length; e++) {
                // Each effect flag is sampled every turn, since any of them may switch off again
                // before the wait.
                seen[e] |= ((Boolean) Phone.get(this.scene, effects[e])).booleanValue();
            }
        }
        for (int e = 0; e < effects.length; e++) {
            assertTrue(effects[e], seen[e]);
        }
        // The show ends with actor 13 visible at y 164.
        assertEquals(164, this.scene.world.actors[13].y);
        assertTrue(this.scene.world.actors[13].visible);
        // While the event waits for 5, its prompt stays on screen, and one press goes on
        Phone.frames(5);
        assertTrue(BitOps.game.scriptRunning);
        assertTrue(this.scene.talking);
        assertEquals(13, this.scene.lineIndex);
        Phone.press(53);
        Phone.frames(2);
        assertTrue(this.scene.talking);
        assertEquals(14, this.scene.lineIndex);
    }

    @Test
    public void theLastStoryPagesEndInTheEndingAndTheTitleMenu() throws Exception {
        finishScript();
        // Starts story 2, then presses -6 up to 600 times until state 9.
        BitOps.game.startStory(2);
        Phone.frames(2);
        for (int i = 0; i < 600 && state() != 9; i++) {
            Phone.press(-6);
        }
        assertEquals(9, state());
        // The ending is reached on story page 10.
        assertEquals(10, ((Integer) Phone.get(this.scene, "storyPage")).intValue());
        Phone.press(53);
        Phone.frame();
        // 53 from the ending returns to the title menu, screen 2.
        assertEquals(2, GameCanvas.currentScreen);
    }
}
