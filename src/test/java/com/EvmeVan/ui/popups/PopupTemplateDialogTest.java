/*
 * Robolectric tests that build a popup, its template and its action box in memory, show
 * PopupTemplateDialog in a bare FragmentActivity, and check the bound views, the started
 * activities and the fragment's removal. The shared listener appends one label per callback to
 * heard, so each test can assert which callbacks ran and in what order. The static builders set
 * only the fields the dialog reads. show() makes the dialog's view available before the assertions
 * run.
 */
package com.EvmeVan.ui.popups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;
import com.EvmeVan.db.content.Action;
import com.EvmeVan.db.content.Action.ActionType;
import com.EvmeVan.db.content.ActionBox;
import com.EvmeVan.db.content.Popup;
import com.EvmeVan.db.content.Popup.PopupType;
import com.EvmeVan.db.content.PopupTemplate;
import com.EvmeVan.ui.schools.SchoolVideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PopupTemplateDialogTest extends LtgTestCase {

    /**
     * Callback labels in the order they arrived; JUnit makes a new test instance per test method,
     * so every test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Each callback only records a label; onActionClicked appends the enum's text to "action ", so
     * a click on a Test action must yield "action Test".
     */
    private final PopupTemplateDialog.PopupDialogListener listener = new PopupTemplateDialog.PopupDialogListener() {
        @Override
        public void onClosed() {
            heard.add("closed");
        }

        @Override
        public void onSkipped() {
            heard.add("skipped");
        }

        @Override
        public void onActionClicked(ActionType type) {
            heard.add("action " + type);
        }
    };

    /**
     * Always a Video-type template with a fixed sub-headline, stored as an ordinal; passing null
     * for completeTitle or backgroundType lets a test check how the dialog copes with those fields
     * absent.
     */
    static PopupTemplate template(String headline, String completeTitle, Integer backgroundType) {
        PopupTemplate template = new PopupTemplate();
        template.resource_uri.set("/api/v1/popuptemplate/1/");
        template.type.set(PopupTemplate.TemplateType.Video.ordinal());
        template.icon_type.set(0);
        template.headline.set(headline);
        template.sub_headline.set("You answered 10 questions");
        template.complete_button_title.set(completeTitle);
        template.background_type.set(backgroundType);
        return template;
    }

    /**
     * The resource URI is built from the id, so action(2, ...) gets "/api/v1/action/2/"; name and
     * display name get the same text, and the type is stored as its ordinal.
     */
    static Action action(int id, String displayName, ActionType type) {
        Action action = new Action();
        action.resource_uri.set("/api/v1/action/" + id + "/");
        action.name.set(displayName);
        action.display_name.set(displayName);
        action.type.set(type.ordinal());
        return action;
    }

    /**
     * All given actions go, in order, into one ActionBox's sticky actions; with no actions the
     * list is empty but the box is still attached.
     */
    static Popup popup(PopupType type, PopupTemplate template, Action... actions) {
        ActionBox box = new ActionBox();
        box.resource_uri.set("/api/v1/actionbox/1/");
        box.sticky_actions.setElements(new ArrayList<>(Arrays.asList(actions)));
        Popup popup = new Popup();
        popup.resource_uri.set("/api/v1/popup/1/");
        popup.name.set("End of session");
        popup.type.set(type.ordinal());
        popup.template.setElement(template);
        popup.action_box.setElement(box);
        return popup;
    }

    /**
     * executePendingTransactions runs the show() commit synchronously, so getView() is no longer
     * null when the caller inspects it; idle() then runs before the dialog is returned.
     */
    private PopupTemplateDialog show(FragmentActivity activity, Popup popup) {
        PopupTemplateDialog dialog = PopupTemplateDialog.newInstance(popup, listener);
        dialog.show(activity.getSupportFragmentManager(), "popup");
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        return dialog;
    }

    @Test
    public void aPopupWithActionsShowsItsTemplateAndRunsItsActions() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PopupTemplate template = template("Well done!", "Continue", 2);
        template.image_url.set("http://127.0.0.1:1/preview.jpg");
        template.video_url.set("http://127.0.0.1:1/video.mp4");
        // Three actions are given, so the test can check below that the dialog shows only two of
        // them.
        Popup popup = popup(PopupType.TemplateAndActions, template, action(1, "Take a test", ActionType.Test),
                action(2, "Practice", ActionType.Practice), action(3, "Flashcards", ActionType.Flashcards));
        popup.skip_title.set("Not now");
        PopupTemplateDialog dialog = show(activity, popup);
        View view = dialog.getView();

        TextView title = (TextView) view.findViewById(R.id.title);
        assertEquals("Well done!", title.getText().toString());
        assertEquals("You answered 10 questions", ((TextView) view.findViewById(R.id.subtitle)).getText().toString());
        // an empty body is hidden; background type 2 turns the texts white
        assertEquals(View.GONE, view.findViewById(R.id.body).getVisibility());
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertEquals(View.VISIBLE, view.findViewById(R.id.image_frame).getVisibility());
        assertEquals("Not now", ((TextView) view.findViewById(R.id.skip_button)).getText().toString());

        // of the three sticky actions only the first two are shown
        RecyclerView buttons = (RecyclerView) view.findViewById(R.id.buttons);
        // The adapter, not the visible children, is counted, so this pins the number of bound
        // actions to two out of three.
        assertEquals(2, buttons.getAdapter().getItemCount());
        Button first = (Button) buttons.getChildAt(0).findViewById(R.id.action);
        assertEquals("Take a test", first.getText().toString());
        // The first action's click must both disable its button and produce "action Test", the
        // first entry checked at the end.
        first.performClick();
        assertFalse(first.isEnabled());

        Button complete = (Button) view.findViewById(R.id.completeButton);
        assertEquals(View.VISIBLE, complete.getVisibility());
        assertEquals("Continue", complete.getText().toString());
        // After this click the complete button is expected disabled; between the action click and
        // the close, exactly one "skipped" label must have been recorded.
        complete.performClick();
        assertFalse(complete.isEnabled());

        // The play control needs no listener: it starts SchoolVideoActivity, and the template's
        // video URL must arrive unchanged in the VIDEO_URL extra.
        view.findViewById(R.id.play).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SchoolVideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/video.mp4", started.getStringExtra(SchoolVideoActivity.VIDEO_URL));

        view.findViewById(R.id.x_close).performClick();
        idle();
        // The order matters: action, then skipped, then closed, with no label repeated.
        assertEquals(Arrays.asList("action Test", "skipped", "closed"), heard);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("popup"));
    }

    @Test
    public void aTemplateOnlyPopupHidesTheActionsAndBackClosesIt() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The single action is given so that hiding the buttons comes from the TemplateOnly type,
        // not from an empty box; the template has no image or video URL here, and its image frame
        // is expected gone.
        PopupTemplateDialog dialog = show(activity, popup(PopupType.TemplateOnly, template("Keep going", null, null),
                action(1, "Take a test", ActionType.Test)));
        View view = dialog.getView();

        assertEquals(View.GONE, view.findViewById(R.id.buttons).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.completeButton).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.skip_button).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.image_frame).getVisibility());

        // back is taken by the key listener, which reports the close and dismisses at once, so the
        // cancel path (which reports it too) never runs
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(Arrays.asList("closed"), heard);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("popup"));
    }

    @Test
    public void aPopupWithoutATemplateShowsItsSkipButton() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Built by hand because popup() always attaches a template and an action box; this popup
        // has neither, and the skip title must still be bound.
        Popup popup = new Popup();
        popup.resource_uri.set("/api/v1/popup/1/");
        popup.name.set("End of session");
        popup.type.set(PopupType.TemplateOnly.ordinal());
        popup.skip_title.set("Not now");
        PopupTemplateDialog dialog = show(activity, popup);

        assertEquals("Not now", ((TextView) dialog.getView().findViewById(R.id.skip_button)).getText().toString());
    }

    @Test
    public void actionsOfATemplateWithoutABackgroundTypeAreShown() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Same null background type as the template-only case, but with TemplateAndActions, so the
        // action list must still be bound.
        PopupTemplateDialog dialog = show(activity, popup(PopupType.TemplateAndActions, template("Keep going", null, null),
                action(1, "Take a test", ActionType.Test)));

        RecyclerView buttons = (RecyclerView) dialog.getView().findViewById(R.id.buttons);
        assertEquals("Take a test", ((Button) buttons.getChildAt(0).findViewById(R.id.action)).getText().toString());
    }

    @Test
    public void skipClosesAPopupRebuiltByTheSystem() {
        // The controller is kept so the activity can be recreated, which rebuilds the dialog
        // fragment from saved state rather than from newInstance.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        Popup popup = popup(PopupType.TemplateOnly, template("Keep going", null, null));
        popup.skip_title.set("Not now");
        show(controller.get(), popup);
        FragmentActivity activity = controller.recreate().get();
        idle();

        // The fragment is looked up again in the recreated activity's manager because the instance
        // returned by show() belongs to the destroyed activity; skip on the rebuilt copy must
        // still remove it.
        activity.getSupportFragmentManager().findFragmentByTag("popup").getView().findViewById(R.id.skip_button).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("popup"));
    }
}
