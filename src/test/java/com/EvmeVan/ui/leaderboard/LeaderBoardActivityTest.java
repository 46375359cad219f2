package com.EvmeVan.ui.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.StartedAppTestCase;
import com.EvmeVan.R;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.points.PointsActivity;
import com.EvmeVan.ui.view.LeaderBoardUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@Config(qualifiers = "h1200dp") // every row of the list is laid out
public class LeaderBoardActivityTest extends StartedAppTestCase {

    /**
     * Set by open or directly by a test; page and shown read it, so it must be built before they
     * are called.
     */
    private LeaderBoardActivity activity;

    /** Another account with points, in a city, with active userschool rows of these schools. */
    private void player(String name, long points, String city, int... schools) throws Exception {
        String email = name.toLowerCase() + "@example.com";
        server.createUser(email, "password1", name, "Doe");
        server.setPoints(email, points);
        int id = server.getUserId(email);
        // Takes the account's first user row, sets the city and nickname, and writes it back.
        JSONObject row = server.getRows("user", id).get(0);
        row.put("city", city).put("nickname", name);
        server.putRow("user", row, id);
        for (int school : schools) {
            // Each school becomes an active userschool row pointing at the path
            // "/api/v1/school/N/".
            server.putRow("userschool", new JSONObject().put("school", "/api/v1/school/" + school + "/").put("is_active", true), id);
        }
    }

    private void me(long points, String city, int... schools) throws Exception {
        logIn("ann@example.com");
        server.setPoints("ann@example.com", points);
        // A null city leaves the account without one; otherwise the city is written both to the
        // server row and to the local user, so both copies match.
        if (city != null) {
            int id = server.getUserId("ann@example.com");
            JSONObject row = server.getRows("user", id).get(0);
            row.put("city", city);
            server.putRow("user", row, id);
            User user = User.singleton.get();
            user.city.set(city);
            User.singleton.save(false);
        }
        choose(schools);
    }

    /** The user's top schools, kept locally and synced. */
    private void choose(int... schools) throws Exception {
        int id = server.getUserId("ann@example.com");
        // Ranks start at 1 and follow the argument order, so choose(2, 3) makes school 2 rank 1
        // and school 3 rank 2; each school is added locally and on the server.
        int rank = 1;
        for (int school : schools) {
            UserSchool.table.add(new UserSchool(rank++, School.table.getById("/api/v1/school/" + school + "/")));
            server.putRow("userschool", new JSONObject().put("school", "/api/v1/school/" + school + "/").put("is_active", true), id);
        }
    }

    private void open(int tab) throws Exception {
        open(tab, new Intent());
    }

    private void open(int tab, Intent intent) throws Exception {
        activity = Robolectric.buildActivity(LeaderBoardActivity.class, intent).setup().get();
        ((ViewPager) activity.findViewById(R.id.leaderboard_tabs)).setCurrentItem(tab);
        idle();
        // Waits until the tab's fragment has a view and its progress layout is gone, which marks
        // the end of loading.
        waitFor(() -> page(tab).getView() != null && page(tab).getView().findViewById(R.id.progress_layout).getVisibility() == View.GONE);
    }

    private Fragment page(int tab) {
        // Fragments are matched through the title of the action bar tab at that position, not
        // through their order in the fragment manager; null comes back if no fragment matches yet.
        String title = activity.getActionBar().getTabAt(tab).getText().toString();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // && binds tighter than ||, so each line pairs one fragment class with the title of
            // its tab.
            if (fragment instanceof LeaderboardGeneralTab && title.equals(activity.getString(R.string.leaderboard_general_tab))
                    || fragment instanceof LeaderboardLocationTab && title.equals(activity.getString(R.string.leaderboard_locations_tab))
                    || fragment instanceof LeaderboardTopSchoolsTab && title.equals(activity.getString(R.string.leaderboard_top_school_tab))) {
                return fragment;
            }
        }
        return null;
    }

    /** The names on the podium (first, second, third) and then on the list, as shown. */
    private List<String> shown(int tab) {
        View view = page(tab).getView();
        List<String> names = new ArrayList<>();
        // The podium is read as center, left, right, which gives first, second, third; hidden
        // podium places are skipped.
        for (int id : new int[]{R.id.leaderboard_top_center, R.id.leaderboard_top_left, R.id.leaderboard_top_right}) {
            LeaderBoardUser user = view.findViewById(id);
            if (user.getVisibility() == View.VISIBLE) names.add(((TextView) user.findViewById(R.id.leaderboard_name)).getText().toString());
        }
        RecyclerView list = view.findViewById(R.id.leaderboard_list);
        // Only rows that are laid out are children of the RecyclerView, which is why the class
        // asks for a tall screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.leaderboard_item_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void thePointsViewOpensTheGeneralBoardWithTheUsersOwnRowMarked() throws Exception {
        loadContent();
        me(5, null);
        player("Bo", 90, "Boston");
        player("Cy", 80, "Chicago");
        player("Di", 70, "Boston");
        player("Ed", 60, "Denver");
        player("Flo", 1, "Denver");

        PointsActivity points = Robolectric.buildActivity(PointsActivity.class, new Intent()).setup().get();
        shadowOf(points).getOptionsMenu();
        points.getActionBar().getCustomView().performClick();
        // Clicking the custom view of the points screen's action bar must start the leaderboard,
        // and that same intent opens tab 1.
        Intent intent = shadowOf(points).getNextStartedActivity();
        assertEquals(LeaderBoardActivity.class.getName(), intent.getComponent().getClassName());
        open(1, intent);

        // By points: Bo 90, Cy 80 and Di 70 on the podium, then Ed 60, the user at 5 shown as
        // "you", and Flo 1; so the user's row is list child 1.
        assertEquals(List.of("Bo", "Cy", "Di", "Ed", activity.getString(R.string.you), "Flo"), shown(1));
        RecyclerView list = page(1).getView().findViewById(R.id.leaderboard_list);
        TextView mine = list.getChildAt(1).findViewById(R.id.leaderboard_item_name);
        // The user's own row is marked with the highlight1 color and shows its points, 5.
        assertEquals(activity.getResources().getColor(R.color.highlight1), mine.getCurrentTextColor());
        assertEquals("5", ((TextView) list.getChildAt(1).findViewById(R.id.leaderboard_item_number)).getText().toString());
    }

    @Test
    public void theLocationBoardHoldsTheUsersOfTheUsersCity() throws Exception {
        loadContent();
        me(50, "Boston");
        player("Bo", 90, "Boston");
        player("Cy", 80, "Chicago");
        player("Di", 70, "boston");

        open(2);

        assertEquals("Boston", ((TextView) page(2).getView().findViewById(R.id.leaderboard_title)).getText().toString());
        // Di's city "boston" is lowercase yet Di is listed, so the city match here ignores case;
        // Cy in Chicago is left out. The order is Bo 90, Di 70, then the user at 50.
        assertEquals(List.of("Bo", "Di", activity.getString(R.string.you)), shown(2));
    }

    @Test
    public void withoutACityTheLocationBoardIsEmpty() throws Exception {
        loadContent();
        me(50, null);
        player("Bo", 90, "Boston");

        // open is not used because it waits for the progress layout; here the wait is for the
        // empty-location view, and the list is hidden.
        activity = Robolectric.buildActivity(LeaderBoardActivity.class, new Intent()).setup().get();
        ((ViewPager) activity.findViewById(R.id.leaderboard_tabs)).setCurrentItem(2);
        idle();
        waitFor(() -> page(2).getView().findViewById(R.id.leaderboard_empty_location).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page(2).getView().findViewById(R.id.leaderboard_list_layout).getVisibility());
    }

    @Test
    public void theTopSchoolsBoardHoldsTheUsersOfTheChosenSchool() throws Exception {
        loadContent();
        // The user's schools are 2 then 3, so school 2 is the board shown first.
        me(50, null, 2, 3);
        player("Bo", 90, "Boston", 2);
        player("Cy", 80, "Chicago", 3);
        player("Di", 70, "Boston", 1, 2);

        open(0);
        View view = page(0).getView();
        assertEquals("Lakeshore Institute of Technology", ((TextView) view.findViewById(R.id.leaderboard_title)).getText().toString());
        // School 2 holds Bo (90) and Di (70, who has schools 1 and 2), then the user (50); Cy's
        // only school is 3.
        assertEquals(List.of("Bo", "Di", activity.getString(R.string.you)), shown(0));

        // The second school is 3, which holds only Cy and the user.
        view.findViewById(R.id.leaderboard_second_school).performClick();
        waitFor(() -> view.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        // two users: the third place is a blank placeholder
        assertEquals(List.of("Cy", activity.getString(R.string.you), ""), shown(0));

        view.findViewById(R.id.leaderboard_third_school).performClick();
        // No chosen third school, so the empty message names the third place at once, without
        // waiting for a load.
        assertEquals(View.VISIBLE, view.findViewById(R.id.leaderboard_empty_schools).getVisibility());
        assertEquals(activity.getString(R.string.leaderboard_empty_school, activity.getString(R.string.third_short)),
                ((TextView) view.findViewById(R.id.leaderboard_empty_school_text)).getText().toString());
    }

    @Test
    public void withoutTopSchoolsTheBoardOffersToChooseOneAndLoadsItOnReturn() throws Exception {
        loadContent();
        me(50, null);
        // Bo is the only other account in school 4, which the user has not chosen yet.
        player("Bo", 90, "Boston", 4);
        activity = Robolectric.buildActivity(LeaderBoardActivity.class, new Intent()).setup().get();
        ((ViewPager) activity.findViewById(R.id.leaderboard_tabs)).setCurrentItem(0);
        idle();
        View view = page(0).getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.leaderboard_empty_schools).getVisibility());

        view.findViewById(R.id.leaderboard_empty_school_choose).performClick();
        Intent choose = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.EvmeVan.ui.schools.TopSchoolsActivity.class.getName(), choose.getComponent().getClassName());
        // The school is chosen behind the screen's back; even a RESULT_CANCELED return makes the
        // tab load school 4.
        choose(4);
        shadowOf(activity).receiveResult(choose, android.app.Activity.RESULT_CANCELED, null);
        waitFor(() -> view.findViewById(R.id.progress_layout).getVisibility() == View.GONE);

        assertEquals(View.GONE, view.findViewById(R.id.leaderboard_empty_schools).getVisibility());
        assertEquals("Maple Ridge University", ((TextView) view.findViewById(R.id.leaderboard_title)).getText().toString());
        // Bo at 90, the user at 50, and a blank third place on the podium.
        assertEquals(List.of("Bo", activity.getString(R.string.you), ""), shown(0));
    }
}
