/*
 * Groups fixed lookup tables and short string tag lists as interface fields, which Java makes
 * implicitly public, static and final. Any class that implements or names this interface therefore
 * reads the same shared arrays. Only the array references are final; the array contents can still
 * be changed.
 */
package appmain;

/**
 * Lookup tables and string constants shared across the application.
 *
 * <p>This interface contains no fields other than pre-initialised arrays.
 */
interface Constants {
    static final byte[] sequenceLengths = {2, 6};

    /**
     * Flat table of 17 rows with three ints each, so row r starts at index 3*r. The first column
     * rises from 0 to 1000, the second falls from 15 to 5, and the third rises from 15 to 43.
     */
    static final int[] scoreLevelTable = {
        0, 15, 15,
        50, 14, 16,
        100, 14, 17,
        150, 13, 18,
        200, 12, 19,
        250, 12, 20,
        300, 11, 21,
        350, 10, 22,
        400, 10, 23,
        450, 9, 24,
        500, 9, 25,
        550, 8, 27,
        600, 8, 28,
        650, 8, 30,
        700, 7, 31,
        800, 6, 35,
        1000, 5, 43
    };

    /**
     * Holds 27 entries: 0 first, then 500 to 1700 in steps of 50, and 9999 last.
     */
    static final int[] timeStepTable = {
        0,
        500,
        550,
        600,
        650,
        700,
        750,
        800,
        850,
        900,
        950,
        1000,
        1050,
        1100,
        1150,
        1200,
        1250,
        1300,
        1350,
        1400,
        1450,
        1500,
        1550,
        1600,
        1650,
        1700,
        9999,
    };

    /**
     * Index 0 holds "ver", and indexes 1 to 5 hold the codes of LanguageMenu.languageCodes in the
     * same order. A language's index here is therefore one more than its index there.
     */
    static final String[] languageTags = {
      "ver",
      "en",
      "fr",
      "it",
      "de",
      "es"
    };

    static final String[] rankTags = {
      "U",
      "S",
      "SS",
      "RP",
      "WC",
      "LC",
      "DC",
      "EX",
      "C",
      "BT"
    };

    static final String[] shortCodes = {
      "U",
      "UU",
      "SU"
    };

    static final String[] pointTags = {
	"user",
    "TT",
    "CMC",
    "RES",
    "ADT",
    "DSM",
    "DIM",
    "DPE",
    "DCH",
    "DFM",
    "DFC"
    };


static final String[] flagCodes = {
  "UF",
  "TF",
  "US",
  "TS",
  "S",
  "M",
  "C" ,
  "D",
  "A",
  "O"
};

static final String[] reportCodes = {
  "RP",
  "EX",
  "WC",
  "LC",
  "DC"
};

static final String[] poolTags = {
  "U",
  "T",
  "R",
  "U2",
  "D",
  "F"
};

static final String[] invitationTags = {
  "UM",
  "TBL",
  "UO",
  "RGD"
};

static final String[] newsTags = {
  "ver",
  "lang",
  "txt"
};

	static final String[] problemTags = {"NO", "N"};
}
