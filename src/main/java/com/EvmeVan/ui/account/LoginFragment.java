package com.EvmeVan.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.LtgUtilities;

import org.json.JSONObject;

/**
 * Email and password login screen. The submit button is enabled only when both fields validate,
 * and it sends the credentials to the login URL.
 */
public class LoginFragment extends AbsLoginFragment {

	private static final String EMAIL_VALIDATOR = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	/**
	 * (?s) lets the dot also match line breaks, so any five or more characters pass. "abcde"
	 * passes and "abcd" fails.
	 */
	private static final String PASSWORD_VALIDATE = "^(?s).{5,}";

	private EditText mEmailEditText;
	private EditText mPasswordEditText;

	private Button mForgotPassword;
	private CheckBox mPasswordIndicator;

	private String mEmailValue;
	private String mPasswordValue;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.activity_login_email, container, false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onViewCreated(android.view.View,android
	 * .os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mEmailEditText = (EditText) view.findViewById(R.id.email_address);
		mPasswordEditText = (EditText) view.findViewById(R.id.password);
		mSubmitButton = (Button) view.findViewById(R.id.submit_button);
		mForgotPassword = (Button) view.findViewById(R.id.forgot_password);
		mPasswordIndicator = (CheckBox) view.findViewById(R.id.password_eye);

		setTextWatchers(mEmailEditText, mPasswordEditText);

		// display the forgot password fragment
		mForgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				new AnalyticsEvent("Login Buttons").set("Button Type", "Forgot Password", false).send();
				getFragmentManager()
						.beginTransaction()
						.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
								android.R.anim.fade_in, android.R.anim.fade_out)
						.replace(R.id.center_container, ForgotPasswordFragment.newInstance(mEmailValue))
						.addToBackStack(null).commit();

			}
		});

		// internal listener for showing the password
		mPasswordIndicator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// without the text class the password variation is not masked
					mPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}

				// in order to keep the cursor at the end of the line, we have to
				// call post on the object and it'll be called after running all
				// the UI stuff
				mPasswordEditText.post(new Runnable() {
					@Override
					public void run() {
						mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
					}
				});
			}
		});

		// set the child fragments to the login state
		setFragmentsToLoginState();

		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AnalyticsEvent("Login Buttons").set("Button Type", "Email", false).send();
				authorise();
			}
		});
		// Needs an activity that has an action bar, or getActionBar returns null here.
		getActivity().getActionBar().setTitle(R.string.login);

	}

	/**
	 * Gets the email and find out if it's a real email by checking the format
	 * 
	 * @param email
	 * @return Is that a valid email or not
	 */
	private boolean validateEmail(String email) {
		return !TextUtils.isEmpty(email) && email.matches(EMAIL_VALIDATOR);
	}

	/**
	 * Gets the password and checks that it has at least 5 characters
	 * 
	 * @param password
	 * @return validation of the password
	 */
	private boolean validatePassword(String password) {
		return !TextUtils.isEmpty(password) && password.matches(PASSWORD_VALIDATE);
	}

	@Override
	protected void fillInValues() {
		mEmailValue = mEmailEditText.getText().toString().trim();
		// Values are trimmed, so a field holding only spaces counts as empty for validation and
		// for the password indicator.
		mPasswordValue = mPasswordEditText.getText().toString().trim();
	}

	@Override
	protected void validateForm(View v) {

		// this is the email part of the validation. if it's correct it'll hide
		// the validator, otherwise it'll set the error
		if (v.equals(mEmailEditText)) {
			if (validateEmail(mEmailValue)) {
				hideValidator(v);
			} else {
				mEmailEditText.setError(getString(R.string.valid_email_error));
			}
		}

		// this is the password part of the validation
		if (v.equals(mPasswordEditText)) {
			if (validatePassword(mPasswordValue)) {
				mPasswordEditText.setTextColor(getResources().getColor(R.color.signup_text));
				hideValidator(v);
			} else {
				mPasswordEditText.setTextColor(getResources().getColor(R.color.signup_text_error));
				// The 5 shown to the user has to match the minimum length in PASSWORD_VALIDATE.
				mPasswordEditText.setError(getString(R.string.minimum_error_message, 5));
				// The wider right padding set here stays in place until hideValidator sets it back
				// to 10.
				mPasswordIndicator.setPadding(LtgUtilities.convertToPixels(15), 0,
						LtgUtilities.convertToPixels(35), 0);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.EvmeVan.ui.account.AbsLoginFragment#hideValidator
	 * (android.view.View)
	 */
	@Override
	protected void hideValidator(View v) {
		super.hideValidator(v);

		// reset the padding of the show password indicator and clear the error
		mPasswordIndicator.setPadding(LtgUtilities.convertToPixels(15), 0, LtgUtilities.convertToPixels(10), 0);
		((EditText) v).setError(null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.EvmeVan.ui.account.AbsLoginFragment#afterTextChanged
	 * ()
	 */
	@Override
	protected void afterTextChanged() {
		super.afterTextChanged();
		// show the show password part only when there is a character in the
		// password field
		if (!TextUtils.isEmpty(mPasswordValue)) {
			mPasswordIndicator.setVisibility(View.VISIBLE);
		} else {
			mPasswordIndicator.setVisibility(View.GONE);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.EvmeVan.ui.account.AbsLoginFragment#checkFormValidation
	 * ()
	 */
	@Override
	protected boolean checkFormValidation() {

		return validateEmail(mEmailValue) && validatePassword(mPasswordValue);

	}

	/**
	 * Sets every child login fragment to the login (not signup) state
	 */
	private void setFragmentsToLoginState() {
		for (Fragment fragment : getChildFragmentManager().getFragments()) {
			if (fragment instanceof AbsLoginFragment) {
				((AbsLoginFragment) fragment).setIsSignup(false);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the result to every child fragment, since results are not otherwise passed down to
		// them.
		for (Fragment fragment : getChildFragmentManager().getFragments()) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {
		// hide the keyboard in case it is still open
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Runs before super.onDestroyView because it needs the fragment view's window token.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

		super.onDestroyView();

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		for (Fragment fragment : getChildFragmentManager().getFragments()) {
			transaction.remove(fragment);
		}
		// onDestroyView can run after the state has been saved, and a plain commit would then
		// throw. Removing every child means none is kept for the next view.
		transaction.commitAllowingStateLoss();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.EvmeVan.ui.account.AbsLoginFragment#getParams()
	 */
	@Override
	protected JSONObject getParams() {
		JSONObject userObject = new JSONObject();
		try {
			// The email is sent trimmed, as it was validated; the password is the raw field text.
			userObject.put("email", mEmailEditText.getText().toString().trim());
			userObject.put("password", mPasswordEditText.getText().toString());
		} catch (Exception e) {
			// Only logged. The returned object may then lack one or both fields.
			Log.e("LTG", "can't create the user object: " + e.getMessage());
		}
		return userObject;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.EvmeVan.ui.account.AbsLoginFragment#getUrl()
	 */
	@Override
	protected String getUrl() {
		return LtgApp.getInstance().getServerUrl() + "utilities/login/";
	}

	@Override
	protected String getType() {
		return "Email";
	}

	@Override
	protected boolean isSignup(String result) {
		// Every result from this fragment is treated as a login, never a signup.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.EvmeVan.ui.account.AbsLoginFragment#onAuthorised
	 * (java.lang.String)
	 */
	@Override
	protected User onAuthorised(String result) {
		User user;
		try {
			JSONObject data = new JSONObject(result);
			// The user's uri and email are saved before "api_key" is read.
			user = User.singleton.get();
			user.resource_uri.set(data.getString("user"));
			user.email.set(mEmailEditText.getText().toString().trim());
			User.singleton.save();

			// saving the api key in local storage to use in network
			LocalStorage.getInstance().set("user_api_key", data.getString("api_key"));
		} catch (Exception e) {
			Log.e("LTG", "can't read data from server after login: " + e.getMessage());
			onLoginFailed(null, isSignup(result));
			user = null;
		}
		return user;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.EvmeVan.ui.account.AbsLoginFragment#onAuthFailed(java
	 * .lang.String)
	 */
	@Override
	protected void onAuthFailed(String result) {
		try {
			JSONObject errorMessage = new JSONObject(result);
			// The exact status is checked first, then any status containing "InvalidEmail". Any
			// other status uses the default message.
			if (errorMessage.getString("status").equals("signInIncorrectEmailOrPassword")) {
				onLoginFailed(getString(R.string.error_login), isSignup(result));
			} else if (errorMessage.getString("status").contains("InvalidEmail")) {
				onLoginFailed(getString(R.string.valid_email_error), isSignup(result));
			} else {
				onLoginFailed(getString(R.string.default_error), isSignup(result));
			}
		} catch (Exception e) {
			Log.e("LTG", "can't get the email error message: " + e.getMessage());

			onLoginFailed(getString(R.string.default_error), isSignup(result));
		}
	}
}
