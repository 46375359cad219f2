/*
 * Shows an OptionsDialog through the support fragment manager and checks the AlertDialog it
 * builds. The title is checked, the list must have one row per option, and the row at the index
 * passed in must be checked. A row click must reach the listener with the row's position and leave
 * the dialog open.
 */
package com.EvmeVan.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.EvmeVan.LtgTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class OptionsDialogTest extends LtgTestCase {

    @Test
    public void checksTheSelectedOptionAndReportsAPickWithoutClosing() {
        final List<Integer> picked = new ArrayList<>();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new OptionsDialog("Sort by", new String[]{"Name", "Score", "Date"}, 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                picked.add(which);
            }
        }).show(activity.getSupportFragmentManager(), "options");
        // show() only queues the fragment transaction. Executing it and idling the looper makes
        // the dialog exist before getLatestDialog is read.
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sort by", shadowOf(dialog).getTitle().toString());
        assertEquals(3, dialog.getListView().getCount());
        assertEquals(1, dialog.getListView().getCheckedItemPosition());

        // Clicking position 2 ("Date") must reach the listener as which == 2, and isShowing then
        // shows that a pick does not dismiss the dialog.
        shadowOf(dialog.getListView()).performItemClick(2);
        assertEquals(2, (int) picked.get(0));
        assertTrue(dialog.isShowing());
    }
}
