/*
 * Contact-us form screen. It sets its layout and title, loads the contact-us image and HTML intro
 * text, and wires the shared user form. It identifies itself as type 1 when the form is submitted.
 */
package com.EvmeVan.ui.touchdown;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.EvmeVan.R;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class TouchDownRightActivity extends TouchDownFormActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_touchdown_contactus);
		setTitle(getResources().getString(R.string.touchdown_contactus));

		SubsamplingScaleImageView image = (SubsamplingScaleImageView) findViewById(R.id.touchdown_contactus_image);
		// Unlike the Left form, the image view is used without a null check, so this layout must
		// contain it.
		image.setImage(ImageSource.resource(R.drawable.touchdown_contactus_image));
		// The contact-us text goes into the view with the touchdown_master_text id.
		text = (TextView) findViewById(R.id.touchdown_master_text);
		if (text != null) {
			text.setText(Html.fromHtml(getResources().getString(R.string.touchdown_contactus_text)));
		}
		initUserForm();
	}

	@Override
	protected int getType() {
		return 1;
	}
}
