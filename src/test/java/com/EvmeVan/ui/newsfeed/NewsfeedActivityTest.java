package com.EvmeVan.ui.newsfeed;

import android.support.v7.widget.RecyclerView;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NewsfeedActivityTest extends LtgTestCase {

    @Test
    public void theFeedListsThePosts() throws Exception {
        logIn("ann@mail.example");
        loadContent();
        NewsfeedActivity activity = Robolectric.buildActivity(NewsfeedActivity.class).setup().get();
        waitFor(() -> {
            RecyclerView list = activity.findViewById(R.id.newsfeed_main_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() >= 2;
        });
    }
}
