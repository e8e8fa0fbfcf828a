/*
 * Tests the text helpers: key-code mapping, line wrapping, width chunking, dialogs, record fields
 * and sine/cosine. Before each test, Phone.start sets up the shared static state that the tests
 * read through Phone.screen, BitOps and Dialog. Dialog tests simulate input by setting
 * BitOps.pressedKey and painting Dialog frames. Dialog state carries over between calls, so
 * results are cleared and idle frames run before a new dialog opens.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import app.battle.GameCanvas;

public class TextRulesTest {
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    // Runs the dialog's frames with a key pressed in the last one
    private static void dialogKey(int key) {
        // Six frames are painted with the value these tests use for no key before the key frame.
        // Resetting afterwards keeps the key from reaching the next call's frames.
        for (int i = 0; i < 6; i++) {
            BitOps.pressedKey = 268435455;
            Dialog.paint(Phone.screen.getGraphics());
        }
        BitOps.pressedKey = key;
        Dialog.paint(Phone.screen.getGraphics());
        BitOps.pressedKey = 268435455;
    }

    @Test
    public void keysMapToDigitsSoftKeysAndArrows() {
        // 53 and 42 are the character codes of '5' and '*', which map to 5 and 10. 65, the code of
        // 'A', is unmapped and gives -1.
        assertEquals(5, GameCanvas.keyToDigit(53));
        assertEquals(12, GameCanvas.keyToDigit(-6));
        assertEquals(13, GameCanvas.keyToDigit(-7));
        assertEquals(14, GameCanvas.keyToDigit(-5));
        assertEquals(17, GameCanvas.keyToDigit(-1));
        assertEquals(18, GameCanvas.keyToDigit(-2));
        assertEquals(10, GameCanvas.keyToDigit(42));
        assertEquals(-1, GameCanvas.keyToDigit(65));
    }

    @Test
    public void wrappingBreaksAtTheWidthAndAtNewLinesAndDropsSeparators() {
        ScrollText text = new ScrollText();
        text.setSeparator('|');
        text.setText("大雄|哆啦A梦|和静香一起去可亚星冒险，帮助罗普保护星球。\n第二段");
        text.wrapLines(80, 200);
        // The long first paragraph must wrap at width 80 into two or more lines. The text after
        // the newline then becomes the last line, so there are at least three lines.
        assertTrue(text.lineCount >= 3);
        assertEquals("第二段", text.getLine(text.lineCount - 1));
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < text.lineCount; i++) {
            assertTrue(BitOps.font.stringWidth(text.getLine(i)) <= 80);
            all.append(text.getLine(i));
        }
        assertEquals(-1, all.toString().indexOf('|'));
        // Asking for a line one past the last returns an empty string.
        assertEquals("", text.getLine(text.lineCount));
    }

    @Test
    public void encodeWidthsSplitsIntoChunksNoWiderThanTheScreen() {
        String s = "哆啦A梦2009年度电影同名手游火热上市，获得游戏完整版，一次激活终身使用！";
        // widths[0] holds the chunk count, and widths[1] through widths[count] hold each chunk's
        // length in characters. The lengths must add up to the whole string.
        byte[] widths = ScrollText.encodeWidths(s, 166, 6);
        int total = 0;
        for (int i = 1; i <= widths[0]; i++) {
            assertTrue(BitOps.font.substringWidth(s, total, widths[i]) <= 166);
            total += widths[i];
        }
        assertEquals(s.length(), total);
        assertTrue(widths[0] > 1);
    }

    @Test
    public void yesNoConfirmsWithTheLeftKeyAndCancelsWithTheRight() {
        Dialog.showYesNo("是否退出？", "是", "否");
        dialogKey(-6);
        assertTrue(Dialog.isConfirmed());
        // The result is cleared and idle frames are painted so the second yes/no dialog starts
        // fresh.
        Dialog.clearResult();
        dialogKey(268435455);
        Dialog.showYesNo("是否退出？", "是", "否");
        dialogKey(-7);
        assertTrue(Dialog.isCancelled());
        assertFalse(Dialog.isConfirmed());
    }

    @Test
    public void listSelectionWrapsAndCounterStaysWithinItsBounds() {
        Dialog.showList("请选择", new String[]{"甲", "乙", "丙"});
        // With three items, key -1 from index 0 wraps to 2, and key -2 from 2 wraps back to 0.
        dialogKey(-1);
        assertEquals(2, Dialog.getSelection());
        dialogKey(-2);
        assertEquals(0, Dialog.getSelection());
        dialogKey(-5);
        assertTrue(Dialog.isConfirmed());
        Dialog.clearResult();
        for (int i = 0; i < 8; i++) {
            dialogKey(268435455);
        }
        Dialog.showCounter("数量", 1, 3);
        // Key -3 at the lower bound keeps the value at 1. Five presses of -4 stop at the upper
        // bound of 3.
        dialogKey(-3);
        assertEquals(1, Dialog.getValue());
        for (int i = 0; i < 5; i++) {
            dialogKey(-4);
        }
        assertEquals(3, Dialog.getValue());
    }

    @Test
    public void recordFieldsKeepOneTwoAndFourByteValuesAndNegatives() {
        BitOps.writeRecord(-1, 625, 5);
        BitOps.writeRecord(1234, 4466, 40);
        BitOps.writeRecord(-70000, 340, 2);
        // Writing field 6 of record 625 must leave field 5 intact. Field 1 of record 340 was never
        // written and reads 0.
        BitOps.writeRecord(7, 625, 6);
        assertEquals(-1, BitOps.readRecord(625, 5));
        assertEquals(7, BitOps.readRecord(625, 6));
        assertEquals(1234, BitOps.readRecord(4466, 40));
        assertEquals(-70000, BitOps.readRecord(340, 2));
        assertEquals(0, BitOps.readRecord(340, 1));
    }

    // The mini-games' streaks start on a circle around the screen's middle: sin and cos of degrees, scaled
    @Test
    public void sinAndCosGiveTheirOwnValueOfTheAngle() {
        // The angle is in degrees and the result is scaled by the second argument, so sin(90, 110)
        // gives 110.
        assertEquals(0, SinCosTable.sin(0, 110));
        assertEquals(110, SinCosTable.sin(90, 110));
        assertEquals(-110, SinCosTable.sin(270, 110));
        assertEquals(110, SinCosTable.cos(0, 110));
        assertEquals(-110, SinCosTable.cos(180, 110));
    }
}
