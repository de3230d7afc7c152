package appmain;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Chat panel with one instance per conversation. Size, fonts and input state are shared
 * statically.
 */
class FriendPanel {
  static XmlNode node;
  static BitmapFont font;
  static BitmapFont smallFont;
  static int width;
  static int height;
  static int textOffsetX;
  static int boxY;
  static int inputChars;
  static int boxWidth;
  static int footerHeight;
  static int messageWidth;
  static int messageAreaHeight;
  static int columns;
  static int maxMessages;
  static boolean inputActive;
  /**
   * Sized from maxMessages when the instance is created, so init must run first, and font must be
   * set before init.
   */
  String[][] lines = new String[maxMessages][];
  int[] heights = new int[maxMessages];
  int[] kinds = new int[maxMessages];
  int head;
  int tail;
  int scrollOffset;
  static String lastSent;
  boolean seen;
  static Image icons;
  String title;
  int mode;
  boolean marked;

  FriendPanel(String paramString) {
    for (int i1 = 0; i1 < maxMessages; i1++) {
      this.heights[i1] = 0;
      this.kinds[i1] = 0;
    }
    // head is the next slot to write and tail is the oldest kept. Slot 0 starts empty, which
    // paintMessages treats as the end of history.
    this.head = 1;
    this.tail = 0;
    this.scrollOffset = 0;
    this.seen = true;
    this.title = paramString;
    this.mode = 0;
    this.marked = false;
  }

  static void init(XmlNode paramXmlNode, int paramInt1, int paramInt2)
      throws Exception {
    node = paramXmlNode;
    width = paramInt1;
    height = paramInt2;
    // Example: width 176 and charWidth 6 give 27 input chars, boxWidth 163 and textOffsetX 6.
    inputChars = (width - 14) / font.charWidth;
    boxWidth = inputChars * font.charWidth + 1;
    textOffsetX = (width - boxWidth) / 2;
    boxY = height - font.charHeight - 7;
    footerHeight = font.charHeight + 6 + 8;
    messageWidth = width - 4;
    messageAreaHeight = height - footerHeight;
    columns = (width - 2) / font.charWidth;
    // Enough one-line entries to overfill the message area: messageAreaHeight 174 with charHeight
    // 12 gives 16.
    maxMessages = (messageAreaHeight - 1) / font.charHeight + 2;
    icons = Image.createImage("/friendlist.png");
    lastSent = "";
  }

  /**
   * Mode 0 always clears the mark. Values other than 0-2 change nothing.
   */
  void setMode(int paramInt, boolean paramBoolean) {
    switch (paramInt) {
      case 0:
        this.mode = 0;
        this.marked = false;
        break;
      case 1:
        this.mode = 1;
        this.marked = paramBoolean;
        break;
      case 2:
        this.mode = 2;
        this.marked = paramBoolean;
    }
  }

  void cancelInput() {
    TextEntry.start(65536, inputChars, node, font, 0);
    inputActive = false;
  }

  /**
   * Returns 0 for no effect, 1 when handled, 2 when a typed message was added, 3 when it was
   * rejected, and 4 for key bit 0x40 outside input.
   */
  int handleKey(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    int i1 = 0;
    if (inputActive) {
      int i2 = TextEntry.handleInput(paramInt2, paramInt3, paramInt4);
      if (i2 == 1) {
        if (addMessage(TextEntry.fullText(), 1)) {
          lastSent = TextEntry.fullText();
          i1 = 2;
        } else {
          i1 = 3;
        }
        // Input is cleared and closed whether or not the message was accepted.
        TextEntry.replaceText("");
        inputActive = false;
      }
      if (i2 == 51) i1 = 1;
      if (i2 == 11) i1 = 1;
    } else {
      // Input opens only in mode 1.
      if (((paramInt1 & 0x21) != 0)
          && (this.mode == 1)) {
        inputActive = true;
        i1 = 1;
      }
      if ((paramInt1 & 0x40) != 0) i1 = 4;
    }
    return i1;
  }

  /**
   * Incoming text. Clearing seen makes paintHeader show the other icon until the next paint.
   */
  void appendMessage(String paramString) {
    addMessage(paramString, 0);
    this.seen = false;
  }

  boolean addMessage(String paramString, int paramInt) {
    if (paramString == null) return false;
    if (paramString.length() == 0) return false;
    // Messages are dropped outside mode 1, including incoming ones.
    if (this.mode != 1) return false;
    this.lines[this.head] = font.wrapLines(paramString, messageWidth);
    this.heights[this.head] =
        (font.charHeight * this.lines[this.head].length + 3);
    this.kinds[this.head] = paramInt;
    // ring buffer: drop the oldest entry once full
    this.head = ((this.head + 1) % maxMessages);
    if (this.head == this.tail)
      this.tail = ((this.tail + 1) % maxMessages);
    return true;
  }

  void paint(Graphics paramGraphics, int paramInt1, int paramInt2) {
    GameCanvas.resetClip(paramGraphics);
    paramGraphics.setColor(16777164);
    paramGraphics.fillRect(paramInt1, paramInt2, width, height);
    paintMessages(paramGraphics, paramInt1, paramInt2);
    paintInputBox(paramGraphics, paramInt1, paramInt2);
    // Everything new has now been drawn, which resets the unread icon.
    this.seen = true;
  }

  void paintMessages(Graphics paramGraphics, int paramInt1, int paramInt2) {
    int i2 = paramInt2;
    int i3 = paramInt2 + messageAreaHeight;
    // Walks from newest to oldest starting at head - 1 and stacks upward from the bottom, so at
    // most maxMessages - 1 entries show. Stops at an empty slot, at tail, or once the area is
    // full.
    for (int i5 = 1; i5 <= maxMessages; i5++) {
      int i1 =
          (this.head - i5 + maxMessages) % maxMessages;
      if (this.heights[i1] == 0) break;
      if (i3 < i2) break;
      i3 -= this.heights[i1];
      GameCanvas.resetClip(paramGraphics);
      // Non-zero kinds, which are typed messages, get a shaded background.
      if (this.kinds[i1] != 0) {
        paramGraphics.setColor(10079436);
        paramGraphics.fillRect(paramInt1, i3, width, this.heights[i1]);
      }
      paramGraphics.setColor(10053222);
      paramGraphics.fillRect(paramInt1, i3, width, 1);
      for (int i4 = 0; i4 < this.lines[i1].length; i4++)
        font.drawText(paramGraphics, this.lines[i1][i4], 2, i3
                + font.charHeight
                * i4
                + 1, 16
                | 0x4);
      if (i1 == this.tail) break;
    }
  }

  void paintInputBox(Graphics paramGraphics, int paramInt1, int paramInt2) {
    GameCanvas.resetClip(paramGraphics);
    paramGraphics.setColor(13434828);
    paramGraphics.fillRect(paramInt1, paramInt2 + height - footerHeight, width,
        footerHeight);
    if (this.mode == 1)
      paramGraphics.setColor(16777215);
    else
      paramGraphics.setColor(6710886);
    paramGraphics.fillRect(paramInt1 + textOffsetX
            - 2, paramInt2 + boxY - 2, boxWidth
            + 4, font.charHeight
            + 4);
    paramGraphics.setColor(10066329);
    paramGraphics.fillRect(paramInt1 + textOffsetX - 3, paramInt2
            + boxY
            + font.charHeight
            + 2, boxWidth
            + 6, 1);
    paramGraphics.fillRect(paramInt1 + textOffsetX
            + boxWidth + 2, paramInt2
            + boxY
            - 3, 1, font.charHeight
            + 6);
    paramGraphics.setColor(0);
    paramGraphics.fillRect(paramInt1 + textOffsetX
            - 3, paramInt2 + boxY
            - 3, boxWidth + 6, 1);
    paramGraphics.fillRect(paramInt1 + textOffsetX
            - 3, paramInt2 + boxY
            - 3, 1, font.charHeight
            + 6);
    if (this.mode == 1)
      if (!inputActive) {
        // blinking focus frame
        if ((GameCanvas.frameCounter & 0x8) == 0) {
          paramGraphics.setColor(16711680);
          paramGraphics.fillRect(paramInt1 + textOffsetX - 4, paramInt2
                  + boxY
                  + font.charHeight
                  + 3, boxWidth
                  + 8, 1);
          paramGraphics.fillRect(paramInt1 + textOffsetX
                  + boxWidth + 3, paramInt2
                  + boxY
                  - 4, 1, font.charHeight
                  + 8);
          paramGraphics.fillRect(paramInt1 + textOffsetX - 4, paramInt2
                  + boxY
                  - 4, boxWidth + 8, 1);
          paramGraphics.fillRect(paramInt1 + textOffsetX - 4, paramInt2
                  + boxY
                  - 4, 1, font.charHeight
                  + 8);
        }
      } else {
        TextEntry.paintText(paramGraphics, paramInt1
                + textOffsetX, paramInt2
                + boxY);
        TextEntry.paintModeIcon(paramGraphics, paramInt1
                + textOffsetX
                - 3, paramInt2 + boxY
                - 3);
      }
  }

  void paintHeader(Graphics paramGraphics, int paramInt1, int paramInt2) {
    if (GameCanvas.clipTo(paramGraphics, paramInt1, paramInt2, 11, 16)) {
      int i1 = paramInt1;
      // Icon rows in friendlist.png are 16 px per mode. The sheet is shifted so only the 11x16
      // clip shows.
      int i2 = paramInt2 - this.mode * 16;
      if (!this.seen) i1 -= 11;
      paramGraphics.drawImage(icons, i1, i2, 16 | 0x4);
    }
    paramInt1 += 11;
    if ((this.marked)
        && (GameCanvas.clipTo(paramGraphics, paramInt1, paramInt2, 11, 16))) {
      // The mark icon comes from row 48 of the second column.
      paramGraphics.drawImage(icons, paramInt1
              - 11, paramInt2
              - 48, 16 | 0x4);
    }
    paramInt1 += 12;
    smallFont.drawText(paramGraphics, this.title, paramInt1, paramInt2
            + 16
            - smallFont.charHeight, 16 | 0x4);
  }
}
