/*
 * Fixed colours for recognition results: green for success, red for failure, yellow for unknown.
 */
package com.ixvelin.lwglbase.util.face;

import android.graphics.Color;

public class RecognizeColor {
    public static final int COLOR_SUCCESS = Color.GREEN;
    public static final int COLOR_FAILED = Color.RED;
    public static final int COLOR_UNKNOWN = Color.YELLOW;
}
