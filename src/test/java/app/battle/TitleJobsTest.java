/*
 * Walks the start-up warning, the cover, the title menu and its entries with key presses, and
 * checks the screen codes in GameCanvas.currentScreen, BitOps.soundGain and GameCanvas's private
 * curSoundFile. Each test restarts through Phone.start, which sets the gain to 67 and stops on
 * screen 100.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import app.text.BitOps;
import app.text.Dialog;
import app.text.Phone;

public class TitleJobsTest {
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    // From screen 100 through the cover to the title menu, then down to a menu item and fire
    private static void openMenuItem(int item) {
        // Takes the warning with -6, the cover with 53, then presses -1 six times before counting
        // item presses of -2 from there.
        Phone.press(-6);
        Phone.frame();
        Phone.press(53);
        Phone.frames(2);
        for (int i = 0; i < 6; i++) {
            Phone.press(-1);
        }
        for (int i = 0; i < item; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        Phone.frames(2);
    }

    private static String sound(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        // curSoundFile is static, so the field is read with a null target.
        return (String) field.get(null);
    }

    @Test
    public void startUpWarnsThenOpensTheCoverAndTheTitleMenu() {
        assertEquals(100, GameCanvas.currentScreen);
        Phone.press(-6);
        Phone.frame();
        assertEquals(0, GameCanvas.currentScreen);
        // Start set the gain to 67, so 0 here shows that -6 on the warning turns sound off.
        assertEquals(0, BitOps.soundGain);
        Phone.press(53);
        Phone.frame();
        assertEquals(2, GameCanvas.currentScreen);
    }

    @Test
    public void helpSwitchesPagesScrollsAndReturns() {
        openMenuItem(4);
        assertEquals(3, GameCanvas.currentScreen);
        Phone.press(-4);
        Phone.press(-2);
        Phone.frame();
        // The controls text must be taller than the view, or the scroll asserts below could not
        // move topLine.
        assertTrue(Strings.controlsText.lineCount > TextLayout.visibleLines);
        // -4 switched the page and -2 scrolled one line down.
        assertEquals(1, Strings.controlsText.topLine);
        Phone.press(-3);
        assertEquals(0, Strings.controlsText.topLine);
        Phone.press(-7);
        Phone.frame();
        assertEquals(2, GameCanvas.currentScreen);
    }

    @Test
    public void settingsStepTheVolumeAndReturn() throws Exception {
        openMenuItem(3);
        assertEquals(8, GameCanvas.currentScreen);
        // The gain starts at 0 from the warning and climbs in thirds, then stays at 100 on the
        // fourth press.
        int[] steps = {33, 66, 100, 100};
        for (int i = 0; i < steps.length; i++) {
            Phone.press(-4);
            assertEquals(steps[i], BitOps.soundGain);
        }
        // Raising the gain from 0 starts the cover music.
        assertEquals("cover", sound("curSoundFile"));
        Phone.press(-3);
        Phone.press(-3);
        Phone.press(-3);
        assertEquals(0, BitOps.soundGain);
        // Three -3 presses step 100 down to 0, and the music name clears to "".
        assertEquals("", sound("curSoundFile"));
        Phone.press(-7);
        Phone.frame();
        assertEquals(2, GameCanvas.currentScreen);
    }

    @Test
    public void exitAsksAndNoStays() {
        openMenuItem(5);
        assertTrue(Dialog.isActive());
        Phone.frames(6);
        // -7 answers no: the dialog closes and the title menu stays.
        Phone.press(-7);
        Phone.frames(6);
        assertFalse(Dialog.isActive());
        assertEquals(2, GameCanvas.currentScreen);
        // Fire reopens the exit prompt and -6 confirms, which leads to screen 123.
        Phone.press(-5);
        Phone.frames(6);
        Phone.press(-6);
        Phone.frames(8);
        assertEquals(123, GameCanvas.currentScreen);
    }

    @Test
    public void moreGamesRequestsThePageAndQuits() throws Exception {
        openMenuItem(2);
        assertEquals(125, GameCanvas.currentScreen);
        // Reads the MIDlet's private destroyed flag, which is set once the game quits after screen
        // 125.
        assertTrue(Phone.destroyed());
    }

    @Test
    public void hidingTheGameStopsTheMusicAndShowingItBringsItBack() throws Exception {
        GameCanvas.playLoopSound("cover");
        assertEquals("cover", sound("curSoundFile"));
        Phone.hide();
        // Hiding clears the playing name, and showing the game restores the same loop.
        assertEquals("", sound("curSoundFile"));
        Phone.show();
        assertEquals("cover", sound("curSoundFile"));
    }
}
