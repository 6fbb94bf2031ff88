package com.solrovan;

import android.content.Context;

import com.pelromex.ftpclient._u6dfu6dfu6e5u6e3u6e5;
import com.pelromex.ftpclient.u6e5u6e6u6dfu6e6;

public class BindingAdapters {

    // Encoded string data; each getter decodes its own slice (offset, length, key).
    private static final short[] KEY_TABLE = {2432, 2451, 2451, 2451, 2451, 2451, 2451, 2213, 2233, 2233, 2237, 2238, 2295, 2274, 2274, 2222, 2212, 2220, 2275, 2238, 2213, 2274, 2210, 2233, 2206, -11648, -10392, -11648, -10423, -11648, -10429, -11648, -10418, 2709, -11648, -10411, -11648, -11085, 2709, -11648, -10414, -11648, -10425, -11648, -10420, -11648, -10425, -11648, -10431, -11648, -10422, -11648, -10405, -11648, -10417, 2709, -11648, -10414, -11648, -10423, 2709, -11648, -10416, -11648, -10425, -11648, -10427, -11648, -10425, -11648, -10429, -11648, -11082, -11648, -10425, 2709, -11648, -10412, -11648, -10425, -11648, -11087, -11648, -10425, -11648, -11083, -11648, -11084, 2709, -11648, -10411, -11648, -10423, -11648, -10428, 2709, -11648, -10403, -11648, -10424, -11648, -10428, -11648, -10405, -11648, -11084, -11648, -10425, -11648, -11083, 2709, -11648, -10410, -11648, -10422, -11648, -10423, -11648, -10417, -11648, -10424, -11648, -11084, -11648, -10420, -11648, -11085, 871, 884, 884, 774, 883, 884, 884, 1131, 1038, 1038, 1144, 1144, 1144, 1144, -11686, -10313, -11686, -10364, -11686, -10317, -11686, -10359, -11686, -10360, 2256, 2243, 2243, 2225, 2244, 2243, 2243, -11671, -10309, -11671, -10364, -11671, -10365, -11671, -10364, -11671, -10362, -11671, -10311, -11671, -10360, -11671, -10308, 1979, 1979, 1930, 1972, 1953, 1923, 1928, 1942, 647, 660, 660, 742, 659, 660, 660};

    public static void parse(Context context) {
        applyConfig( context );
    }

    public static boolean isAlwaysShow() {
        return false;
    }

    public static int getShowTime() {
        return 1;
    }

    public static String getMesg() {
        // Each slice has its own key (here 2741), so offset, length and key must change together.
        return _u6e8u6e3u6df._۟ۧۥۧۧ(getKeyTable(), 25, 102, 2741);
    }

    public static int getMesgColor() {
        // Color getters decode a slice and then pass the text through _ۣ۟ۧ۠۟ to get an int.
        return _u6e8u6e3u6df._ۣ۟ۧ۠۟(_u6e8u6e3u6df._۟ۧۥۧۧ(getKeyTable(), 127, 7, 836));
    }

    public static float getMesgTextSize() {
        return 15;
    }

    public static String getPositiveBtnTitle() {
        return _u6e8u6e3u6df._۟ۧۥۧۧ(getKeyTable(), 158, 16, 2652);
    }

    public static String getNegativeTitle() {
        return _u6e8u6e3u6df._۟ۧۥۧۧ(getKeyTable(), 141, 10, 2671);
    }

    public static float getPositiveBtnTextSize() {
        return  14;
    }

    public static float getNegativeBtnTextSize() {
        return 14;
    }

    public static int getPositiveBtnTextColor() {
        return _u6e8u6e3u6df._ۣ۟ۧ۠۟(u6e5u6e6u6dfu6e6._ۨۡۡۥ(getKeyTable(), 151, 7, 2291));
    }

    public static int getNegativeBtnTextColor() {
        return _u6e8u6e3u6df._ۣ۟ۧ۠۟(u6e5u6e6u6dfu6e6._ۨۡۡۥ(getKeyTable(), 134, 7, 1096));
    }

    public static String getTitle() {
        return _u6e8u6e3u6df._۟ۧۥۧۧ(getKeyTable(), 174, 8, 2028);
    }

    public static float getTitleTextSize() {
        return 22;
    }

    public static int getTitleColor() {
        return _u6e8u6e3u6df._ۣ۟ۧ۠۟(_u6dfu6e3u6e0u6e6u6e2.ۥۢۤۧ(getKeyTable(), 182, 7, 676));
    }
    public static int getDialogRadius() {
        return 25;
    }

    public static int getDialogBackgroundColor() {
        return _u6e8u6e3u6df._ۣ۟ۧ۠۟(u6e5u6e6u6dfu6e6._ۨۡۡۥ(getKeyTable(), 0, 7, 2467));
    }

    public static String getLink() {
        return _u6dfu6e3u6e0u6e6u6e2.ۥۢۤۧ(getKeyTable(), 7, 18, 2253);
    }

    /**
     * Every getter fetches the table through here, so when _u6dfu6dfu6e5u6e3u6e5._۟ۢۥۡ۠() is
     * negative, all decoders receive null instead of KEY_TABLE.
     */
    public static short[] getKeyTable() {
        short[] keys = KEY_TABLE;
        if (_u6dfu6dfu6e5u6e3u6e5._۟ۢۥۡ۠() < 0) {
            keys = null;
        }
        return keys;
    }

    /**
     * The cast to Context runs only when version is zero or below; a non-Context argument throws
     * ClassCastException only in that case.
     */
    public static void applyConfig(Object context) {
        int version = _u6e2u6e1u6e8u6e2._۟ۧۡۢۧ();
        if (version <= 0) {
            BindingAdapters$a.b( (Context) context );
        }
    }
}
