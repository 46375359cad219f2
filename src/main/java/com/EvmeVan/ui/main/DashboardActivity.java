/*
 * Hosts the dashboard: a top panel fragment above a ViewPager with two pages, the smart guide and
 * the topic browser, switched through changeDashboardView with swipe paging turned off. The page
 * fragments are reached through the browseTopics and smartGuide fields, which BrowseTopicsFragment
 * fills in itself when attached; the activity forwards the top panel height to them and calls
 * their update methods after a content refresh. When the app reports downloaded data, an update
 * button pops in, and tapping it refreshes the local database and then the panel, both pages and
 * the points. Back press closes the drawer, leaves the topic browser, closes the practice selector
 * or moves the task to the background, in that order.
 */
package com.EvmeVan.ui.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsActivity;
import com.EvmeVan.ui.view.LtgViewPager;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.util.LtgUtilities;
import com.crashlytics.android.Crashlytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

/**
 * Dashboard to have higher level view of user's progress.
 * This includes progress for each section and the ability
 * to practice by section.
 */
public class DashboardActivity extends PointsActivity implements TopPanelFragment.TopPanelInteractions
{
    /**
     * Indicates which fragment of the view window is in front
     */
    private enum DashboardView
    {
        /**
         * Declaration order sets page order: each constant's ordinal is its ViewPager position,
         * and the first constant is the starting page.
         */
        SMART_GUIDE,
        BROWSE_TOPICS
    }

    public static final String INITIAL_TEST_FROM_DASHBOARD = "initial_test_from_dashboard";
    /**
     * Request code matched in onActivityResult for results from the settings screen.
     */
    public static final int REQUEST_SETTINGS_ACTIVITY = 126;

    /**
     * Which page is showing; changeDashboardView and onBackPressed branch on it.
     */
    private DashboardView currentDashboardView;

    /**
     * Set by the page fragments themselves; null until they attach, which is why onTopPanelHeight
     * checks before forwarding.
     */
    protected BrowseTopicsFragment browseTopics;
    protected SmartGuideFragment smartGuide;

    private TopPanelFragment topPanel;

    @Override
    public void toggleVisibility(boolean show, boolean withAnimation)
    {
        // Ignored before onCreate has created the panel.
        if (topPanel != null)
        {
            if (show) topPanel.showTopPanel(withAnimation);
            else topPanel.hideTopPanel(withAnimation);
        }
    }

    @Override
    public void onTopPanelHeight(int height)
    {
        if (browseTopics != null)
            browseTopics.setTopPanelHeight(height);

        if (smartGuide != null)
            smartGuide.setTopPanelHeight(height);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret;
        switch (item.getItemId())
        {
        case android.R.id.home:
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            // The home button toggles the left drawer.
            if (drawerLayout.isDrawerOpen(Gravity.LEFT))
            {
                drawerLayout.closeDrawers();
            }
            else
            {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
            ret = true;
            break;

        default:
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        getActionBar().setDisplayShowTitleEnabled(false);

        // The panel is added under the tag "topPanel" as a new instance on each onCreate.
        topPanel = new TopPanelFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.top_panel_container, topPanel, "topPanel");
        ft.commit();

        UserProfileProgress.getInstance().update();

        // Starts on SMART_GUIDE, the first constant, matching the pager's initial position 0.
        currentDashboardView = DashboardView.values()[0];
        LtgViewPager vp = (LtgViewPager) findViewById(R.id.dashboard_views);
        vp.setPagingEnabled(false);
        // An offscreen limit equal to the page count keeps both page fragments alive while the
        // other page is shown.
        vp.setOffscreenPageLimit(DashboardView.values().length);
        FragmentStatePagerAdapter pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager())
        {
            @Override
            public int getCount()
            {
                return DashboardView.values().length;
            }

            @Override
            public Fragment getItem(int position)
            {
                // Maps each position to a fragment through its enum constant, so reordering the
                // constants reorders the pages.
                return DashboardView.values()[position] == DashboardView.SMART_GUIDE ? new SmartGuideFragment() : new BrowseTopicsFragment();
            }
        };

        vp.setAdapter(pagerAdapter);
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // No UI changes while the activity is finishing.
                if (isFinishing()) return;

                currentDashboardView = DashboardView.values()[position];

                if (currentDashboardView == DashboardView.SMART_GUIDE)
                {
                    // With a practice selector open, the smart guide is shown without top panel or
                    // update button; otherwise the circle buttons and panel return.
                    if (smartGuide.isPracticeSelectorOpened())
                    {
                        topPanel.hideTopPanel(true);
                        LtgUtilities.hideToBottom(findViewById(R.id.update_content_button));
                    }
                    else
                    {
                        LtgUtilities.showFromBottom(findViewById(R.id.circle_buttons_section));
                        topPanel.showTopPanel(true);
                    }

                    findViewById(R.id.current_location_button).setEnabled(true);
                }
                else if (currentDashboardView == DashboardView.BROWSE_TOPICS)
                {
                    // The topic browser always shows the panel, hides the circle buttons and
                    // disables the location button, whose handler only acts on the smart guide.
                    topPanel.showTopPanel(true);
                    LtgUtilities.hideToBottom(findViewById(R.id.circle_buttons_section));
                    findViewById(R.id.current_location_button).setEnabled(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        // Tags crash reports with the email of User.singleton.
        Crashlytics.getInstance().core.setUserEmail(User.singleton.get().email.getValue());

        DrawerLayout hamburgerMenu = (DrawerLayout)findViewById(R.id.drawer_layout);
        hamburgerMenu.setDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerSlide(View drawerView,
                                      float slideOffset)
            {

            }

            @Override public void onDrawerOpened(View drawerView)
            {

            }

            @Override public void onDrawerClosed(View drawerView)
            {

            }

            @Override public void onDrawerStateChanged(int newState)
            {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen reports a language change through the boolean extra "language"; the
        // dashboard then restarts itself without transition animation, finishing before starting
        // the new instance.
        if (requestCode == REQUEST_SETTINGS_ACTIVITY && data != null)
            if (data.getBooleanExtra("language", false))
            {
                Intent intent = new Intent(this, DashboardActivity.class);
                overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                finish();

                overridePendingTransition(0, 0);
                startActivity(intent);
            }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Downloaded data reveals the update button; otherwise it is hidden and made unclickable
        // so it cannot receive taps.
        if (LtgApp.getInstance().isDataDownloaded()) onDataUploaded();
        else
        {
            View buttonView = findViewById(R.id.update_content_button);
            buttonView.setVisibility(View.GONE);
            buttonView.setClickable(false);
        }

        // Shows any pending Mixpanel notification, with the instance keyed by the token string
        // resource.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(LtgApp.getInstance(), getString(R.string.mixpanel_token));
        mixpanel.getPeople().showNotificationIfAvailable(this);
    }

    @Override
    public void onDataUploaded()
    {
        final View buttonView = findViewById(R.id.update_content_button);

        // Animates only when the button is not yet visible, so repeated resumes do not replay the
        // pop-in.
        if (buttonView.getVisibility() != View.VISIBLE)
        {
            // The pop-in starts 1000 ms after the call.
            findViewById(android.R.id.content).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    buttonView.setVisibility(View.VISIBLE);
                    buttonView.setClickable(true);

                    final View viewContainer = findViewById(R.id.update_content_button_container);

                    // The container starts at zero scale; its width and height are read in a post
                    // so layout after becoming visible has given real sizes to pivot on.
                    viewContainer.setScaleX(0);
                    viewContainer.setScaleY(0);

                    viewContainer.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Scales 0 to 1.2 over 500 ms, then 1.2 to 1.0 over 300 ms, around the
                            // container's center, giving a slight overshoot.
                            float[] scales = {0.0f, 1.2f, 1.0f};
                            int[] durations = {500, 300};

                            LtgUtilities.scaleView(viewContainer, scales, durations, viewContainer.getWidth() / 2, viewContainer.getHeight() / 2, new DecelerateInterpolator());
                        }
                    });

                    final View iconView = findViewById(R.id.update_content_icon);

                    // spin update content button
                    iconView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // One full turn around the icon's center in 1000 ms, slowing toward
                            // the end, drawn on a hardware layer.
                            RotateAnimation animation = new RotateAnimation(0, 360, iconView.getWidth() / 2, iconView.getHeight() / 2);
                            iconView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                            animation.setInterpolator(new DecelerateInterpolator());
                            animation.setDuration(1000);
                            iconView.startAnimation(animation);
                            animation.setRepeatCount(0);
                        }
                    });
                }
            }, 1000);
        }
    }

    /**
     * A failed download leaves the button as it is.
     */
    @Override
    public void onDataUploadFailed()
    {
    }

    public void updateContent(final View view)
    {
        new AnalyticsEvent("Bottom Bar")
                .set("Button Type", "Update", false)
                .send();

        // Disabled first so a second tap cannot start another refresh while this one runs.
        view.setClickable(false);

        final View viewContainer = findViewById(R.id.update_content_button_container);

        // Indeterminate progress dialog, dismissed only in the database callback.
        final ProgressDialog dialog = ProgressDialog.show(DashboardActivity.this, "", getResources().getString(R.string.updating), true);

        // The container shrinks from 1 to 0 over 300 ms, and only after that does the database
        // update start.
        LtgUtilities.scaleView(viewContainer, new float[]{1, 0}, new int[]{300}, view.getWidth() / 2, view.getHeight() / 2, new DecelerateInterpolator(), new LtgUtilities.LtgCallback()
        {
            @Override
            public void done()
            {
                view.setVisibility(View.GONE);

                LtgDatabase.getInstance().updateLocalData(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Once local data is updated, the panel, both pages and points are
                        // refreshed; clearing the downloaded flag makes the next onResume keep the
                        // button hidden.
                        topPanel.updateUserDetails();
                        smartGuide.update();
                        browseTopics.update();
                        DashboardActivity.this.updateUserPoints(false);
                        LtgApp.getInstance().setDataDownloaded(false);
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    public void changeDashboardView(View view)
    {
        // Toggles between the two pages; the icon set shows the other page, the one the next tap
        // leads to, and the view argument is unused, so onBackPressed passes null.
        if (currentDashboardView == DashboardView.BROWSE_TOPICS)
        {
            new AnalyticsEvent("Top Bar")
                    .set("Tab", "Snake", false)
                    .send();

            ((ViewPager) findViewById(R.id.dashboard_views)).setCurrentItem(DashboardView.SMART_GUIDE.ordinal());
            ((ImageView) findViewById(R.id.change_dashboard_view_icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_browse_topics));
        }
        else
        {
            new AnalyticsEvent("Top Bar")
                    .set("Tab", "Browse Topics", false)
                    .send();

            ((ViewPager) findViewById(R.id.dashboard_views)).setCurrentItem(DashboardView.BROWSE_TOPICS.ordinal());
            ((ImageView) findViewById(R.id.change_dashboard_view_icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_snake));
        }
    }

    public void goToCurrentLocation(View view)
    {
        // Logs the tap, then asks the smart guide to scroll to the user's current location.
        new AnalyticsEvent("Bottom Bar")
                .set("Button Type", "Location", false)
                .send();

        smartGuide.goToCurrentLocation();
    }

    @Override
    public void onBackPressed()
    {
        // Back handling goes in priority order: open drawer, then topic browser page, then open
        // practice selector.
        DrawerLayout hamburgerMenu = (DrawerLayout)findViewById(R.id.drawer_layout);
        if (hamburgerMenu.isDrawerOpen(Gravity.LEFT))
        {
            hamburgerMenu.closeDrawers();
        }
        else if (currentDashboardView == DashboardView.BROWSE_TOPICS) changeDashboardView(null);
        else if (smartGuide.isPracticeSelectorOpened()) smartGuide.hideStudyPracticeSelector();
        else
        {
            // Sends the task to the background instead of finishing, so the dashboard stays alive.
            moveTaskToBack(true);
        }
    }
}
