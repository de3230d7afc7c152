/*
 * Runs one popup through static state. init sizes the box from the font and screen height, and
 * must run before show or paint, which read those sizes. show saves the current soft-key label,
 * wraps the title, body and soft-key message, and resets scrolling. handleKey scrolls the body or
 * reports exit, paint draws the box centred on a given point, and hide puts the saved soft-key
 * label back. Because every field is static, only one popup can exist at a time.
 */
package appmain;

import javax.microedition.lcdui.Graphics;

// Popup panel.
// Static state shared by all popups.

class PopupBox
{
    // Data settings.
    // init during resource initialization.
    static GameCanvas painter;
    static BitmapFont font;     // default settings style.
    static int boxWidth;      // default width
    static int boxHeight;     // full height (title+text)
    static int visibleLines;

    // Paint defaults.
    static int titleHeight;     // title bar height
    static int textWidth;     // text wrap width
    static int bodyHeight;     // body height
    static int maxScroll;  // scrolling parameter
    static int scrollOffset; // first visible line
    static boolean scrollable; // display scroll bar
    // content
    static String titleText;    // displayed in title.
    static String lines[];		// wrapped body text
    static String message;
    static String emptyText="";
    static boolean isEmpty=false;
    static String defaultTitle="";

    // Initialize popup with font and size.
    static void init(GameCanvas painter, BitmapFont font,int boxWidth, int screenHeight)
    {
        PopupBox.painter = painter;
        PopupBox.font = font;
        PopupBox.boxWidth = boxWidth;
        // Reserves 12 pixels of screen margin and one text row for the title. For example, a
        // 240-pixel screen with 12-pixel characters gives (240-12)/12-1 = 18 visible lines.
        PopupBox.visibleLines = (screenHeight - 12) / PopupBox.font.charHeight - 1; // space on top and bottom of screen, round down
        // Continuing the example, (18+1)*12+12 = 240, so the box height adds back the title row
        // and the margin.
        PopupBox.boxHeight = (PopupBox.visibleLines + 1) *PopupBox.font.charHeight + 12;
        PopupBox.textWidth = PopupBox.boxWidth - 6 - 7;    // minus margins and scroll bar
        // With 12-pixel characters the title is 18 pixels tall, which leaves a body of 240-18 =
        // 222 pixels.
        PopupBox.titleHeight = PopupBox.font.charHeight + 6;
        PopupBox.bodyHeight = PopupBox.boxHeight - PopupBox.titleHeight;
    }

    static void show( String title, String text,String message )
    {
    	// The current soft-key label is saved only while defaultTitle is still empty. hide empties
    	// it again, so a second show without a hide keeps the first saved label.
    	if(defaultTitle=="")
    	{
    		defaultTitle=painter.softKeyLabels;
    	}
        // Handle title.
        if (title == null || title.length() == 0)
        {
            PopupBox.titleText = "-null-";
        }
        else
        {
            PopupBox.titleText = title;
        }

        // compute body text.
        if (text != null) text = text.trim();
        if (text == null || text.length() == 0)
        {
        	// For an empty body the placeholder text is wrapped and isEmpty is set. After that,
        	// handleKey returns 1 on any key and paint draws nothing.
        	PopupBox.lines=PopupBox.font.wrapLines("-null-\n"+PopupBox.emptyText,PopupBox.textWidth);
        	isEmpty=true;
        }
        else
        {
        	PopupBox.lines=PopupBox.font.wrapLines(text,PopupBox.textWidth);
        	isEmpty=false;
        }
        // Handle callBack.
        if (message == null || message.length() == 0)
        {
            PopupBox.message = "-null-";
        }
        else
        {
            PopupBox.message = message;
        }
        // scrolling
        PopupBox.scrollable = GameCanvas.needsScrollBar(PopupBox.bodyHeight - 1,lines.length,visibleLines-1);
        if(PopupBox.scrollable)
        {
            // Lets the last line scroll into view. For example, 25 wrapped lines with 18 visible
            // gives a maxScroll of 8.
            PopupBox.maxScroll = PopupBox.lines.length - PopupBox.visibleLines+1;
        }
        else
        {
            maxScroll=0;
        }
        // Each show starts at the first line, whatever the previous popup had scrolled to.
        PopupBox.scrollOffset = 0;
        
        PopupBox.painter.setSoftKey( PopupBox.message);
    }

    static String getMessage()
    {
        return PopupBox.message;
    }

    static int handleKey(int key, int keyPad)
    {
    	if(isEmpty)
    	{
    		return 1;
    	}
        // Handle exit.
        if (key == 32) {return 1;}
        // Key 32 returns 1 and key 64 returns -1. Any other key falls through to scrolling and
        // returns 0.
        if (key == 64) {return -1;}

        // handle scrolling.
        if ((keyPad & 0x10) != 0)
        {
            // The 0x10 bit is tested before the 8 bit, so when both are set the popup scrolls
            // forward only. The offset is clamped to the range 0 to maxScroll.
            ++PopupBox.scrollOffset;
            if (PopupBox.scrollOffset > PopupBox.maxScroll)
            {
                PopupBox.scrollOffset = PopupBox.maxScroll;
            }
        }
        else if ((keyPad & 8) != 0)
        {
            --PopupBox.scrollOffset;
            if (PopupBox.scrollOffset < 0)
            {
                PopupBox.scrollOffset = 0;
            }
        }

        return 0;
    }

    static void hide()
    {
        // Restores the label saved by show and clears defaultTitle, so the next show saves the
        // label afresh.
        PopupBox.painter.setSoftKey(PopupBox.defaultTitle);
        PopupBox.titleText = "";
        PopupBox.lines = null;
        PopupBox.message = "";
        defaultTitle="";
    }

    static void paint(Graphics g, int centerX,int centerY,boolean focus)
    {
    	if(isEmpty)
    	{
    		return;
    	}
        // Painting is skipped until the font and its sheet are loaded.
        if(font == null)
        {
            return;
        }
        if(font.sheet == null)
        {
            return;
        }
        // Compute popup corner.
        int x0 = centerX - PopupBox.boxWidth / 2;
        // Turns the centre point into the top-left corner. For example, a 200-wide box centred at
        // x 120 starts at x 20.
        int y0 = centerY - PopupBox.boxHeight / 2;

        GameCanvas.resetClip(g);
        // draw popup border and background.
        if(focus)
        {
            g.setColor(0x000000);
            // The shadow is drawn 2 pixels down and right before the box, so the box covers all of
            // it except the offset edge.
            g.fillRect(x0 + 2, y0 + 2, PopupBox.boxWidth, PopupBox.boxHeight);//shade
            g.setColor(0x333366);
            g.fillRect(x0, y0, PopupBox.boxWidth, PopupBox.titleHeight);//title
            g.setColor(0x666666);
            g.fillRect(x0, y0 + PopupBox.titleHeight, PopupBox.boxWidth, PopupBox.bodyHeight);//body
            g.setColor(0x000000);
            g.drawRect(x0, y0, PopupBox.boxWidth - 1, PopupBox.boxHeight - 1);
            // draw title.
            if (PopupBox.titleText != null)
            {
                PopupBox.font.drawText(g,PopupBox.titleText, x0 + PopupBox.boxWidth / 2, y0 + 3, Graphics.TOP | Graphics.HCENTER
                );
            }
        }
        GameCanvas.resetClip(g);
        g.setColor(0x666666);
        // The body is refilled one pixel inside the border on every paint, even without focus, so
        // an unfocused paint redraws only the body and its text.
        g.fillRect(x0 + 1, y0 + PopupBox.titleHeight, PopupBox.boxWidth - 2, PopupBox.bodyHeight - 1);
        // draw content.
        if(PopupBox.scrollable)
        {
        	GameCanvas.drawScrollBar(g,x0+PopupBox.boxWidth-8,y0+titleHeight,PopupBox.scrollOffset);
        }
        int x = x0 + PopupBox.boxWidth / 2;
        int y = y0 + PopupBox.titleHeight + 3;
        // Draws at most visibleLines rows starting at scrollOffset. It stops at the end of the
        // text, and draws nothing once hide has set lines to null.
        for (int i=PopupBox.scrollOffset; i < PopupBox.visibleLines+PopupBox.scrollOffset && lines != null && i<lines.length; i++)
        {
            PopupBox.font.drawText(g, PopupBox.lines[i],x, y, Graphics.TOP | Graphics.HCENTER);
            y += PopupBox.font.charHeight;
        }

    }



}
