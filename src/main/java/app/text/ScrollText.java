/*
 * Keeps a block of text as wrapped lines and draws it in a scrolling view whose color alternates
 * at marked points. Text comes in through setText (one raw line) or load (lines read from a
 * stream). wrapText then joins the lines and has findBreaks take out every separator character,
 * recording where each stood in the stripped text. splitLines then cuts that text at the split
 * character, at a newline or at a pixel width. drawLines relies on the lines, breaks,
 * strippedText, splitChar and viewHeight left by wrapText, so wrapText must run after new text is
 * set and before drawing; topLine is the scroll position that drawing and key handling share.
 */
package app.text;

import java.io.DataInputStream;
import java.util.Vector;

public final class ScrollText {

    private String[] lines;
    /**
     * Offsets into strippedText where the drawing color flips, filled by wrapText through
     * findBreaks.
     */
    private int[] breaks;
    public int lineCount;
    private int width;
    private int activated;
    private int cursorLine;
    private int cursorColumn;
    private int scrollOffset;
    private int scrollBarWidth;
    /**
     * Index of the first line shown; the scroll keys in drawLines keep it between 0 and lineCount
     * minus the number of visible lines.
     */
    public int topLine;
    private int colorToggle = 0;
    /**
     * Combined text with every separator character removed; breaks and the split-character check
     * in drawLines are both measured against it.
     */
    private String strippedText;
    private char separator;
    private char splitChar;          // the character wrapText breaks lines at
    /**
     * Pixel height of the view; divided by the font height it gives how many lines fit.
     */
    public int viewHeight;
    private int primaryColor;        // color of even segments
    private int secondaryColor;      // color of odd segments
    /**
     * Scratch vector for splitLines shared by all instances; it is created on each call and
     * dropped again at its end.
     */
    private static Vector lineBuffer = null;

    // Default constructor - no parameters
    public ScrollText()
    {
        // The scroll bar is 8 pixels wide until hideScrollBar sets the width to 0.
        scrollBarWidth = 8;
    }

    // Set a single line of text
    public final void setText(String text)
    {
        // Replaces any earlier lines and resets scrolling; breaks and strippedText keep their old
        // values until wrapText runs.
        lineCount = 1;
        lines = new String[lineCount];
        lines[0] = text;
        topLine = 0;
        cursorLine = 0;
        cursorColumn = 0;
        scrollOffset = 0;
    }

    // Load text from data stream
    public final void load(DataInputStream inputStream)
    {
        topLine = 0;
        cursorLine = 0;
        cursorColumn = 0;
        scrollOffset = 0;
        try
        {
            int lineOffsets[];
            // Stream layout: an unsigned short line count, one unsigned byte per line giving its
            // length, an int byte count, then the UTF-8 text.
            lineCount = inputStream.readUnsignedShort();
            lineOffsets = new int[lineCount + 1];
            // Read line offset data (delta encoded)
            for(int lineIdx = 1; lineIdx <= lineCount; lineIdx++)
            {
                int offsetValue = inputStream.readUnsignedByte();
                // A running sum turns lengths into start offsets; lengths 3 and 5 give offsets 0,
                // 3, 8, so the lines are characters 0..3 and 3..8, and no line can exceed 255
                // characters.
                lineOffsets[lineIdx] = offsetValue + lineOffsets[lineIdx - 1];
            }
            // Read text data
            int byteCount = inputStream.readInt();
            byte textBytes[] = new byte[byteCount];
            inputStream.readFully(textBytes, 0, byteCount);
            // The offsets index characters of the decoded string, not bytes of the stream.
            String fullText = new String(textBytes, 0, byteCount, "UTF-8");
            lines = new String[lineCount];
            for(int idx = 0; idx < lineCount; idx++)
                lines[idx] = fullText.substring(lineOffsets[idx], lineOffsets[idx + 1]);
        }
        catch(Exception e)
        {
            // A read or decode error is only printed and not passed to the caller.
            e.printStackTrace();
        }
    }

    // Set color parameter 1
    public final void setColorEven(int color)
    {
        primaryColor = color;
    }

    // Set two color parameters
    public final void setColors(int color1, int color2)
    {
        primaryColor = color1;
        secondaryColor = color2;
    }

    // Set separator character
    public final void setSeparator(char sep)
    {
        separator = sep;
    }

    // Disable scrollbar area
    public final void hideScrollBar(int unused)
    {
        scrollBarWidth = 0;
    }

    // Add line breaks at newlines
    public final void wrapLines(int maxWidth, int maxViewHeight)
    {
        wrapText(maxWidth, maxViewHeight, '\n');
    }

    // Add line breaks at split characters and specified width
    public final void wrapText(int maxWidth, int maxViewHeight, char c)
    {
        // The same character goes into splitChar so drawLines can step over it when counting
        // characters between lines.
        char newlineChar = c;
        splitChar = c;
        int maxLineWidth = maxWidth;
        // Combine all lines into single string
        String combinedText = "";
        // Lines from load or setText are concatenated with no delimiter between them.
        for(int lineIdx = 0; lineIdx < lineCount; lineIdx++)
          combinedText = new StringBuffer().append(combinedText).append(lines[lineIdx]).toString();
        // Release existing line array
        for(int idx = 0; idx < lines.length; idx++)
          lines[idx] = null;
        lines = null;
        // Find color break positions
        breaks = findBreaks(combinedText, separator);
        // This must come after findBreaks, which sets strippedText as a side effect; the lines
        // therefore never contain separator characters.
        lines = splitLines(strippedText, newlineChar, maxLineWidth);
        lineCount = lines.length;
        // Update width and height
        width = maxWidth;
        // Kept for drawLines: width places the scroll bar to the right of the text, viewHeight
        // sets how many lines show.
        viewHeight = maxViewHeight;
    }

    // Draw text lines
    public final void drawLines(int x, int y, Icon icon)
    {
        // Draw text lines
        drawLines(x, y, icon, primaryColor, 20);
    }

    // Draw text lines
    public final void drawLines(int x, int y, Icon icon, int color, int align)
    {
        // Example: viewHeight 50 and fontHeight 16 give 3 visible lines and 2 spare pixels, half
        // of which (startY 1) pad the top.
        int visibleLines = viewHeight / BitOps.fontHeight;
        int lineSpacing = viewHeight - (BitOps.fontHeight * visibleLines);
        int startY = lineSpacing >> 1;
        BitOps.graphics.setFont(BitOps.font);
        String lines[] = this.lines;
        int linebreaks[] = breaks;
        int lineHeight = BitOps.fontHeight;
        int textAlign = align;
        int charsDrawn = 0;     // Number of characters drawn so far
        int breakdex = 0;       // Current linebreak number
        int lineHeightpx = lineHeight;
        int baseY = y + startY; // Base Y coordinate for text drawing
        int baseX = x;          // Base X coordinate for text drawing
        int originalLinebreaks[] = linebreaks;
        String lines_copy[] = lines;
        ScrollText text = this;
        // Resetting the toggle and calling it once selects primaryColor, so text before the first
        // break uses the primary color and each break swaps colors.
        colorToggle = 0;
        text.toggleColor();
        for(int lineIdx = 0; lineIdx < lines_copy.length; lineIdx++)
        {
            int lineStartIdx = 0;
            int textWidth = BitOps.font.stringWidth(lines_copy[lineIdx]);
            // Alignment is done by hand and every drawString uses anchor 20 (top left): 17 centers
            // the line on x by shifting half its width, 24 right-aligns it by shifting its full
            // width, and any other value leaves it left-aligned.
            int currentX = baseX + (textAlign != 17 ? textAlign == 24 ? -textWidth : 0 : -(textWidth >> 1));
            int breakIdx = breakdex;
            // Resumes at the first break not used by earlier lines and stops once the last break
            // lies before this line's start.
            while(breakIdx < originalLinebreaks.length && originalLinebreaks[originalLinebreaks.length - 1] >= charsDrawn)
            {
                // A break inside this line ends a colored segment; its strippedText offset minus
                // charsDrawn is its column within the line.
                if(originalLinebreaks[breakIdx] < charsDrawn + lines_copy[lineIdx].length())
                {
                    // Lines outside the window from topLine onward still advance the color and the
                    // character count but are not drawn.
                    if(lineIdx >= text.topLine && lineIdx < text.topLine + text.viewHeight / BitOps.fontHeight)
                    {
                        // Draw portion of line up to line break
                        BitOps.graphics.drawString(lines_copy[lineIdx].substring(lineStartIdx, originalLinebreaks[breakIdx] - charsDrawn), currentX, baseY + (lineIdx - text.topLine) * lineHeightpx, 20);
                    }
                    // Move to next position
                    currentX += BitOps.font.stringWidth(lines_copy[lineIdx].substring(lineStartIdx, originalLinebreaks[breakIdx] - charsDrawn));
                    lineStartIdx = originalLinebreaks[breakIdx] - charsDrawn;
                    text.toggleColor();
                    breakIdx++;
                    continue;
                }
                // Next line break is on a later line
                breakdex = breakIdx;
                if(lineIdx >= text.topLine && lineIdx < text.topLine + text.viewHeight / BitOps.fontHeight)
                {
                    // Draw remaining characters
                    BitOps.graphics.drawString(lines_copy[lineIdx].substring(lineStartIdx, lines_copy[lineIdx].length()), currentX, baseY + (lineIdx - text.topLine) * lineHeightpx, 20);
                }
                break;
            }
            if(lineIdx >= text.topLine && lineIdx < text.topLine + text.viewHeight / BitOps.fontHeight)
            {
                // Draw remaining characters
                BitOps.graphics.drawString(lines_copy[lineIdx].substring(lineStartIdx), currentX, baseY + (lineIdx - text.topLine) * lineHeightpx, 20);
            }
            // charsDrawn becomes the strippedText offset where the next line begins, the same
            // scale the breaks use.
            charsDrawn += lines_copy[lineIdx].length();
            // The split character that ended the line is not in it, but the breaks count it
            if(charsDrawn < strippedText.length() && (strippedText.charAt(charsDrawn) == splitChar || strippedText.charAt(charsDrawn) == '\n'))
                charsDrawn++;
        }
        // Draw scrollbar
        if(lineCount > visibleLines)
        {
            // A non-null icon suppresses the bar, but the scroll keys below are still handled.
            if(icon == null)
            {
                BitOps.graphics.setColor(color);
                int barX = x + width;
                int barY = y + startY;
                int barWidth = scrollBarWidth;
                int barHeight = viewHeight - (startY << 1);
                // Arrow height is half the bar width rounded up, so width 8 gives 4-pixel arrows.
                int arrowWidth = barWidth / 2 + barWidth % 2;
                int scrollableLength = barHeight - (arrowWidth << 1) - 2;
                // The thumb length is the visible share of the track; with bar height 48, width 8,
                // and 3 of 6 lines visible, the track is 48 - 8 - 2 = 38 and the thumb 3 * 34 / 6
                // = 17.
                int length = (visibleLines * (scrollableLength - 4)) / lineCount;
                // The thumb travels over the rest of the track; in that example topLine 3 gives 3
                // * (34 - 17) / 3 = 17. The divisor is positive because this block runs only when
                // lineCount exceeds visibleLines.
                int thumbPos = (topLine * (scrollableLength - 4 - length)) / (lineCount - visibleLines);
                // Arrow triangles at both ends
                for(int row = 0; row < arrowWidth; row++)
                {
                    // Each row is one pixel narrower on both sides, so the top arrow points up and
                    // the bottom arrow points down.
                    BitOps.graphics.drawLine(barX + row, (barY + arrowWidth) - 1 - row, barX + barWidth - 1 - row, (barY + arrowWidth) - 1 - row);
                    BitOps.graphics.drawLine(barX + row, (barY + barHeight) - arrowWidth + row, barX + barWidth - 1 - row, (barY + barHeight) - arrowWidth + row);
                }
                BitOps.graphics.drawRect(barX, barY + arrowWidth + 1, barWidth - 1, scrollableLength - 1);
                // The thumb is inset 2 pixels inside the track outline.
                BitOps.graphics.fillRect(barX + 2, barY + arrowWidth + 1 + 2 + thumbPos, barWidth - 4, length);
            }
            // Process scroll keys
            switch(BitOps.pressedKey)
            {
            // Down key or '8' scrolls one line, stopping once the last line sits at the bottom of
            // the view.
            case -2:
            case 56: // '8'
                topLine++;
                if(topLine + visibleLines >= lineCount)
                    topLine = lineCount - visibleLines;
                break;

            // Up key or '2' scrolls back one line, never past the first.
            case -1:
            case 50: // '2'
                topLine--;
                if(topLine < 0)
                    topLine = 0;
                break;
            }
        }
    }

    // Strip separators from the text, remembering where they were
    private int[] findBreaks(String text, char c)
    {
        Vector breaksPositions = new Vector();
        StringBuffer textWithBreaks = new StringBuffer();
        int startIdx = -1;
        // Example: "ab|cd|e" with '|' finds 2 and 5 and gives strippedText "abcde"; after the
        // shift below the breaks are 2 and 4, so the color flips before 'c' and before 'e'.
        int foundIdx = text.indexOf(c, 0);
        while(foundIdx >= 0)
        {
            textWithBreaks.append(text.substring(startIdx + 1, foundIdx));
            startIdx = foundIdx;
            foundIdx = text.indexOf(c, foundIdx + 1);
            // Positions are held as strings in the Vector and parsed back into ints below.
            breaksPositions.addElement(startIdx + "");
        }
        // startIdx stays -1 when no separator exists, so the whole text is appended unchanged.
        if(startIdx < text.length())
            textWithBreaks.append(text.substring(startIdx + 1, text.length()));
        int breaks[] = new int[breaksPositions.size()];
        for(int idx = 0; idx < breaks.length; idx++)
            breaks[idx] = Integer.parseInt((String)breaksPositions.elementAt(idx));
        // Release object
        breaksPositions.removeAllElements();
        strippedText = textWithBreaks.toString();
        // Shift positions to account for the removed separators
        for(int idx = 0; idx < breaks.length; idx++)
            breaks[idx] = breaks[idx] - idx;
        return breaks;
    }

    // Toggle between text color 1 and 2
    private void toggleColor()
    {
        // The first call after colorToggle is reset to 0 selects primaryColor.
        BitOps.graphics.setColor(colorToggle != 0 ? secondaryColor : primaryColor);
        // Change color parameter
        colorToggle = 1 - colorToggle;
    }

    // Get specified line
    public final String getLine(int lineIndex)
    {
        // An index out of range gives an empty string instead of an exception.
        if(lineIndex >= 0 && lineIndex < lineCount)
            return lines[lineIndex];
        else
            return "";
    }

    // Split s into chunks no wider than 166 pixels; element 0 holds the chunk count, the rest the chunk lengths
    public static byte[] encodeWidths(String s, int maxWidth, int maxHeight)
    {
        // Every chunk except the last holds at least 6 characters, so length / 6 + 1 chunk slots
        // plus the count slot are enough.
        byte bytes[] = new byte[(s.length() / 6) + 2];
        int stringLength = s.length();
        int startIndex = 0;
        int splits = 0;
        int tempWidth = 6;
        do
        {
            // Remaining text no longer than the trial length becomes the last chunk.
            if(stringLength <= startIndex + tempWidth)
            {
                bytes[++splits] = (byte)(stringLength - startIndex);
                break;
            }
            // Tries one more character, and cuts the chunk at the current length once that would
            // pass 166 pixels. Example: with 10-pixel characters, 17 characters measure 170, so
            // the chunk is 16.
            if(BitOps.font.substringWidth(s, startIndex, tempWidth + 1) > 166)
            {
                bytes[++splits] = (byte)tempWidth;
                startIndex += tempWidth;
                tempWidth = 6;
            } else
            {
                tempWidth++;
            }
        } while(true);
        bytes[0] = (byte)splits;
        return bytes;
    }

    private static String[] splitLines(String s, char c, int maxWidth)
    {
        String lines[] = null;
        int lineStartPos = 0;
        int tempWidth = 0;
        int stringLength = s.length();
        if(lineBuffer == null)
            lineBuffer = new Vector();
        lineBuffer.removeAllElements();
        for(int i = 0; i < stringLength; i++)
        {
            char chr = s.charAt(i);
            tempWidth += BitOps.font.charWidth(chr);
            // The split character or a newline ends the line and is left out of it.
            if(chr == c || chr == '\n')
            {
                // Start new line
                lineBuffer.addElement(s.substring(lineStartPos, i));
                tempWidth = 0;
                lineStartPos = i + 1;
                continue;
            }
            // Example: with 6-pixel characters and maxWidth 20, "abcd" reaches 24 at 'd', so "abc"
            // becomes a line and 'd' starts the next one at width 6.
            if(tempWidth > maxWidth)
            {
                // Line too wide: wrap before this character
                lineBuffer.addElement(s.substring(lineStartPos, i));
                tempWidth = BitOps.font.charWidth(chr);
                lineStartPos = i;
            }
        }

        // The tail is always added, so empty text yields one empty line and a trailing split
        // character yields an empty last line.
        lineBuffer.addElement(s.substring(lineStartPos, stringLength));
        lines = new String[lineBuffer.size()];
        for(int k = 0; k < lines.length; k++)
            lines[k] = (String)lineBuffer.elementAt(k);

        lineBuffer.removeAllElements();
        lineBuffer = null;
        return lines;
    }

    public final void activate(int i)
    {
        activated = 1;
    }

}
