/*
 * Clicks each of the three entries on a fully set-up status screen and reads Robolectric's record
 * of started activities. The two work entries must each open the face recognition screen with a
 * different workState extra, and the left header control must finish the screen.
 */
package com.ixvelin.lwglbase.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixvelin.lwgl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectWorkStatusActivityTest {

    @Test
    public void eachEntryOpensTheClockInScreenWithItsWorkState() {
        SelectWorkStatusActivity activity = Robolectric.buildActivity(SelectWorkStatusActivity.class).setup().get();

        activity.findViewById(R.id.ll_work_on).performClick();
        // getNextStartedActivity removes the intent it returns, so after the second click the next
        // call yields that click's intent.
        Intent on = shadowOf(activity).getNextStartedActivity();
        assertEquals(FaceRecognizeActivity.class.getName(), on.getComponent().getClassName());
        assertEquals("702601", on.getStringExtra("workState"));

        activity.findViewById(R.id.ll_work_off).performClick();
        assertEquals("702602", shadowOf(activity).getNextStartedActivity().getStringExtra("workState"));

        activity.findViewById(R.id.rl_left).performClick();
        assertTrue(activity.isFinishing());
    }
}
