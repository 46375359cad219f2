/*
 * Shows the leaderboard for the user's city. It reads the city from the cached user, and if that
 * is blank it forces a user refresh and reads it again. setCity then either stores the city and
 * loads users, or shows the empty state and logs a No Location event. getUrl adds the stored city
 * as an encoded query parameter.
 */
package com.EvmeVan.ui.leaderboard;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LeaderboardLocationTab extends AbsLeaderBoardTabFragment {

    /**
     * Set only by setCity with a non-empty value; getUrl builds its query from it.
     */
    private String city;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_leaderboard_location_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyStateLayout = view.findViewById(R.id.leaderboard_empty_location);

        final String city = User.singleton.get().city.getValue();
        if (TextUtils.isEmpty(city))
            User.singleton.forceUpdate(new Runnable() {
                @Override
                public void run() {
                    setCity(User.singleton.get().city.getValue());
                }
            }, new Runnable() {
                @Override
                public void run() {
                    setCity(null);
                }
            });
        else
            setCity(city);
    }

    @Override
    protected void onEmptyUserList() {
        // The refresh callbacks can finish after the fragment is detached, so the view is checked
        // first.
        if (isAdded() && getView() != null)
            getView().findViewById(R.id.leaderboard_inner_empty).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onLoad() {
        if(isAdded() && getView() != null)
        getView().findViewById(R.id.leaderboard_inner_empty).setVisibility(View.GONE);
    }

    private void setCity(String city) {
        if (!TextUtils.isEmpty(city)) {
            this.city = city;
            titleView.setText(city);
            toggleEmptyState(false);
            getUsers();
        }
        else {
            toggleEmptyState(true);
            new AnalyticsEvent("Leaderboard")
                    .set("Status", "No Location")
                    .send();
        }
    }

    @Override
    protected String getUrl() {
        String encodedCity = null;
        try {
            // Encodes spaces and non-ASCII names, e.g. "New York" becomes New+York; if encoding
            // throws, the raw city is used.
            encodedCity = URLEncoder.encode(city,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return LtgApp.getInstance().getServerUrl() + "leaderboard" + "/?city=" + (encodedCity != null ? encodedCity : city);
    }


}
