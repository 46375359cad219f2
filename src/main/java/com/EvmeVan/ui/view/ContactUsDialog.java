/*
 * Shows a dialog with one text box. Its positive button adds two Email rows: the user's message to
 * the support address, with the user's name, email, test name, source and extra key/value pairs
 * prepended as HTML, and a reply from support back to the user carrying emailBackBody. The table
 * is then flushed and a toast shown. Details and source travel in the fragment's argument Bundle,
 * so a dialog re-created from its arguments still has them.
 */
package com.EvmeVan.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.Email;
import com.EvmeVan.db.user.User;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Lets the user write to support. The message goes out as an Email row with the user's details,
 * the source and the extra details attached; the user gets a confirmation email back.
 */
public class ContactUsDialog extends DialogFragment {

    private static final String DETAILS = "details";
    private static final String SOURCE = "source";
    private static final String SUPPORT_EMAIL = "support@app.example";

    /**
     * Serializable so it can go into the argument Bundle; its extra is a HashMap for the same
     * reason. icon is a drawable resource id.
     */
    public static class ContactUsDetails implements Serializable {
        final String title;
        final int icon;
        final String buttonText;
        final String emailTitle;
        final String emailBackBody;
        final String feedbackTitle;
        final HashMap<String, String> extra;

        public ContactUsDetails(String title, @DrawableRes int icon, String buttonText, String emailTitle, String emailBackBody, HashMap<String, String> extra) {
            // Passes a null feedbackTitle, so the message box falls back to the default
            // contact_us_hint.
            this(title, icon, buttonText, emailTitle, emailBackBody, null, extra);
        }

        /**
         * feedbackTitle, when given, is the hint of the message box.
         */
        public ContactUsDetails(String title, @DrawableRes int icon, String buttonText, String emailTitle, String emailBackBody, String feedbackTitle, HashMap<String, String> extra) {
            this.title = title;
            this.icon = icon;
            this.buttonText = buttonText;
            this.emailTitle = emailTitle;
            this.emailBackBody = emailBackBody;
            this.feedbackTitle = feedbackTitle;
            this.extra = extra;
        }
    }

    public static ContactUsDialog newInstance(ContactUsDetails details) {
        return newInstance(details, null);
    }

    /**
     * source may be null, in which case the sent message has no Source line.
     */
    public static ContactUsDialog newInstance(ContactUsDetails details, String source) {
        ContactUsDialog dialog = new ContactUsDialog();
        Bundle arguments = new Bundle();
        arguments.putSerializable(DETAILS, details);
        arguments.putString(SOURCE, source);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read back from the arguments rather than kept in fields, since only the arguments
        // survive re-creation.
        final ContactUsDetails details = (ContactUsDetails) getArguments().getSerializable(DETAILS);
        final EditText message = new EditText(getActivity());
        message.setHint(details.feedbackTitle != null ? details.feedbackTitle : getString(R.string.contact_us_hint));

        return new AlertDialog.Builder(getActivity())
                .setTitle(details.title)
                .setIcon(details.icon)
                .setView(message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(details.buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The message text is read when the button is pressed, and the source is
                        // read again from the arguments at that moment.
                        send(details, getArguments().getString(SOURCE), message.getText().toString());
                    }
                })
                .create();
    }

    private void send(ContactUsDetails details, String source, String text) {
        User user = User.singleton.get();
        StringBuilder html = new StringBuilder();
        // Opens an h4 block holding the header lines; it is closed before the user's message.
        html.append("<h4><b>Name:</b> " + user.first_name.getValue() + " " + user.last_name.getValue());
        html.append("<br><b>Email:</b> " + user.email.getValue());
        html.append("<br><b>Test:</b> " + LtgApp.getInstance().getString(R.string.test_name));
        if (source != null) {
            html.append("<br><b>Source:</b> " + source);
        }
        if (details.extra != null) {
            // Each extra entry becomes its own bold-labelled line, in the HashMap's iteration
            // order, which is not the order the entries were put in.
            for (Map.Entry<String, String> entry : details.extra.entrySet()) {
                html.append("<br><b>" + entry.getKey() + ":</b> " + entry.getValue());
            }
        }
        // With source "menu" and no extra, the header ends with "Source: menu" and the message
        // follows after a line break.
        html.append("</h4><br>" + text);

        Email email = new Email();
        email.from_email.set(user.email.getValue());
        email.to_email.set(SUPPORT_EMAIL);
        email.subject.set(details.emailTitle);
        email.html.set(html.toString());
        Email.table.add(email);

        // The confirmation reuses the outgoing subject, with from and to swapped.
        Email emailToUser = new Email();
        emailToUser.from_email.set(SUPPORT_EMAIL);
        emailToUser.to_email.set(user.email.getValue());
        emailToUser.subject.set(details.emailTitle);
        emailToUser.html.set(details.emailBackBody);
        Email.table.add(emailToUser);
        // Both rows are added before a single flush.
        Email.table.flush();

        // Uses the application context, which stays valid after the dialog has closed.
        Toast.makeText(LtgApp.getInstance(), R.string.contact_us_sent, Toast.LENGTH_SHORT).show();
    }
}
