/*
 * Shows the unfiltered leaderboard: after the base fragment sets up its views, the title is hidden
 * and users load at once from the server's leaderboard path. The empty-list and load hooks do
 * nothing, so this tab shows no empty-state panel.
 */
package com.EvmeVan.ui.leaderboard;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;

public class LeaderboardGeneralTab extends AbsLeaderBoardTabFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_leaderboard_general_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // INVISIBLE rather than GONE keeps the title's space in the layout.
        titleView.setVisibility(View.INVISIBLE);
        getUsers();
    }

    @Override
    protected void onEmptyUserList() {
        //do nothing
    }

    @Override
    protected void onLoad() {
        //do nothing
    }

    @Override
    protected String getUrl() {
        return LtgApp.getInstance().getServerUrl() + "leaderboard";
    }
}
