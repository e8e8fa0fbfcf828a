/*
 * Drives the trial-end activation screens on a fresh game for each test. activate() raises mission
 * variable 7 to 74 to bring up the offer, sends the request with -6, then polls until the answer
 * screen shows. The two tests then branch on whether the billing stub answers paid, and check byte
 * 0 of record 49 and what a restarted game shows.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.core.text.BillingRequest;
import app.script.Interpreter;
import app.text.BitOps;
import app.text.Phone;

public class ActivationJobsTest {
    private GameScreen scene;

    @Before
    public void start() throws Exception {
        this.scene = Phone.newGame();
    }

    // The phone forgets the activation between tests
    @After
    public void forget() throws Exception {
        BillingRequest.answerPaid(false);
        RecordStore.deleteRecordStore("save");
    }

    // The trial's end: mission 74 in play shows the offer; 激活 sends the request and its answer arrives
    private void activate() throws Exception {
        Interpreter.vars[7] = 74;
        Phone.frames(2);
        // Screen 122 is the offer, 121 the wait after sending, and 120 the answer.
        assertEquals(122, GameCanvas.currentScreen);
        Phone.press(-6);
        Phone.frame();
        assertEquals(121, GameCanvas.currentScreen);
        Hashtable params = (Hashtable) Phone.get(BillingRequest.class, "params");
        assertEquals("202", params.get("sender"));
        assertEquals("1000", params.get("channelId"));
        // The loop sleeps 50 ms between frames, up to 100 times (about five seconds), so the
        // answer has real time to arrive.
        for (int i = 0; i < 100 && GameCanvas.currentScreen != 120; i++) {
            Thread.sleep(50);
            Phone.frame();
        }
        assertEquals(120, GameCanvas.currentScreen);
    }

    @Test
    public void anUnpaidAnswerIsShownAndLeadsBackToTheOffer() throws Exception {
        activate();
        assertFalse(BillingRequest.activated);
        assertTrue(BillingRequest.getMessage().length() > 0);
        Phone.press(-6);
        Phone.frame();
        assertEquals(122, GameCanvas.currentScreen);
        // Byte 0 of record 49 stays 0 when the answer is unpaid; the paid test reads 1 there.
        assertEquals(0, BitOps.readRecord(49, 0));
    }

    @Test
    public void aPaidAnswerIsRecordedPlayResumesAndTheOfferStaysAwayAfterARestart() throws Exception {
        BillingRequest.answerPaid(true);
        activate();
        Phone.press(-6);
        Phone.frames(2);
        assertEquals(6, GameCanvas.currentScreen);
        assertEquals(1, BitOps.readRecord(49, 0));
        // After the paid run, a new game at mission 74 stays on screen 6, so the stored flag keeps
        // the offer away.
        this.scene = Phone.newGame();
        Interpreter.vars[7] = 74;
        Phone.frames(2);
        assertEquals(6, GameCanvas.currentScreen);
    }
}
