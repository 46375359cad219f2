/*
 * Shared base for the two touchdown contact forms. Subclasses set their own layout and call
 * initUserForm, which pre-fills the user's first and last names and has every edit recompute
 * whether submit is enabled. Submit posts all five fields plus the subclass's type code over HTTP
 * behind a progress dialog and reports the result with a toast. The form can also save a bundled
 * QR image as a PNG into the public pictures folder.
 */
package com.EvmeVan.ui.touchdown;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.comm.AsyncHttpHelper;
import com.EvmeVan.db.user.User;

import java.io.File;
import java.io.FileOutputStream;

public abstract class TouchDownFormActivity extends LtgActivity {
    /**
     * Intro text view, assigned by subclasses in their onCreate.
     */
    TextView text;

    /**
     * Needs the subclass layout already set, since every field is looked up by id.
     */
    protected void initUserForm() {
		final EditText firstName = (EditText) findViewById(R.id.firstname);
		final EditText lastName = (EditText) findViewById(R.id.lastname);
		final EditText phoneNumber = (EditText) findViewById(R.id.phone_number);
		final EditText weChatAccount = (EditText) findViewById(R.id.we_chat_account);
		final EditText qqNumber = (EditText) findViewById(R.id.qq_number);
        
        User user = User.singleton.get();
        // Names are filled before the watcher is attached, so this pre-fill does not itself
        // trigger updateSubmitButton.
        firstName.setText(user.first_name.getValue());
        lastName.setText(user.last_name.getValue());

		// One shared watcher; only afterTextChanged acts, re-checking the submit button after any
		// change to any of the five fields.
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSubmitButton();
			}
		};

		firstName.addTextChangedListener(textWatcher);
		lastName.addTextChangedListener(textWatcher);
		phoneNumber.addTextChangedListener(textWatcher);
		weChatAccount.addTextChangedListener(textWatcher);
		qqNumber.addTextChangedListener(textWatcher);

		// clear the focus from first edit text after all the text listener is initiated
		firstName.clearFocus();
		findViewById(R.id.clearFocus).requestFocus();
	}

	/**
	 * The progress dialog stays up until the HTTP callback fires, and both the success and failure
	 * paths dismiss it.
	 */
	public void submit(View view) {
		final EditText firstName = (EditText) findViewById(R.id.firstname);
		final EditText lastName = (EditText) findViewById(R.id.lastname);
		final EditText phoneNumber = (EditText) findViewById(R.id.phone_number);
		final EditText weChatAccount = (EditText) findViewById(R.id.we_chat_account);
		final EditText qqNumber = (EditText) findViewById(R.id.qq_number);
		final ProgressDialog dialog = ProgressDialog.show(this, "", getResources().getString(R.string.send), true);
		// The subclass type code is sent as text, "0" from the Left form and "1" from the Right
		// form.
		String type = String.valueOf(getType());

		AsyncHttpHelper.getInstance().contactTouchdown(firstName.getText().toString(), lastName.getText().toString(),
				phoneNumber.getText().toString(), weChatAccount.getText().toString(), qqNumber.getText().toString(), type,
				new AsyncHttpHelper.HttpPostCallback() {
					@Override
					public void onSuccess(String _response) {
						Toast.makeText(TouchDownFormActivity.this,
								TouchDownFormActivity.this.getResources().getString(R.string.sent_success), Toast.LENGTH_SHORT)
								.show();
						dialog.dismiss();
					}

					@Override
					public void onFailure(String message) {
						Toast.makeText(TouchDownFormActivity.this,
								TouchDownFormActivity.this.getResources().getString(R.string.sent_failed), Toast.LENGTH_SHORT)
								.show();
						dialog.dismiss();
						Log.e("LTG", "failed to send the touchdown data");
					}
				});
	}

	/**
	 * Submit is enabled only when all five fields are non-empty; e.g. clearing the phone number
	 * after filling everything disables it.
	 */
	private void updateSubmitButton() {
		final EditText firstName = (EditText) findViewById(R.id.firstname);
		final EditText lastName = (EditText) findViewById(R.id.lastname);
		final EditText phoneNumber = (EditText) findViewById(R.id.phone_number);
		final EditText weChatAccount = (EditText) findViewById(R.id.we_chat_account);
		final EditText qqNumber = (EditText) findViewById(R.id.qq_number);
		Button submit = (Button) findViewById(R.id.submit);

		// Each branch also checks the current enabled state, so the button is touched only when
		// its state actually needs to change.
		if (submit.isEnabled() && (firstName.getText().length() == 0 || lastName.getText().length() == 0
				|| phoneNumber.getText().length() == 0 || weChatAccount.getText().length() == 0 || qqNumber.getText().length() == 0)) {
			submit.setEnabled(false);
		} else if (!submit.isEnabled() && firstName.getText().length() > 0 && lastName.getText().length() > 0
				&& phoneNumber.getText().length() > 0 && weChatAccount.getText().length() > 0 && qqNumber.getText().length() > 0) {
			submit.setEnabled(true);
		}
	}

    public void downloadQrCode(View view) {
        try {
            Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.touchdown_master_qr);
            String galleryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
            String picName = "touchdown_master_qr.png";
            // A fixed file name means each download overwrites the previous copy.
            File imageFile = new File(galleryPath, picName);
            FileOutputStream outStream = new FileOutputStream(imageFile);
            // The inner finally closes the stream even if compress or flush throws; the outer
            // catch then reports failure.
            try {
                bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
            } finally {
                outStream.close();
            }
            Toast.makeText(this, getResources().getString(R.string.download_success), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
            Log.e("LTG", "can't download the qr code: " + e.getMessage());
        }
    }

    /**
     * Form type code passed to the server in submit.
     */
    protected abstract int getType();
}
