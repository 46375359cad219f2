/*
 * A popup that links the user to a tutor through a connect code, typed or pasted, of at least nine
 * characters. textWatcher checks the input on every edit and enables the connect button only for
 * codes that are long enough. Pressing the button checks server status, refreshes tutors through
 * the hosting TutorListActivity and looks the code up in the local Tutor table. If the tutor
 * exists, is not yet connected and is active, a UserTutorConnection is added and flushed; on
 * success the keyboard is hidden, the listener from newInstance is told and the popup is
 * dismissed, and every other outcome shows a message in the error text. A ViewFlipper swaps
 * between the code form and an explanation page.
 */
package com.EvmeVan.ui.tutors;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Tutor;
import com.EvmeVan.db.user.UserTutorConnection;
import com.EvmeVan.util.LtgUtilities;
import com.EvmeVan.util.SelectorDialog;

import java.util.ArrayList;

public class TutorConnectDialog extends SelectorDialog {

    private Button                      mBackButton, mTutorConnectBtn, mCancelBtn;
    private EditText                    mTutorEnterCode;
    private ViewFlipper                 mViewFlipper;
    private TextView                    mErrorText;
    private TextView                    mWhatsThisText;
    private ImageView                   mValidator;
    /**
     * The view the popup is shown against in toggleVisibility; it is set only through newInstance.
     */
    private View                        mAnchorView;
    /**
     * Called with the matched tutor once the new connection has been flushed; set only through
     * newInstance, so the constructor alone leaves it null.
     */
    private OnTutorConnectionListener   mConnectionListener;

    /**
     * addLayout reads dialog.getContentView(), so it relies on the superclass constructor having
     * built the dialog. textWatcher and onClickListener are field initializers, which run before
     * this constructor body, so they are non-null when addLayout attaches them.
     */
    public TutorConnectDialog(Context context) {
        super(context);
        addLayout();
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow() {
                darkForground();
            }
        });
    }

    /**
     * The way to build this popup, since it sets the anchor and listener that toggleVisibility and
     * a successful connect rely on.
     */
    public static TutorConnectDialog newInstance(View anchorView, OnTutorConnectionListener connectionListener) {
        TutorConnectDialog tutorConnect = new TutorConnectDialog(anchorView.getContext());
        tutorConnect.mConnectionListener = connectionListener;
        tutorConnect.mAnchorView = anchorView;
        return tutorConnect;
    }

    @Override
    protected int getWidthParams(){
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Supplies the tutor_connect layout whose views addLayout looks up.
     */
    @Override
    protected View createRootView() {
        return LayoutInflater.from(context).inflate(R.layout.tutor_connect, null);
    }

    /**
     * Looks up the views in the content view and wires them: one shared click listener for
     * connect, cancel, the what's-this link and the back button, the text watcher on the code
     * field, and a long press that pastes.
     */
    private void addLayout() {
        View view = dialog.getContentView();
        mViewFlipper    = (ViewFlipper) view.findViewById(R.id.tutor_connect_flipper);
        mErrorText      = (TextView) view.findViewById(R.id.error_text);
        mWhatsThisText  = (TextView) view.findViewById(R.id.whats_this_text);
        mTutorEnterCode = (EditText) view.findViewById(R.id.tutor_enter_code);
        mTutorConnectBtn= (Button) view.findViewById(R.id.tutor_connect);
        mCancelBtn      = (Button) view.findViewById(R.id.tutor_connect_cancel);
        mValidator      = (ImageView) view.findViewById(R.id.tutor_code_validator);

        mTutorConnectBtn.setOnClickListener(onClickListener);
        mCancelBtn.setOnClickListener(onClickListener);
        mWhatsThisText.setOnClickListener(onClickListener);

        mTutorEnterCode.addTextChangedListener(textWatcher);
        // A long press replaces the field's whole text with the first clipboard item's text, if it
        // has any. Returning true consumes the press, so the field's own long-press handling does
        // not run.
        mTutorEnterCode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if ((clipboard.getPrimaryClip() != null) && (clipboard.getPrimaryClip().getItemCount() > 0)) {
                    if (clipboard.getPrimaryClip().getItemAt(0).getText() != null) {
                        String codeString = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                        mTutorEnterCode.setText(codeString);
                    }
                }
                return true;
            }
        });

        mBackButton     = (Button) view.findViewById(R.id.tutor_what_is_back_btn);
        mBackButton.setOnClickListener(onClickListener);
    }

    private void showError(String message) {
        mErrorText.setText(message);
        mErrorText.setVisibility(View.VISIBLE);
    }

    /**
     * true shows the progress indicator and disables the connect button while a request is in
     * flight. false makes the indicator INVISIBLE, so it keeps its space, and enables the button
     * again.
     */
    private void setConnectButton(boolean isClicked){
        if (isClicked) {
            dialog.getContentView().findViewById(R.id.connectionProgress).setVisibility(View.VISIBLE);
            mTutorConnectBtn.setEnabled(false);
        } else {
            dialog.getContentView().findViewById(R.id.connectionProgress).setVisibility(View.INVISIBLE);
            mTutorConnectBtn.setEnabled(true);
        }
    }

    /**
     * show receives mAnchorView, which is null unless the popup came from newInstance.
     */
    public void toggleVisibility() {
        if (isShowing()) {
            dismiss();
        } else {
            show(mAnchorView, 1);
        }
    }

    /**
     * setText("") fires the text watcher, which shows the minimum-length error and the validator
     * for the empty code; the three lines after it undo that, so this order matters. Every
     * dismiss, including the one after a successful connect, logs a Cancel analytics event.
     */
    @Override
    public void dismiss(){
        mTutorEnterCode.setText("");
        mErrorText.setVisibility(View.GONE);
        mValidator.setVisibility(View.GONE);
        mTutorConnectBtn.setEnabled(false);
        new AnalyticsEvent("Tutor Connect")
                .set("Button Type", "Cancel")
                .send();

        super.dismiss();
    }

    /**
     * onTextChanged first clears any error, hides the validator and disables the button, and
     * afterTextChanged then decides. With 8 characters the error is shown and the validator is
     * selected; with 9 or more the validator is shown unselected and the button is enabled.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mErrorText.setVisibility(View.GONE);
            mValidator.setVisibility(View.GONE);
            mTutorConnectBtn.setEnabled(false);
        }

        @Override
        public void afterTextChanged(Editable s) {
            String code = s.toString();
            if (code.length() < 9) {
                showError(context.getString(R.string.minimum_error_message, 9));
                mValidator.setSelected(true);
                mValidator.setVisibility(View.VISIBLE);
            } else {
                mValidator.setSelected(false);
                mValidator.setVisibility(View.VISIBLE);
                mTutorConnectBtn.setEnabled(true);
            }
        }
    };

    /**
     * Both the what's-this link and the back button call showNext, which advances the flipper and
     * wraps from the last child back to the first.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(mCancelBtn)) {
               dismiss();
            } else if (v.equals(mWhatsThisText)) {
                new AnalyticsEvent("Tutor Connect")
                        .set("Button Type", "What is this")
                        .send();

                mViewFlipper.showNext();

            } else if (v.equals(mBackButton)) {
                mViewFlipper.showNext();

            } else if (v.equals(mTutorConnectBtn)) {
                // Shows progress and disables the button first; every outcome below calls
                // setConnectButton(false) again.
                setConnectButton(true);
                new AnalyticsEvent("Tutor Connect")
                        .set("Button Type", "Connect")
                        .send();

                LtgApp.getInstance().checkServerStatus(new LtgApp.OnServerMaintenanceListener() {
                    @Override
                    public void onServerConnected() {
                        ((TutorListActivity) context).refreshTutors(new Runnable() {
                            @Override
                            public void run() {
                                // The code is read only now, after the refresh, and matched
                                // against connect_code; when several tutors match, the first is
                                // used.
                                final String connect_code = mTutorEnterCode.getText().toString();
                                ArrayList<Tutor> tutors = Tutor.table
                                        .noFilters()
                                        .getBy(Tutor.table.getFields().connect_code, connect_code);

                                if (tutors.size() <= 0) {
                                    new AnalyticsEvent("Tutor Connect")
                                            .set("Button Type", "Wrong Code")
                                            .send();

                                    showError(context.getString(R.string.no_tutor));
                                    setConnectButton(false);
                                } else {
                                    final Tutor tutor = tutors.get(0);
                                    // An existing connection is checked before the active flag, so
                                    // an inactive tutor who is already connected gets the
                                    // already-connected message.
                                    ArrayList<UserTutorConnection> oldConnection = UserTutorConnection.table.getBy(tutor);
                                    if (oldConnection.size() > 0) {
                                        showError(context.getString(R.string.tutor_already));
                                        setConnectButton(false);
                                    } else {
                                        if (!tutor.is_active.getValue()) {
                                            showError(context.getString(R.string.tutor_no_longer_active));
                                            setConnectButton(false);
                                        } else {
                                            final UserTutorConnection tutorConnection = new UserTutorConnection(tutor);
                                            tutorConnection.connect_code.set(connect_code);
                                            tutorConnection.client_creation_date.set(LtgUtilities.getUtcDate());
                                            tutorConnection.device_uuid.set(LtgApp.ANDROID_UID);

                                            // The connection is added locally before the flush.
                                            // The failure callback removes it again with
                                            // removeBy(tutor), and since no earlier connection
                                            // existed, a failed flush leaves none for this tutor.
                                            UserTutorConnection.table.add(tutorConnection);
                                            UserTutorConnection.table.flush(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The keyboard is hidden before the listener is told
                                                    // and the popup is dismissed.
                                                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(dialog.getContentView().getWindowToken(), 0);
                                                    mConnectionListener.onConnect(tutor);
                                                    setConnectButton(false);
                                                    dismiss();
                                                }
                                            }, new Runnable() {
                                                @Override
                                                public void run() {
                                                    UserTutorConnection.table.removeBy(tutor);
                                                    showError(context.getString(R.string.social_network_failed_text));
                                                    setConnectButton(false);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                showError(context.getString(R.string.social_network_failed_text));
                                setConnectButton(false);
                            }
                        });
                    }

                    @Override
                    public void onServerMaintenance() {
                        // Runs the listener's default maintenance handling, then re-enables the
                        // connect button.
                        super.onServerMaintenance();
                        setConnectButton(false);
                    }
                });

            }
        }
    };

    /**
     * Implemented by the caller of newInstance to learn which tutor was just connected.
     */
    public interface OnTutorConnectionListener{
        public void onConnect(Tutor tutor);
    }
}
