package com.ixvelin.lwglbase.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawHelperTest {

    @Test
    public void mapsFrameBoxesIntoTheCentredPreview() {
        // a 480 x 640 preview fits a 600 x 1000 view as 600 x 800, 100 pixels down
        DrawHelper helper = new DrawHelper(600, 1000, 600, 1000, 90, 0, false, false, false);
        helper.updateLayoutParams(480, 640);
        assertEquals(new Rect(60, 200, 180, 360), helper.transformToScreenRect(new Rect(24, 40, 72, 104), 240, 320));

        helper.setMirror(true);
        assertEquals(new Rect(420, 200, 540, 360), helper.transformToScreenRect(new Rect(24, 40, 72, 104), 240, 320));

        // a mirrored camera drawn mirrored again comes out as taken; upside down flips it vertically
        DrawHelper flipped = new DrawHelper(480, 640, 480, 640, 90, 1, true, true, true);
        assertEquals(new Rect(24, 536, 72, 600), flipped.transformToScreenRect(new Rect(24, 40, 72, 104), 480, 640));
    }
}
