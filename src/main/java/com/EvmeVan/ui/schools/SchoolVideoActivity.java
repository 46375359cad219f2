/*
 * Shows one video whose URL comes from the launching intent under VIDEO_URL, and starts playback
 * as soon as the activity is created. The URL is kept in a field and saved to the instance state,
 * so a re-created activity reads it from the saved bundle instead of the intent.
 */
package com.EvmeVan.ui.schools;

import android.os.Bundle;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.ui.view.LtgVideoView;

public class SchoolVideoActivity extends LtgActivity {

    /**
     * Key shared by the intent extra and the saved state bundle.
     */
    public static final String VIDEO_URL = "video_url";

    private String video_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_school_video);

        if (savedInstanceState != null) {
            video_url = savedInstanceState.getString(VIDEO_URL);
        } else {
            video_url = getIntent().getStringExtra(VIDEO_URL);
        }

        LtgVideoView videoView = (LtgVideoView) findViewById(R.id.school_video);

        videoView.setUrl(video_url);
        videoView.play();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString(VIDEO_URL, video_url);
    }
}
