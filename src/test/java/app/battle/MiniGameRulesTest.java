/*
 * Tests private rules of GameScreen's mini-games by calling its declared methods through
 * reflection and then reading fields or pixels back. The rules covered are box overlap, the shake
 * offsets over seven updates, right-to-left digit drawing, a translucent fill and the reset done
 * by initMiniGame. Each test first restarts the phone with Phone.start and takes the GameScreen
 * held in the "scene" field of BitOps.game. Drawing checks paint into Phone.screen and read its
 * pixels back.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import app.text.BitOps;
import app.text.Phone;

public class MiniGameRulesTest {
    private GameScreen scene;

    @Before
    public void start() throws Exception {
        Phone.start();
        // Taken from the running game rather than built here, so the calls act on the same object
        // the loop paints.
        this.scene = (GameScreen) Phone.get(BitOps.game, "scene");
    }

    private static Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
        // getDeclaredMethod sees only members declared on GameScreen itself, and the Class array
        // must match exactly: int.class, not Integer.class.
        Method method = GameScreen.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * The eight ints become eight int arguments; the cases below read as two boxes of x, y, width
     * and height.
     */
    private static boolean overlaps(int[] boxes) throws Exception {
        Class[] types = new Class[8];
        Object[] args = new Object[8];
        for (int i = 0; i < 8; i++) {
            types[i] = int.class;
            // invoke takes objects and unboxes each Integer back to an int parameter.
            args[i] = new Integer(boxes[i]);
        }
        // A null target works only because overlaps is static; an instance method would throw
        // here.
        return ((Boolean) call(null, "overlaps", types, args)).booleanValue();
    }

    // The shake offsets of seven steps, x and y packed as x * 100 + y
    private int[] shakeSteps(String start, Class[] types, Object[] args) throws Exception {
        // Starts the shake with the named method, then steps it seven times, one more than the six
        // moving steps.
        call(this.scene, start, types, args);
        int[] steps = new int[7];
        for (int i = 0; i < 7; i++) {
            call(this.scene, "updateShake", new Class[0], new Object[0]);
            // Packs each step, for example x -4, y 0 gives -400 and x 0, y -2 gives -2; the
            // packing reads uniquely while y stays within ±49.
            steps[i] = ((Integer) Phone.get(this.scene, "shakeX")).intValue() * 100 + ((Integer) Phone.get(this.scene, "shakeY")).intValue();
        }
        return steps;
    }

    @Test
    public void boxesOverlapOnlyWhenBothAxesCrossAndTouchingEdgesDoNot() throws Exception {
        // The first box covers 0 to 9 and the second starts at 9, so one shared pixel counts as
        // overlap.
        assertTrue(overlaps(new int[] {0, 0, 10, 10, 9, 9, 10, 10}));
        // A box lying wholly inside the other overlaps too.
        assertTrue(overlaps(new int[] {0, 0, 30, 30, 10, 10, 5, 5}));
        // x ranges 0–9 and 10–19 only touch, so there is no overlap even though y matches fully.
        assertFalse(overlaps(new int[] {0, 0, 10, 10, 10, 0, 10, 10}));
        assertFalse(overlaps(new int[] {0, 0, 10, 10, 0, 10, 10, 10}));
        // x overlaps fully but y ranges 0–9 and 20–29 are apart, so both axes must cross.
        assertFalse(overlaps(new int[] {0, 0, 10, 10, 5, 20, 10, 10}));
    }

    @Test
    public void aShakeAlternatesSixStepsOnItsAxisThenRests() throws Exception {
        int[] sideways = shakeSteps("shake", new Class[] {int.class}, new Object[] {new Integer(0)});
        int[] hit = shakeSteps("shakeHit", new Class[] {int.class, int.class}, new Object[] {new Integer(1), new Integer(2)});
        // An x of ±4 with y 0; the seventh entry of 0 shows the offset returns to rest.
        int[] expectSideways = {-400, 400, -400, 400, -400, 400, 0};
        // An x of 0 with y ±2, so shakeHit moves the other axis and starts positive.
        int[] expectHit = {2, -2, 2, -2, 2, -2, 0};
        for (int i = 0; i < 7; i++) {
            assertEquals(expectSideways[i], sideways[i]);
            assertEquals(expectHit[i], hit[i]);
        }
    }

    // A strip of ten 4-px digit cells, cell d coloured d + 1; a number is drawn from its last digit at x leftwards
    @Test
    public void digitsAreDrawnRightToLeftFromTheGivenX() throws Exception {
        int[] strip = new int[40];
        for (int i = 0; i < 40; i++) {
            // Pixel i gets blue (i / 4 + 1) * 20 at full alpha, for example pixel 13 lies in cell
            // 3 and gets blue 80.
            strip[i] = 0xff000000 | (i / 4 + 1) * 20;
        }
        Image image = Image.createRGBImage(strip, 40, 1, false);
        Class[] types = {Image.class, int.class, int.class, int.class, int.class, int.class, int.class};
        int[] values = {105, 0};
        // 105 puts its last digit 5 in cell 5 (pixels 20–23), with 0 and 1 one cell and two cells
        // further left; 0 still draws one digit.
        String[] drawn = {"...105....", ".....0...."};
        for (int c = 0; c < values.length; c++) {
            BitOps.graphics = Phone.screen.getGraphics();
            // A black clear makes every undrawn cell read blue 0, which is shown as ".".
            BitOps.clearScreen(0);
            call(null, "drawDigits", types, new Object[] {image, new Integer(values[c]), new Integer(10), new Integer(0),
                    new Integer(20), new Integer(0), new Integer(20)});
            int[] row = new int[40];
            Phone.screen.getRGB(row, 0, 40, 0, 0, 40, 1);
            String cells = "";
            for (int x = 0; x < 40; x += 4) {
                // Samples the first pixel of each 4-px cell: blue 120 gives 120 / 20 - 1 = 5.
                cells += (row[x] & 255) == 0 ? "." : String.valueOf((row[x] & 255) / 20 - 1);
            }
            assertEquals(drawn[c], cells);
        }
    }

    // The win and retry pictures dim the game behind them: a translucent fill blends with what is drawn, inside
    // its rectangle only
    @Test
    public void aTranslucentFillDimsWhatIsDrawnInsideItsRectangle() throws Exception {
        BitOps.graphics = Phone.screen.getGraphics();
        BitOps.clearScreen(16777215);
        // Over white, the asserted 0x66 (102) equals 255 × 0.4, the result of a 60% black layer.
        GameScreen.fillAlpha(10, 10, 50, 50, 0, 60);
        int[] inside = new int[1];
        int[] outside = new int[1];
        // (59, 59) is the last pixel of a 50-px square starting at 10, and (60, 60) is the first
        // one past it.
        Phone.screen.getRGB(inside, 0, 1, 59, 59, 1, 1);
        Phone.screen.getRGB(outside, 0, 1, 60, 60, 1, 1);
        assertEquals(0x666666, inside[0] & 16777215);
        // The mask drops the alpha byte so only the colour is compared.
        assertEquals(16777215, outside[0] & 16777215);
    }

    // A new game of a kind starts as new whatever the last one left: the flight's beaten pursuer stops no kicks
    // of the runner's game, and the fish starts on the ground after the water rose
    @Test
    public void aStartResetsWhatTheLastGameLeft() throws Exception {
        Phone.set(this.scene, "enemyDefeated", Boolean.TRUE);
        // groundY is static, so it outlives a game unless initMiniGame resets what depends on it.
        Phone.set(GameScreen.class, "groundY", new Integer(129));
        call(this.scene, "initMiniGame", new Class[] {int.class}, new Object[] {new Integer(0)});
        assertFalse(((Boolean) Phone.get(this.scene, "enemyDefeated")).booleanValue());
        call(this.scene, "initMiniGame", new Class[] {int.class}, new Object[] {new Integer(2)});
        // The fish starts at 73 even though groundY was moved to 129.
        assertEquals(73, ((Integer) Phone.get(GameScreen.class, "fishY")).intValue());
    }
}
