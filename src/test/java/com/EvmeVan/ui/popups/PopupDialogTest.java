/*
 * Robolectric test of the popup dialog. A template-and-actions popup is built with the static
 * helpers of `PopupTemplateDialogTest`, and the dialog is shown in a plain activity with a
 * listener that records clicked action types. The test checks that the template's title is shown,
 * that each action gets a button with its label, and that a button click reports only that
 * action's type.
 */
package com.EvmeVan.ui.popups;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;
import com.EvmeVan.db.content.Action.ActionType;
import com.EvmeVan.db.content.Popup;
import com.EvmeVan.db.content.Popup.PopupType;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PopupDialogTest extends LtgTestCase {

    @Test
    public void showsTheTemplatesHeadlineAndListsTheActionsItReports() {
        // Only `actionClicked` records into this list; `actionDone` is left empty, so the final
        // check sees clicks alone.
        final List<ActionType> clicked = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Popup popup = PopupTemplateDialogTest.popup(PopupType.TemplateAndActions,
                PopupTemplateDialogTest.template("Well done!", null, 0),
                PopupTemplateDialogTest.action(1, "Practice", ActionType.Practice),
                PopupTemplateDialogTest.action(2, "Take a test", ActionType.Test));

        PopupDialog dialog = PopupDialog.newInstance(popup, new PopupDialog.PopupDialogListener() {
            @Override
            public void actionClicked(ActionType type) {
                clicked.add(type);
            }

            @Override
            public void actionDone(Popup popup, ActionType type) {
            }
        });
        dialog.show(activity.getFragmentManager(), "popup");
        // Running the pending transactions at once creates the dialog's view now; the idle that
        // follows lets the buttons list lay out its rows.
        activity.getFragmentManager().executePendingTransactions();
        idle();

        View view = dialog.getView();
        assertEquals("Well done!", ((TextView) view.findViewById(R.id.title)).getText().toString());
        RecyclerView buttons = (RecyclerView) view.findViewById(R.id.buttons);
        // Two actions give two button rows; `getChildCount` counts only laid-out children, so it
        // also needs the layout done above.
        assertEquals(2, buttons.getChildCount());
        Button second = (Button) buttons.getChildAt(1).findViewById(R.id.action);
        assertEquals("Take a test", second.getText().toString());
        second.performClick();
        // Clicking the second button must report `Test` exactly once, with nothing recorded for
        // the first action.
        assertEquals(Arrays.asList(ActionType.Test), clicked);
    }
}
