/*
 * Master contact form screen. It sets its layout and title and shows the master QR image and HTML
 * intro text when those views exist. It then wires the shared user form and identifies itself as
 * type 0.
 */
package com.EvmeVan.ui.touchdown;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.EvmeVan.R;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class TouchDownLeftActivity extends TouchDownFormActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_touchdown_master);
		setTitle(getResources().getString(R.string.touchdown_master));

		SubsamplingScaleImageView image = (SubsamplingScaleImageView) findViewById(R.id.touchdown_contactus_image);
		// The image and text views are null-checked, so this layout may omit them without
		// crashing.
		if (image != null) {
			image.setImage(ImageSource.resource(R.drawable.touchdown_master_qr));
		}
		text = (TextView) findViewById(R.id.touchdown_master_text);
		if (text != null) {
			text.setText(Html.fromHtml(getResources().getString(R.string.touchdown_master_text)));
		}
		// Called last because it looks up the form fields in the layout set above.
		initUserForm();
	}

	@Override
	protected int getType() {
		return 0;
	}
}
