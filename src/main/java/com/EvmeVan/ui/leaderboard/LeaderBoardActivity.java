/*
 * Hosts the leaderboard screen: a ViewPager whose pages mirror the action bar tabs, with an
 * optional Top Schools tab ahead of General and Locations. The tabs are built first, and the
 * nested adapter derives its page count and fragments from them, so tab order sets page order.
 * Selecting a tab moves the pager, and selecting a page moves the tab and may send an analytics
 * event. A menu item opens a points explanation dialog, and the home button closes the activity.
 */
package com.EvmeVan.ui.leaderboard;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;

public class LeaderBoardActivity extends LtgActivity implements
        ActionBar.TabListener, ViewPager.OnPageChangeListener {
    private ViewPager viewPager;

    /**
     * Read once from resources when the class is first loaded and shared by every instance; it
     * decides whether the Top Schools tab exists, and when it does every later page index shifts
     * by one.
     */
    private static boolean showTopSchools = LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_top_schools);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sent on each onCreate, so a recreated activity logs the entry again.
        new AnalyticsEvent("Leaderboard")
                .set("Button Type", "Enter Leaderboard")
                .send();
        setContentView(R.layout.activity_leaderboard);

        ActionBar actionBar = getActionBar();
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.darken)));
        actionBar.setTitle(getString(R.string.leaderboard_title));
        actionBar.setHomeButtonEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Tabs must be added before the adapter is set below, because the adapter reads the tab
        // count and tab titles to build its pages.
        if (showTopSchools)
           actionBar.addTab(actionBar.newTab().setTabListener(this).setText(getString(R.string.leaderboard_top_school_tab)));

        actionBar.addTab(actionBar.newTab().setTabListener(this).setText(getString(R.string.leaderboard_general_tab)));
        actionBar.addTab(actionBar.newTab().setTabListener(this).setText(getString(R.string.leaderboard_locations_tab)));

        viewPager = (ViewPager) findViewById(R.id.leaderboard_tabs);
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(this);
        // Opens on the General tab: index 1 when Top Schools sits at index 0, else index 0.
        viewPager.setCurrentItem(showTopSchools ? 1 : 0);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Tabs are added before viewPager is assigned, and adding a tab can call back here, hence
        // the null check.
        if (viewPager != null)
            viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (getActionBar() != null){
            getActionBar().setSelectedNavigationItem(position);
            // Events are chosen by page position, shifted when Top Schools is absent, not by tab title.
            if (showTopSchools && position == 0)
                new AnalyticsEvent("Leaderboard")
                        .set("Button Type", "Top Schools")
                        .send();
            else if (position == (showTopSchools ? 2 : 1))
                new AnalyticsEvent("Leaderboard")
                        .set("Button Type", "Location")
                        .send();}
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.leaderboard, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // The two checks are independent, and the event is passed to the superclass in every case.
        if(item.getItemId() == R.id.leaderboard_question_menu_item) {
            showPointsPopUp();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    protected void showPointsPopUp() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.popup_points, null);
        dialog.setView(view);
        // Held final so the click listener below can dismiss it; tapping the popup content or
        // outside it closes the dialog.
        final AlertDialog alertDialog= dialog.create();
        alertDialog.setCanceledOnTouchOutside(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();

    }

    private class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Chooses the fragment by comparing the tab's text with the tab title strings, so each
            // page follows whatever tab sits at that position. For example, with Top Schools off,
            // position 0 carries the General title and yields LeaderboardGeneralTab.
            String tabTitle = getActionBar().getTabAt(position).getText().toString();

            if (tabTitle.equals(getString(R.string.leaderboard_top_school_tab)))
                return new LeaderboardTopSchoolsTab();

            else if (tabTitle.equals(getString(R.string.leaderboard_general_tab)))
                return new LeaderboardGeneralTab();

            else if (tabTitle.equals(getString(R.string.leaderboard_locations_tab)))
                return new LeaderboardLocationTab();

            return null;
        }

        @Override
        public int getCount() {
            // Page count equals tab count: three with Top Schools, two without.
            return getActionBar().getTabCount();
        }
    }
}
