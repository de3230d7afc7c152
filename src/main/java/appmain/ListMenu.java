package appmain;

import javax.microedition.lcdui.Graphics;

/**
 * Modal informational popup for displaying wrapping text.
 */
class ListMenu {
    static BaseCanvas host;

    static int textWidth; // maximum length of string in pixels
    static int viewWidth;
    static int boxHeight;
    static int bodyHeight;
    static int visibleRows;

    static String statusText; // status bar message shown while the popup is open
    static String pendingStatus = ""; // menu status to restore when popup closes

    static BitmapFont renderer;

    // offset of top scrolling line
    static int scrollPos;
    static int maxScroll; // largest allowed scroll offset

    static boolean hasScrollbar; // whether we need to do a scroll

    static int titleBarHeight;
        static String[] lines; // array of strings we are rendering by wrapping whole string
    static String titleText; // title of menu

    static void init (BaseCanvas newCanvas, BitmapFont newRenderer, int newWidth, int newHeight) {
        host     = newCanvas;
        renderer = newRenderer;
        viewWidth = newWidth;
        // One row is kept for the title bar. A height of 160 with 12-pixel characters gives 11
        // rows, a 156-pixel box and a 138-pixel body.
        visibleRows = (newHeight - 12)/renderer.charHeight - 1;
        boxHeight = (visibleRows+1)*renderer.charHeight + 12;
        // Leaves 6 pixels of padding and a 7-pixel column for the scroll arrow drawn at
        // viewWidth-8.
        textWidth = viewWidth - 6 - 7; // enough space for text and scrollbar
        titleBarHeight = renderer.charHeight+6;

        bodyHeight = boxHeight - titleBarHeight;
    }

    /**
     * Shows a modal popup with the given title, body text, and status bar indicator.
     *
     * @param newTitle   the window title; displayed at the top
     * @param newText    the body text to display; word-wrapped to fit the panel
     * @param newPostbox the status bar indicator to show while the popup is open
     */
    static void show (String newTitle, String newText, String newPostbox) {
      // The status is saved only while none is pending, so a second show before dismiss keeps the
      // first saved status.
      if (pendingStatus == "") {
        pendingStatus = host.softKeyLabels;
      }
      // Null arguments are shown as "-null-" rather than being wrapped or drawn as null.
      if (newTitle == null) {
        titleText = "-null-";
      } else {
        titleText = newTitle;
      }
      if (newText == null) {
        lines = new String[1];
        lines[0] = "-null-";
      } else {
        lines = renderer.wrapLines (newText, textWidth);
      }
      if (newPostbox == null) {
        statusText = "-null-";
      } else {
        statusText = newPostbox;
      }
      hasScrollbar = host.needsScrollBar (bodyHeight-1, lines.length, visibleRows-1);
      if (hasScrollbar) {
	// With 20 lines and 11 rows the offset can reach 10.
	maxScroll = (lines.length - visibleRows + 1);
      } else {
	maxScroll = 0;
      }
      scrollPos = 0;
      host.setSoftKey (statusText);
    }

  static String getStatusText () {
      return statusText;
  }

  static int handleKey (int pressKeys, int activeKeys) {
    // These are exact comparisons, so a press with other bits set counts as neither close nor
    // back.
    if (pressKeys == 32) { // done with panel
      return 1;
    } else if (pressKeys == 64) {
      return -1;
    } else if ((activeKeys & 0x10) != 0) {
      scrollPos++;
      if (scrollPos > maxScroll) { // can't have more scrolpos then limit
	scrollPos = maxScroll;
      }
    } else if ((activeKeys & 8) != 0) {
      scrollPos--;
      if (scrollPos < 0) { // can't have negative scrolpos
	scrollPos = 0;
      }
    }
    return 0;
  }

  static void dismiss() {
    host.setSoftKey (pendingStatus);
    titleText = "";
    // paint checks lines for null, so painting after dismiss draws no text.
    lines = null;
    statusText = "";
    pendingStatus = "";
  }

    static void paint (Graphics g, int centerX, int centerY, boolean fullPaint) {
        int x = centerX - viewWidth/2;
        int y = centerY - boxHeight/2;
        BaseCanvas.resetClip (g);
        // The frame and title are drawn only on a full paint. The body is refilled on every call,
        // inset one pixel to keep the frame.
        if (fullPaint) {
            g.setColor (0x000000);
            g.fillRect (x+2, y+2, viewWidth, boxHeight);
            g.setColor (0x333366);
            g.fillRect (x,y, viewWidth, titleBarHeight);
            g.setColor (0x666666);
            g.fillRect (x,y+titleBarHeight, viewWidth, bodyHeight);
            g.setColor (0);
            g.drawRect (x,y,viewWidth-1, boxHeight-1);
            renderer.drawText (g, titleText, x + viewWidth/2, y+3, Graphics.HCENTER|Graphics.TOP);
        }
        BaseCanvas.resetClip (g);
        g.setColor (0x666666);
        g.fillRect (x+1, y + titleBarHeight, viewWidth-2, bodyHeight-1);
        if (hasScrollbar) {
          host.drawScrollBar (g, x + viewWidth - 8, y + titleBarHeight, scrollPos);
        }

         // Text starts 3 pixels below the title bar.
         y += titleBarHeight+3;
        for (int i=scrollPos; (i<(visibleRows+scrollPos)) && (lines!=null) && (i<lines.length); i++) {
            renderer.drawText (g, lines[i], x + viewWidth/2, y, Graphics.HCENTER|Graphics.TOP);
            y += renderer.charHeight;
        }
    }

}
