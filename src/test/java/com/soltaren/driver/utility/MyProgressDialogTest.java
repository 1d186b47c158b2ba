/*
 * Checks, under Robolectric, that MyProgressDialog uses a new dialog on the next screen after the
 * screen that showed the first one is destroyed with that dialog still up, and that the new dialog
 * is showing.
 */
package com.soltaren.driver.utility;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyProgressDialogTest {

    @Test
    public void aScreenClosedWithItsDialogShowingLeavesTheNextScreenItsOwn() {
        ActivityController<Activity> closed = Robolectric.buildActivity(Activity.class).setup();
        MyProgressDialog.showProgressDialog(closed.get(), "Loading");
        Dialog left = ShadowDialog.getLatestDialog();
        // The screen is torn down without dismissing its dialog, so the old dialog is still held
        // when the next screen asks.
        closed.pause().stop().destroy();

        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        MyProgressDialog.showProgressDialog(next, "Loading");
        Dialog shown = ShadowDialog.getLatestDialog();
        assertNotSame(left, shown);
        assertTrue(shown.isShowing());
        MyProgressDialog.dismissProgressDialog();
    }
}
