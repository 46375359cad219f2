/*
 * Shows the leaderboard for one of up to three active schools the user has chosen, picked by
 * tapping a school in a strip at the top. getSchools loads the schools and selects the first one.
 * A tap goes through the tagged click listeners to updateSelectedSchool, which redraws the strip,
 * stores the index and reloads users, and getUrl then filters by that school. With no school
 * chosen, the empty state offers a button that opens TopSchoolsActivity, whose result reloads the
 * list. A scroll listener slides the strip out of view when the list scrolls down and back when it
 * scrolls up.
 */
package com.EvmeVan.ui.leaderboard;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.ui.schools.TopSchoolsActivity;
import com.EvmeVan.util.LtgUtilities;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class LeaderboardTopSchoolsTab extends AbsLeaderBoardTabFragment {

    /**
     * Index into schools of the school whose leaderboard getUrl requests; it changes only when a
     * tapped index is within the list.
     */
    private int selectedSchool;
    private SimpleDraweeView firstSchool, secondSchool, thirdSchool;
    private ArrayList<School> schools;
    /**
     * Vertical scroll offset recorded at the previous scroll state change, compared with the
     * current one to find the direction.
     */
    private int scrollingOffset;
    private View schoolsStrip;
    private final static int REQUEST_TOP_SCHOOL = 10002;
    /**
     * True only while at least one school is loaded; taps on the strip are ignored otherwise.
     */
    private boolean shouldSelectSchools;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_leaderboard_school_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyStateLayout = view.findViewById(R.id.leaderboard_empty_schools);
        firstSchool = (SimpleDraweeView) view.findViewById(R.id.leaderboard_first_school_image);
        secondSchool = (SimpleDraweeView) view.findViewById(R.id.leaderboard_second_school_image);
        thirdSchool = (SimpleDraweeView) view.findViewById(R.id.leaderboard_third_school_image);
        schoolsStrip = view.findViewById(R.id.leaderboard_schools_strip);
        setOnClickListener(view.findViewById(R.id.leaderboard_first_school),
                view.findViewById(R.id.leaderboard_second_school),
                view.findViewById(R.id.leaderboard_third_school));

        getSchools();

        view.findViewById(R.id.leaderboard_empty_school_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AnalyticsEvent("Leaderboard")
                        .set("Button Type", "Choose School")
                        .send();
                Intent intent = new Intent(getActivity(), TopSchoolsActivity.class);
                startActivityForResult(intent, REQUEST_TOP_SCHOOL);
            }
        });
        leaderRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Positive when the list moved back toward its top since the last state change,
                // negative when it moved further down. For example, going from 100 to 450 gives
                // -350, which is past the 200 threshold, so the strip slides out by its own
                // height.
                int offset = scrollingOffset - recyclerView.computeVerticalScrollOffset();
                Log.i("LTG", "leader baord scrolling offset " + offset);
                // hide the schools strip when scrolling down, show it when scrolling up
                if (Math.abs(offset) > 200) {
                    if (offset < 0)
                        moveSchoolsStrip(schoolsStrip.getHeight());
                    else
                        moveSchoolsStrip(0);
                }
                // Saved after every state change, so moves that stay under the threshold still
                // reset the baseline.
                scrollingOffset = recyclerView.computeVerticalScrollOffset();
            }
        });
    }

    private void moveSchoolsStrip(float translationY) {
        // Starting from the current translation rather than a fixed point lets a reversal
        // mid-slide continue from where the strip is.
        ValueAnimator animator = ValueAnimator.ofFloat(schoolsStrip.getTranslationY(), translationY).setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                schoolsStrip.setTranslationY(value);
            }
        });
        animator.start();
    }

    private void setOnClickListener(View ... views) {
        for (int i=0;i<views.length;i++) {
            View view = views[i];
            // The tag holds the view's position in the argument list, 0 for the first, so the
            // order of views passed in sets the index given to updateSelectedSchool.
            view.setTag(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (shouldSelectSchools) {
                        Object tag = v.getTag();
                        if (tag instanceof Integer) {
                            progressLayout.setVisibility(View.VISIBLE);
                            updateSelectedSchool((Integer)tag, true);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onEmptyUserList() {
        //do nothing
    }

    @Override
    protected void onLoad() {
        //do nothing
    }

    private void getSchools() {
        final int MAX_SCHOOLS = 3;
        schools = new ArrayList<School>();
        // Takes active UserSchool rows in the order the table returns them and keeps at most the
        // first three, so any further active schools are not shown.
        ArrayList<UserSchool> list = UserSchool.table.getBy(UserSchool.table.getFields().is_active, true);
        int size =  list.size()<=MAX_SCHOOLS ? list.size() : MAX_SCHOOLS;
        for (int i=0;i<size;i++) {
            schools.add(list.get(i).school.get());
        }
        if(schools.size() > 0) {
            // The initial selection passes false, so no click analytics is sent for it.
            updateSelectedSchool(0, false);
            toggleEmptyState(false);
            shouldSelectSchools = true;
            getView().findViewById(R.id.leaderboard_schools_strip).setVisibility(View.VISIBLE);
        }
        else {
            firstSchool.setVisibility(View.INVISIBLE);
            secondSchool.setVisibility(View.INVISIBLE);
            thirdSchool.setVisibility(View.INVISIBLE);
            shouldSelectSchools = false;
            toggleEmptyState(true);
            // With no schools the strip is removed entirely, and the empty state's button is the
            // way to choose one.
            getView().findViewById(R.id.leaderboard_schools_strip).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads for any result code of this request, including a cancel, so the strip reflects
        // the current active schools.
        if (requestCode == REQUEST_TOP_SCHOOL)
            getSchools();
    }

    private void updateSelectedSchool(int selectedSchool, boolean userClicked) {
        if (isAdded() && getView() != null) {
            // All three images are hidden first, so only the chosen slot is visible after the
            // update.
            firstSchool.setVisibility(View.INVISIBLE);
            secondSchool.setVisibility(View.INVISIBLE);
            thirdSchool.setVisibility(View.INVISIBLE);
            // A tapped slot with no school behind it, e.g. index 2 with two schools loaded, shows
            // an empty message naming that slot and a placeholder image; selectedSchool keeps its
            // old value.
            if (selectedSchool >= schools.size()) {
                toggleEmptyState(true);
                Resources r = getActivity().getResources();
                Uri.parse("android.resource://com.EvmeVan/" + r.getResourceTypeName(R.drawable.ic_leaderboard_info) + "/" + r.getResourceEntryName(R.drawable.ic_leaderboard_info));
                TextView title = (TextView) getView().findViewById(R.id.leaderboard_empty_school_text);

                if (selectedSchool == 1) {
                    title.setText(getString(R.string.leaderboard_empty_school, getString(R.string.second_short)));
                    secondSchool.setImageResource(R.drawable.ic_leaderboard_no_uni);
                    secondSchool.setVisibility(View.VISIBLE);
                    if (userClicked)
                    new AnalyticsEvent("Leaderboard")
                            .set("Status", "No School")
                            .send();
                }
                else if (selectedSchool == 2) {
                    title.setText(getString(R.string.leaderboard_empty_school, getString(R.string.third_short)));
                    thirdSchool.setImageURI(null);
                    thirdSchool.setImageResource(R.drawable.ic_leaderboard_no_uni);
                    thirdSchool.setVisibility(View.VISIBLE);
                    if (userClicked)
                    new AnalyticsEvent("Leaderboard")
                            .set("Status", "No School")
                            .send();
                }
            } else {
                toggleEmptyState(false);
                this.selectedSchool = selectedSchool;
                titleView.setText(schools.get(selectedSchool).list_display_name.getValue());
                String logoUri = schools.get(selectedSchool).logo.getValue();
                if (this.selectedSchool == 0) {
                    firstSchool.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(logoUri))
                        firstSchool.setImageURI(Uri.parse(logoUri));
                    else
                        firstSchool.setImageURI(null);
                    if (userClicked)
                    new AnalyticsEvent("Leaderboard")
                            .set("Button Type", "First Choice")
                            .send();

                } else if (this.selectedSchool == 1) {

                    secondSchool.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(logoUri))
                        secondSchool.setImageURI(Uri.parse(logoUri));
                    else
                        secondSchool.setImageURI(null);
                    if (userClicked)
                    new AnalyticsEvent("Leaderboard")
                            .set("Button Type", "Second Choice")
                            .send();

                } else if (this.selectedSchool == 2) {
                    thirdSchool.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(logoUri))
                        thirdSchool.setImageURI(Uri.parse(logoUri));
                    else
                        thirdSchool.setImageURI(null);
                    if (userClicked)
                    new AnalyticsEvent("Leaderboard")
                            .set("Button Type", "Third Choice")
                            .send();

                }
                // Clears the three top-user views and hides the list before getUsers, so the
                // previous school's results do not stay on screen while getUrl now uses the new
                // index.
                setUserData(topCenterUser, null);
                setUserData(topLeftUser, null);
                setUserData(topRightUser, null);
                leaderRecyclerView.setVisibility(View.GONE);
                getUsers();
            }
        }
    }

    @Override
    protected String getUrl() {
        // Filters the leaderboard by the selected school's id, taken from its resource_uri, and by
        // active user-school links.
        return LtgApp.getInstance().getServerUrl() + "leaderboard" + "/?schools__in=" + LtgUtilities.getIdFromResourceUri(schools.get(selectedSchool).resource_uri.getValue()) + "&userschool__is_active=1";
    }


}
