/*
 * A questionnaire question view that collects a phone number, country code, address and zip code,
 * grouped into PhoneNumberManager field holders. Every text edit in any of the four fields
 * restarts a shared 500 ms delay on a Handler. When the delay ends, an AnswerEvent carrying the
 * question id and adapter is posted to the default EventBus. It also handles PhoneNumberManager's
 * dialog callbacks: the keyboard is shown and hidden through the activity held by the question's
 * SchoolMatcherAnswerPoster, and a progress view is toggled. updateViewParams attaches watchers to
 * fields set in assignViews, so assignViews has to run first.
 */
package com.EvmeVan.ui.schools.recommendationtool;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.ui.schools.recommendationtool.questionhandler.SchoolMatcherAnswerPoster;
import com.ltgexam.questionnaireview.pages.QuestionState;
import com.ltgexam.questionnaireview.questions.AbsQuestionView;

import org.greenrobot.eventbus.EventBus;

public class PhoneNumberQuestionView extends AbsQuestionView implements PhoneNumberManager.PhoneDialogOperations {


    public PhoneNumberManager.PhoneFields phoneFields;
    public PhoneNumberManager.AddressFields addressFields;

    public View progressBar;

    private EditText getPhone;

    private EditText getPhoneCountryCode;

    private EditText getPhoneAddress;
    private EditText getPhoneZip;
    private View toShowKeyboardView;
    public TextView title;
    public TextView subtitle;

    /**
     * Debounce handler shared by all four fields, created in init.
     */
    private Handler sendAnswer;

    public PhoneNumberQuestionView(Context context, QuestionState questionState) {
        super(context, questionState);
    }

    public PhoneNumberQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneNumberQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(AttributeSet attributeSet) {
        super.init(attributeSet);
        // The no-argument Handler binds to the looper of the thread that runs init, so the delayed
        // post happens on that thread.
        sendAnswer = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The event carries only the question id and the adapter; the edit texts are not
                // read here.
                EventBus.getDefault().post(new AnswerEvent(questionState.getQuestionId(), questionAdapter));
            }
        };
    }

    private void addEditTextListener(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Dropping the pending message restarts the delay. For example, three characters
                // typed 200 ms apart produce one event, 500 ms after the last character.
                sendAnswer.removeMessages(0);
                sendAnswer.sendEmptyMessageDelayed(0, 500);
            }
        });
    }

    private void hideKeyboard() {
        // With no question handler the keyboard is left alone. The answer poster is cast to
        // SchoolMatcherAnswerPoster to reach its activity.
        if (getQuestionState().getQuestionHandler() != null) {
            SchoolMatcherAnswerPoster poster =
                    (SchoolMatcherAnswerPoster) getQuestionState().getQuestionHandler()
                            .getAnswerPoster();
            InputMethodManager imm =
                    (InputMethodManager) poster.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The address field's window token serves for every field, since they all share this
            // view's window.
            imm.hideSoftInputFromWindow(getPhoneAddress.getWindowToken(), 0);
        }
    }

    private void showKeyboard(View view) {
        // Focus is requested even when no handler exists to show the keyboard.
        view.requestFocus();
        if (getQuestionState().getQuestionHandler() != null) {
            SchoolMatcherAnswerPoster poster =
                    (SchoolMatcherAnswerPoster) getQuestionState().getQuestionHandler()
                            .getAnswerPoster();
            InputMethodManager imm =
                    (InputMethodManager) poster.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view recorded by shouldShowKeyboard gets the keyboard once attached. It stays
        // recorded, so each later reattachment shows the keyboard again.
        if (toShowKeyboardView != null) {
            showKeyboard(toShowKeyboardView);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        hideKeyboard();
    }

    @Override
    public void shouldHideKeyboard() {
        hideKeyboard();
    }

    @Override
    public void shouldShowKeyboard(View view) {
        // Only records the view; the keyboard is shown on the next attach to the window.
        this.toShowKeyboardView = view;
    }

    @Override
    public void toggleProgressBar(boolean bShow) {
        if (bShow) {
            // progressBar is assigned in assignViews, so this needs the views to be assigned
            // first.
            progressBar.setVisibility(VISIBLE);
        } else {
            progressBar.setVisibility(GONE);
        }
    }

    @Override
    protected int getLayoutID() {
        return R.layout.component_get_phone;
    }


    @Override
    protected void assignViews() {
        progressBar = findViewById(R.id.progress);
        getPhoneAddress = (EditText) findViewById(R.id.address);
        getPhoneZip = (EditText) findViewById(R.id.zip);
        getPhoneCountryCode = (EditText) findViewById(R.id.country_code);
        getPhone = (EditText) findViewById(R.id.phone);
        subtitle = (TextView) findViewById(R.id.subtitle);
        title = (TextView) findViewById(R.id.title);
        phoneFields = new PhoneNumberManager.PhoneFields(getPhone, getPhoneCountryCode);
        addressFields = new PhoneNumberManager.AddressFields(getPhoneAddress, getPhoneZip);
    }

    @Override
    public void updateViewParams() {
        super.updateViewParams();
        // All four watchers feed the same handler, so an edit in any field resets the one shared
        // timer.
        addEditTextListener(getPhone);
        addEditTextListener(getPhoneAddress);
        addEditTextListener(getPhoneCountryCode);
        addEditTextListener(getPhoneZip);
    }
}
