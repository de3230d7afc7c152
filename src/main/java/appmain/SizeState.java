package appmain;

// Size settings of a text style.
class SizeState
{
    static GameCanvas painter;

    // Size info.
    int size;              // computed value size.
    int baseSize;
    int minSize;
    int style;
    int spacing;
    int flags;
    int margin;
    int offset;
    int count;
    
    static void setPainter(GameCanvas painter)
    {
        SizeState.painter = painter;
    }

    /**
     * The size is baseSize raised to at least minSize, plus 1 for styles 4 to 6. For example, base
     * 8, minimum 10 and style 5 give 11.
     */
    void updateSize()
    {
        this.size = this.baseSize;
        if(this.size < this.minSize)
        {
            this.size = this.minSize;
        }
        // styles 4, 5 and 6 take one more pixel.
        if (this.style == 4)
        {
            ++this.size;
        }
        if (this.style == 5)
        {
            ++this.size;
        }
        if (this.style == 6)
        {
            ++this.size;
        }
    }
}
