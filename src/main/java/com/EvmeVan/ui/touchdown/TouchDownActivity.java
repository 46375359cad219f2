/*
 * Landing screen for the touchdown section. It renders an HTML-formatted intro text and offers two
 * buttons that open the contact-us form screen and the master form screen, while the action-bar
 * home button closes the screen.
 */
package com.EvmeVan.ui.touchdown;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;

public class TouchDownActivity extends LtgActivity {
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The up/home button just finishes this screen instead of navigating to a parent.
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_touchdown);
        setTitle(getResources().getString(R.string.touchdown));

		TextView text = (TextView) findViewById(R.id.touchdown_intro_text);
		// The intro string carries HTML markup, so it is parsed into styled text before display.
		text.setText(Html.fromHtml(getResources().getString(R.string.touchdown_intro_text)));
    }

    /**
     * The contact-us action opens the Right form screen; the master action below opens the Left
     * one.
     */
    public void goToTouchdownContactus(View view) {
        Intent intent = new Intent(this, TouchDownRightActivity.class);
        startActivity(intent);
    }

    public void goToTouchdownMaster(View view) {
        Intent intent = new Intent(this, TouchDownLeftActivity.class);
        startActivity(intent);
    }
}
