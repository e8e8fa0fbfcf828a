package app.text;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.battle.GameCanvas;
import app.battle.GameScreen;

/**
 * Single pop-up window shared by the whole game, all state static. Answers are set only inside
 * paint, and the show methods never clear confirmed or cancelled, so call clearResult before
 * waiting on a new answer.
 */
public final class Dialog {

    // Message pop-up window type
    private static final byte MODE_MESSAGEBOX = 0;
    // Confirmation pop-up window type
    private static final byte MODE_CHOICEBOX = 1;
    // Selection pop-up window type
    private static final byte MODE_SELECTBOX = 2;
    // Counter pop-up window type
    private static final byte MODE_COUNTBOX = 3;

    /**
     * One text view serves every mode; each show call that has text replaces its contents and
     * wrapping.
     */
    private static ScrollText textView = new ScrollText();

    // Pop-up window color
    private static int backColor;

    // Background transparency (stored only)
    private static int backAlpha;

    private static Image img;    // Border image

    // Is displaying popup window
    private static boolean active;

    // Set when the user confirmed
    private static boolean confirmed;

    // Operation is canceled
    private static boolean cancelled;

    // Which prompt is open: set by its caller, read when the answer comes
    public static int promptId;

    // Current size during the opening and closing effect
    private static int currentWidth;
    private static int currentHeight;

    // Pop-up window target size
    private static int maxWidth = 176;
    private static int maxHeight = 220;

    // Pop-up window component offset
    private static int paddingX = 7;
    private static int paddingY = 7;

    // Frames before a message closes by itself, -1 waits for a key
    private static int duration;

    // Scroll bar color passed to the text view
    private static int scrollBarColor;

    // Whether a title text is shown above the options or counter
    private static boolean hasTitle;

    // Current pop-up window type
    private static byte mode;

    // Pop-up window depth
    private static int depth;

    // Pop-up window closing and opening effect
    private static boolean opening;
    private static boolean closing;
    private static boolean opened;

    // When set, the window keeps its full size instead of fitting the content
    private static boolean locked = false;

    // The content of text height
    private static int contentHeight;

    // Options of the selection window
    private static String[] options;

    // Option currently selected
    private static int selection;

    // Left and right buttons up the text
    private static String leftText;
    private static String rightText;

    // Frame
    private static int frame;

    // Icon class
    private static Icon icon;

    private static int textColor;
    private static int optionColor;
    private static int selectedColor;

    // Counter state
    private static int value;
    private static int repeatCount;
    private static int minValue;
    private static int maxValue;
    private static int iconFrame;
    private static int[] iconOffsets = {0, 1, 2, 1};

    // Restore default colors, size and padding
    public static void reset()
    {
        // A '|' inside a text switches between the two text colors, see ScrollText.findBreaks.
        textView.setSeparator('|');
        textView.setColors(0x004f80, 0xff0000);

        Dialog.textColor = 0x000000;
        Dialog.optionColor = 0x0000ff;
        Dialog.selectedColor = 0xff0000;

        // Initialize maximum size of mode
        maxWidth = Math.min(176, 176);
        maxHeight = Math.min(220, 220);
        locked = false;

        Dialog.img = null;
        Dialog.backColor = 0xffffff;
        Dialog.backAlpha = 85;
        paddingX = 15;
        paddingY = 15;

        Dialog.icon = null;
        Dialog.scrollBarColor = 0;
    }

    // Set the message or the option and the icon font color shown
    public static void setTextColor(int c)
    {
        textView.setColorEven(c);
    }

    // Whether a pop-up window is displayed
    public static boolean isActive()
    {
        return active;
    }

    // Option currently selected
    public static int getSelection()
    {
        return selection;
    }

    // Whether it is to confirm the action
    public static boolean isConfirmed()
    {
        return confirmed;
    }

    // Whether it is to cancel the action
    public static boolean isCancelled()
    {
        return cancelled;
    }

    // Reset return
    public static void clearResult()
    {
        confirmed = cancelled = false;
    }

    /**
     * Call once per frame: it advances the open and close effect, draws the current mode and reads
     * BitOps.pressedKey.
     */
    public static void paint(Graphics g)
    {
        if(!active)
            return;

        // Unless locked, the height shrinks to the content plus top and bottom padding but never
        // below three lines; with a 16-px font and padding 15 that floor is 78 px.
        int width = maxWidth;
        int height = maxHeight;

        // Mode control
        if(!locked)
        {
            // Fit the content
            if(height > contentHeight + (paddingY << 1))
                height = contentHeight + (paddingY << 1);

            // Keep room for at least three lines
            if(height < (BitOps.fontHeight * 3 + (paddingY << 1)))
                height = (BitOps.fontHeight * 3 + (paddingY << 1));
        }

        // Each frame the size grows by a fifth of the target. Height 100 goes 20, 40, 60, 80, 100,
        // and only on the sixth frame, when it passes 100 and is clamped, does the window count as
        // opened.
        if(opening)
        {
            opened = false;

            // Increase
            currentWidth = currentWidth + (width / 5);
            if(currentWidth > width)
                currentWidth = width;

            // Increase
            currentHeight = currentHeight + (height / 5);
            if(currentHeight > height)
            {
                currentHeight = height;
                opened = true;
                opening = false;
            }
        }
        else if(closing)
        {
            // Shrinking mirrors opening. active stays true until the height drops below zero, so
            // isActive reports true for the whole closing effect.
            opened = false;

            // Decrease
            currentWidth = currentWidth - (width / 5);
            if(currentWidth < 0)
                currentWidth = 0;

            // Decrease
            currentHeight = currentHeight - (height / 5);
            if(currentHeight < 0)
            {
                currentHeight = 0;

                closing = false;
                active = false;
            }
        }

        // Center on the screen
        int windowX = (176 - currentWidth) / 2;
        // Both coordinates center on a fixed 176 by 220 screen, not on maxWidth and maxHeight.
        int windowY = (220 - currentHeight) / 2;

        // Pop-up window display
        if(currentWidth > 30 && currentHeight > 30)
            GameScreen.drawFrame(g, windowX, windowY, currentWidth, currentHeight, backColor);

        // Has been displayed
        if(!opened)
            return;

        // Reached only once fully open, so keys pressed during the effect are ignored; the frame
        // itself is skipped while either side is 30 px or less. close() clears opened, so no mode
        // below can close the same window twice. Content shorter than the window is centered on
        // the screen height instead.
        int deltaY = windowY + paddingY;

        // Center the content when it is smaller than the window
        if(contentHeight + (paddingY << 1) < height)
            deltaY = (220 - contentHeight) / 2;

        // Determine the drawing pattern
        switch(mode)
        {
            case MODE_MESSAGEBOX:
                {
                    // 88 is the screen center and 17 is HCENTER|TOP, so each line is centered on
                    // it.
                    textView.drawLines(88, deltaY, icon, scrollBarColor, 17);

                    // A duration of -1 waits for '5' or -5. Otherwise frame counts fully open
                    // frames only: a timeout of 30 keeps the message for 30 of them, and 0, 1 or
                    // any other negative value closes it on the first, through the break to
                    // close() after the switch.
                    if(duration == -1)
                    {
                        GameScreen.drawCursor(g, windowX + currentWidth - paddingX, windowY + currentHeight - paddingY, 53);
                        if(BitOps.pressedKey == 53 || BitOps.pressedKey == -5)
                            close();
                        return;
                    }
                    // Time to destroy the dialog box
                    if(++frame >= duration)
                        break;
                    return;
                }

            case MODE_CHOICEBOX:
                {
                    // Multi-line spoken text should be smaller area
                    textView.drawLines(textView.lineCount == 1 ? 88 : windowX + paddingX, deltaY, icon, scrollBarColor, textView.lineCount == 1 ? 17 : 20);

                    // Color switching
                    g.setColor(textColor);

                    // Button text
                    int left = windowX + paddingX;
                    // Buttons sit on the inner bottom edge: the left one anchored BOTTOM|LEFT
                    // (36), the right one BOTTOM|RIGHT (40).
                    int right = windowX + width - paddingX;

                    g.drawString(leftText, left, windowY + height - paddingY - 1, 36);
                    g.drawString(rightText, right, windowY + height - paddingY - 1, 40);

                    // -7 cancels; -6, -5 and '5' confirm. Both paths set selection to -1, so
                    // getSelection returns -1 after a yes/no answer.
                    switch(BitOps.pressedKey)
                    {
                        case -7:
                            cancelled = true;       // Cancel action
                            close();
                            selection = -1;         // Reset value
                            break;

                        case -6:
                        case -5:
                        case 53: // '5'
                            confirmed = true;       // Confirm action
                            close();
                            selection = -1;         // Reset value
                            return;
                    }
                    return;
                }

            case MODE_SELECTBOX:
                {
                    int y = deltaY;

                    if(hasTitle)
                    {
                        // Multi-line spoken text should be smaller area
                        textView.drawLines(textView.lineCount == 1 ? 88 : windowX + paddingX, y, icon, scrollBarColor, textView.lineCount == 1 ? 17 : 20);

                        // The title lines plus a 5-px gap, the same amount showList adds to
                        // contentHeight.
                        y += (textView.lineCount * BitOps.fontHeight) + 5;
                    }

                    // Display options
                    for(int i = 0; i < options.length; ++i)
                    {
                        g.setColor(i == selection ? selectedColor : optionColor);
                        // Options are centered on x 88; the mark goes 10 px left of the text's
                        // left edge, and the (fontHeight - 13) / 2 offset centers a 13-px tall
                        // mark on the line.
                        g.drawString(options[i], 88, y, 17);

                        // Display selected mark
                        if(selection == i)
                            GameCanvas.drawIconAt(g, 88 - BitOps.font.stringWidth(options[i]) / 2 - 10, y + (BitOps.fontHeight - 13) / 2, 24, 3);

                        BitOps.font.stringWidth(options[i]);
                        BitOps.font.stringWidth(options[i]);

                        y += BitOps.fontHeight;
                    }

                    // The response key event
                    switch(BitOps.pressedKey)
                    {
                        // Only '5' or -5 ends a list; no key cancels it. '8' and -2 move to the
                        // next option, '2' and -1 to the previous, wrapping at both ends.
                        case -5:
                        case 53: //'5'
                            confirmed = true;
                            close();
                            break;

                        case -2:
                        case 56: //'8'
                            selection++;
                            if(selection > options.length - 1)
                            {
                                selection = 0;
                                return;
                            }
                            break;

                        case -1:
                        case 50: //'2'
                            selection--;
                            if(selection < 0)
                            {
                                selection = options.length - 1;
                                return;
                            }
                            break;
                    }
                    return;
                }

            case MODE_COUNTBOX:
                {
                    int y = deltaY;

                    if(hasTitle)
                    {
                        // Multi-line spoken text should be smaller area
                        textView.drawLines(textView.lineCount == 1 ? 88 : windowX + paddingX, y, icon, scrollBarColor, textView.lineCount == 1 ? 17 : 20);

                        y += (textView.lineCount * BitOps.fontHeight) + 5;
                    }

                    // Counter displayed
                    g.setColor(0xff00ff);
                    // Each arrow sits 50 px from the center, bobs 0, 1, 2, 1 px over four frames
                    // and hides once value reaches its limit.
                    g.drawString(value + "", 88, y, 17);

                    int w = BitOps.fontHeight;

                    // Left arrow while the value can decrease
                    if(value > minValue)
                        GameCanvas.drawIconAt(g, 88 - 50 - iconOffsets[iconFrame], y + (w - 13) / 2, 24, 2);

                    // Right arrow while the value can increase
                    if(value < maxValue)
                        GameCanvas.drawIconAt(g, 88 + 50 + iconOffsets[iconFrame], y + (w - 13) / 2, 20, 3);

                    // Arrow animation
                    iconFrame = ++iconFrame % 4;

                    // Color switching
                    g.setColor(textColor);

                    int left = windowX + paddingX;
                    int right = windowX + width - paddingX;

                    g.drawString("\u786e\u8ba4", left, windowY + height - paddingY - 1, 36);
                    g.drawString("\u8fd4\u56de", right, windowY + height - paddingY - 1, 40);

                    // Restart key repeat when the key is not held
                    if(BitOps.heldKey != 268435455)
                        repeatCount = 0;

                    switch(BitOps.pressedKey)
                    {
                        case -7:
                            cancelled = true;
                            close();
                            return;

                        case -6:
                        case -5:
                        case 53: // '5'
                            confirmed = true;
                            close();
                            return;

                        case -4:
                        case 54: // '6'
                            {
                                // repeatCount goes back to 0 whenever heldKey differs from
                                // 268435455. While it does not, a direction steps on count 0,
                                // skips counts 1 and 2, then steps every frame from count 3,
                                // always clamped to minValue..maxValue.
                                int speed = repeatCount == 0 || repeatCount >= 3 ? 1 : 0;

                                if(speed != 0)
                                    if(value < maxValue)
                                        value += 1;

                                repeatCount++;
                            }
                            return;

                        case -3:
                        case 52: // '4'
                            {
                                int speed = repeatCount == 0 || repeatCount >= 3 ? 1 : 0;

                                if(speed != 0)
                                    if(value > minValue)
                                        value -= 1;

                                repeatCount++;
                            }
                            return;

                        default:
                            return;
                    }
                }

            default:
                return;
        }
        // Message timed out
        close();
    }

    // Message prompts box
    public static void showMessage(String text, int timeout)
    {
        // depth rises on every show call and falls on every close.
        mode = MODE_MESSAGEBOX;
        ++depth;

        frame = 0;
        duration = timeout;

        opening = true;
        closing = false;
        opened = false;
        active = true;
        // Wrap width is maxWidth minus both paddings minus 6, and the height is rounded down to
        // whole lines. After reset, with a 16-px font: width 176 - 30 - 6 = 140, height 190 / 16 *
        // 16 = 176.
        setContent(text, maxWidth - (paddingX << 1) - 6, (maxHeight - (paddingY << 1)) / BitOps.fontHeight * BitOps.fontHeight);

        // Read after setContent, because wrapping sets lineCount.
        contentHeight = textView.lineCount * BitOps.fontHeight;
    }

    // Yes/no confirmation box
    public static void showYesNo(String text, String left, String right)
    {
        mode = MODE_CHOICEBOX;
        ++depth;
        opening = true;
        closing = false;
        opened = false;
        active = true;

        leftText = left;
        rightText = right;
        setContent(text, maxWidth - (paddingX << 1) - 6, (maxHeight - (paddingY << 1)) / BitOps.fontHeight * BitOps.fontHeight);

        // Text height plus two lines for the buttons
        contentHeight = textView.lineCount * BitOps.fontHeight + (BitOps.fontHeight << 1);
    }

    // Select box
    public static void showList(String text, String options[])
    {
        // A null or empty text gives no title; the text view then keeps its old text, which this
        // mode does not draw.
        mode = MODE_SELECTBOX;
        ++depth;
        selection = 0;                      // Initial selected index
        opening = true;
        closing = false;
        opened = false;
        active = true;

        contentHeight = 0;

        hasTitle = false;

        // Have titles
        if(text != null && !text.equals(""))
        {
            hasTitle = true;
            setContent(text, maxWidth - (paddingX << 1) - 6, (maxHeight - (paddingY << 1)) / BitOps.fontHeight * BitOps.fontHeight);
            contentHeight = textView.lineCount * BitOps.fontHeight + 5;
        }

        // The array is kept by reference and must not be null. With an empty array nothing is
        // listed, but '5' still confirms with selection 0.
        Dialog.options = options;

        // Add height option
        contentHeight += (options.length * BitOps.fontHeight);
    }

    // The resulting value
    public static int getValue()
    {
        return value;
    }

    // Counter box; counts from 1 up to max
    public static void showCounter(String text, int min, int max)
    {
        mode = MODE_COUNTBOX;
        ++depth;
        opening = true;
        closing = false;
        opened = false;
        active = true;

        contentHeight = 0;

        hasTitle = false;

        // Have titles
        if(text != null && !text.equals(""))
        {
            hasTitle = true;
            setContent(text, maxWidth - (paddingX << 1) - 6, (maxHeight - (paddingY << 1)) / BitOps.fontHeight * BitOps.fontHeight);
            contentHeight = textView.lineCount * BitOps.fontHeight + 5;
        }

        // Counter line plus two lines for the buttons
        contentHeight += (BitOps.fontHeight + 5 + (BitOps.fontHeight << 1));
        // value starts at 1; when max is below 1 it stays at 1 and neither arrow is shown.
        minValue = 1;
        maxValue = max;

        value = minValue;
    }

    // Close Dialog
    public static void close()
    {
        // active stays true until paint finishes the closing effect; results are already set when
        // this runs from paint.
        --depth;

        frame = 0;

        closing = true;
        opened = false;
    }

    /**
     * '\\' in the text starts a new line; height should be a whole number of lines, as the callers
     * pass.
     */
    private static void setContent(String text, int width, int height)
    {
        textView.setText(text);

        // Wrap to the window size, '\\' starts a new line
        textView.wrapText(width, height, '\\');
    }

}
