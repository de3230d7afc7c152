package appmain;

/**
 * Constants for sprite-sheet regions and layout offsets.
 */
interface ImageRegions {

    static final int[][] dialogOffsets = {
            {  13,  20},
            {  22,  32},
    };
    static final int[][] buttonRegions = {
            {   0,  64},
            {   0,   0},
    };
    static final int[][][] arrowRegions = {
            {{ 132,   0},{ 132,  26},{ 145,  26}},
            {{  78,  64},{ 100,  64},{ 122,  64}},
    };
    /**
     * Read together with pageYs at the same index.
     */
    static final int[] pageXs = {
            104,
            176,
    };
    static final int[] pageYs = {
            111,
            186,
    };

    /**
     * Rows are x, y, width, height; the four 17x14 frames sit side by side, each x being the
     * previous one plus 17.
     */
    static final int[][] frameRegions = {
            {   0,   0,  17, 14},
            {  17,   0,  17, 14},
            {  34,   0,  17, 14},
            {  51,   0,  17, 14},
    };
    static final int[][] checkRegions = {
            {   4,   3},
            {  40,   3},
    };

    static final int[][] numberRegions = {
            {  82,   0},
            {  95,   0},
            { 108,   0},
            { 121,   0},
            { 133,   0},
    };
    static final int[][] tailRegions = {
            {  24,   4},
            {   4,   4},
    };
    /**
     * Four values, then two x, y pairs.
     */
    static final int[] iconRegion = {
            68, 0, 14, 14,
            5, 3,
            42, 3
    };
    static final int[][] slotRegions = {
            { 4, 16, 17, 2 },
            { 40, 16, 17, 2 }
    };
    /**
     * Entries step 7 pixels along x.
     */
    static final int[][] digitRegions = {
            { 145,  0},
            { 152,  0},
            { 159,  0},
            { 166,  0},
            { 173,  0},
    };
    /** Offsets of the bubble parts inside {@code commentparts.png}. */
    static final int[][] cornerRegions = {
            { 0, 0 },   // small corner, top left
            { 24, 0 },  // small corner, top right
            { 0, 4 },   // small corner, bottom left
            { 24, 4 },  // small corner, bottom right
            { 4, 0 },   // tail above the bubble
            { 14, 0 },  // tail below the bubble
            { 0, 8 },   // large corner, top left
            { 6, 8 },   // large corner, top right
            { 12, 8 },  // large corner, bottom left
            { 18, 8 },  // large corner, bottom right
    };
}
