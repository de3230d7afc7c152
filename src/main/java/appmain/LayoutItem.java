package appmain;

import javax.microedition.lcdui.Graphics;

/*
Item = one menu entry built from a tag:
           - hr => horizontal line.
           - img => image.
           - br => blank line.
           - back => menu navigation.
           - slider => integer range.
           - switch => list of values to select.
           - nrswitch => list of values without wrapping at the ends.
           - div => text.
           - navi => text + menu navigation.
           - select => text + menu config.
           - dialog => text + pop up.
*/
class LayoutItem implements ItemRenderer 
{
    // Shared parameters
    ScrollableMenu context;

    // Item parameters
    XmlNode tag;
    int height;       // item height (pixels)
    int width;        // width set during layout
    int indent;       // item indentation, left padding 
    int kind;         // kind of item (hr, div, navi, select, ...)
    int textColor;
    int bgColor;
    int classId;
    int elementId;
    int imageId;
    int mark;         // 0 plain, 1 marked off (shown, not selectable), 2 or -1 hidden

    String lines[];      // text of the item
    int lineOffsets[];   // x offset of each line
    int extraWidth;      // max text width + padding
    int columnWidth;     // alignment offset
    int verticalOffset;    // offset of the slider or switch
    int sliderValue; // also used for switch
    int rangeWidth;      // width for the bar moving and the strings for switch
    String[] range;      // slider range or switch options
    int maxOptionWidth;  // widest switch option

    public LayoutItem(XmlNode tag,ScrollableMenu context) throws Exception
    {
        this.context = context;
        layout(tag);
    }

    /**
     * Breaks the text at each newline and word-wraps every resulting line to wrapW - 3 pixels.
     * Because newlines are first turned into "@@@", a literal "@@@" in the text also starts a new
     * line.
     */
    void wrapText(String text,int wrapW)
    {
        text = XmlNode.replaceAll(text, "\n", "@@@");
        String[] lines = split(text, "@@@");
        int height = 0;

        // compute each spans and count total line number.
        String[][] spans = new String[lines.length][];
        // The first pass only counts wrapped rows, so the line arrays below can be sized exactly
        // before they are filled.
        for(int i=0; i<lines.length; ++i)
        {
            // handle non breaking space int text.
            lines[i] = XmlNode.replaceAll(lines[i], "&nbsp;", " ");

            // compute line.
            int lineWidth = wrapW - 3;
            spans[i] = context.regularFont.wrapWords(lines[i], lineWidth);
            height = height + spans[i].length;
        }

        // create lines from spans.
        this.lines = new String[height];
        this.lineOffsets = new int[height];
        int n = 0;
        for(int i=0; i<spans.length; ++i)
        {
            for(int j=0; j<spans[i].length; ++j)
            {
                this.lines[n] = spans[i][j];
                // Every line starts 2 pixels in; layout may later replace this offset for right or
                // centered alignment.
                this.lineOffsets[n] = 2;
                n = n + 1;
            }
        }

        // compute max line width + padding.
        this.extraWidth = 0;
        for(int i=0; i<this.lines.length; ++i)
        {
            int spanWidth = context.regularFont.stringWidth(this.lines[i]);
            if (this.extraWidth < spanWidth)
                this.extraWidth = spanWidth;
        }
        // For example, wrapped lines 40 and 55 pixels wide give extraWidth 58.
        this.extraWidth = this.extraWidth + 3;
    }

    /**
     * Resets every field before use, so an item can be laid out again on the same object. The text
     * source is chosen first. The kind tests that follow are independent, so the last matching tag
     * sets the kind.
     */
    void layout(XmlNode tag) throws Exception
    {        
        int controlHeight = 0;  // row height of a slider or switch
        String text = null;

        // compute above parameters.
        this.tag = tag;
        this.kind = -1;                 // unknow type
        this.mark = 0;
        this.width = this.context.width - 7; // standard width
        this.height = 0;                // auto compute by default
        this.indent = 0;                // no indentation
        this.sliderValue = 0;           // default is min value
        this.verticalOffset = 0;
        this.rangeWidth = 0;
        this.range = null;
        this.maxOptionWidth = 0;

        // add indentation.
        if (tag.hasAttribute("indent"))
        {
            this.indent = tag.getIntAttribute("indent");
        }

        // handle text content.
        if (tag.kind == 2) // text node
        {
            text = tag.text;
            this.kind = 0;
        }
        else if (tag.hasTag("div"))
        {
            // A div must have at least one child node; its first child supplies the text.
            text = tag.children[0].text;
            this.kind = 0;  // div item
        }
        else if (tag.hasAttribute("name"))
        {
            text = tag.getAttribute("name");
        }
        else if (tag.hasAttribute("title"))
        {
            text = tag.getAttribute("title");
        }
        else if (tag.hasTag("insert"))
        {
            // insert text provided by the owner.
            text = this.context.owner.getDetail(
                this,
                tag.getIntAttribute("id"),
                tag.getIntAttribute("class")
                );
        }
        
        // compute undefined kind (because of possible div).
        if (tag.hasTag("select"))
        {
            // Select and navi items always get text, even if empty, so they keep lines and an
            // automatic height.
            this.kind = 15; // select item
            if(text == null)
                text = "";
        }
        if (tag.hasTag("dialog"))
        {
            this.kind = 19; // dialog item
        }
        if (tag.hasTag("br"))
        {
            this.kind = 1; // empty item for blank lines
            this.height = this.context.regularFont.charHeight;
        }
        if (tag.hasTag("navi"))
        {
            this.kind = 14; // menu navigation
            if(text == null)
                text = "";
        }
        if (tag.hasTag("img"))
        {
            this.kind = 3; // img item
            // An image carries no text, so it has no lines and its height comes only from the
            // height attribute.
            text = null;
            this.height = tag.getIntAttribute("height");
            this.context.owner.bind(this, tag);
        }
        if (tag.hasTag("back"))
        {
            this.kind = 21; // back item
        }
        if (tag.hasTag("hr"))
        {
            // An hr with text keeps height 0, so its height is computed from the text later. The
            // line is then drawn on both sides of the text.
            this.kind = 2; // thin line item
            if(text == null)
                this.height = 1;
        }
        if (tag.hasTag("slider"))
        {
            this.kind = 16; // slider int entry
            this.rangeWidth = this.context.columnWidth+2; 
            // The range attribute is "min,max"; setValue parses the first two entries.
            this.range = split(tag.getAttribute("range"), ",");
            controlHeight = this.context.regularFont.charHeight;
        }
        if (tag.hasTag("switch"))
        {            
            this.kind = 17; // slider list entry
        }
        else if (tag.hasTag("nrswitch"))
        {            
            this.kind = 18; // slider non repeat list entry
        }
        if(this.kind==17||this.kind==18)
        {
            // The item attribute lists the options. rangeWidth is the widest option plus 13 pixels
            // for the arrows and margins; a widest option of 30 gives 43.
            this.range = split(tag.getAttribute("item"), ",");
            for (int i = 0; i < this.range.length; i++)
            {
                int w = this.context.regularFont.stringWidth(this.range[i]);
                if (this.maxOptionWidth < w)
                {
                    this.maxOptionWidth = w;
                }
            }
                // arrow right + margin/padding + text + arrow left + margin/padding
            this.rangeWidth = this.maxOptionWidth + 2 + 1 + 10;
            controlHeight = this.context.regularFont.charHeight;
        }
        
        // Items without text keep no lines, and their alignment width is 0.
        if (text == null)
        {
            this.lines = null;
            this.lineOffsets = null;
            this.extraWidth = 0;
            this.columnWidth = 0;
        }
        else
        {
            // adjust indentation (for item content, not img or line).
            if (this.kind > 10)
            {
                // Only the interactive kinds (above 10) get the extra padding. paint subtracts it
                // again before the owner draws the content.
                this.indent += this.context.padding;
            }

            // compute width available.
            this.width = this.context.width - 7 - this.indent;
            // compute line alignement.
            this.wrapText(text, this.width);
        }
        
        //compute text aligment
        int tColumn= this.context.defaultAlign;
        // Alignment works as a divisor of the free width: 1 gives flush right, 2 gives centered,
        // and 0 or less gives left. The default comes from context.defaultAlign.
        if (tag.attributeEquals("align", "right"))
        {
            tColumn = 1;
        }
        else if (tag.attributeEquals("align", "center"))
        {
            tColumn = 2;
            }
        else if (tag.attributeEquals("align", "left"))
        {
            tColumn = 0;
        }
        // Compute x spans aligment.
	if (this.lines != null)
	{
            // A divisor of 0 or less takes this branch, so the divisions below never divide by
            // zero.
            if(tColumn<=0){
                this.columnWidth = 0;
                for (int i = 0; i < this.lineOffsets.length; i++)
                    {
                    this.lineOffsets[i] = 2;
                    }
            }
            else
            {
                int lineWidth = this.width - 3;
                this.columnWidth = (this.width-this.extraWidth) / tColumn;
                for (int i = 0; i < this.lineOffsets.length; i++)
                {
                       // For example, width 100 (usable 97) and a 37 pixel line give offset 62
                       // when right-aligned and 32 when centered.
                       this.lineOffsets[i] = ((lineWidth - this.context.regularFont.stringWidth(this.lines[i])) / tColumn) + 2;
                }
            }
	}

        // compute text color.
        if (this.kind > 10)
            this.textColor = this.context.itemTextColor;
        else
            this.textColor = this.context.plainTextColor;
        // The color attribute overrides the default text color chosen by kind.
        if (tag.hasAttribute("color"))
            this.textColor = tag.getIntAttribute("color");

        // compute background color.
        this.bgColor = tag.getIntAttribute("bgcolor");

        // handle element.
        if (tag.hasAttribute("id"))
        {
            this.elementId = tag.getIntAttribute("id");
        }
        else
        {
            this.elementId = 0;
        }
        if (tag.hasAttribute("class"))
        {
            this.classId = tag.getIntAttribute("class");
        }
        else
        {
            this.classId = 0;
        }


        // background image.
        if (tag.hasAttribute("imgid"))
        {
            // The owner is told about any item with a background image, so it can prepare what
            // drawDetail later paints.
            this.imageId = tag.getIntAttribute("imgid");
            this.context.owner.bind(this, tag);
        }
        else
        {
            this.imageId = 0;
        }

        // compute element height after text processing.
        if (this.height <= 0)
        {
            // Runs only when no kind above fixed the height. The height is at least 4 pixels and
            // at least the height attribute; for example, 3 lines of 10 pixels give 34.
            if (this.lines != null)
            {
                this.height = this.lines.length * this.context.regularFont.charHeight + 4;
                if(this.height<tag.getIntAttribute("height"))
                    this.height=tag.getIntAttribute("height");
            }
             else
            {
                this.height = 4;
                if(this.height<tag.getIntAttribute("height"))
                    this.height=tag.getIntAttribute("height");
            }
            if(controlHeight != 0)
            {
                // Centers the control row on the text block. This assumes the item has text lines;
                // 3 lines of 10 pixels with a 10 pixel control give offset 10.
                this.verticalOffset = (this.lines.length*this.context.regularFont.charHeight-controlHeight) / 2;
                // if item to long, move slider down
                if(this.columnWidth+this.extraWidth>=this.width-rangeWidth)
                {
                    // When text and control cannot share a row, the control moves onto an extra
                    // row under the text.
                    this.height += controlHeight;
                    this.verticalOffset = this.lines.length*this.context.regularFont.charHeight;
                }
            }
        }
    }

    // Handle menu item steering, and return next state
    // or -1 if key ignored.
    int handleKey(int pushKey, int keyPad) throws Exception
    {
        // Returns -1 for items that ignore keys and for keys that no kind handles.
        if (!isFocusable())
            return -1;

           switch (this.kind)
           {
           case 14: // menu navigation
                   // Bits 0x01 or 0x20 of pushKey activate navi, select, dialog and back items.
                   if ((pushKey & 0x21) != 0)
                   {
                    // handle sub item without div but href or cgi.
                    XmlNode cmd;
                    if (this.tag.hasTag("navi") && this.tag.hasAttribute("href"))
                    {
                        // An href or cgi attribute makes a new node whose parent is this tag.
                        // Without either, the tag itself is opened.
                        cmd = new XmlNode(this.getClass(), this.tag.getAttribute("href"));
                        cmd.parent = this.tag;
                    }
                    else if (this.tag.hasTag("navi") && this.tag.hasAttribute("cgi"))
                    {
                        cmd = new XmlNode(this.context.owner.getLabel(
                            this,
                            this.tag.getIntAttribute("cgi")));
                        cmd.parent = this.tag;
                    }
                    else
                    {
                        cmd = this.tag;
                    }
                    // handle new selection.
                    this.context.tryOpen(cmd);
                    // force re-compute menu.
                    return 3; // force re-read state.
                }
                break;
            case 15: // select menu item.
                if ((pushKey & 0x21) != 0)
                {
                      // The owner is notified before the menu is laid out again, so the new layout
                      // reflects the closed selection.
                      this.context.owner.close(this);
                      // force re compute menu.
                      this.context.layoutItems();
                      return 2; // force re-read state.
                    }
                break;
            case 16: // slider int entry.
                   // keyPad bit 4 sends state 210 and bit 2 sends 211. A wrapping switch also
                   // accepts 0x01 and 0x20 for 210.
                   if ((keyPad & 4) != 0)
                   {
                       this.context.owner.setState(this, 210);
                       // force re compute menu.
                       this.context.layoutItems();
                    return 210;
                }
                else if ((keyPad & 2) != 0)
                {
                       this.context.owner.setState(this, 211);
                       // force re compute menu.
                       this.context.layoutItems();
                    return 211;
                }
                break;
            case 17: // switch list entry.
                if ((keyPad & 0x25) != 0)
                   {
                       this.context.owner.setState(this, 210);
                       // force re compute menu.
                       this.context.layoutItems();
                    return 210;
                }
                else if ((keyPad & 2) != 0)
                {
                       this.context.owner.setState(this, 211);
                       // force re compute menu.
                       this.context.layoutItems();
                    return 211;
                }
                break;
            case 18: // slider off list entry.
                   if ((keyPad & 4) != 0)
                   {
                       this.context.owner.setState(this, 210);
                       // force re compute menu.
                       this.context.layoutItems();
                    return 210;
                }
                else if ((keyPad & 2) != 0)
                {
                       this.context.owner.setState(this, 211);
                       // force re compute menu.
                       this.context.layoutItems();
                    return 211;
                }
                break;
            case 19: // dialog item
                   if ((pushKey & 0x21) != 0)
                   {
                    // A dialog opens but still returns -1, like an ignored key.
                    this.context.owner.open(this);
                }
                break;
            case 21: // back
                   if ((pushKey & 0x21) != 0)
                   {
                    // Back items only report state 1; the caller performs the navigation.
                    return 1;
                   }
                   break;
            }
            return -1;
    }

    void setValue(int moveOffset) throws Exception
    {
        if (this.kind == 16) // slider int entry.
        {
            // Maps a slider value in [min,max] to a pixel position across columnWidth - 5 pixels,
            // truncating. With columnWidth 55, range 0..10 and value 5, the position is 25.
            int min = Integer.parseInt(this.range[0]);
            int max = Integer.parseInt(this.range[1]);
            // scale the value to the slider's pixel range.
            this.sliderValue = (this.context.columnWidth-2-3)*(moveOffset - min) / (max - min) ;
        }
        else if(this.kind == 17 || this.kind == 18)
        {
            // For switches the value is the option index; paint uses it to index range, so it must
            // lie within range.
            this.sliderValue = moveOffset;
        }
    }

    /**
     * Default renderer callbacks: they do nothing, and the label and detail lookups return empty
     * text.
     */
    public String getLabel(LayoutItem item, int id)
    {
        return "";
    }

    public void load(LayoutItem item) throws Exception
    {
    }
    public String getDetail(LayoutItem item, int elementId, int classId)
    {
        return "";
    }
    public void open(LayoutItem item) throws Exception
    {
    }

    public void draw(Graphics g, int x, int y, LayoutItem item,boolean showArrow)
    {
    }

    public void bind(LayoutItem item, XmlNode tag) throws Exception
    {
    }

    public void drawDetail(Graphics g, int x, int y, LayoutItem item)
        throws Exception
    {
    }
    public void setState(LayoutItem item, int state)
    {
    }

    public void close(LayoutItem item) throws Exception
    {
    }

    /**
     * Paints in layers: background, background image, focus underline, text, separator line,
     * control, then the owner's content. The clip is reset between layers.
     */
    void paint(Graphics g,int xPos,int yPos,int itemWidth,
                      int clipY,int clipY2,boolean active) throws Exception
    {
        BitmapFont font = this.context.regularFont;

        // skip empty element.
        if (this.kind == 1) // empty.
            return;

        // handle image.
        if (this.kind == 3) // img.
        {
            this.context.owner.drawDetail(g, xPos, yPos, this);
                GameCanvas.resetClip(g);
            return;
        }

        // handle border.
        GameCanvas.resetClip(g);
        // Active items always get a filled background; inactive ones get one only when bgColor is
        // not -1.
        if (active)
        {
            if (this.context.highlightColor < 0)
            {
                g.setColor(this.context.defaultHighlightColor);
            }
            else
            {
                g.setColor(this.context.highlightColor);
            }
            this.fillSpan(g,xPos,yPos,itemWidth,clipY,clipY2);
        }
        else if (this.bgColor != -1)
        {
            // draw box element if any background.
            g.setColor(this.bgColor);
            this.fillSpan(g,xPos,yPos,itemWidth,clipY,clipY2);

        }

        // handle background image.
        if (this.imageId != 0)
        {
            this.context.owner.drawDetail(g, xPos, yPos, this);
                GameCanvas.resetClip(g);
            }

        // draw text line. + 2 for border.
        int textY = yPos + 2;

        // handle bold item.
        if (this.textColor == 0)
        {
            // A text color of 0 switches the item to the bold font.
            font = ScrollableMenu.boldFont;
        }

        // draw focus bar.
        if (this.lines != null)
        {
            if (this.mark == 1)
            {
                g.setColor(0xcccc99);
                int y = textY;
                for (int i = 0; i < this.lines.length; i++)
                {
                    // Lines below clipY2 end the loop, and only lines overlapping the clip band
                    // are drawn.
                    if (y > clipY2)
                    {
                        break;
                    }
                    if (y + font.charHeight > clipY)
                    {
                        if (this.context.regularFont.stringWidth(this.lines[i]) == 0)
                        {
                            // empty lines get no bar but keep their row
                            y += font.charHeight;
                            continue;
                        }
                        // The underline is 1 pixel high, 4 pixels below the line top, and runs
                        // from 2 pixels left of the text to 1 pixel past its end.
                        int xStart=xPos + this.indent + this.lineOffsets[i]-2;
                        g.fillRect(xStart, y - 1 + 5,
                                   2 + this.context.regularFont.stringWidth(this.lines[i]) + 1, 1);
                    }
                    y += font.charHeight;
                }
            }

            // draw text lines.
            int y = 0;
            for (int i = 0; i < this.lines.length; i++)
            {
                y = textY + font.charHeight * i;
                if (y > clipY2)
                {
                    break;
                }
                if (y + font.charHeight > clipY)
                {
                    font.drawText(g, this.lines[i], xPos + this.indent + this.lineOffsets[i], y - 1, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        GameCanvas.resetClip(g);
        // draw horizontal line.
        if (this.mark == 1)
        {
            g.setColor(this.context.markedLineColor);
        }
        else if (active)
        {
            g.setColor(this.context.activeLineColor);
        }
        else
        {
            g.setColor(this.textColor);
        }
        // draw line.
        if (this.kind == 2)
        {
            if(this.extraWidth == 0) // no text
            {
                // Without text, the separator spans the item minus the indent and the alignment
                // width.
                g.fillRect(xPos, yPos + this.height / 2,(itemWidth - (this.indent) - this.columnWidth), 1);
            }
            else // text in the middle, 2 components
            {
                // With text, the separator is split into two pieces that leave a gap of extraWidth
                // where the text sits.
                g.fillRect(xPos, yPos + this.height / 2,(this.indent) + this.columnWidth, 1);
                g.fillRect(xPos + (this.indent) + this.columnWidth+this.extraWidth,
                           yPos + this.height / 2, itemWidth - ((this.indent) + this.columnWidth+this.extraWidth), 1);
            }
        }

        if( this.kind == 16) // slider
        {
            // check clip.
            if (textY + this.verticalOffset + 2 + 5  > clipY &&
                textY + this.verticalOffset + 2      < clipY2)
            {
                this.context.drawSlider(g,xPos + itemWidth - this.rangeWidth,
                                        textY+this.verticalOffset+2,this.sliderValue,this.isFocusable());
            }
        }
        else if (this.kind == 17 || this.kind == 18) // switch
        {
            // check clip.
            if (textY + this.verticalOffset + this.context.regularFont.charHeight  > clipY &&
                textY + this.verticalOffset       < clipY2)
            {
                // Centers the current option within the widest option's width. With widest 40 and
                // option 20, xmargin is 30, so the text starts 36 pixels left of the right edge.
                int xmargin = (this.maxOptionWidth + font.stringWidth(this.range[this.sliderValue])) / 2;
                int x = xPos + itemWidth - xmargin - 1 - 3-2;
                font.drawText(g,this.range[this.sliderValue],x ,(textY + this.verticalOffset) - 1,Graphics.TOP | Graphics.LEFT);
                GameCanvas.resetClip(g);
                if(active && this.isFocusable())
                {
                    int arrowX = xPos + itemWidth;
                    // An nrswitch hides the down arrow on its last option and the up arrow on its
                    // first; a wrapping switch always shows both.
                    if(this.kind != 18 || this.sliderValue != this.range.length-1)
                    {
                        this.context.drawDownArrow(g,arrowX,textY + this.verticalOffset +2);
                    }
                    if(this.kind != 18 || this.sliderValue != 0)
                    {
                         this.context.drawUpArrow(g,arrowX - this.rangeWidth,textY + this.verticalOffset +2);
                    }
                }
            }
        }
        
        // Draw item content if any.
        if(this.kind > 10)
        {
            this.context.owner.draw(g,xPos+this.indent-this.context.padding,yPos,this,active);
        }
        GameCanvas.resetClip(g);
    }

    /**
     * Clips the fill to rows startY..endY. For example, y 90, height 20 and startY 100 fill rows
     * 100 to 109.
     */
    void fillSpan(Graphics g, int x, int y, int w, int startY, int endY)
    {
        int h = this.height;
        // check vertical clip.
        if (y < startY)
        {
            h = h - (startY - y);
            y = startY;
        }
        if (y + h > endY)
        {
            h = endY - y;
        }

        // draw.
        if (h < 0)
            return;
        g.fillRect(x, y, w, h);
    }

    // Return true if item is sensitive to key.
    boolean isFocusable()
    {
        // Kinds below 10 (text, blank, line, image) never take keys, and neither does any item
        // whose mark is nonzero.
        if (this.kind < 10)
        {
            return false;
        }
        if (this.mark != 0)
        {
            return false;
        }
        return true;
    }

    // Split+trim a string into an array.
    static String[] split(String seq, String pattern)
    {
        // count separators into seq.
        int count = 0, pos = 0, posEnd;
        // Counts separators first so the result array is sized exactly. The pattern must be
        // non-empty, or this loop never advances.
        while ((posEnd = seq.indexOf(pattern, pos)) >= 0)
        {
            ++count;
            pos = posEnd + pattern.length();
        }

        // allocate spans array.
        String[] values = new String[count+1];

        // create each item element.
        pos = 0;
        for (int index=0; index<count; ++index)
        {
            posEnd = seq.indexOf(pattern, pos);
            values[index] = seq.substring(pos, posEnd).trim();
            pos = posEnd + pattern.length();
        }
        // The result always has count + 1 trimmed entries, including empty ones: "a,,b" gives "a",
        // "" and "b", and text with no separator gives one entry.
        values[count] = seq.substring(pos).trim();
        return values;
    }
}
