/*
 * Shows the children of an XmlNode as a vertical list of LayoutItems in a fixed-size window, with
 * key-driven selection, scrolling and a scrollbar. showNode builds one LayoutItem per child, or
 * one for the node itself. layoutItems then has the owner load each item, keeps those not marked
 * -1 or 2, and records their running top offsets. handleKey lets the selected item react first,
 * then moves the selection and scrollOffset through findNeighbor and isVisible, or climbs the node
 * tree through goBack. paintItems draws the rows in view and the scrollbar that updateScrollbar
 * sized.
 */
package appmain;

import javax.microedition.lcdui.Graphics;

class ScrollableMenu
{
//--------------------- initialise ---------------------

  int width;
  int height;

  /**
   * Pixels scrolled from the top of the content, kept between 0 and maxScroll.
   */
  int scrollOffset;
  int maxScroll;

  int contentHeight;  // total height of all displayed items
  String title;

  LayoutItem[] children;
  /**
   * Children whose mark is neither -1 nor 2, in child order.
   */
  LayoutItem[] visibleItems; // must be ordered
  /**
   * Has one entry more than visibleItems: itemTops[i] is item i's top and itemTops[i + 1] its
   * bottom, and the last entry equals contentHeight.
   */
  int[] itemTops; // must be ordered
  /**
   * Index into visibleItems, or -1 when nothing is selected.
   */
  int selectedIndex;

  int plainTextColor;
  int itemTextColor;
  int activeLineColor;
  int markedLineColor;

  static         int defaultHighlightColor = 0;
  int            highlightColor = -1;

  int padding;
  int defaultAlign;

  //---
  XmlNode        node;  // the node shown by this menu

  static BitmapFont regularFont;
  static BitmapFont boldFont;

  //------------------------------------ initialise -------------

  public ScrollableMenu(ItemRenderer owner, int width, int height) throws Exception
  {
    this.owner = owner;
    this.width = width;
    this.height = height;

    columnWidth = this.width / 3;

    defaultAlign = 0;

    setPadding(12);
    setItemColors(0xCCCC99, 0x99, 0xFF0000, 0x666666, 0);
    setColors(0xFFFFFF, 0xCCCCCC, 0x999999, 0x666666, 0, 0xFF0000, 0xFF9900, 0x999999);
  }

  ItemRenderer owner;

//--------------------- used in creation ---------------------

  void open(XmlNode node) throws Exception
  {
    showNode(node, null);
  }

  void reload() throws Exception
  {
    showNode(this.node, null);
  }

  void showNode(XmlNode node, XmlNode fromNode) throws Exception
  {
    if (node.hasAttribute("title")) {
      title = node.getAttribute("title");
    }
    else if (node.hasAttribute("name")) {
      title = node.getAttribute("name");
    }
    else {
      title = "";
      // A kind 2 node or a div with no title or name of its own takes its parent's title, then the
      // parent's name.
      if (node.kind == 2 || node.hasTag("div")) {
        if (node.parent != null) {
          if (node.parent.hasAttribute("title")) {
            title = node.parent.getAttribute("title");
          }
          else if (node.parent.hasAttribute("name")) {
            title = node.parent.getAttribute("name");
          }
        }
      }
    }

    this.node = node;

    if (this.node.kind == 2) {
      // A kind 2 node is shown as a single item of itself rather than of its children.
      children = new LayoutItem[1];
      children[0] = new LayoutItem(this.node, this);
    }
    else {
      children = new LayoutItem[this.node.children.length];
      for (int  i = 0;  i < this.node.children.length;  i++) {
        children[i] = new LayoutItem(this.node.children[i], this);
      }
    }

    // Cleared before layoutItems so that no selection is carried over from the previous node.
    selectedIndex = -1;
    scrollOffset = 0;
    layoutItems();

    if (fromNode == null) {
      selectFirst();
    }
    else {
      int i;
      for (i = 0;  i < visibleItems.length;  i++) {
        if (visibleItems[i].tag == fromNode) {
          if (visibleItems[i].isFocusable()) {
            this.selectedIndex = i;
          }
          else {
            this.selectedIndex = -1;
          }
          // Centers the returning item: with top 300, window 200 and item height 40 the offset is
          // 300 - 80 = 220, then clamped to maxScroll.
          scrollOffset = itemTops[i] - (this.height - visibleItems[i].height) / 2;
          if (scrollOffset < 0)
            scrollOffset = 0;
          if (scrollOffset > maxScroll)
            scrollOffset = maxScroll;
          break;
        }
      }

      // The loop ran to the end without a match, so fromNode is not among the visible items.
      if (i == visibleItems.length) {
        selectFirst();
      }
    }
  }


//--------------------------------------------------------------- navigation ---------------------------------------------------------------

  int handleKey(int keyState, int gameKeyState) throws Exception
  {
    // The selected item sees the key first: it returns 1 to ask for goBack, -1 to pass the key on,
    // and any other value is returned as is.
    if (this.selectedIndex >= 0 && this.visibleItems[this.selectedIndex].isFocusable()) {
      // trigger any item-specific event
      int result = this.visibleItems[this.selectedIndex].handleKey(keyState, gameKeyState);
      if (result == 1) {
        if (goBack())
          return 1;
        else
          return 0;
      }
      else if (result != -1) {
        return result;
      }
    }

    // Results are 100 for a wrap to the first item, 103 for a wrap to the last, 101 and 102 for
    // moving forward or back, 1 or 0 for goBack succeeding or not, and -1 for an unused key. A
    // wrap needs the view at its scroll limit and either no selection or no further focusable item
    // that way, which findNeighbor shows by returning the same index.
    if ((keyState & 0x10) != 0 && this.scrollOffset == this.maxScroll &&
        (this.selectedIndex == findNeighbor(this.scrollOffset, this.selectedIndex, 1) || this.selectedIndex == -1)) {
      // jump to beginning
      selectFirst();
      return 100;
    }
    else if ((keyState & 8) != 0 && this.scrollOffset == 0 &&
        (this.selectedIndex == findNeighbor(this.scrollOffset, this.selectedIndex, -1) || this.selectedIndex == -1)) {
      // jump to end
      selectLast();
      return 103;
    }
    else if ((gameKeyState & 0x10) != 0) {
        // When nothing is found in view, the view scrolls by a third of its height (a 200 window
        // gives 66 pixels) and the search repeats from the new offset.
        int newSelectedIndex = findNeighbor(this.scrollOffset, this.selectedIndex, 1);
        if (this.selectedIndex == newSelectedIndex) {
          // Jump to the next screen.
          this.scrollOffset += this.height / 3;
          if (this.scrollOffset > this.maxScroll)
            this.scrollOffset = this.maxScroll;
          this.selectedIndex = findNeighbor(this.scrollOffset, this.selectedIndex, 1);
        }
        else {
          this.selectedIndex = newSelectedIndex;
        }
        // A selection that ended up not fully in view is dropped rather than scrolled to.
        if (!isVisible(this.selectedIndex, this.scrollOffset)) {
          // keep at current level but remove selection
          this.selectedIndex = -1;
        }
      return 101;
    }
    else if ((gameKeyState & 8) != 0) {
        int newSelectedIndex = findNeighbor(this.scrollOffset, this.selectedIndex, -1);
        if (this.selectedIndex == newSelectedIndex) {
        // Jump to the previous screen.
          this.scrollOffset -= this.height / 3;
          if (this.scrollOffset < 0)
            this.scrollOffset = 0;
          this.selectedIndex = findNeighbor(this.scrollOffset, this.selectedIndex, -1);
        }
        else {
          this.selectedIndex = newSelectedIndex;
        }
        if (!isVisible(this.selectedIndex, this.scrollOffset)) {
          // keep at current level but remove selection
          this.selectedIndex = -1;
        }
      return 102;
    }
    else if ((keyState & 0x40) != 0) {
      if (goBack())
        return 1;
      else
        return 0;
    }
    else {
      return -1;
    }
  }

 /**
  * Visible means wholly inside the window: the top is at or below scrollOffset and the bottom is
  * no lower than scrollOffset + height. Indices out of range, including -1, are never visible.
  */
 boolean isVisible(int selectedIndex, int scrollOffset)
 {
   if (selectedIndex < 0)
     return false;
   else if (selectedIndex >= visibleItems.length)
     return false;
   else if (itemTops[selectedIndex] < scrollOffset)
     return false;
   else if (itemTops[selectedIndex + 1] > scrollOffset + height)
     return false;
   else
     return true;
 }

 /**
  * With a selection, the search starts at the selected item's top; without one, it starts at the
  * window's top going forward or its bottom going back. The item containing that y is found, then
  * the index steps by indexAdjust until a focusable item turns up. Stepping out of the window
  * returns selectedIndex unchanged, and callers detect that by comparing it with the index they
  * passed.
  */
 private int findNeighbor(int yy, int selectedIndex, int indexAdjust)
 {
   // Already at the last item going forward, or at the first going back, there is nothing to
   // search.
   if ((selectedIndex >= visibleItems.length - 1 && indexAdjust > 0) ||
       (selectedIndex == 0 && indexAdjust < 0))
     return selectedIndex;

   // position from which the search starts
   int y;
   if (indexAdjust > 0)
     y = yy;
   else
     y = yy + height;
   if (selectedIndex >= 0)
     y = itemTops[selectedIndex];

   int i = -1;
   // If y lies inside no item, i stays -1 and the first step starts from there.
   for (int j = 0;  j < visibleItems.length;  j++) {
     if (itemTops[j] <= y  &&  y < itemTops[j + 1]) {
       i = j;
       break;
     }
   }

   do {
     i += indexAdjust;
     if (!isVisible(i, yy))
       return selectedIndex;
   } while (!visibleItems[i].isFocusable());

   return i;
  }

  void goToRoot() throws Exception
  {
    // Walks parent links up to the node that has no parent.
    XmlNode rootNode = node;
    while (rootNode.parent != null) {
      rootNode = rootNode.parent;
    }
    showNode(rootNode, null);
  }

  LayoutItem getSelected() throws Exception
  {
    if (selectedIndex < 0) {
      return null;
    }

    if (visibleItems[selectedIndex].isFocusable()) {
      return visibleItems[selectedIndex];
    }
    else {
      return null;
    }
  }

  boolean tryOpen(XmlNode node) throws Exception
  {
    if (node == null) {
      return false;
    }
    showNode(node, null);
    return true;
  }

  /**
   * Returns false at the root. A navi parent with href or cgi is skipped: the grandparent is shown
   * with the navi node preselected, or false is returned when there is no grandparent. Otherwise
   * the parent is shown with the current node preselected.
   */
  boolean goBack() throws Exception
  {
    if (node.parent == null) {
      return false;
    }
    if (node.parent.hasTag("navi")  &&  node.parent.hasAttribute("href")) {
      if (node.parent.parent == null)  // on root menu
        return false;
      else
        showNode(node.parent.parent, node.parent);
    }
    else if (node.parent.hasTag("navi")  &&  node.parent.hasAttribute("cgi")) {
      if (node.parent.parent == null)  // on root menu
        return false;
      else
        showNode(node.parent.parent, node.parent);
    }
    else {
      showNode(node.parent, node);
    }
    return true;
  }

//------------------------------------------------ create layout and scroll bar ------------------------------------------------

  void layoutItems() throws Exception
  {
    // The old selected item and its top are kept so that the selection and the view can follow
    // that item when items before it appear or vanish.
    LayoutItem oldSelectedItem = null;
    int selectedIndexOffset = 0;
    if (selectedIndex >= 0) {
      oldSelectedItem = visibleItems[selectedIndex];
      selectedIndexOffset = itemTops[selectedIndex];
    }

      for (int  i = 0;  i < children.length;  i++) {
        // Items are loaded before their mark and height fields are read below.
        owner.load(children[i]);
      }

    // count children whose focus is not -1 or 2
    int visibleCount = 0;
    for (int  i = 0;  i < children.length;  i++) {
      if (children[i].mark != -1  &&  children[i].mark != 2) {
        visibleCount++;
      }
    }
    visibleItems = new LayoutItem[visibleCount];
    itemTops = new int[visibleCount + 1];

    // count get contentHeight
    int itemI = 0;
    contentHeight = 0;  // total height of all displayed items
    for (int  i = 0;  i < children.length;  i++) {
      if (children[i].mark != -1  &&  children[i].mark != 2) {  // marked off or marked hidden?
        visibleItems[itemI] = children[i];
        itemTops[itemI] = contentHeight;  // offset to this item
        contentHeight += visibleItems[itemI].height;
        itemI++;
      }
    }
    itemTops[itemI] = contentHeight;  // offset to end+1 of this item (ie start of next one)

    // Content 300 high in a 200 window gives maxScroll 100; content shorter than the window gives
    // 0.
    maxScroll = contentHeight - this.height;
    if (maxScroll < 0) {
      maxScroll = 0;
    }

    selectedIndex = -1;  // mark selected item is not visible if not found
    for (int  i = 0;  i < visibleItems.length;  i++) {
      if (visibleItems[i] == oldSelectedItem) {
        selectedIndex = i;
        // Example: when the selected item's top moves from 40 to 80 because two 20-pixel items
        // appear above it, scrollOffset grows by 40 and the item keeps its place on screen.
        scrollOffset += itemTops[i] - selectedIndexOffset;  // compensate for delete or add of previous items
        break;  // found selectedIndex
      }
    }

    if (scrollOffset < 0) {
      scrollOffset = 0;
    }
    if (scrollOffset > maxScroll) {
      scrollOffset = maxScroll;
    }

    updateScrollbar();
  }

//--------------------------------------------------------------- item processing ---------------------------------------------------------------

  void selectFirst()
  {
    scrollOffset = 0;
    selectedIndex = -1;
    for (int i = 0;  i < visibleItems.length;  i++) {
      if (visibleItems[i].isFocusable()) {
        selectedIndex = i;
        break;
      }
    }
    // A first focusable item that does not fit entirely on the first screen is left unselected;
    // selectLast applies the same rule at the end.
    if (!isVisible(selectedIndex, scrollOffset)) {
      selectedIndex = -1;
    }
  }

  void selectLast()
  {
    scrollOffset = maxScroll;
    selectedIndex = -1;
    for (int i = visibleItems.length - 1;  i >= 0;  i--) {
      if (visibleItems[i].isFocusable()) {
        selectedIndex = i;
        break;
      }
    }
    if (!isVisible(selectedIndex, scrollOffset)) {
      selectedIndex = -1;
    }
  }

//------------------------------------------------ create layout and scroll bar ------------------------------------------------

  void setItemColors(int plainTextColor,
                  int itemTextColor,
                  int activeLineColor,
                  int markedLineColor,
                  int unused)
  {
    this.plainTextColor = plainTextColor;
    this.itemTextColor = itemTextColor;
    this.activeLineColor = activeLineColor;
    this.markedLineColor = markedLineColor;
  }

  int borderLightColor;
  int bgColor;
  int scrollTrackColor;
  int borderDarkColor;
  int rowBgColor;
  int arrowColor;
  int selectedTextColor;
  int textColor;

  void setColors(int borderLightColor, int bgColor, int scrollTrackColor, int borderDarkColor,
                 int rowBgColor, int arrowColor, int selectedTextColor, int textColor)
  {
    this.borderLightColor = borderLightColor;
    this.bgColor = bgColor;
    this.scrollTrackColor = scrollTrackColor;
    this.borderDarkColor = borderDarkColor;
    this.rowBgColor = rowBgColor;
    this.arrowColor = arrowColor;
    this.selectedTextColor = selectedTextColor;
    this.textColor = textColor;
  }

  void setPadding(int nn)
  {
    this.padding = nn;
  }

//--------------------------------------------------------------- paint ---------------------------------------------------------------

  void paintItems(Graphics gc, int offsetX, int offsetY) throws Exception
  {
    int width = this.width;
    // The 7-pixel strip on the right is kept for the scrollbar only when the content is taller
    // than the window.
    if (scrollable) {
      width = this.width - 7;
    }

    int y = offsetY - this.scrollOffset;

    int itemHeight;
    for (int  i = 0;  i < this.visibleItems.length;  i++) {  // rows of menu
      itemHeight = this.visibleItems[i].height;
      // Items wholly above the window are skipped; each painted item gets the window's top and
      // bottom and whether it is selected.
      if (y + itemHeight > offsetY) {
        this.visibleItems[i].paint(gc, offsetX, y, width, offsetY, offsetY + this.height, i == this.selectedIndex);
      }
      y += itemHeight;
      // Drawing stops after the first item whose bottom passes the window's bottom.
      if (y > offsetY + this.height) {
        break;  // skip non-visible items below
      }
    }

    drawScrollbar(gc, offsetX + this.width - 7, offsetY, this.scrollOffset);
  }

  /**
   * Draws a one-pixel border, light on the left and top and dark on the right and bottom, and
   * fills the inside with bgColor.
   */
  void drawFrame(Graphics gc, int x, int y, int width, int height)
  {
    gc.setColor(bgColor);  // background
    gc.fillRect(x + 1, y + 1, width - 2, height - 2);
    gc.setColor(borderLightColor);  // left
    gc.fillRect(x, y + 1, 1, height - 2);
    gc.fillRect(x, y, width, 1);
    gc.setColor(borderDarkColor);  // bottom right
    gc.fillRect(x + width - 1, y + 1, 1, height - 2);
    gc.fillRect(x, y + height - 1, width, 1);
  }

  int columnWidth;

  private int trackLength;  // calculated length of track into which thumb has to fit for full view of menus
  private int thumbHeight;  // calculated length of thumb
  private boolean scrollable;

  //-------------------- paint arrow --------------------

  void drawUpArrow(Graphics gc, int tipX, int tipY)
  {
    tipX += 2;
    gc.setColor(arrowColor);
    for (int i = 0;  i < 3;  i++) {
      // Three columns 1, 3 and 5 pixels tall, centered on tipY + 2, so the point faces left.
      gc.drawLine(tipX + i, tipY + 3 - 1 - i, tipX + i, tipY + 2 + i);
    }
  }

  void drawDownArrow(Graphics gc, int tipX, int tipY)
  {
    tipX -= 5;
    gc.setColor(arrowColor);
    for (int i = 0;  i < 3;  i++) {
      // Three columns 5, 3 and 1 pixels tall, starting 5 pixels left of tipX, so the point faces
      // right.
      gc.drawLine(tipX + i, tipY + i, tipX + i, tipY + 5 - 1 - i);
    }
  }

  /**
   * Fills a 5-pixel band columnWidth wide in rowBgColor, then draws a 3-pixel bar width long in
   * the highlight or text color and a 3 by 3 frame just past the bar's end.
   */
  void drawSlider(Graphics gc, int x, int y, int width, boolean highlight)
  {
      // draw left column
      gc.setColor(rowBgColor);
      gc.fillRect(x, y, columnWidth, 1 + 3 + 1);

        if (highlight) {
          gc.setColor(selectedTextColor);
        }
        else {
          gc.setColor(textColor);
        }

      int weight = 3;
        gc.fillRect(x + 1, y + 1, width, 3);
          drawFrame(gc, x + 1 + width, y + 1, weight, 3);
  }

  //-------------------- paint scrollbar --------------------

  private void updateScrollbar()
  {

    scrollable = false;
    if (contentHeight <= height) {
      return;
    }

    // The 14 pixels taken off are the two 7-pixel arrow cells. Example: a window of 200 and
    // content of 400 give a track of 186 and a thumb of 186 * 200 / 400 = 93, and the thumb never
    // drops below 6.
    trackLength = height - 14;  // calculated length of track into which thumb has to fit for full view of menus
    thumbHeight = trackLength * height / contentHeight;  // calculated length of thumb
    if (thumbHeight < 6) {
      thumbHeight = 6;
    }

    scrollable = true;
  }

  private void drawScrollbar(Graphics gc, int x, int y, int scrollPos)
  {
    if (!scrollable) {
      return;
    }

                  // scrollbar
                  gc.setColor(bgColor);
          gc.fillRect(x, y, 7, 7);
          gc.fillRect(x, y + trackLength + 7, 7, 7);
                  gc.setColor(scrollTrackColor);
                  gc.fillRect(x, y + 7, 7, trackLength);
          // scrollable implies contentHeight > height, so maxScroll is at least 1 here. The thumb
          // moves from y + 8 at the top to y + 8 + trackLength - thumbHeight at maxScroll; with
          // the numbers above, from 8 to 101.
          drawFrame(gc, x + 1, y + (trackLength - thumbHeight) * scrollPos / maxScroll + 8, 5, thumbHeight - 2);
                  int n;
                  // Each arrow is drawn in the track color when the view cannot scroll further in
                  // its direction.
                  if (scrollPos <= 0)
                    n = scrollTrackColor;
                  else
                    n = arrowColor;
                  gc.setColor(n);
                  gc.fillRect(x + 3, y + 1, 1, 2);
                  gc.fillRect(x + 2, y + 3, 3, 2);
                  gc.fillRect(x + 1, y + 5, 5, 1);

                  if (scrollPos >= maxScroll)
                    n = scrollTrackColor;
                  else
            n = arrowColor;
                  gc.setColor(n);
                  gc.fillRect(x + 1, y + 7 + trackLength + 1, 5, 1);
                  gc.fillRect(x + 2, y + 7 + trackLength + 2, 3, 2);
                  gc.fillRect(x + 3, y + 7 + trackLength + 4, 1, 2);
    }
}
