package com.solravia;

/**
 * Fixed settings for a dialog: colours, texts, sizes, radii and a show count. Every text and
 * colour string is a slice of one shared table, and each slice is decoded with its own key.
 */
public class DeadSystemException {

    /**
     * Slice 0 to 6. Every colour slice is 7 values long and goes through Color.parseColor, which
     * throws if the decoded text is not a colour.
     */
    public static int getButton1HoverColor(){
        return UiHelper.parseColorValue(ViewHelpers.decodeChars(encodedTable(), 0, 7, 2352));
    }

    public static int getButton2HoverColor(){
        return UiHelper.parseColorValue(UiHelper.decodeChars(encodedTable(), 7, 7, 1794));
    }

    /**
     * Slice 81 to 100. Offsets and lengths held in the constants below are used the same way as
     * the literal ones.
     */
    public static String getLink(){
        return UiHelper.decodeChars(encodedTable(), LINK_OFFSET, LINK_LENGTH, 2578);
    }

    public static String getImage(){
        return CompatUtils.imageUrl();
    }

    public static int getImageHeight(){
        return 145;
    }

    public static int getImageWidth(){
        return 145;
    }

    public static boolean isAlwaysShowToast(){
        return false;
    }

    public static int getTopBackgroundColor(){
        return UiHelper.parseColorValue(ViewHelpers.decodeChars(encodedTable(), TOP_BACKGROUND_COLOR_OFFSET, TOP_BACKGROUND_COLOR_LENGTH, 1435));
    }

    public static int getTitleColor(){
        return UiHelper.parseColorValue(CompatUtils.decodeChars(encodedTable(), TITLE_COLOR_OFFSET, TITLE_COLOR_LENGTH, 1972));
    }

    public static float getTitleTextSize(){
        return 20;
    }

    /**
     * Slice 21 to 70, 50 values. The title slice starts at 71, right where this one ends.
     */
    public static String getDialogMesg(){
        return ViewHelpers.decodeChars(encodedTable(), 21, 50, 1347);
    }

    public static float getMesgTextSize(){
        return 0x000F;
    }

    public static String getDialogTitle(){
        return CompatUtils.decodeChars(encodedTable(),71,10, 2512);
    }

    public static int getDialogRadius(){
        return 0x001A;
    }

    public static int getMesgColor(){
        return UiHelper.parseColorValue(CompatUtils.decodeChars(encodedTable(),MESSAGE_COLOR_OFFSET, MESSAGE_COLOR_LENGTH, 581));
    }

    public static int getDialogBackgroundColor(){
        return  UiHelper.parseColorValue(ObjectUtils.decodeChars(encodedTable(),DIALOG_BACKGROUND_COLOR_OFFSET, 7, 759));
    }

    /**
     * Slice 136 to 147, 12 values, between the colour slices ending at 135 and starting at 148.
     */
    public static String getbtn1Title(){
        return CompatUtils.decodeChars(encodedTable(), 136, 12, 2410);
    }

    public static int getbtn1Color(){
        return UiHelper.parseColorValue(UiHelper.decodeChars(encodedTable(), BUTTON1_COLOR_OFFSET, BUTTON1_COLOR_LENGTH, 1023));
    }

    public static float getbtn1TextSize(){
        return 0x000C;
    }

    public static int getbtn1BackColor(){
        return  UiHelper.parseColorValue(ObjectUtils.decodeChars(encodedTable(), BUTTON1_BACK_COLOR_OFFSET, BUTTON1_BACK_COLOR_LENGTH, 465));
    }

    public static int getbtn1Radius(){
        return 0x0011;
    }

    public static String getbtn2Title(){
        return ViewHelpers.decodeChars(encodedTable(), BUTTON2_TITLE_OFFSET, BUTTON2_TITLE_LENGTH, 2610);
    }

    public static int getbtn2Color(){
        return  UiHelper.parseColorValue(CompatUtils.decodeChars(encodedTable(), BUTTON2_COLOR_OFFSET, BUTTON2_COLOR_LENGTH, 1439));
    }

    public static float getbtn2TextSize(){
        return 0x000C;
    }

    public static int getbtn2BackColor(){
        return UiHelper.parseColorValue(UiHelper.decodeChars(encodedTable(), BUTTON2_BACK_COLOR_OFFSET, BUTTON2_BACK_COLOR_LENGTH, 1126));
    }

    public static int getbtn2Radius(){
        return 0x0011;
    }

    public static int getShowCount(){
        return 0x0001;
    }

    /**
     * Returns null when the check fails. Getters that decode through UiHelper.decodeChars then
     * throw NullPointerException.
     */
    public static short[] encodedTable(){
        return (ViewHelpers.viewFlag() <= 0) ? encoded : null;
    }

    /**
     * 178 values. Slices sit end to end from 0 to 177, so changing one length means shifting every
     * later offset and key pairing to match.
     */
    private static final short[] encoded = new short[]
            {2323, 2310, 2308, 2308, 2420, 2422, 2422, 1825, 1840, 1846, 1846, 1862, 1860,
                    1860, 724, 711, 711, 710, 704, 711, 711, 1289, 1324, 1322, 1325, 1379, 1294, 1338, 1379, 1303, 1318, 1327,
                    1318, 1316, 1329, 1314, 1326, 1379, 1285, 1324, 1329, 1379, 1290, 1325, 1328, 1335, 1314, 1325, 1335, 1379,
                    1302, 1331, 1319, 1314, 1335, 1318, 1328, 1379, 1282, 1325, 1319, 1379, 1293, 1318, 1332, 1379, 1294, 1324,
                    1319, 1328, 1378, 2439, 2466, 2481, 2489, 2468, 2488, 2461, 2495, 2484, 2474, 2682, 2662, 2662, 2658, 2657,
                    2600, 2621, 2621, 2662, 2656, 2620, 2679, 2679, 2621, 2656, 2654, 2643, 2629, 2680, 2645, 614, 512, 630,
                    512, 624, 512, 519, 1943, 1924, 1924, 1923, 2037, 1924, 1924, 1464, 1451, 1451, 1450, 1452, 1451, 1451, 498,
                    481, 481, 486, 403, 481, 481, 988, 954, 972, 954, 970, 954, 957, -11937, -11076, -11937, -11074, -11937,
                    -11125, -11937, -11076, -11937, -11086, -11937, -11083, 1093, 1110, 1110, 1105, 1063, 1110, 1110, 1468,
                    1498, 1452, 1498, 1450, 1498, 1501, -11769, -10283, -11769, -10262, -11769, -10259, -11769, -10262, -11769,
                    -10264, -11769, -10281, -11769, -10266, -11769, -10286};
    private static final int LINK_OFFSET = 81;
    private static final int LINK_LENGTH = 20;
    private static final int TOP_BACKGROUND_COLOR_OFFSET = 115;
    private static final int TOP_BACKGROUND_COLOR_LENGTH = 7;
    private static final int TITLE_COLOR_OFFSET = 108;
    private static final int TITLE_COLOR_LENGTH = 7;
    private static final int MESSAGE_COLOR_OFFSET = 101;
    private static final int MESSAGE_COLOR_LENGTH = 7;
    private static final int DIALOG_BACKGROUND_COLOR_OFFSET = 14;
    private static final int BUTTON1_BACK_COLOR_OFFSET = 122;
    private static final int BUTTON1_BACK_COLOR_LENGTH = 7;
    private static final int BUTTON2_COLOR_OFFSET = 155;
    private static final int BUTTON2_COLOR_LENGTH = 7;
    private static final int BUTTON2_BACK_COLOR_OFFSET = 148;
    private static final int BUTTON2_BACK_COLOR_LENGTH = 7;
    private static final int BUTTON1_COLOR_OFFSET = 129;
    private static final int BUTTON1_COLOR_LENGTH = 7;
    /**
     * The last slice, 162 to 177, ends exactly at the end of the table.
     */
    private static final int BUTTON2_TITLE_OFFSET = 162;
    private static final int BUTTON2_TITLE_LENGTH = 16;
}
