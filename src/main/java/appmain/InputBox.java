package appmain;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A modal popup window with a title bar and a scrollable body.
 *
 * The body is painted into an offscreen buffer first and then copied onto
 * the screen inside the window frame.
 */
class InputBox {
    static AppMain canvas;   // canvas handed on to the body scroller
    static BitmapFont renderer; // font used for the title
    static int width;       // total window width
    static int height;      // total window height
    static int titleHeight; // height of the title bar
    static int fieldWidth;  // width of the body area (same as width)
    static int bodyHeight;  // height of the body area

    String text;             // title text shown in the title bar
    ScrollableMenu scroller; // scrolling body content
    Graphics bufferGraphics; // graphics drawn on 'buffer' before being
                             // blitted onto the screen

    Image buffer; // offscreen drawing surface for the body
    InputBox () throws Exception {
        // The buffer is larger by viewX and viewY because the body is drawn at that offset inside
        // it, and paint subtracts the same offset when copying. fieldWidth-2 leaves room for the
        // 1-pixel frame on each side.
        buffer = Image.createImage (fieldWidth-2+BaseCanvas.viewX, bodyHeight+BaseCanvas.viewY);
        bufferGraphics = buffer.getGraphics();
        scroller = new ScrollableMenu(canvas, fieldWidth-2, bodyHeight-1);
    }

    /**
     * Must run before the first constructor call, since the constructor sizes the buffer and the
     * scroller from these statics.
     */
    static void init(AppMain newCanvas, BitmapFont newRenderer, int newWidth, int newHeight) throws Exception {
        canvas = newCanvas;
        renderer = newRenderer;
        width = newWidth;
        height = newHeight;
        fieldWidth = width;
        // Adds 3 pixels above and below the title, which paint draws at y+3. A 10-pixel font gives
        // a 16-pixel title bar.
        titleHeight = renderer.charHeight + 6;
        bodyHeight = height - titleHeight;
    }

    /**
     * Sets the title and the body content of the window.
     *
     * @param newText    the title text
     * @param promptNode the XML node with the body content
     */
    void setContent (String newText, XmlNode promptNode) throws Exception {
        text = newText;
        scroller.open (promptNode);
    }

    int scrollKey (int vKey, int keyState) throws Exception {
        return (scroller.handleKey (vKey, keyState));
    }
    
    /**
     * Paints this window centred on the given point.
     *
     * @param g
     * @throws java.lang.Exception
     */
    void paint (Graphics g, int centerX, int centerY, boolean fullScreen)
        throws Exception {
        int x = centerX - width/2;
        int y = centerY - height/2;
        BaseCanvas.resetClip (g);
        g.setColor (0x000000);
        // The shadow is filled first and offset by 2 pixels, so the window drawn next covers all
        // of it but its right and bottom edges.
        g.fillRect (x+2, y+2, width, height);
        g.setColor (0x333366);
        g.fillRect (x,y, width, titleHeight);
        g.setColor (0x666666);
        g.fillRect (x,y+titleHeight, width, bodyHeight);
        g.setColor (0);
        g.drawRect (x,y,width-1, height-1);
        renderer.drawText (g, text, x + width/2, y+3, Graphics.HCENTER|Graphics.TOP);
        // paint body contents
        bufferGraphics.translate (-bufferGraphics.getTranslateX(), -bufferGraphics.getTranslateY());
        // The translation was reset just above, so the clip and fill use absolute buffer
        // coordinates starting at the view offset.
        bufferGraphics.setClip (BaseCanvas.viewX, BaseCanvas.viewY, fieldWidth, bodyHeight);
        bufferGraphics.setColor (0x666666);
        bufferGraphics.fillRect (BaseCanvas.viewX, BaseCanvas.viewY, fieldWidth, bodyHeight);
        // paint body to offscreen buffer first
        scroller.paintItems (bufferGraphics, 0, 0);
        if (BaseCanvas.clipTo (g, x+1, y + titleHeight, fieldWidth-2, bodyHeight-1)) {
            // Subtracting the view offset puts buffer pixel (viewX, viewY) at (x+1,
            // y+titleHeight), just inside the frame.
            g.drawImage (buffer, x+1 - BaseCanvas.viewX, y + titleHeight - BaseCanvas.viewY,
                         Graphics.LEFT|Graphics.TOP);
        }
    }
}
