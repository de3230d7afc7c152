/*
 * Holds one chat conversation per instance and shares the screen layout across all of them through
 * static fields. init must run after font is assigned and before any panel is built, because the
 * instance arrays are sized from maxMessages when the object is created. Messages go into a ring
 * of wrapped lines, pixel heights and kinds indexed by head and tail; paintMessages stacks them
 * upward from the bottom of the message area, newest first. While input is active, handleKey
 * forwards keys to the shared TextEntry, and only mode 1 accepts new messages or starts input.
 */
package appmain;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
   * Sized from the static maxMessages at construction, so a panel created before init gets
   * zero-length arrays.
   */
  String[][] lines = new String[maxMessages][];
  int[] heights = new int[maxMessages];
  int[] kinds = new int[maxMessages];
  /**
   * head is the slot the next message goes into and tail is the oldest slot still shown. Starting
   * at 1 and 0, slot 0 stays empty until the ring first wraps.
   */
  int head;
  int tail;
  int scrollOffset;
  static String lastSent;
  boolean seen;
  static Image icons;
  String title;
  int mode;
  boolean marked;

  FriendPanel(String title) {
    for (int i = 0; i < maxMessages; i++) {
      this.heights[i] = 0;
      this.kinds[i] = 0;
    }
    this.head = 1;
    this.tail = 0;
    this.scrollOffset = 0;
    this.seen = true;
    this.title = title;
    this.mode = 0;
    this.marked = false;
  }

  static void init(XmlNode editNode, int newWidth, int newHeight)
      throws Exception {
    node = editNode;
    width = newWidth;
    height = newHeight;
    // With width 176 and charWidth 6: inputChars is 27, boxWidth is 163 and textOffsetX is 6,
    // which centres the box.
    inputChars = (width - 14) / font.charWidth;
    boxWidth = inputChars * font.charWidth + 1;
    textOffsetX = (width - boxWidth) / 2;
    boxY = height - font.charHeight - 7;
    footerHeight = font.charHeight + 6 + 8;
    messageWidth = width - 4;
    messageAreaHeight = height - footerHeight;
    columns = (width - 2) / font.charWidth;
    // One slot for each text row that fits, plus 2: messageAreaHeight 150 with charHeight 12 gives
    // 149/12 = 12, so 14 slots.
    maxMessages = (messageAreaHeight - 1) / font.charHeight + 2;
    // A missing resource makes Image.createImage throw, and init passes the exception on.
    icons = Image.createImage("/friendlist.png");
    lastSent = "";
  }

  /**
   * marked can be true only in modes 1 and 2; a status outside 0 to 2 leaves both fields
   * unchanged.
   */
  void setMode(int status, boolean inGame) {
    switch (status) {
      case 0:
        this.mode = 0;
        this.marked = false;
        break;
      case 1:
        this.mode = 1;
        this.marked = inGame;
        break;
      case 2:
        this.mode = 2;
        this.marked = inGame;
    }
  }

  void cancelInput() {
    // Restarts the shared TextEntry with this panel's node and font and the inputChars value.
    TextEntry.start(65536, inputChars, node, font, 0);
    inputActive = false;
  }

  /**
   * Returns 0 when nothing happened, 1 for TextEntry results 11 or 51 or for entering input, 2
   * when submitted text was stored, 3 when it was rejected, and 4 for bit 0x40 while idle.
   */
  int handleKey(int keys, int pressVals, int keyState, int actionKeys) {
    int result = 0;
    if (inputActive) {
      int entryResult = TextEntry.handleInput(pressVals, keyState, actionKeys);
      if (entryResult == 1) {
        if (addMessage(TextEntry.fullText(), 1)) {
          lastSent = TextEntry.fullText();
          result = 2;
        } else {
          result = 3;
        }
        // The entry is cleared and input ends whether or not the message was stored.
        TextEntry.replaceText("");
        inputActive = false;
      }
      if (entryResult == 51) result = 1;
      if (entryResult == 11) result = 1;
    } else {
      if (((keys & 0x21) != 0)
          && (this.mode == 1)) {
        inputActive = true;
        result = 1;
      }
      if ((keys & 0x40) != 0) result = 4;
    }
    return result;
  }

  /**
   * Incoming text. Clearing seen makes paintHeader show the other icon until the next paint.
   */
  void appendMessage(String text) {
    addMessage(text, 0);
    this.seen = false;
  }

  boolean addMessage(String text, int kind) {
    if (text == null) return false;
    if (text.length() == 0) return false;
    // Outside mode 1 the text is dropped; appendMessage still clears seen in that case.
    if (this.mode != 1) return false;
    this.lines[this.head] = font.wrapLines(text, messageWidth);
    // Two wrapped lines at charHeight 12 give 2 times 12 plus 3, which is 27 pixels.
    this.heights[this.head] =
        (font.charHeight * this.lines[this.head].length + 3);
    this.kinds[this.head] = kind;
    // ring buffer: drop the oldest entry once full
    this.head = ((this.head + 1) % maxMessages);
    // When head catches up with tail the ring is full, so the oldest entry stops being shown and
    // its slot is the next to be overwritten.
    if (this.head == this.tail)
      this.tail = ((this.tail + 1) % maxMessages);
    return true;
  }

  void paint(Graphics g, int x, int y) {
    GameCanvas.resetClip(g);
    g.setColor(16777164);
    g.fillRect(x, y, width, height);
    paintMessages(g, x, y);
    paintInputBox(g, x, y);
    this.seen = true;
  }

  void paintMessages(Graphics g, int x, int y) {
    // Drawing starts at the bottom of the message area and moves up by each message's height.
    int rowY = y + messageAreaHeight;
    for (int n = 1; n <= maxMessages; n++) {
      int slot =
          (this.head - n + maxMessages) % maxMessages;
      // The walk ends at a slot that was never filled, once it has passed the top, or after
      // drawing the tail.
      if (this.heights[slot] == 0) break;
      if (rowY < y) break;
      rowY -= this.heights[slot];
      GameCanvas.resetClip(g);
      // Messages with a nonzero kind (the panel's own sent text) get a background band; every
      // message gets a 1-pixel separator at its top.
      if (this.kinds[slot] != 0) {
        g.setColor(10079436);
        g.fillRect(x, rowY, width, this.heights[slot]);
      }
      g.setColor(10053222);
      g.fillRect(x, rowY, width, 1);
      for (int line = 0; line < this.lines[slot].length; line++)
        font.drawText(g, this.lines[slot][line], 2, rowY
                + font.charHeight
                * line
                + 1, 16
                | 0x4);
      if (slot == this.tail) break;
    }
  }

  void paintInputBox(Graphics g, int x, int y) {
    GameCanvas.resetClip(g);
    g.setColor(13434828);
    g.fillRect(x, y + height - footerHeight, width,
        footerHeight);
    // The box fill shows whether the panel currently accepts input.
    if (this.mode == 1)
      g.setColor(16777215);
    else
      g.setColor(6710886);
    g.fillRect(x + textOffsetX
            - 2, y + boxY - 2, boxWidth
            + 4, font.charHeight
            + 4);
    // Bottom and right edges get one colour and top and left edges another, which gives the box a
    // framed look.
    g.setColor(10066329);
    g.fillRect(x + textOffsetX - 3, y
            + boxY
            + font.charHeight
            + 2, boxWidth
            + 6, 1);
    g.fillRect(x + textOffsetX
            + boxWidth + 2, y
            + boxY
            - 3, 1, font.charHeight
            + 6);
    g.setColor(0);
    g.fillRect(x + textOffsetX
            - 3, y + boxY
            - 3, boxWidth + 6, 1);
    g.fillRect(x + textOffsetX
            - 3, y + boxY
            - 3, 1, font.charHeight
            + 6);
    if (this.mode == 1)
      if (!inputActive) {
        // blinking focus frame
        if ((GameCanvas.frameCounter & 0x8) == 0) {
          g.setColor(16711680);
          g.fillRect(x + textOffsetX - 4, y
                  + boxY
                  + font.charHeight
                  + 3, boxWidth
                  + 8, 1);
          g.fillRect(x + textOffsetX
                  + boxWidth + 3, y
                  + boxY
                  - 4, 1, font.charHeight
                  + 8);
          g.fillRect(x + textOffsetX - 4, y
                  + boxY
                  - 4, boxWidth + 8, 1);
          g.fillRect(x + textOffsetX - 4, y
                  + boxY
                  - 4, 1, font.charHeight
                  + 8);
        }
      } else {
        // While typing, TextEntry draws the text and its mode icon in place of the focus frame.
        TextEntry.paintText(g, x
                + textOffsetX, y
                + boxY);
        TextEntry.paintModeIcon(g, x
                + textOffsetX
                - 3, y + boxY
                - 3);
      }
  }

  void paintHeader(Graphics g, int x, int y) {
    if (GameCanvas.clipTo(g, x, y, 11, 16)) {
      int iconX = x;
      // Icon cells are 11 by 16: mode picks the row, and an unseen panel shifts the sheet left by
      // one cell to show its second column.
      int iconY = y - this.mode * 16;
      if (!this.seen) iconX -= 11;
      g.drawImage(icons, iconX, iconY, 16 | 0x4);
    }
    x += 11;
    if ((this.marked)
        && (GameCanvas.clipTo(g, x, y, 11, 16))) {
      // The marker comes from column 1, row 3 of the icon sheet.
      g.drawImage(icons, x
              - 11, y
              - 48, 16 | 0x4);
    }
    x += 12;
    // The title starts 23 pixels to the right and is placed so it ends on the bottom edge of the
    // 16-pixel icon row.
    smallFont.drawText(g, this.title, x, y
            + 16
            - smallFont.charHeight, 16 | 0x4);
  }
}
