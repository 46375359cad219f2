/*
 * Shows one tutor's profile, loaded from the local Tutor table by the id passed in the intent. It
 * records the visit on the user singleton and, when the tutor has a video URL, plays it in a
 * WebView. onCreate fills every view and calls initTutorVideo last. initTutorVideo sets haveVideo,
 * and showAll, hide and the lifecycle overrides read that flag, so the WebView is only touched
 * once it has been configured. contactTutor opens a confirmation dialog whose Send button posts a
 * contact request and, on success, records the contact on the user singleton the same way the
 * visit is recorded.
 */
package com.EvmeVan.ui.tutors;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.comm.AsyncHttpHelper;
import com.EvmeVan.db.content.Tutor;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserTutorConnection;
import com.EvmeVan.util.LtgUtilities;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TutorActivity extends LtgActivity {

    /**
     * The caller passes the distance as an already formatted string, and it is shown as is.
     */
    public static final String EXTRA_TUTOR_DISTANCE = "tutor_distance";
    public static final String EXTRA_TUTOR_ID       = "tutor_id";

    /**
     * Collapsed height of the description; showAll lifts this cap and hide restores it.
     */
    private static final int MAX_DESCRIPTION_LINES = 4;
    private Tutor tutor;
    /**
     * Set only by initTutorVideo, to true when the tutor's video_url is non-empty.
     */
    private boolean haveVideo = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutor);
        setTitle(getResources().getString(R.string.tutor));

        final String tutorId = getIntent().getStringExtra(EXTRA_TUTOR_ID);
        // tutor must be set before anything below, since initActionBar, the view setup, the visit
        // record and initTutorVideo all read it.
        tutor = Tutor.table.getById(tutorId);

        initActionBar(tutor);
        final String tutorName = tutor.first_name + " " + tutor.last_name;
        getActionBar().setTitle(tutorName);

        TextView nameView = (TextView) findViewById(R.id.name);
        nameView.setText(tutorName);

        final String speciality = tutor.speciality.getValue();
        // The speciality row is made visible only for a non-null, non-empty value; otherwise it
        // keeps the visibility its layout gives it.
        if (speciality != null && !speciality.isEmpty()) {
            findViewById(R.id.spesiality_container).setVisibility(View.VISIBLE);
            TextView specialityView = (TextView) findViewById(R.id.speciality);
            specialityView.setText(speciality);
        }

        final String distance = getIntent().getStringExtra(EXTRA_TUTOR_DISTANCE);
        TextView distanceView = (TextView) findViewById(R.id.distance);
        distanceView.setText(distance);

        String tutorPlace = tutor.city + ", " + tutor.country;
        TextView placeView = (TextView) findViewById(R.id.place);
        placeView.setText(tutorPlace);

        TextView descriptionView = (TextView) findViewById(R.id.description);
        descriptionView.setText(tutor.description.getValue());
        descriptionView.setMaxLines(MAX_DESCRIPTION_LINES);

        // The dollar sign is added in code in front of the rate resource formatted with
        // tutor.rate.
        String tutorRate = "$" + String.format(getResources().getString(R.string.tutor_rate), tutor.rate.getValue());
        TextView rateView = (TextView) findViewById(R.id.rate);
        rateView.setText(tutorRate);

        SimpleDraweeView tutorImage = (SimpleDraweeView) findViewById(R.id.image);
        String path = tutor.avatar.getValue();
        // A null or empty avatar path leaves the image view showing whatever its layout defines.
        if (!TextUtils.isEmpty(path)) {
            tutorImage.setImageURI(Uri.parse(path));
        }

        // The boolean tutor_groups is shown as a fixed English Yes or No rather than a string
        // resource.
        String tutorGroups = tutor.tutor_groups.getValue() ? "Yes" : "No";
        TextView tutorGroupsView = (TextView) findViewById(R.id.can_tutor_groups);
        tutorGroupsView.setText(tutorGroups);

        // Records the visit. The same UTC date string goes into both tutor_visited_date and
        // client_creation_date, and the singleton is saved before its table is flushed.
        User user = User.singleton.get();
        user.tutor_visited.set(tutor.resource_uri.getValue());
        String date = LtgUtilities.getUtcDate();
        user.tutor_visited_date.set(date);
        user.client_creation_date.set(date);
        user.device_uuid.set(LtgApp.ANDROID_UID);
        User.singleton.save();
        User.singleton.getTable().flush();

        // Runs last because it needs both the content view and the loaded tutor, and it sets
        // haveVideo for the methods below.
        initTutorVideo();
    }

    /**
     * Adds the custom action bar view, aligned right and vertically centred, only when at least
     * one UserTutorConnection exists for this tutor; otherwise the action bar is left unchanged.
     */
    public void initActionBar(Tutor tutor) {
        if (UserTutorConnection.table.getBy(tutor).size() > 0) {
            final ActionBar actionBar = getActionBar();
            final ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            final View customView = LayoutInflater.from(this).inflate(R.layout.action_bar_tutor, null);
            actionBar.setCustomView(customView, lp);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * Click handler for the expand arrow. Raising the line limit to Integer.MAX_VALUE shows the
     * whole description, the video frame is revealed and its WebView resumed only if a video was
     * set up, and the down and up arrows swap.
     */
    public void showAll(View view) {
        TextView descriptionView = (TextView) findViewById(R.id.description);
        descriptionView.setMaxLines(Integer.MAX_VALUE);

        if (haveVideo) {
            findViewById(R.id.video_view_frame).setVisibility(View.VISIBLE);
            WebView videoView = (WebView) findViewById(R.id.video_view);
            videoView.onResume();
        }

        findViewById(R.id.arrow_down).setVisibility(View.GONE);
        findViewById(R.id.arrow_up).setVisibility(View.VISIBLE);
    }

    /**
     * Reverses showAll: the WebView is paused before its frame is hidden, so playback stops while
     * the section is collapsed.
     */
    public void hide(View view) {
        TextView descriptionView = (TextView) findViewById(R.id.description);
        descriptionView.setMaxLines(MAX_DESCRIPTION_LINES);

        if (haveVideo) {
            WebView videoView = (WebView) findViewById(R.id.video_view);
            videoView.onPause();
            findViewById(R.id.video_view_frame).setVisibility(View.GONE);
        }

        findViewById(R.id.arrow_down).setVisibility(View.VISIBLE);
        findViewById(R.id.arrow_up).setVisibility(View.GONE);
    }

    /**
     * Keeps the WebView in step with the activity; haveVideo guards this because the WebView is
     * configured only when a video exists.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (haveVideo) {
            WebView videoView = (WebView) findViewById(R.id.video_view);
            videoView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (haveVideo) {
            WebView videoView = (WebView) findViewById(R.id.video_view);
            videoView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (haveVideo) {
            WebView videoView = (WebView) findViewById(R.id.video_view);
            videoView.onPause();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initTutorVideo() {
        // An empty video_url means no video: the WebView is left unconfigured and haveVideo stays
        // false.
        haveVideo = !tutor.video_url.getValue().isEmpty();

        if (haveVideo) {
            WebView videoView = (WebView) findViewById(R.id.video_view);
            videoView.getSettings().setJavaScriptEnabled(true);
            String videoUrl = tutor.video_url.getValue();
            if (videoUrl.contains("www.youtube.com")) {
                String videoId = getYoutubeVideoId(videoUrl);
                if (videoId != null) {
                    videoUrl = "https://www.youtube.com/embed/" + videoId;
                }
            }

            videoView.loadUrl(videoUrl);
            videoView.setWebChromeClient(new WebChromeClient());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Contact Me
    ////////////////////////////////////////////////////////////////////////////////

    public void contactTutor(View v) {
        // Logs that Contact Me was pressed, then builds a dialog whose Send button makes the
        // actual request.
        new AnalyticsEvent("Tutor Profile")
                .set("Button Type", "Contact Me")
                .send();

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.contact_me));
        dialog.setMessage(getResources().getString(R.string.contact_text));
        dialog.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String tutorName = tutor.first_name + " " + tutor.last_name;
                new AnalyticsEvent("Tutor Profile")
                        .set("Button Type", "Send", false)
                        .increment("Contacted a Tutor")
                        .set("Tutor Name", tutorName)
                        .send();

                // The id sent to the server is the last path segment of resource_uri. For
                // "/api/tutor/42/", split drops the trailing empty string, giving "42".
                String[] resourceUriArray = tutor.resource_uri.getValue().split("/");
                String tutorId = resourceUriArray[resourceUriArray.length - 1];
                // TutorActivity.this is needed because inside the anonymous click listener, this
                // refers to the listener rather than the activity.
                AsyncHttpHelper.getInstance().contactTutor(tutorId, TutorActivity.this,
                        new AsyncHttpHelper.HttpPostCallback() {
                            @Override
                            public void onSuccess(String code) {
                                // On success the contact is recorded on the user singleton just
                                // like the visit in onCreate, with one UTC date shared by the
                                // contacted and creation dates.
                                User user = User.singleton.get();
                                user.tutor_contacted.set(tutor.resource_uri.getValue());
                                String date = LtgUtilities.getUtcDate();
                                user.tutor_contacted_date.set(date);
                                user.client_creation_date.set(date);
                                user.device_uuid.set(LtgApp.ANDROID_UID);
                                User.singleton.save();
                                User.singleton.getTable().flush();
                                Toast.makeText(LtgApp.getInstance(),
                                        getResources().getString(R.string.contact_success), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(String code) {
                                Toast.makeText(LtgApp.getInstance(),
                                        getResources().getString(R.string.contact_failed), Toast.LENGTH_SHORT).show();
                                Log.e("LTG", "failed to contact the tutor");
                            }
                        });
            }
        });

        // Tapping outside also closes the dialog because of setCanceledOnTouchOutside, but that
        // path sends no Cancel analytics event.
        dialog.setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AnalyticsEvent("Tutor Profile")
                                .set("Button Type", "Cancel")
                                .send();

                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = dialog.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Returns the possibly empty id that follows youtu.be/, v/, u/ plus one word character and a
     * slash, embed/ or watch?v=, stopping at the first #, & or ?. For .../watch?v=abc123&t=10 it
     * returns abc123, and it returns null when the whole URL does not match.
     */
    private String getYoutubeVideoId(String ytUrl) {
        String vId = null;
        Pattern pattern = Pattern.compile(".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?]*).*");
        Matcher matcher = pattern.matcher(ytUrl);
        if (matcher.matches()) {
            vId = matcher.group(1);
        }

        return vId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("tutor", tutor);
    }
}
