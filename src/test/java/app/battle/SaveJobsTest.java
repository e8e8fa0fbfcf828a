/*
 * Drives saving, loading, sleeping and the slot prompts with key presses on a game made by
 * FarmJobsTest.newGame, then checks the world, its actors and the raw records. Before each test
 * the 777-byte record image in BitOps is blanked and written out, so no slot survives from an
 * earlier test. openSlots leads from the map into the in-game menu's save or load slot list, and
 * the tests press keys and answer dialogs from there.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import app.script.Interpreter;
import app.text.BitOps;
import app.text.Dialog;
import app.text.Phone;

public class SaveJobsTest {
    private GameScreen game;
    private FarmScene world;

    @Before
    public void start() throws Exception {
        Phone.setUp();
        // Blanks the in-memory image, and saveRecords writes that blank image to the record store.
        Phone.set(BitOps.class, "records", new byte[777]);
        BitOps.saveRecords();
        this.game = FarmJobsTest.newGame();
        this.world = this.game.world;
    }

    // In-game menu, system tab, its first (save) or second (load) entry: the three slots
    private void openSlots(int entry) throws Exception {
        Phone.press(-6);
        Phone.frames(8);
        Phone.press(-3);
        // Each press of -2 moves one entry down: 0 presses give save and 1 gives load.
        for (int i = 0; i < entry; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        Phone.frame();
    }

    @Test
    public void aSavedGameLoadsBackFromTheTitleAfterARestart() throws Exception {
        FarmJobsTest.go(this.game, 17, 372, 324, 3);
        openSlots(0);
        // The values are changed after the slots open but before the fire press at 182, so that
        // save must capture them.
        Actor doraemon = this.world.actors[1];
        doraemon.level = 3;
        doraemon.expValue = 150;
        doraemon.hp = 47;
        doraemon.strength = 12;
        doraemon.statPoints = 2;
        this.world.addItem(4, 7);
        this.world.money = 1234;
        this.world.crops[5].stage = 2;
        this.world.crops[5].growth = 300;
        this.world.crops[5].kind = 5;
        Phone.press(-5);
        Phone.frames(6);
        // Both the records and vars[7] are wiped, so the asserts below pass only if the values
        // come back from the record store.
        Phone.set(BitOps.class, "records", new byte[777]);
        Interpreter.vars[7] = 0;

        // Restarts the game, then goes through the cover to the title menu, one entry down, and
        // fire.
        Phone.start();
        Phone.press(-6);
        Phone.frame();
        Phone.press(53);
        Phone.frames(2);
        Phone.press(-2);
        Phone.press(-5);
        Phone.frames(2);
        assertEquals(9, GameCanvas.currentScreen);
        Phone.press(-5);
        FarmJobsTest.answer(-6);
        GameScreen game = (GameScreen) Phone.get(BitOps.game, "scene");
        // Waits up to 100 frames for the loaded world to reach state 2.
        for (int i = 0; i < 100 && Phone.state(game) != 2; i++) {
            Phone.frame();
        }
        FarmScene world = game.world;
        assertEquals(6, GameCanvas.currentScreen);
        assertEquals(17, world.mapId);
        assertEquals(1, world.leader());
        assertEquals(372, world.actors[1].x);
        assertEquals(324, world.actors[1].y);
        Actor loaded = world.actors[1];
        assertEquals("3 150 47 12 2", loaded.level + " " + loaded.expValue + " " + loaded.hp + " " + loaded.strength + " " + loaded.statPoints);
        // Item 8 was not set by this test, so the save also keeps counts the test did not touch.
        assertEquals(10, world.getItemCount(8));
        assertEquals(7, world.getItemCount(4));
        assertEquals(1234, world.money);
        // vars[7] was zeroed before the restart, so 50 here came from the save.
        assertEquals(50, Interpreter.vars[7]);
        assertEquals("2 300 5", world.crops[5].stage + " " + world.crops[5].growth + " " + world.crops[5].kind);
    }

    @Test
    public void sleepingInTheBedRefillsHpAndSp() throws Exception {
        FarmJobsTest.go(this.game, 3, 150, 170, 2);
        for (int i = 0; i < 3; i++) {
            this.world.actors[i].hp = 1;
            this.world.actors[i].sp = 0;
        }
        // Holding -4 for 10 frames walks into the bed, which opens its dialog.
        Phone.hold(-4, 10);
        assertTrue(Dialog.isActive());
        FarmJobsTest.answer(-6);
        // State 8 follows a yes answer to the bed; the loop then waits for state 2.
        assertEquals(8, Phone.state(this.game));
        for (int i = 0; i < 100 && Phone.state(this.game) != 2; i++) {
            Phone.frame();
        }
        assertEquals(3, this.world.mapId);
        for (int i = 0; i < 3; i++) {
            // Every one of the three actors started at hp 1 and sp 0 and must now be full.
            assertEquals(this.world.actors[i].maxHp(), this.world.actors[i].hp);
            assertEquals(this.world.actors[i].maxSp(), this.world.actors[i].sp);
        }
    }

    @Test
    public void anEmptySlotHasNoGameToLoadAndAUsedOneAsksBeforeOverwriting() throws Exception {
        FarmJobsTest.go(this.game, 3, 60, 140, 3);
        openSlots(1);
        Phone.press(-5);
        Phone.frames(6);
        // Loading the still-empty second slot shows the no-save message instead of loading.
        assertEquals("无存档！", FarmJobsTest.text(Dialog.class, "textView"));
        FarmJobsTest.answer(-5);
        // After that message the game stays in state 7.
        assertEquals(7, Phone.state(this.game));
        // Goes back, moves up to the save entry and opens the slots again.
        Phone.press(-7);
        Phone.press(-1);
        Phone.press(-5);
        Phone.frame();
        Phone.press(-5);
        // The first save into the empty slot writes at once, with no prompt: the byte at 193 now
        // reads 1.
        assertEquals(1, BitOps.readRecord(193, 0));
        FarmJobsTest.answer(-5);
        this.world.money = 5;
        Phone.press(-5);
        FarmJobsTest.answer(-7);
        // Refusing the overwrite prompt leaves the stored money at 100 even though the world now
        // holds 5.
        assertEquals(100, BitOps.readRecord(340, 0));
        Phone.press(-5);
        FarmJobsTest.answer(-6);
        // Accepting the prompt writes the new value of 5.
        assertEquals(5, BitOps.readRecord(340, 0));
    }
}
