package appmain;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives a one-line multi-tap text entry field with a symbol selection grid.
 *
 * Text is split across three strings: <b>committed</b> (characters left of
 * the cursor), <b>remainder</b> (characters right of the cursor), and
 * <b>composing</b> (the single character currently being selected via a
 * repeating number key).
 */
class TextEntry {
  static BitmapFont renderer; // source of glyphs for entry field widget
  static int displayWidth; // used to size the grid border
  static int displayHeight;
  static boolean spaceAllowed; // whether key 0 offers a space, so that the right key
                               // may append spaces

  /**
   * Characters left of the cursor.
   */
  static String committed;

  /**
   * Characters right of the cursor.
   */
  static String remainder;

  /**
   * The character currently being selected but not yet committed.
   */
  static String composing;

  static int scrollOffset;
  static int visibleChars;


  static boolean selecting; // true while the symbol grid takes the key events
  static int gridWidth; // how big the grid will be when rendered in pixels
  static int gridHeight;
  static int borderSize;
  static int cellWidth; // glyph sizes used to place the grid cursor
  static int cellHeight;
  static int cursorIndex; // location within grid
  static int symbolCount; // how many characters for the grid
  /**
   * Indices 0-9 hold the multi-tap characters of keys 0-9 and index 10 holds the grid symbols. A
   * key with no XML tag keeps "".
   */
  static String[] keyLabels; // characters of keys 0-9, followed by the grid symbols

  /**
   * A non-zero value also marks that a composing character is pending.
   */
  static int holdTimer; // frames remaining before composing character is forcibly committed

  // index of the character shown for a repeatedly pressed key
  static int cycleIndex;

  static int maxLength;

  // last pressed vKey
  static int lastKey;

  // index of current case mode: first cap, uppercase, lower case, numeric
  static int caseMode;
  // strip of icons showing the case mode
  static Image modeIcon;

  TextEntry (int newDisplayWidth, int newDisplayHeight) throws Exception {
    displayWidth = newDisplayWidth;
    displayHeight = newDisplayHeight;
    modeIcon = Image.createImage("/editmode.png");
  }

  /**
   * Resets the text entry control.
   *
   * @param newMaxLength   the maximum number of characters the field accepts
   * @param newVisibleChars how many characters fit on screen at once
   * @param newKeysNode    the XML node containing key-layout configuration
   * @param newRenderer    rendering face for input text
   * @param newCaseMode
   */
  static void start(int newMaxLength, int newVisibleChars,
		    XmlNode newKeysNode, BitmapFont newRenderer, int newCaseMode) {
    committed = "";
    remainder = "";
    composing = "";
    holdTimer = 0;
    cycleIndex = 0;
    cursorIndex = 0;
    caseMode = newCaseMode;
    lastKey = 0;
    selecting = false;

    renderer = newRenderer;

    maxLength = newMaxLength;
    visibleChars = newVisibleChars;
    scrollOffset = 0; // assume we are only interested at first char
    // Must follow the reset of committed, because clampScroll reads its length.
    clampScroll();

    cellWidth = renderer.charWidth;
    cellHeight = renderer.charHeight;
    // The grid has 16 columns and 11 rows, so at most 176 symbols are ever drawn.
    gridWidth = cellWidth * 16;
    gridHeight = cellHeight * 11;
    borderSize = displayWidth/60;

    // Read the key labels from the XML.
    keyLabels = new String[11];
    for (int i=0; i<11; i++) {
      keyLabels[i] = "";
    }
    symbolCount = 0;
    for (int i=0; i<newKeysNode.children.length; i++) {
      for (int j=0; j<10; j++) {
	// A later keyN tag replaces an earlier one with the same number. The break leaves only the
	// inner loop.
	if (0 == (newKeysNode.children[i].tagName.compareTo ("key"+j))) {
	  keyLabels[j] = extractText (newKeysNode.children[i]);
	  break;
	}
      }
      // The first symbol tag ends the scan, so tags after it are never read.
      if (0 == (newKeysNode.children[i].tagName.compareTo ("symbol"))) {
	keyLabels[10] = extractText (newKeysNode.children[i]);
	// With 0 symbols the grid never opens, which keeps the modulo steps in handleSelectKeys from
	// dividing by zero.
	symbolCount = keyLabels[10].length();
        break;
      }
    }

    // determine whether text key "0" can have space character in it
    spaceAllowed = false;
    if (keyLabels[0].indexOf (' ') >= 0) {
      spaceAllowed = true;
    }
  }

  static String extractText (XmlNode node) {
    String result = "";

    // Kind 2 children add their text. A code child adds one character from its integer data
    // attribute, so data="32" adds a space.
    for (int i=0; i<node.children.length; i++) {
      if (node.children[i].kind == 2)
        result += node.children[i].text;
      else if (0 == (node.children[i].tagName.compareTo ("code"))) {
        result += (char)node.children[i].getIntAttribute("data");
      }
    }
    return result;
  }

  /**
   * Passes key events to the symbol grid while it is shown, else to the
   * entry field.
   * @param pressVals
   * @param keyState
   * @param actionKeys
   */
  static int handleInput (int pressVals, int keyState, int actionKeys) {
    if (selecting) {
      return handleSelectKeys (pressVals, keyState, actionKeys);
    }
    return handleKeyPress (pressVals, keyState, actionKeys);
  }

  static int handleSelectKeys (int pressVals, int keyState, int actionKeys) {
    // Returns 11 on cancel, 20 on a cursor move, 51 when a symbol is taken and 0 otherwise.
    if ((actionKeys & 0x40000) != 0) {
        selecting = false;
        clampScroll();
        return 11;
    } else if ((actionKeys & 0x1004) != 0) {
      // Moving up from the top row wraps to the same column of the last row, or of the row above
      // it when the last row is too short. With 40 symbols, cell 3 goes to 35 and cell 10 goes to
      // 26.
      if ((cursorIndex-16) < 0) {
        if (cursorIndex < (symbolCount%16)) {
          cursorIndex = (symbolCount - (symbolCount%16)) + cursorIndex;
        } else {
          cursorIndex = (symbolCount - ((16 + symbolCount%16))) + cursorIndex;
        }
      } else {
        cursorIndex = (cursorIndex + (symbolCount-16))%symbolCount;
      }
      return 20;
    } else if ((actionKeys & 0x2100) != 0) {
      // Moving down past the last symbol wraps to the same column of the top row. With 40 symbols,
      // cell 30 goes to 14.
      if ((cursorIndex+16) >= symbolCount) {
        cursorIndex %= 16;
      } else {
        cursorIndex = (cursorIndex + 16)%symbolCount;
      }
      return 20;
    } else if ((actionKeys & 0x4010) != 0) {
      // Adding symbolCount before subtracting keeps the result non-negative, so cell 0 wraps to
      // symbolCount-1.
      cursorIndex = (cursorIndex + symbolCount - 1) % symbolCount;
      return 20;
    } else if ((actionKeys & 0x8040) != 0) {
      cursorIndex = (cursorIndex + 1) % symbolCount;
      return 20;
    } else if ((pressVals & 0xb0020) != 0) {
      // No length check is needed here: it was done when the grid opened, and the composing
      // character was committed then.
      committed += keyLabels[10].charAt(cursorIndex);
      selecting = false;
      clampScroll();
      return 51;
    }
    return 0;
  }

  /**
   * Processes input events while in keypad entry mode.
   * @param pressVals
   * @param keyState
   * @param actionKeys
   */
  static int handleKeyPress (int pressVals, int keyState, int actionKeys) {
    // Counting down once per call commits the composing character after 7 calls without a repeat
    // of the same key.
    if (holdTimer > 0) {
      if (--holdTimer == 0) {
	commitComposing();
      }
    }
    // With nothing composing this deletes the character left of the cursor. Otherwise it discards
    // only the composing character.
    if ((actionKeys & 0x240000) != 0) {
      if (holdTimer == 0) {
        if (committed.length() != 0) {
          committed = committed.substring (0, committed.length()-1);
          clampScroll();
        }
      } else {
        composing = "";
	commitComposing();
        clampScroll();
      }
      return 11;
    } else if ((pressVals & 0x400) != 0 && symbolCount != 0) {
      if (fullText().length() >= maxLength) {
	return 90;
      }
      selecting = true;
      commitComposing();
      return 50;
    } else if ((pressVals & 0x3ff) != 0) { // digit key pressed?
      // Numeric mode types digits directly. Only a single digit bit matches the switch, so several
      // digits at once add nothing but still return 10.
      if (caseMode == 3) {
        commitComposing();
        if (fullText().length() >= maxLength) {
	  return 90;
        }
        switch (pressVals & 0x3ff) {
          case 1: committed += '0'; break;
          case 2: committed += '1'; break;
          case 4: committed += '2'; break;
          case 8: committed += '3'; break;
          case 16: committed += '4'; break;
          case 32: committed += '5'; break;
          case 64: committed += '6'; break;
          case 128: committed += '7'; break;
          case 256: committed += '8'; break;
          case 512: committed += '9'; break;
        }
      } else {
        String whichKey = labelFor (pressVals);

        // Ignore this keypress if no symbols were defined on this key.
        if (whichKey.length() == 0) {
          return 0;
        }
        // A repeat of the same key within the hold time cycles to the next character on that key.
        // Any other key commits the pending one first, which resets cycleIndex to 0.
        if (holdTimer != 0 && lastKey == pressVals) {
          // same key again: cycle to the next character
          cycleIndex = ((cycleIndex + 1) % whichKey.length());
        } else {
          commitComposing();
          // Committing keeps fullText the same length, so this refuses a new character slot only
          // when the field is full. Cycling reuses its slot and needs no check.
          if (fullText().length() >= maxLength) {
	      return 90;
          }
        }
        lastKey = pressVals;
        holdTimer = 7; // frames before the composing character is committed

        // Case is applied on every press, so first-cap mode depends on the committed text at that
        // moment.
        whichKey = applyCase (whichKey);
        composing = "" + whichKey.charAt(cycleIndex);
      }
      clampScroll();
      return 10;
    } else if ((pressVals & 0x800) != 0) {
      cycleCase();
      return 30;
    } else if ((actionKeys & 0x4000) != 0) {
      // A pending composing character moves right of the cursor without being committed.
      if (holdTimer == 0) {
        if (committed.length() != 0) {
          remainder = committed.charAt (committed.length()-1) + remainder;
          if (0 == remainder.compareTo(" ")) { // don't keep a lone space right of the cursor
            // Moving left over a trailing space at the end of the text therefore deletes it.
            remainder = "";
          }
          committed = committed.substring (0, committed.length()-1);
          clampScroll();
        }
      } else {
        remainder = composing + remainder;
	composing = "";
	commitComposing();
        clampScroll();
      }
      return 20;
    } else if ((actionKeys & 0x8000) != 0) {
      // At the end of the text, moving right appends a space when key 0 offers one and the field
      // has room.
      if (holdTimer == 0) {

        if (remainder.length() != 0) {
          committed = committed + remainder.charAt(0);
          remainder = remainder.substring (1, remainder.length());
          clampScroll();
        } else if (spaceAllowed) {
          if (fullText().length() >= maxLength) {
	    return 90;
          }
          committed = committed + " ";
          clampScroll();
        }
      } else {
        committed = committed + composing;
	composing = "";
	commitComposing();
        clampScroll();
      }
      return 20;
    } else if ((pressVals & 0xb0000) != 0) {
      commitComposing();
      commitAll();
      return 1;
    }
    return 0;
  }

  /**
   * Adjusts scrollOffset so the end of the committed text stays visible.
   */
  static void clampScroll() {
    // ensure as much whole string as possible is always visible
    if ((scrollOffset + visibleChars - 1) <= committed.length()) {
      // Keeps one spare cell after the text. With 10 visible and 12 committed characters the
      // offset becomes 3, and at a full 20 of 20 it becomes 10.
      if (committed.length() < maxLength) {
        scrollOffset = committed.length() - visibleChars + 1;
      } else {
        scrollOffset = maxLength - visibleChars;
      }
    }
    // keep the offset within the committed text, and never negative
    if (scrollOffset >= committed.length()) {
      // Pulls the offset back only when the text shrank below it. An empty text gives 0.
      scrollOffset = committed.length() - 1;
      if (scrollOffset < 0) {
	scrollOffset = 0;
      }
    }
  }

  /**
   * Advances the case mode cycle (first cap, uppercase, lowercase, numeric)
   * and re-renders the composing character if applicable.
   */
  static void cycleCase() {
    caseMode = (caseMode+1) % 4;
    composing = applyCase (composing);
  }

  static String applyCase (String series) {
    if (series.length() == 0) {
      return "";
    }
    String result = series.toUpperCase();
    switch (caseMode) {
      // Mode 0 keeps upper case at the start of the text or after a space and otherwise falls
      // through to lower case. Modes 1 and 3 stay upper case.
      case 0 : if ((committed.length() == 0)
                                            || committed.charAt(committed.length() - 1) == ' ') {
                               break;  // keep upper case at the start of a word
                             }
      case 2 : result = result.toLowerCase();
                             break;
    }
    return result;
  }

  /**
   * Commits the composing character to the committed string and resets cycle
   * state (cycleIndex, lastKey, holdTimer).
   */
  static void commitComposing() {
      cycleIndex = 0;
      holdTimer = 0;
      committed += composing;
      composing = "";
      lastKey = 0;
      clampScroll();
  }

  /**
   * Returns the string of characters assigned to the given key press value.
   *
   * @param whichVal key bit mask; bits 0-9 stand for the keys 0-9
   * @return the character string for that key, or "" if no key matches
   */
  static String labelFor (int whichVal) {
    String result;
    // Only a value with exactly one of bits 0-9 set matches.
    switch(whichVal & 0x3ff) {
      case 1: result = keyLabels[0]; break;
      case 2: result = keyLabels[1]; break;
      case 4: result = keyLabels[2]; break;
      case 8: result = keyLabels[3]; break;
      case 16: result = keyLabels[4]; break;
      case 32: result = keyLabels[5]; break;
      case 64: result = keyLabels[6]; break;
      case 128: result = keyLabels[7]; break;
      case 256: result = keyLabels[8]; break;
      case 512: result = keyLabels[9]; break;

      default: result = "";
    }
    return result;
  }

  static void commitAll() {
    committed = committed + composing + remainder;
    composing = "";
    remainder = "";
    clampScroll();
  }

  static void replaceText (String newText) {
    commitComposing(); // first get rid of any lingering character
    committed = newText;
    composing = "";
    remainder = "";
    clampScroll();
  }

  static String fullText() {
        return committed + composing + remainder;
  }

  /**
   * Draws the entry field (committed, composing and remainder text) at the given position.
   *
   * @param g the graphics context to draw into
   * @param x left edge of the field
   * @param y
   */
  static void paintText (Graphics g, int x, int y) {
    // drawn from left to right, shifted left by the scroll amount
    int composingX = x + renderer.stringWidth (committed);
    // Assumes each scrolled-off character is charWidth wide. With charWidth 6, 12 committed
    // characters and offset 3, the composing cell lands at x+54.
    composingX -= renderer.charWidth*scrollOffset; // adjust depending on scroll amount
    int cursorX = composingX + renderer.stringWidth (composing);
    // These are the view cells left after committed and composing. With offset 3, 10 visible and
    // 12+1 characters it is 0.
    int remainderLen = scrollOffset + visibleChars - (committed.length()+composing.length());

    BaseCanvas.resetClip (g);
    if (composing.length() != 0) {
      g.setColor (0x00ccff);
      g.fillRect (composingX, y, renderer.charWidth, renderer.charHeight);
    }
      // The cursor sits one pixel left of cursorX and is hidden while the grid is open or while
      // bit value 2 of BaseCanvas.frameCounter is set.
      if (!selecting && 0 == (BaseCanvas.frameCounter & 2)) {
        g.setColor (0);
        g.fillRect (cursorX-1, y, 1, renderer.charHeight);
      }
    renderer.drawTextClipped (g, committed, scrollOffset, x, y, Graphics.LEFT|Graphics.TOP);
    renderer.drawTextAt      (g, composing, composingX, y, Graphics.LEFT|Graphics.TOP);
    renderer.drawTextBounded (g, remainder, 0, remainderLen, cursorX, y, Graphics.LEFT|Graphics.TOP);
  }

  /**
   * Draws the icon of the current case mode above the given point.
   */
  static void paintModeIcon (Graphics g, int x, int y) {
    int iconWidth = modeIcon.getWidth();
    int iconHeight = modeIcon.getHeight()/4;
    y-=iconHeight;
    if (BaseCanvas.clipTo (g, x, y, iconWidth, iconHeight)) {
      // Shifting the four-icon strip up by caseMode icon heights brings that mode's icon just
      // above the given point.
      g.drawImage (modeIcon, x, y - caseMode*iconHeight, Graphics.LEFT|Graphics.TOP);
    }
  }

  /**
   * Render the selection grid.
   */
  static void paintGrid (Graphics g, int x, int y) {
    if (!selecting) {
      return;
    }
    // The arguments are treated as the area to centre in: an x of 176 with a 96-pixel grid gives a
    // left edge of 40.
    x = (x - gridWidth)/2;
    y = (y - gridHeight)/2;
    BaseCanvas.resetClip (g);
    g.setColor (0x000000);
    g.fillRect (x-borderSize-1, y-borderSize-1, gridWidth + 2*borderSize + 2, gridHeight + 2*borderSize + 2);
    // This fill reaches borderSize past the first one on the right and bottom, leaving a shadow
    // there.
    g.fillRect (x-1, y-1, gridWidth + 2*borderSize + 2, gridHeight + 2*borderSize + 2);
    g.setColor (0xffffff);
    g.fillRect (x-borderSize, y-borderSize, gridWidth + 2*borderSize, gridHeight + 2*borderSize);
    g.setColor (0xff99cc);
    g.fillRect (x + (cursorIndex%16)*cellWidth, y + (cursorIndex/16)*cellHeight,
                  cellWidth, cellHeight);
    for (int i=0; i<11; i++) {
      int posY = y + i*(renderer.charHeight);
      int posX = i*16;
      int posEnd = posX + 16;
      int endIndex = 0;
      // Each row shows 16 symbols and the last may be shorter. Rows past symbolCount are not
      // drawn.
      if (posEnd < symbolCount) {
        endIndex = posEnd;
      } else {
        endIndex = symbolCount;
      }
      if (posX >= symbolCount) {
        break;
      }
      renderer.drawTextAt (g, keyLabels[10].substring(posX, endIndex), x, posY, Graphics.LEFT|Graphics.TOP);
    }
  }
}
