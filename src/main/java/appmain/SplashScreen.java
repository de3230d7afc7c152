package appmain;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Renders the intro splash screen.
 *
 * The credit lines are drawn once into an offscreen image, which is then
 * copied to the canvas on each paint.
 */
class SplashScreen {
  // screen dimensions
    int width;
    int height;
  int tick;

    int frameTicks; // frames seen for this particular screen

    Image logo;


    // offscreen drawing buffer of the image we will draw on the canvas object each time
    // once everything is composed on there
    Image offscreenImage = null;
    Graphics offscreenGraphics;

    String[] statusLines;

    // what we are drawing the credits with
    Font font;

    // array of the credits we are rendering
    String[] creditLines = {
      "Powered by Nokia's",
      "SNAP Mobile"      ,
      "snaparcade.com"
    };

    SplashScreen (MIDlet owner, int newWidth, int newHeight) throws Exception {
        width = newWidth;
        height = newHeight;
	// The credits are drawn here once, and paintOffscreen only copies this image.
	offscreenImage = Image.createImage (width, height);
	offscreenGraphics = offscreenImage.getGraphics();
        font = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_MEDIUM);
        statusLines = null;
        tick = 0;
        try {
		drawCredits (offscreenGraphics);
        } catch (Exception oops) {
          // The tag passed with the wrapped exception names the step that failed.
          throw new WrappedException (oops, "createDisplay");
        }

        try {
	  logo = null;
          frameTicks = 0;
        } catch (Exception oops) {
          throw new WrappedException (oops, "fin");
        }
    }

  /**
   * Draws the credit lines centred on a white background.  Reads
   * {@code creditLines} and {@code font} fields which are already set.
   *
   * @throws java.lang.Exception
   */
    void drawCredits (Graphics g) throws Exception {
        int fontHeight = font.getHeight();
      g.setColor (0xffffff);
      g.fillRect (0,0,width, height);
      g.setColor (0x000000);
      // The first line sits one font height above the second so the two stack. With a height of
      // 208 they start at 69 minus the font height and at 69, and the third starts at 138.
      g.drawString (creditLines[0], width/2, height * 1/3 - fontHeight, Graphics.HCENTER|Graphics.TOP);
      g.drawString (creditLines[1], width/2, height * 1/3, Graphics.HCENTER|Graphics.TOP);
      g.drawString (creditLines[2], width/2, height * 2/3, Graphics.HCENTER|Graphics.TOP);
    }

    /**
     * Ticks each frame and returns {@code true} until the splash has been
     * shown for 2000 milliseconds.
     */
    boolean tickFrame () {
      // With a frameDelay of 100 this returns true 21 times. frameTicks stops growing once it
      // returns false.
      if ((frameTicks*BaseCanvas.frameDelay) > 2000) {
	return false;
      }

      frameTicks++;

      return true;
    }

    /**
     * Paints the current offscreen image to {@code g}.
     */
    void paintOffscreen (Graphics g) throws Exception {
      if (offscreenImage != null) {
      g.drawImage (offscreenImage, 0, 0, Graphics.LEFT|Graphics.TOP);
      }
    }

}
