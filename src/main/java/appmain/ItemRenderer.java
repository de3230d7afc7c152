package appmain;

import javax.microedition.lcdui.Graphics;

/** 
 * Interface to be implemented by item renderers. 
 */
public interface ItemRenderer {
	/**
	 * Loads resources.
	 * @param item The LayoutItem.
	 * @throws Exception If anything goes wrong.
	 */
	public void load (LayoutItem item) throws Exception;
	/**
	 * Sets the state to be rendered.
	 * @param item The LayoutItem.
	 * @param state The new state to set.
	 */
	public void setState (LayoutItem item, int state);
	/**
	 * Gets the current label to render.
	 * @param item The LayoutItem.
	 * @param op Selects which label to return.
	 * @return The label.
	 */
	public String getLabel (LayoutItem item, int op);
	/**
	 * Draws the item.
	 * @param g The Graphics context to draw on.
	 * @param x X location to draw at.
	 * @param y y location to draw at.
	 * @param item The LayoutItem.
	 * @param use Drawing flag.
	 */
	public void draw (Graphics g, int x, int y, LayoutItem item, boolean use);
	/**
	 * Gets additional details to show in a "status bar"
	 * @param item The LayoutItem to query.
	 * @param user First value for the detail query.
	 * @param data Second value for the detail query.
	 * @return An additional detail string.
	 */
	public String getDetail (LayoutItem item, int user, int data);
	/**
	 * Draws additional details on the screen.
	 * @param g The Graphics interface.
	 * @param x X location to draw at.
	 * @param y y location to draw at.
	 * @param item The LayoutItem.
	 * @throws Exception If anything goes wrong.
	 */
	public void drawDetail (Graphics g, int x, int y, LayoutItem item) throws Exception;
	/**
	 * Called when the item is opened.
	 * @param item The <code>LayoutItem</code>.
	 * @throws Exception If anything goes wrong.
	 */
	public void open (LayoutItem item) throws Exception;
	/**
	 * Called to bind an UI element to the controller.
	 * @param item The <code>LayoutItem</code>.
	 * @param config The configuration data.
	 * @throws Exception If anything goes wrong.
	 */
	public void bind (LayoutItem item, XmlNode config) throws Exception;
	/**
	 * Called when the item is discarded.
	 * @param item The <code>LayoutItem</code>, to which this renderer was attached.
	 * @throws Exception If anything goes wrong.
	 */
	public void close (LayoutItem item) throws Exception;
}
