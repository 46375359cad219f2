/*
 * Shows the outcome of the school matcher questionnaire: on creation it reads the user's saved
 * answers for world region, US states and GPA, combines them with the user's score into SQL
 * filters on the school table, and lists the matching schools. The results list is filled in up to
 * three passes, each looser than the last, until ten schools are found; it is then deduplicated,
 * and the first school is stored on the user record as the recommended school. Each row lets the
 * user add its school to their active top-school list at rank list size plus one, and topSchools
 * is reloaded from the database after every change to drive each row's selected state. A row just
 * added switches to a share layout for ten seconds, tracked by addedList and reverted through
 * AddedHandler. Tapping a row opens the school profile, whose result can add the school or send
 * the user to the top-schools screen.
 */
package com.EvmeVan.ui.recommendationtool;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserExtraInfo;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.ui.schools.SchoolProfileActivity;
import com.EvmeVan.ui.schools.TopSchoolsActivity;
import com.EvmeVan.ui.view.DividerItemDecoration;
import com.EvmeVan.ui.view.WrapContentLinearLayoutManager;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.LtgUtilities;
import com.EvmeVan.util.ShareUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SchoolMatcherResultActivity extends LtgActivity {

    /**
     * Request code for the school profile screen; a RESULT_OK reply carries either the school to
     * add or no school, which opens the top-schools screen.
     */
    public static final int REQUEST_SCHOOL_DETAILS = 124;
    /**
     * Request code for the top-schools screen; on any reply the top-school list is reloaded.
     */
    public static final int REQUEST_SCHOOL = 125;
    /**
     * Target count for loadResults: while fewer schools match, the next, looser query is tried.
     */
    private int MIN_SCHOOL_RESULTS = 10;
    /**
     * Order matters: loadResults matches a school's world region against the ordinal of this enum,
     * so CANADA matches world_region = '3', and reordering the constants changes every region
     * query.
     */
    enum WORLD_REGIONS {
        AFRICA, ASIA, AUSTRALIA, CANADA, CENTRAL_ASIA, EASTERN_EUROPE, WESTERN_EUROPE, MEXICO, MIDDLE_EAST, US
    };
    /**
     * Set once a school has been added to the top list on this screen; it lets the Up button leave
     * without the quit confirmation.
     */
    private boolean isUserAddedSchools;
    private ResultsAdapter adapter;
    /**
     * Schools shown by the adapter, in display order; index 0 becomes the user's recommended
     * school.
     */
    private ArrayList<School> results = new ArrayList<>();
    /**
     * Schools of the user's active top-school rows, rebuilt by loadTopSchools after every change
     * and used for each row's selected state and the ten-school limit.
     */
    private ArrayList<School> topSchools = new ArrayList<>();
    /**
     * Adapter positions currently shown with the added layout; each entry is removed by
     * AddedHandler ten seconds after the add.
     */
    private ArrayList<Integer> addedList = new ArrayList<>();

    /**
     * Receives delayed messages whose what field is an adapter position, and turns that row back
     * to the normal layout.
     */
    static class AddedHandler extends Handler {

        SchoolMatcherResultActivity activity;

        public AddedHandler(SchoolMatcherResultActivity activity) {

            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            // The position may already be gone, so it is checked first; remove with indexOf
            // deletes the entry holding that value, whereas remove(msg.what) would treat the int
            // as an index.
            if (activity.addedList.contains(msg.what)) {
                activity.addedList.remove(activity.addedList.indexOf(msg.what));
                activity.adapter.notifyDataSetChanged();
            }
        }
    }
    private AddedHandler addedHandler;
    /**
     * Share link text keyed by the Android package name of the target app, filled by createLinks
     * and handed to ShareUtils when a share button is tapped.
     */
    private Map<String, String> links = new HashMap<>();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();
        // Up leaves at once after a school has been added; otherwise the user must confirm
        // quitting, and Cancel keeps the screen open.
        if (id == android.R.id.home) {
            if (isUserAddedSchools) {
                finish();
            } else {
                new AlertDialog.Builder(this).setTitle(R.string.school_matcher_quit).setMessage(R.string.school_matcher_quit_text).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.choice_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        finish();
                    }
                }).show();
            }
        } else if (id == R.id.school_matcher_menu_redo) {
            // Redo restarts the questionnaire and finishes this screen, so going back does not
            // return to the old results.
            Intent i = new Intent(SchoolMatcherResultActivity.this, SchoolMatcherQuestionsActivity.class);
            startActivity(i);
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.school_matcher_result, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_matcher_result);
        getActionBar().setTitle(getResources().getString(R.string.done));

        addedHandler = new AddedHandler(this);

        RecyclerView resultsList = (RecyclerView) findViewById(R.id.school_result_list);
        resultsList.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        resultsList.addItemDecoration(new DividerItemDecoration(this, null));
        adapter = new ResultsAdapter(new OnItemClickListener() {

            @Override
            public void itemClicked(int position) {

                // The position comes from the row bound in onBindViewHolder and indexes results
                // directly.
                School school = results.get(position);

                Intent i = new Intent(SchoolMatcherResultActivity.this, SchoolProfileActivity.class);
                i.putExtra("school_matcher_argument", true);
                i.putExtra("school_argument", school);
                // Tells the profile whether this school is already among the user's top schools.
                i.putExtra("school_added_argument", topSchools.contains(school));
                startActivityForResult(i, REQUEST_SCHOOL_DETAILS);
            }
        });
        resultsList.setAdapter(adapter);

        // Top schools load before results so rows bound after loadResults show the right selected
        // state; the adapter must already exist because loadResults calls notifyDataSetChanged on
        // it. Links are read only when a share button is tapped.
        loadTopSchools();
        loadResults();
        createLinks();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A profile returning RESULT_OK with a school adds it to the top list; RESULT_OK without a
        // school extra opens the top-schools screen instead.
        if (requestCode == REQUEST_SCHOOL_DETAILS && resultCode == RESULT_OK) {
            School school = data.getParcelableExtra("school");
            if (school != null) {
                addSchoolToTopSchool(school);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                startTopSchoolActivity();
            }
        } else if (requestCode == REQUEST_SCHOOL) {
            loadTopSchools();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadTopSchools() {

        // Only rows with is_active true count; inactive rows stay in the table and can be reused
        // by addSchoolToTopSchool.
        ArrayList<UserSchool> schools = UserSchool.table.getBy(UserSchool.table.getFields().is_active.getName(), true);
        topSchools.clear();
        for (UserSchool userSchool : schools) {
            topSchools.add(userSchool.school.get());
        }
    }

    private void createLinks() {
        // Cleared first so repeated calls replace entries rather than add to them.
        links.clear();
        links.put("com.facebook.katana", getString(R.string.matcher_facebook_share_link));    // Facebook
        links.put("com.whatsapp", getString(R.string.matcher_whatsapp_share_link));           // Whatsapp
        links.put("com.vkontakte.android", getString(R.string.matcher_vk_share_link));        // VK
        links.put("com.sina.weibo", getString(R.string.matcher_weibo_share_link));            // Weibo
        links.put("com.linkedin.android", getString(R.string.matcher_linkedin_share_link));   // LinkedIn
        links.put("com.facebook.orca", getString(R.string.matcher_messenger_share_link));     // FB Messenger
        links.put("com.twitter.android", getString(R.string.matcher_twitter_share_link));     // Twitter
        links.put("com.android.email", getString(R.string.matcher_email_share_link));         // Email
    }

    private void loadResults() {
        String locationQuery = "";
        try {
            // Returns the user's active extra-info answers whose info item is app general data of
            // the type bound to the placeholder, given as that type enum's ordinal.
            String query = "SELECT userextrainfo.* FROM userextrainfo " +
                "LEFT JOIN appgeneraldata " +
                "WHERE userextrainfo.is_active = 1 " +
                "AND userextrainfo.info_item = appgeneraldata.resource_uri AND appgeneraldata.type = ?";

        // world region
            UserExtraInfo worldRegionInfoItem = UserExtraInfo.table.getElementsByQuery(query, new String[]{String.valueOf(AppGeneralData.GeneralDataType.WORLD_REGION.ordinal())}).get(0);
            // A missing world-region answer makes get(0) throw before this line, skipping all
            // queries; the catch below logs it and an empty result is shown.
            String worldRegionEnumValue = worldRegionInfoItem.info_item.get().enum_value.getValue();
            if (worldRegionEnumValue.equals("US")) {
            // state
                ArrayList<UserExtraInfo> states = UserExtraInfo.table.getElementsByQuery(query, new String[]{String.valueOf(AppGeneralData.GeneralDataType.STATE.ordinal())});
                // States are used only for US and only when the first answer is not NO_PREFERENCE.
                // With answers for two states A and B, the loop and the line after it build
                // country = 'A' OR country = 'B', the last term written without a trailing OR.
                if (states != null && states.size() > 0 && !states.get(0).info_item.get().enum_value.getValue().equals("NO_PREFERENCE")) {
                    for (int i = 0; i < states.size() - 1; i++) {
                        String stateString = states.get(i).info_item.get().title_english.getValue();
                        locationQuery += School.table.getFields().country.getName() + " = '" + stateString + "' OR ";   // School.country is State (for America)
                    }
                    String stateString = states.get(states.size() - 1).info_item.get().title_english.getValue();
                    locationQuery += School.table.getFields().country.getName() + " = '" + stateString + "'";   // School.country is State (for America)
                }
            }
            // Empty means no state filter was built, so the world region filter is used: CANADA
            // has ordinal 3 and gives world_region = '3'. A region string outside WORLD_REGIONS
            // makes valueOf throw.
            if (TextUtils.isEmpty(locationQuery)) { // it means (worldRegionEnumValue == "US" && state == "NO_PREFERENCE") || (worldRegionEnumValue != "US")
                worldRegionEnumValue = String.valueOf(WORLD_REGIONS.valueOf(worldRegionEnumValue).ordinal());
                locationQuery = School.table.getFields().world_region.getName() + " = '" + worldRegionEnumValue + "'";
            }

        // GPA
            UserExtraInfo gpaInfoItem = UserExtraInfo.table.getElementsByQuery(query, new String[]{String.valueOf(AppGeneralData.GeneralDataType.UNDERGRADUATE_GPA.ordinal())}).get(0);
            String gpaEnumValue = gpaInfoItem.info_item.get().enum_value.getValue();
            // The GPA answer's enum value is used as the name of a string resource, read by
            // reflection; field.getInt ignores its argument for a static field. The number before
            // the first comma is the GPA, so a resource reading 3.5,4.0 gives 3.5 and the filter
            // average_gpa <= 3.5.
            Field field = R.string.class.getField(gpaEnumValue);
            double gpa = Double.parseDouble(getString(field.getInt(field)).split(",")[0]);
            String gpaQuery = School.table.getFields().average_gpa.getName() + " <= " + gpa;

        // Score
            String scoreQuery = School.table.getFields().average_score.getName() + " <= " + UserProgress.getInstance().getScore();

        // filter by location, score and GPA
            String selectQuery =
                "SELECT * FROM " + School.table.name +
                " WHERE " +
                    "(" + locationQuery + ")" +
                    " AND " +
                    scoreQuery +
                    " AND " +
                    gpaQuery;

            // The first pass is the strictest: location, average_score at most the user's current
            // score, and average_gpa at most the user's GPA. The location terms are parenthesised
            // so their ORs stay inside the ANDs.
            ArrayList<School> currentSchools = School.table.getElementsByQuery(selectQuery, null);
            results.addAll(currentSchools);

        // if result is small (less then MIN_SCHOOL_RESULTS) we show it by GPA
            if (results.size() < MIN_SCHOOL_RESULTS) {
                // The second pass drops the score filter, so it returns the first pass's rows
                // again; filterResults removes those duplicates before the count is checked.
                selectQuery =
                    "SELECT * FROM " + School.table.name +
                    " WHERE " +
                        "(" + locationQuery + ")" +
                        " AND " +
                        gpaQuery;
                currentSchools = School.table.getElementsByQuery(selectQuery, null);
                results.addAll(currentSchools);
                filterResults();
            }

        // if result is still small (less then MIN_SCHOOL_RESULTS) we fill it up by location only
            if (results.size() < MIN_SCHOOL_RESULTS) {
                // The last pass uses location only and appends schools not already contained until
                // ten are listed, so this pass never grows the list past ten, though earlier
                // passes can exceed it.
                selectQuery =
                    "SELECT * FROM " + School.table.name +
                    " WHERE " + locationQuery;

                currentSchools = School.table.getElementsByQuery(selectQuery, null);
                for (int i = 0; results.size() < MIN_SCHOOL_RESULTS && i < currentSchools.size(); i++) {
                    if (!results.contains(currentSchools.get(i))) {
                        results.add(currentSchools.get(i));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the passes, such as a missing answer or an unparsable GPA, ends
            // loading here and keeps whatever results were already gathered.
            Log.e("LTG", "can't parse coordinates or gpa: " + e.getMessage());
        }

        // Runs on every path, since the second pass, and with it the dedup inside it, may have
        // been skipped.
        filterResults();

        adapter.notifyDataSetChanged();
        // The header shows the count, or the not-found text when nothing matched.
        String headerText = results.size() > 0 ? getString(R.string.school_matcher_find, results.size()) : getString(R.string.school_matcher_not_found);
        ((TextView)findViewById(R.id.title)).setText(headerText);

        // With zero results, the recommended school stored on the user is left unchanged.
        if (results.size() > 0) {
        // store the first result as the user's recommended school
            User user = User.singleton.get();
            ((DbElement.DbElementField) user.recommended_school).setElement((DbElement) results.get(0));
            user.client_creation_date.set(LtgUtilities.getUtcDate());
            user.device_uuid.set(LtgApp.ANDROID_UID);
            User.singleton.save();
        }
    }
    // remove duplicate schools (equal resource_uri), keeping the original order
    private void filterResults() {

        // A LinkedHashMap keyed by resource_uri keeps each key at its first position; a later
        // duplicate replaces the stored School object but not its place.
        LinkedHashMap<String, School> filteredHashMap = new LinkedHashMap<>();

        for (School school : results)
            filteredHashMap.put(school.resource_uri.getValue(), school);

        results.clear();
        Iterator iterator = filteredHashMap.values().iterator();
        while (iterator.hasNext())
            results.add((School) iterator.next());
    }

    /**
     * Opened with the school_matcher flag; its result comes back as REQUEST_SCHOOL.
     */
    private void startTopSchoolActivity()
    {
        Intent i = new Intent(this, TopSchoolsActivity.class);
        i.putExtra("school_matcher", true);
        startActivityForResult(i, REQUEST_SCHOOL);
    }

    private void addSchoolToTopSchool (School school) {

        // Only the first UserSchool row found for this school is checked; if it is active, the
        // school is already listed and just a toast is shown.
        ArrayList<UserSchool> schools = UserSchool.table.getBy(school);

        if (schools.size() > 0 && schools.get(0).is_active.getValue()) {
            Toast.makeText(this, getResources().getString(R.string.school_exists_error), Toast.LENGTH_SHORT).show();
        } else {
            // The new rank is one past the active list, so three active schools give rank 4. An
            // existing row with that rank, active or not, is reused and pointed at this school;
            // otherwise a new row is added.
            int lastRank = topSchools.size() + 1;
            ArrayList<UserSchool> userSchools = UserSchool.table.getBy(UserSchool.table.getFields().rank, lastRank);
            UserSchool userSchool;
            if (userSchools.size() > 0) {
                userSchool = userSchools.get(0);
                userSchool.school.setElement(school);
                userSchool.is_active.set(true);
                userSchool.client_creation_date.set(LtgUtilities.getUtcDate());
                userSchool.device_uuid.set(LtgApp.ANDROID_UID);
                UserSchool.table.save(userSchool);
            } else {
                userSchool = new UserSchool(lastRank, school);
                userSchool.client_creation_date.set(LtgUtilities.getUtcDate());
                userSchool.device_uuid.set(LtgApp.ANDROID_UID);
                UserSchool.table.add(userSchool);
            }

            UserInfo.getInstance().initPopups();

            isUserAddedSchools = true;
        }

        // Reloaded in both branches so topSchools matches the table before the rows are rebound.
        loadTopSchools();
    }

    /**
     * Binds results to rows of two layouts chosen by getItemViewType: the normal one with name,
     * address and points, and the added one with a share button; both have a logo and an add
     * button.
     */
    public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ResultViewHolder> {

        OnItemClickListener onItemClickListener;
        static final int ADDED_VIEW_TYPE = 0;
        static final int ADD_VIEW_TYPE = 1;

        public ResultsAdapter(OnItemClickListener onItemClickListener) {

            this.onItemClickListener = onItemClickListener;
        }

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v;
            // The view type comes from addedList, so a holder of each class only ever binds its
            // own type.
            if (viewType == ADDED_VIEW_TYPE) {
                v = LayoutInflater.from(SchoolMatcherResultActivity.this).inflate(R.layout.school_result_item_selected, parent, false);
                return new ResultAddedViewHolder(v);
            } else {
                v = LayoutInflater.from(SchoolMatcherResultActivity.this).inflate(R.layout.school_result_item, parent, false);
                return new ResultAddViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(final ResultViewHolder holder, final int position) {

            final School school = getItem(position);
            // A null URI clears the logo so a recycled row does not keep the previous school's
            // image.
            if (school.logo != null && !TextUtils.isEmpty(school.logo.getValue())) {
                holder.image.setImageURI(Uri.parse(school.logo.getValue()));
            } else {
                holder.image.setImageURI(null);
            }

            if (holder instanceof ResultAddViewHolder)
            {
                final ResultAddViewHolder _holder = (ResultAddViewHolder) holder;

                if (school.average_score != null && school.average_score.getValue() != null) {
                    // Shows the gap to the school's average score: an average of 650 and a user
                    // score of 600 give 50 points to go, while zero or less shows the ready text.
                    // A missing average leaves the field blank.
                    int pointsToGo = school.average_score.getValue() - UserProgress.getInstance().getScore();
                    if (pointsToGo > 0) {
                        _holder.schoolPoints.setText(pointsToGo + " " + getString(R.string.points_to_go));
                    } else {
                        _holder.schoolPoints.setText(getString(R.string.ready_to_go));
                    }
                } else {
                    _holder.schoolPoints.setText("");
                }
                _holder.schoolName.setText(school.list_display_name.getValue());
                String schoolAddress = school.city.getValue() + ", " + school.country.getValue();
                _holder.schoolAddress.setText(schoolAddress);

                // The captured position is the one at bind time; only normal rows open the profile
                // through the activity's listener.
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        onItemClickListener.itemClicked(position);
                    }
                });
            }
            else if (holder instanceof ResultAddedViewHolder)
            {
                ResultAddedViewHolder _holder = (ResultAddedViewHolder) holder;
                // Added rows get a share action instead of a row tap, sharing the matcher subject
                // and message with the per-app links.
                _holder.share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ShareUtils.Builder(SchoolMatcherResultActivity.this)
                                .addSubject(getString(R.string.school_matcher_share_title))
                                .addMessage(getString(R.string.school_matcher_share_subtitle))
                                .addLinks(links)
                                .build().share();
                    }
                });
            }

            // The add button looks selected when the school is already in the top list.
            holder.add.setSelected(topSchools.contains(school));
            holder.add.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Ten top schools is the limit; at or above it, a dialog offers to open the
                    // top-schools screen instead of adding.
                    if (topSchools.size() >= 10) {
                        String dialogTitle = getString(R.string.school_matcher_too_many_title, 10);
                        new AlertDialog.Builder(SchoolMatcherResultActivity.this).setTitle(dialogTitle).setMessage(R.string.school_matcher_too_many_text).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.choice_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                startTopSchoolActivity();
                            }
                        }).show();
                    } else {
                        // A school not yet listed switches its row to the added layout now and
                        // back after 10000 ms through addedHandler. addSchoolToTopSchool runs
                        // either way, so tapping a listed school shows the already-exists toast.
                        if (!topSchools.contains(school)) {
                            addedList.add(position);
                            notifyItemChanged(position);
                            addedHandler.sendEmptyMessageDelayed(position, 10000);
                        }
                        addSchoolToTopSchool(school);
                    }

                }
            });
        }

        @Override
        public int getItemViewType(int position) {

            return addedList.contains((Integer) position) ? ADDED_VIEW_TYPE : ADD_VIEW_TYPE;
        }

        @Override
        public int getItemCount() {

            // The item count reads results directly, so every change to results needs a notify
            // call, as loadResults makes.
            return results.size();
        }

        public School getItem(int position) {
            return results.get(position);
        }

        /**
         * Holds the views both layouts share: the logo and the add button.
         */
        abstract class ResultViewHolder extends RecyclerView.ViewHolder {

            SimpleDraweeView image;
            ImageView add;

            public ResultViewHolder(View itemView) {
                super(itemView);
                image = (SimpleDraweeView) itemView.findViewById(R.id.school_logo);
                add = (ImageView) itemView.findViewById(R.id.school_matcher_add_button);
            }
        }

        class ResultAddViewHolder extends ResultViewHolder {

            TextView schoolName;
            TextView schoolAddress;
            TextView schoolPoints;
            public ResultAddViewHolder(View itemView) {
                super(itemView);
                schoolName = (TextView) itemView.findViewById(R.id.school_name);
                schoolAddress = (TextView) itemView.findViewById(R.id.school_address);
                schoolPoints = (TextView) itemView.findViewById(R.id.school_score);
            }
        }

        class ResultAddedViewHolder extends ResultViewHolder {

            TextView share;
            public ResultAddedViewHolder(View itemView) {
                super(itemView);
                share = (TextView) itemView.findViewById(R.id.school_matcher_share);
            }
        }
    }

    /**
     * Lets the activity react to a tap on a normal result row by its adapter position.
     */
    public interface OnItemClickListener{

        void itemClicked(int position);
    }
}
