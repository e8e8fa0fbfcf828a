package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import app.text.BitOps;
import app.text.Phone;

public class TitleJobsTest {
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    // Loading stages, the emulator warning, its trial key, the cover, the title menu
    @Test
    public void startUpReachesTheTitleMenu() {
        assertEquals(100, GameCanvas.currentScreen);
        Phone.press(-6);
        Phone.frame();
        assertEquals(0, GameCanvas.currentScreen);
        assertEquals(0, BitOps.soundGain);
        Phone.press(53);
        Phone.frame();
        assertEquals(2, GameCanvas.currentScreen);
        assertTrue(Strings.menuItems.length == 6);
    }
}
