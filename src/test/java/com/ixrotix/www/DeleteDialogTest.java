/*
 * Shows DeleteDialog as a framework fragment over a plain activity. It checks that the dialog
 * appears with no visible title and shows its confirm text, and that tapping that text both closes
 * the dialog and removes the fragment from the manager.
 */
package com.ixrotix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.ixrotix.www.widget.DeleteDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The confirm-delete dialog. */
public class DeleteDialogTest extends AppTest {

    @Test
    public void showsItsTextWithoutTitleAndATapCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeleteDialog dialog = new DeleteDialog();
        dialog.show(activity.getFragmentManager(), "delete");
        // show() only commits a fragment transaction, which runs once the main looper is idled.
        ShadowLooper.idleMainLooper();

        Dialog shown = dialog.getDialog();
        assertTrue(shown.isShowing());
        View title = shown.findViewById(android.R.id.title);
        // The title view may be missing or hidden; either case passes.
        assertTrue(title == null || !title.isShown());
        TextView text = shown.findViewById(R.id.tv_dialog_);
        assertEquals("确认删除", text.getText().toString());

        text.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(shown.isShowing());
        // A null tag lookup shows that dismissing removed the fragment too, not only the window.
        assertNull(activity.getFragmentManager().findFragmentByTag("delete"));
    }
}
