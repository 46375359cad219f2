/*
 * Checks the two contact forms reached from the touch-down intro screen and the leads they send to
 * the stub server. openForm opens the intro, calls the chosen button's handler and builds the form
 * from the intent it fired. The master form pre-fills the user's name and sends its fields with
 * type 0. The contact-us form keeps submit disabled until every field has text, then sends type 1.
 * A send while the server is in maintenance must end in the failure toast.
 */
package com.EvmeVan.ui.touchdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;
import com.EvmeVan.db.user.User;
import com.EvmeVan.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class TouchDownTest extends LtgTestCase {

    /** The intro's button opens the given form screen, as the app starts it. */
    private <T extends TouchDownFormActivity> T openForm(Class<T> form, int button) {
        TouchDownActivity intro = Robolectric.buildActivity(TouchDownActivity.class).setup().get();
        // 0 chooses the master form and any other value the contact-us form. The handlers are
        // called with a null view instead of a click.
        if (button == 0) intro.goToTouchdownMaster(null); else intro.goToTouchdownContactus(null);
        Intent started = shadowOf(intro).getNextStartedActivity();
        assertEquals(form.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(form, started).setup().get();
    }

    private static void type(TouchDownFormActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void theMasterFormSendsItsFieldsWithTypeZero() throws Exception {
        // The saved user name is what the master form is expected to fill in.
        User user = User.singleton.get();
        user.first_name.set("Li");
        user.last_name.set("Wei");
        User.singleton.save(false);

        TouchDownLeftActivity form = openForm(TouchDownLeftActivity.class, 0);
        assertEquals("Li", ((EditText) form.findViewById(R.id.firstname)).getText().toString());
        // The string resource holds markup that the text view renders. Removing every <...> tag
        // gives the plain text the view shows.
        assertEquals(form.getString(R.string.touchdown_master_text).replaceAll("<[^>]+>", ""),
                ((TextView) form.findViewById(R.id.touchdown_master_text)).getText().toString());
        type(form, R.id.phone_number, "13800000000");
        type(form, R.id.we_chat_account, "liwei");
        type(form, R.id.qq_number, "12345");
        // The names come pre-filled, so the three typed fields complete the form.
        assertTrue(form.findViewById(R.id.submit).isEnabled());

        form.findViewById(R.id.submit).performClick();
        // Sending is asynchronous; the success toast marks its end.
        waitFor(() -> form.getString(R.string.sent_success).equals(ShadowToast.getTextOfLatestToast()));
        List<JSONObject> leads = server.getTouchdownLeads();
        assertEquals(1, leads.size());
        JSONObject lead = leads.get(0);
        assertEquals("Li", lead.getString("first_name"));
        assertEquals("Wei", lead.getString("last_name"));
        assertEquals("13800000000", lead.getString("phone"));
        assertEquals("liwei", lead.getString("wechat_account"));
        assertEquals("12345", lead.getString("qq_number"));
        // The master form sends type "0".
        assertEquals("0", lead.getString("type"));
    }

    @Test
    public void theContactUsFormIsRefusedUntilEveryFieldIsFilledAndSendsTypeOne() throws Exception {
        TouchDownRightActivity form = openForm(TouchDownRightActivity.class, 1);
        assertEquals(form.getString(R.string.touchdown_contactus_text).replaceAll("<[^>]+>", ""),
                ((TextView) form.findViewById(R.id.touchdown_master_text)).getText().toString());
        type(form, R.id.firstname, "Li");
        type(form, R.id.lastname, "Wei");
        type(form, R.id.phone_number, "138");
        type(form, R.id.we_chat_account, "liwei");
        // Four of five fields are filled, so submit is still disabled.
        assertFalse(form.findViewById(R.id.submit).isEnabled());
        type(form, R.id.qq_number, "1");
        assertTrue(form.findViewById(R.id.submit).isEnabled());
        type(form, R.id.lastname, "");
        // Emptying any field disables submit again.
        assertFalse(form.findViewById(R.id.submit).isEnabled());
        type(form, R.id.lastname, " ");
        // A single space counts as filled.
        assertTrue(form.findViewById(R.id.submit).isEnabled());

        form.findViewById(R.id.submit).performClick();
        waitFor(() -> server.getTouchdownLeads().size() == 1);
        // The contact-us form sends type "1".
        assertEquals("1", server.getTouchdownLeads().get(0).getString("type"));
    }

    @Test
    public void aFailedSendShowsTheFailureToast() throws Exception {
        TouchDownRightActivity form = openForm(TouchDownRightActivity.class, 1);
        type(form, R.id.firstname, "Li");
        // With the stub server in maintenance, the send fails.
        StubServer.setMaintenance(true);
        // Called directly: with only the first name typed, the submit button stays disabled.
        form.submit(null);
        waitFor(() -> form.getString(R.string.sent_failed).equals(ShadowToast.getTextOfLatestToast()));
    }
}
