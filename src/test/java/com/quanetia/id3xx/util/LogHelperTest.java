/*
 * Checks that LogHelper logs under the tag id300 only at or above the level set, counting entries
 * through Robolectric's ShadowLog.
 */
package com.quanetia.id3xx.util;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogHelperTest {

    @After
    public void tearDown() {
        // Restores DEBUG after each test so that a raised level does not silence logging in later
        // tests.
        LogHelper.setLevel(Log.DEBUG);
    }

    @Test
    public void theLevelSetDecidesWhatPrints() {
        LogHelper.setLevel(Log.WARN);
        LogHelper.i("info");
        LogHelper.w("warning");
        LogHelper.e("error");
        assertEquals(2, ShadowLog.getLogsForTag("id300").size());
        assertEquals("warning", ShadowLog.getLogsForTag("id300").get(0).msg);

        // ASSERT ranks above ERROR, so even e is dropped and the count stays at 2.
        LogHelper.setLevel(Log.ASSERT);
        LogHelper.e("silent");
        assertEquals(2, ShadowLog.getLogsForTag("id300").size());
    }
}
