/*
 * Renders fixed-width text from a single glyph-sheet image in which every character occupies one
 * charWidth by charHeight cell, measures strings as character count times charWidth, and wraps
 * text into lines that fit a pixel width. wrapLines splits text at newlines and hands each trimmed
 * paragraph to wrapWords, which packs space-separated words greedily and cuts words too long for a
 * line. Every public draw helper funnels into drawTextSpan, which applies the alignment flags and
 * then draws one cell per character through drawChar, which picks the sheet cell and draws only
 * inside that cell.
 */
package appmain;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BitmapFont {
    Image sheet;
    int charWidth;
    int charHeight;

    BitmapFont(Image sheetImage, int width, int height) {
        sheet = sheetImage;
        charWidth = width;
        charHeight = height;
    }

    int getCharHeight() {
        return charHeight;
    }

    /**
     * Every character counts as one cell, so "abc" with charWidth 6 measures 18 pixels.
     */
    int stringWidth(String text) {
        return text.length() * charWidth;
    }

    /**
     * Lines from all paragraphs are gathered in a scratch buffer and then copied into an array of
     * exactly the produced length.
     */
    String[] wrapLines(String text, int maxWidth) {
        String[] buffer = new String[256];
        int total = 0;
        String[] parts = GameCanvas.split(text, "\n");

        for (int i = 0; i < parts.length; i++) {
            String[] wrapped = wrapWords(parts[i].trim(), maxWidth);
            for (int j = 0; j < wrapped.length; j++) {
                buffer[total + j] = wrapped[j];
            }
            total += wrapped.length;
        }

        String[] result = new String[total];

        for (int i = 0; i < total; i++) {
            result[i] = buffer[i];
        }

        return result;
    }

    String[] wrapWords(String text, int maxWidth) {
        String[] lines = new String[256];
        String curLine = "";
        String lineFront = "";
        boolean hasMore = true;
        int currentIndex = 0;
        int lineCount = 0;
        // Line capacity in characters, rounded down: maxWidth 100 with charWidth 6 gives 16.
        int maxChars = maxWidth / charWidth;

        while (hasMore) {
            int lastSpace;
            String word;

            // A word keeps its trailing space, so that space counts toward the line length; the
            // final word has no space and ends the loop.
            if ((lastSpace = text.indexOf(' ', currentIndex)) < 0)
                {word = text.substring(currentIndex); hasMore = false;}
            else
                word = text.substring(currentIndex, lastSpace + 1);

            // When no space was found lastSpace is -1, so currentIndex becomes 0; that value is
            // never read because hasMore is already false.
            currentIndex = lastSpace + 1;
            int curLen = curLine.length();
            int wordLen = word.length();

            // The trailing space of the previous word is included: with maxChars 10, "hello " (6)
            // plus "world" (5) makes 11, so "world" starts a new line.
            if (curLen + wordLen <= maxChars)
                {curLine += word;}
            else {
                if (curLine != "") {
                    lines[lineCount] = curLine;
                    lineCount++;
                }
                curLine = word;

                // A word longer than a line, its trailing space aside, is cut into pieces of at
                // most maxChars. Every piece, the last one included, becomes its own line.
                if (word.trim().length() > maxChars) {
                    // Clearing curLine keeps the cut pieces from being emitted a second time by
                    // the final flush.
                    curLine = "";

                    int start = 0;
                    int end = maxChars;

                    do {

                        // back off so the next piece does not start with punctuation
                        findEnd: {
                            // Example with maxChars 4 and word "abcd,efg": end 4 holds ',', so end
                            // backs off to 3 and the piece is "abc"; from start 3 the candidate
                            // end 7 holds 'g', giving "d,ef", and the rest "g" becomes the last
                            // piece. If every candidate down to start+1 is punctuation, the cut
                            // falls back to a full maxChars.
                            if ((word.length() - start) > maxChars) {

                                end = start + maxChars;

                                do {

                                    if ("\u3001\u3002\uff0e\uff0c\uff64\uff61.,".indexOf(word.charAt(end)) < 0)
                                        {break findEnd;}

                                    end--;

                                } while (end > start);

                                end = start + maxChars;
                            }

                            else
                                end = word.length();
                        }

                        // Stops the cutting when no progress is possible, as when maxWidth is
                        // narrower than one character and maxChars is 0, so end equals start.
                        if (end <= start) break;

                        lines[lineCount] = word.substring(start, end);
                        lineCount++;

                        start = end;

                    } while (start < word.length());
                }
            }
        }

        // Flushes the line still being built after the last word.
        if (curLine != "")
            {lines[lineCount] = curLine; lineCount++;}

        String[] result = new String[lineCount];

        for (int i = 0; i < lineCount; i++)
            {result[i] = lines[i];}

        lines = null;
        return result;
    }

    /**
     * drawText uses render mode 0, which leaves spaces blank; the next three helpers use mode 1,
     * which gives spaces and newlines their own sheet cells, and drawMasked uses mode 2, which
     * draws one fixed cell for every character.
     */
    void drawText(Graphics g, String text, int x, int y, int horizontalAlign) {
        drawTextSpan(g, text, 0, text.length(), x, y, horizontalAlign, 0);
    }

    void drawTextAt(Graphics g, String text, int x, int y, int horizontalAlign) {
        drawTextSpan(g, text, 0, text.length(), x, y, horizontalAlign, 1);
    }

    /**
     * Alignment is still measured on the whole text, not on the part from startIndex on.
     */
    void drawTextClipped(Graphics g, String text, int startIndex, int x, int y, int alignFlags) {
        drawTextSpan(g, text, startIndex, text.length(), x, y, alignFlags, 1);
    }

    void drawTextBounded(Graphics g, String text, int startIndex, int endIndex, int x, int y, int alignFlags) {
        drawTextSpan(g, text, startIndex, endIndex, x, y, alignFlags, 1);
    }

    void drawMasked(Graphics g, String text, int x, int y, int alignFlags) {
        drawTextSpan(g, text, 0, text.length(), x, y, alignFlags, 2);
    }

    void drawTextSpan(Graphics g, String text, int startIndex, int endIndex, int x, int y, int alignFlags, int renderMode) {
        // An endIndex past the text is clamped, and an empty or inverted span draws nothing.
        int clampedEnd = Math.min(text.length(), endIndex);

        if (startIndex >= clampedEnd) return;

        // The flag bits match the MIDP Graphics anchors: 8 is RIGHT and 1 is HCENTER, 32 is BOTTOM
        // and 2 is VCENTER. For "hi" with charWidth 6 and flag 1, x moves left by 6.
        if ((alignFlags & 8) != 0)
            x = x - stringWidth(text);

        else if ((alignFlags & 1) != 0)
            x = x - stringWidth(text) / 2;

        if ((alignFlags & 32) != 0)
            y = y - charHeight;

        else if ((alignFlags & 2) != 0)
            y = y - charHeight / 2;

        for (int i = startIndex; i < clampedEnd; i++) {
            // Characters sit at a fixed stride measured from the start of the span, so the first
            // drawn character is always at x.
            drawChar(g, text.charAt(i), x + charWidth * (i - startIndex), y, renderMode);
        }
    }

    void drawChar(Graphics g, char c, int x, int y, int renderMode) {
        int srcX;
        int srcY;

        // Mode 2 ignores the character and always draws cell column 3, row 20.
        if (renderMode == 2)
            {srcX = 3; srcY = 20;}
        else {
            if ((renderMode == 0) && (c == 32))
                return;

            // Column 2, row 20 is the cell used for any character outside the mapped ranges.
            srcX = 2;
            srcY = 20;

            // Characters 32 to 127 fill sheet rows 0 to 5 with 16 per row, so 'A' (65) is column
            // 1, row 2; characters 160 to 383 fill rows 6 to 19, and the third range starts at row
            // 21. Row 20 holds the special cells.
            if ((32 <= c) && (c < 128))
                {srcX = c % 16; srcY = c / 16 - 2;}

            else if ((160 <= c) && (c < 384))
                {srcX = c % 16; srcY = c / 16 - 4;}

            else if ((65393 <= c) && (c < 65426))
                {
                    int offset = c - 65393;
                    srcX = offset % 16;
                    srcY = offset / 16 + 21;
                }

            if ((renderMode == 1)) {
                if (c == 32) {
                    srcX = 0;
                    srcY = 20;
                }

                if (c == 10) {
                    srcX = 1;
                    srcY = 20;
                }
            }
        }

        // The whole sheet is drawn shifted so that cell (srcX, srcY) lands at (x, y) with TOP|LEFT
        // anchoring; drawing happens only when GameCanvas.clipTo, given the cell rectangle,
        // returns true.
        if (GameCanvas.clipTo(g, x, y, charWidth, charHeight))
            g.drawImage(sheet, x - srcX * charWidth, y - srcY * charHeight, 16 | 4);
    }
}
