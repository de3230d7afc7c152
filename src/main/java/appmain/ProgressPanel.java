package appmain;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Draws a progression bar.
*/
class ProgressPanel {
	/** Width of the canvas. */
	protected int width = 0;
	/** Height of the canvas. */
	protected int height = 0;
	/** Image to draw. */
	protected Image logo;
	/** Font to draw messages in. */
	static final Font font = Font.getFont (Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
	/** Height of a line. */
	static final int lineHeight = font.getHeight () + 1;
	/** X position to draw the loading image. */
	protected int logoX;
	/** Y position to draw the loading image. */
	protected int logoY;
	/** X position to draw the progress bar */
	protected int barX;
	/** Y position to draw the progress bar */
	protected int barY;
	/** Width of the progress bar */
	protected int barWidth;
	/** Y position to draw the title */
	protected int titleY;
	/** Y position to draw the subtitle */
	protected int subtitleY;
	/** Color to blit to the screen. */
	protected int color;
	/** Title. */
	protected String title;
	/** Subtitle. */
	protected String subtitle;
	/** Configuration XmlNode. */
	protected XmlNode config;
	
	/** Whether the panel is initialized. */
	protected boolean initialized = false;
	/** Whether a complete redraw should be done. */
	protected boolean needsRedraw = false;
	
	/**
	 * Creates the progress panel.
	 * @param width Width of the screen.
	 * @param height Height of the screen.
	 * @param data Configuration XmlNode.
	 * @throws Exception If an error occurs.
	 */
	ProgressPanel (int width, int height, XmlNode data) throws Exception {
		setup (width, height, data);
	}
	
	/**
	 * Renders the progress panel.
	 * @param g Graphics context.
	 * @param current Current progress value.
	 * @param max Maximum progress value.
	 * @param fullRedraw This should be set to true if it is necessary to clear the screen.
	 */
	public void paint (Graphics g, int current, int max, boolean fullRedraw) {
		// Stays blank until setup has finished, since initialized is set only as its last step.
		if (!initialized) {
			return;
		}
		
		//prepare the graphics context
		GameCanvas.resetClip (g);
		
		//sanitize parameters
		if (current > max)
			current = max;
		
		// needsRedraw, set by setup, forces one clearing pass even when the caller passes false;
		// later frames only extend the bar.
		if (fullRedraw || needsRedraw) {
			//clear the screen and draw fancy stuff
			g.setColor (0x111184);
			g.fillRect (0, 0, width, height);
			g.drawImage (logo, logoX, logoY, Graphics.TOP | Graphics.LEFT);
			g.setColor (0x4A49A1);
			// Frame lines sit 1 pixel outside the black track, which spans barX-1 to barX+barWidth
			// and barY-1 to barY+4.
			g.fillRect (barX - 2, barY - 1, 1, 6);
			g.fillRect (barX + barWidth + 1, barY - 1, 1, 6);
			g.fillRect (barX - 1, barY - 2, barWidth + 2, 1);
			g.setColor (0x7472CC);
			g.fillRect (barX - 1, barY + 5, barWidth + 2, 1);
			g.setColor (0x000000);
			g.fillRect (barX - 1, barY - 1, barWidth + 2, 6);
			
			g.setFont (font);
			g.setColor (color);
			g.drawString (title, width / 2, titleY, Graphics.TOP | Graphics.HCENTER);
			g.drawString (subtitle, width / 2, subtitleY, Graphics.TOP | Graphics.HCENTER);
			
			needsRedraw = false;
		}
		
		// Skipped when max is 0 to avoid division by zero. The bar is never erased here, so a
		// smaller current only shows after a full redraw. Example: barWidth 150, current 3, max 10
		// gives 45 pixels.
		if (max != 0) {
			//draw progress bar
			g.setColor (color);
			g.fillRect (barX, barY, barWidth * current / max, 4);
			g.setColor (0xFFFFFF);
			g.fillRect (barX, barY + 1, barWidth * current / max, 1);
		}
	}
	
	/**
	 * Sets the progress bar attributes.
	 * @param width Width of the screen.
	 * @param height Height of the screen.
	 * @param data Configuration XmlNode.
	 * @throws Exception If an error occurs.
	 */
	public void setup (int width, int height, XmlNode data) throws Exception {
		int spacing;
		this.config = data;
		this.width  = width;
		this.height = height;
		
		//setup initial coordinates
		spacing   = this.width / 40;
		logo      = Image.createImage ("/loadinglogo.png");
		logoX     = (this.width - logo.getWidth ()) / 2;
		logoY     = this.height / 2 - logo.getHeight ();
		titleY    = this.height / 2 + spacing;
		subtitleY = this.height / 2 + spacing + lineHeight;
		// Rounded down to a multiple of 50: width 176 gives 150, and widths under 50 give 0.
		barWidth  = this.width / 50 * 50;
		// Centres the bar, with its 2-pixel frame on each side: (176 - 150) / 2 = 13.
		barX      = (this.width - barWidth) / 2;
		barY      = this.height / 2 + spacing * 2  + lineHeight * 2 + 2;
		
		//apply view configuration
		applyConfig (config);
		
		//force a full redraw
		needsRedraw = true;
		initialized = true;
	}
	
	/**
	 * Applies configuration settings.
	 * @param view The XmlNode with an optional "color" attribute and the text to show.
	 */
	void applyConfig (XmlNode view)
	{
		String text;
		int linePos;
		
		//use the default color if no color attribute is provided
		if (view.hasAttribute ("color")) {
			color = view.getIntAttribute ("color");
		} else {
			color = 0xF781BF;
		}
		
		//setup the fields from the text child
		if (view.children[0].kind == 2) {
			text = view.children[0].text;
			// Text before the first newline is the title and the rest is the subtitle; with no
			// newline everything goes to the subtitle.
			linePos = text.indexOf ("\n", 0);
			if (linePos < 0)
			{
				title = "";
				subtitle = text.trim ();
			} else {
				title = text.substring (0, linePos).trim ();
				subtitle = text.substring (linePos + 1).trim ();
			}
		} else {
			title    = "";
			subtitle = "";
		}
	}
}
