/*
 * Shows the work status dialog over a plain activity twice, clicking a different entry each time.
 * Each click must close the dialog and pass a number to the listener.
 */
package com.ixvelin.lwglbase.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.ixvelin.lwgl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkStatusSelectDialogTest {

    @Test
    public void eachChoiceIsReportedAndClosesTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> chosen = new ArrayList<>();
        WorkStatusSelectDialog select = new WorkStatusSelectDialog(activity, chosen::add);
        // The same dialog object is shown again for the second entry, so it must still work after
        // being closed once.
        for (int id : new int[]{R.id.ll_work_1, R.id.ll_work_2}) {
            select.show();
            Dialog shown = ShadowDialog.getLatestDialog();
            assertTrue(shown.isShowing());
            shown.findViewById(id).performClick();
            assertFalse(shown.isShowing());
        }
        // The first entry reports 1 and the second reports 2, in click order.
        assertEquals(List.of(1, 2), chosen);
    }
}
