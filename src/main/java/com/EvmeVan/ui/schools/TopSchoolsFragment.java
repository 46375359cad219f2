/*
 * Shows the user's ranked top-school list, a featured-school carousel and a search panel over all
 * schools, inside one fragment. The ranked list is rebuilt from active UserSchool rows.
 * Drag-and-drop goes through SchoolsAdapter, which writes new ranks back to UserSchool and then
 * swaps entries in the shared schools list. EventBus delivers featured and top-school updates only
 * while the fragment is resumed. The featured event loads every school in the background and wires
 * the search box to SchoolsSuggestionsAdapter, whose last row queues an Email record asking for a
 * missing school. On destroy, the current top schools are copied into analytics profile
 * attributes, and pending analytics and UserSchool data are flushed.
 */
package com.EvmeVan.ui.schools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.content.Program;
import com.EvmeVan.db.content.ProgramRound;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.Email;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.ui.schools.results.SchoolCarouselView;
import com.EvmeVan.ui.schools.results.SchoolResultListView;
import com.EvmeVan.ui.view.ItemTouchHelperAdapter;
import com.EvmeVan.ui.view.LtgEditText;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.util.Util;
import com.appsflyer.AppsFlyerLib;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Holds the view references and the two pieces of list state that the inner adapters read
 * directly: schools, the rows in display order, and rounds, the next upcoming round for each
 * school.
 */
public class TopSchoolsFragment extends Fragment {
    /**
     * Number of rank slots; onDestroy writes one numbered analytics attribute per slot, so all ten
     * are written whether or not each slot holds a school.
     */
    public static final int MAX_SCHOOLS = 10;
    public static final String REMOVE_SCHOOL = "remove_school";
    private SchoolCarouselView featuredLayout;
    private RecyclerView schoolsList;
    private LtgEditText searchBox;
    private View searchBar;
    /**
     * Shared with SchoolsAdapter and the row click handler; reassigned by updateSchoolsList and
     * onTopSchoolUpdated, and swapped in place by onItemMove.
     */
    private List<School> schools;
    /**
     * Keyed by school resource_uri; recreated empty on every updateSchoolsList call and filled by
     * setLastRound, which needs that call to have created the map first.
     */
    private HashMap<String, ProgramRound> rounds;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options-menu callbacks below are not called, and the search action
        // never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        // Registering here and unregistering in onPause limits event delivery to the resumed
        // state; a sticky TopSchoolsEvent, if one was posted, is delivered again on each
        // registration, so the list refreshes after every resume.
        EventBus.getDefault().register(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_top_schools, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        featuredLayout = (SchoolCarouselView) view.findViewById(R.id.top_schools_featured_list);
        featuredLayout.setSchoolClickListener(new SchoolResultListView.SchoolClickListener() {
            @Override
            public void onSchoolClicked(School school, View v) {
                // The carousel can report a click after the fragment is detached, when getActivity
                // would be null, so the cast is guarded.
                if (isAdded()) {
                    ((SchoolWorldActivity) getActivity()).openSchoolProfile(school, true, "Carussel");
                }
            }
        });
        searchBox = (LtgEditText) view.findViewById(R.id.search_edittext);
        searchBar = view.findViewById(R.id.search_bar_content);
        // getView already returns the inflated view at this point, which initSchoolsList relies
        // on; the search panel itself is wired later, in onFeaturedUpdated.
        initSchoolsList();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a visible hint sends the event, so it fires each time the host marks this page
        // visible.
        if (isVisibleToUser) {
            new AnalyticsEvent("Top school page view").send();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.top_school_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs every time the menu is prepared, loading and tinting a fresh drawable each time.
        Drawable search = Util.setTint(ContextCompat.getDrawable(getContext(), R.drawable.ic_search_school), Color.WHITE);
        menu.findItem(R.id.search).setIcon(search);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item counts as handled even when the bar is already open; Up is consumed only
        // while the bar is visible, otherwise it falls through to the default handling.
        boolean handled = true;
        if (item.getItemId() == R.id.search) {
            if (searchBar.getVisibility() == View.GONE) openSearchBar();
        } else if (item.getItemId() == android.R.id.home && searchBar.getVisibility() == View.VISIBLE) {
            closeSearchBar();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * closeSearchBar leaves the box non-focusable, so focusability is restored before focus is
     * requested; once initSearchBarBehavior has run, gaining focus shows the suggestion list and
     * hides the tabs.
     */
    private void openSearchBar() {
        searchBar.setVisibility(View.VISIBLE);
        searchBox.setFocusable(true);
        searchBox.setFocusableInTouchMode(true);
        searchBox.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Losing focus lets the focus listener hide the suggestion list and keyboard and restore the
     * tabs; the bar is hidden here too, so closing works even before that listener is set.
     */
    private void closeSearchBar() {
        searchBox.setFocusable(false);
        searchBox.clearFocus();
        searchBar.setVisibility(View.GONE);
    }

    /**
     * When the featured-schools flag resource is false nothing happens and the carousel's
     * visibility is left unchanged; otherwise an empty featured list hides the carousel.
     */
    private void loadFeatured() {
        if (getResources().getBoolean(R.bool.ltg_property_featured_schools)) {
            if (SchoolsManager.getInstance().getFeaturedSchools().size() > 0) {
                featuredLayout.setVisibility(View.VISIBLE);
                featuredLayout.setSchools(SchoolsManager.getInstance().getFeaturedSchools());
            } else {
                featuredLayout.setVisibility(View.GONE);
            }
        }
    }

    private void initSearchBar() {
        initSearchBarBehavior();
        // Reads the full sorted school list off the main thread; onPostExecute runs on the main
        // thread and checks isAdded because the fragment may have been removed meanwhile.
        new AsyncTask<Void, Void, List<School>>() {
            @Override
            protected List<School> doInBackground(Void... params) {
                return School.table.addOrder(School.properties.list_display_name).getAll();
            }

            @Override
            protected void onPostExecute(List<School> schools) {
                super.onPostExecute(schools);
                if (isAdded()) {
                    initSuggestionsList(schools);
                }
            }
        }.execute();
    }

    /**
     * Fills the suggestion list and attaches a watcher that reruns the search on every edit. Fixed
     * featured schools are removed and reinserted at index 0, so each appears once, at the top,
     * ahead of the alphabetical rest. For example, fix [F] with schools [A, F, Z] gives [F, A, Z].
     */
    private void initSuggestionsList(List<School> schools) {
        if (getView() != null) {
            final ListView searchList = (ListView) getView().findViewById(R.id.search_list);
            final SchoolsSuggestionsAdapter adapter = new SchoolsSuggestionsAdapter();
            // Captured by the watcher below, so every later search reuses the fixed list read now.
            List<School> fix = SchoolsManager.getInstance().getFixedFeaturedSchools();
            schools.removeAll(fix);
            schools.addAll(0, fix);
            adapter.setSchools(schools);
            searchList.setAdapter(adapter);

            searchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Whitespace-only input counts as empty and restores the full list.
                    if (s.toString().trim().length() > 0) {
                        List<School> currentSchools;
                        String query;
                        ArrayList<School> schools = new ArrayList<>();
                        // Single quotes are doubled because the text is placed inside SQL string
                        // literals; O'Neil becomes O''Neil, so the literal does not end early.
                        s = s.toString().trim().replaceAll("'", "''");

                        // First tier: display names that start with the text, in display-name
                        // order.
                        query = "SELECT * FROM school WHERE list_display_name LIKE '" + s.toString() + "%'";
                        currentSchools = School.table.addOrder(School.properties.list_display_name).getByQuery(query, null);
                        schools.addAll(currentSchools);

                        // Second tier: display names containing the text anywhere but at the
                        // start; the NOT LIKE clause keeps first-tier rows from being added twice.
                        query = "SELECT * FROM school WHERE list_display_name LIKE '%" + s.toString() + "%' AND list_display_name NOT LIKE '" + s.toString() + "%'";
                        currentSchools = School.table.addOrder(School.properties.list_display_name).getByQuery(query, null);
                        schools.addAll(currentSchools);

                        // Third tier: schools matching only in name, tags or program, with any
                        // display-name match excluded, so these always follow every display-name
                        // match.
                        query = "SELECT * FROM school WHERE (name LIKE '%" + s.toString() + "%' OR tags LIKE '%" + s.toString() + "%' OR program LIKE '%" + s.toString() + "%') AND list_display_name NOT LIKE '%" + s.toString() + "%'";
                        currentSchools = School.table.addOrder(School.properties.list_display_name).getByQuery(query, null);
                        schools.addAll(currentSchools);
                        // As in the initial fill, fixed schools are taken out of the matches and
                        // placed first, even when they did not match the text.
                        schools.removeAll(fix);
                        schools.addAll(0, fix);
                        adapter.setSchools(schools);
                    } else {
                        // Reloads every school synchronously here instead of reusing the list
                        // loaded in the background.
                        List<School> schools = School.table.addOrder(School.properties.list_display_name).getAll();
                        schools.removeAll(fix);
                        schools.addAll(0, fix);
                        adapter.setSchools(schools);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    private void initSearchBarBehavior() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);

        // closeSearchBar and a suggestion click make the box non-focusable; a touch restores
        // focusability and returns false, so the normal touch handling still runs.
        searchBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchBox.setFocusable(true);
                searchBox.setFocusableInTouchMode(true);
                return false;
            }
        });
        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                // Gaining focus swaps the tab strip for the suggestion list. Losing it reverses
                // that, hides the bar and the keyboard, and re-notifies the adapter so the
                // add-school row rechecks the current text.
                if (getView() != null) {
                    if (hasFocus) {
                        getView().findViewById(R.id.search_list).setVisibility(View.VISIBLE);
                        getActivity().findViewById(R.id.tabs).setVisibility(View.GONE);
                    } else {
                        getView().findViewById(R.id.search_list).setVisibility(View.GONE);
                        searchBar.setVisibility(View.GONE);
                        getActivity().findViewById(R.id.tabs).setVisibility(View.VISIBLE);
                        // The adapter stays null until initSuggestionsList sets it after the
                        // background load finishes.
                        SchoolsSuggestionsAdapter adapter = (SchoolsSuggestionsAdapter) ((ListView) getView().findViewById(R.id.search_list)).getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        });

        // The back callback from LtgEditText closes the whole search bar.
        searchBox.setOnEditTextImeBackListener(new LtgEditText.EditTextImeBackListener() {
            @Override
            public void onImeBack(LtgEditText ctrl, String text) {
                closeSearchBar();
            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed; any other action returns false and keeps its
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    closeSearchBar();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Needs the view to exist: it loads the data, sets the adapter and attaches drag support, in
     * that order.
     */
    private void initSchoolsList() {
        if (getView() != null) {
            schoolsList = (RecyclerView) getView().findViewById(R.id.school_list);
            schoolsList.setLayoutManager(new LinearLayoutManager(getView().getContext(), LinearLayoutManager.VERTICAL, false));
            schoolsList.setHasFixedSize(true);
            // No notify here because the RecyclerView has no adapter yet; schools must also be
            // non-null before the adapter is first asked for item types.
            updateSchoolsList(false);
            SchoolsAdapter adapter = new SchoolsAdapter();
            schoolsList.setAdapter(adapter);

            // Drags pass through the callback into SchoolsAdapter.onItemMove, which persists the
            // new ranks.
            SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(adapter);
            ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(schoolsList);
        }
    }

    @Override
    public void onDestroy() {
        // Active rows are taken in the order the table returns them, and that order decides which
        // school fills each numbered attribute.
        List<UserSchool> userSchools = UserSchool.table.getBy(UserSchool.properties.is_active, true);
        String topSchoolsNames = "";
        // Slots beyond the active count are written with an empty value, so every numbered
        // attribute is overwritten on each destroy.
        for (int i = 0; i < MAX_SCHOOLS; i++) {
            UserSchool school = i < userSchools.size() ? userSchools.get(i) : null;
            if (school != null) {
                String schoolName = school.school.get().name.getValue();
                // Each name is prefixed with a separator; schools A and B give ", A, B", and
                // substring(2) below yields "A, B".
                topSchoolsNames += ", " + schoolName;
                new AnalyticsEvent("").setProfileAttribute("T.Schools " + (i + 1), schoolName);
            } else {
                new AnalyticsEvent("").setProfileAttribute("T.Schools " + (i + 1), "");
            }
        }
        // The summary, date attribute and tracking event are sent only when at least one active
        // school exists.
        if (!topSchoolsNames.isEmpty()) {
            new AnalyticsEvent("").setProfileAttribute("Top Schools", topSchoolsNames.substring(2))
                    .setProfileAttribute("SMD", new Date(), true);

            new AnalyticsEvent("Top Schools Picked").setProfileAttribute(userSchools.size());
            AppsFlyerLib.sendTrackingWithEvent(LtgApp.getInstance(), "Top Schools", "Done");
        }
        // Pushes queued analytics and any ranks saved while dragging, then updates the profile
        // progress.
        AnalyticsEvent.flush();
        UserSchool.table.flush();
        UserProfileProgress.getInstance().update();
        // The search box and top-school refresh are only touched if the view was ever created.
        if (searchBox != null) {
            searchBox.setFocusable(false);
            searchBox.clearFocus();
            SchoolsManager.getInstance().updateTopSchools();
        }
        super.onDestroy();
    }

    @Subscribe
    public void onFeaturedUpdated(SchoolsManager.FeaturedEvent event) {
        // The featured update wires the search panel and carousel and hides the loading overlay;
        // each arrival while resumed reruns initSearchBar.
        if (isAdded() && getView() != null) {
            initSearchBar();
            loadFeatured();
            getView().findViewById(com.EvmeVan.Prep4GRE.R.id.progress_layout).setVisibility(View.GONE);
        }
    }

    @Subscribe(sticky = true)
    public void onTopSchoolUpdated(SchoolsManager.TopSchoolsEvent event) {
        if (isAdded() && getView() != null) {
            // Takes the manager's list as the displayed order without calling updateSchoolsList,
            // so rounds is not recomputed here.
            schools = SchoolsManager.getInstance().getTopSchools();
            schoolsList.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * For a school not yet in rounds, picks the round of its first program with the earliest start
     * strictly after now. With rounds starting last month, in two weeks and in two months, the map
     * ends with the two-week round in either order, because a later round never replaces an
     * earlier one already chosen. Rounds with no date or an unparseable one are skipped, and if
     * none lie ahead no entry is made.
     */
    private void setLastRound(School school) {
        if (!rounds.containsKey(school.resource_uri.getValue())) {
            // get(0) expects at least one program; updateSchoolsList only passes schools whose
            // havePrograms flag is set.
            Program firstProgram = Program.table.getIds().getBy(school).get(0);
            List<ProgramRound> programRounds = ProgramRound.table.getBy(firstProgram);
            if (programRounds.size() > 0) {
                // Parsing is at day precision, so a round starting today parses to midnight, which
                // is not after now, and never counts as upcoming.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Date today = new Date();
                Date closestRoundDate = null;
                for (ProgramRound round : programRounds) {
                    String currentRoundDateString = round.start_date.getValue();
                    if (currentRoundDateString != null) {
                        try {
                            Date currentRoundDate = dateFormat.parse(currentRoundDateString);
                            if (currentRoundDate.after(today) && (closestRoundDate == null || currentRoundDate.before(closestRoundDate))) {
                                closestRoundDate = currentRoundDate;
                                rounds.put(school.resource_uri.getValue(), round);
                            }
                        } catch (Exception e) {
                            Log.e("ExamPrep", "can't parse round date: " + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds schools from every active UserSchool whose school has programs, in table order,
     * then fills rounds for each one; withNotify refreshes the list only once the RecyclerView
     * exists.
     */
    protected void updateSchoolsList(boolean withNotify) {
        rounds = new HashMap<>();
        List<UserSchool> userSchools = UserSchool.table.getAll();
        schools = new ArrayList<>();

        for (UserSchool userSchool : userSchools) {
            if (userSchool.is_active.getValue()) {
                School school = userSchool.school.get();
                if (school.havePrograms.getValue()) {
                    schools.add(userSchool.school.get());
                }
            }
        }
        for (School school : schools) {
            setLastRound(school);
        }
        if (withNotify && schoolsList != null) {
            schoolsList.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * One layout serves both the school row and the placeholder row; binding decides which part is
     * visible.
     */
    protected class SchoolsViewHolder extends RecyclerView.ViewHolder {
        TextView displayName;
        SimpleDraweeView buildingImage;
        TextView index;
        TextView title;
        View schoolView;
        View emptyView;


        public SchoolsViewHolder(View itemView) {
            super(itemView);
            displayName = (TextView) itemView.findViewById(R.id.display_name);
            buildingImage = (SimpleDraweeView) itemView.findViewById(R.id.building_image);
            // Shows a progress bar in the image view while the building image loads.
            buildingImage.getHierarchy().setProgressBarImage(new ProgressBarDrawable());
            index = (TextView) itemView.findViewById(R.id.index);
            title = (TextView) itemView.findViewById(com.stripe.android.R.id.title);
            schoolView = itemView.findViewById(R.id.school_item);
            emptyView = itemView.findViewById(R.id.school_placeholder_item);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder being removed or not yet laid out reports NO_POSITION, and its
                    // clicks are ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Positions past the school count are placeholder slots; tapping one focuses
                    // the search box, which through the focus listener shows the suggestion list.
                    if (schools.size() > getAdapterPosition()) {
                        School school = schools.get(getAdapterPosition());
                        AnalyticsEvent e = new AnalyticsEvent("School Click").set("School Info", school.name.getValue(), false);
                        e.increment("School Click - Info").send();
                        ((SchoolWorldActivity) getActivity()).openSchoolProfile(school, false, "Top Schools");
                    } else if (getView() != null) {
                        new AnalyticsEvent("School Search").set("Action", "Empty Space Clicks").send();
                        LtgEditText searchEditText = (LtgEditText) getView().findViewById(R.id.search_edittext);
                        searchEditText.setFocusable(true);
                        searchEditText.setFocusableInTouchMode(true);
                        searchEditText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        }
    }

    /**
     * Always presents ten slots over the fragment's schools list and handles the drag callbacks.
     */
    protected class SchoolsAdapter extends RecyclerView.Adapter<SchoolsViewHolder> implements ItemTouchHelperAdapter {
        public static final int SCHOOL_VIEW_TYPE = 0;
        public static final int EMPTY_VIEW_TYPE = 1;

        @Override
        public SchoolsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.school_list_view, parent, false);
            SchoolsViewHolder holder = new SchoolsViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(SchoolsViewHolder holder, int position) {
            if (getItemViewType(position) == SCHOOL_VIEW_TYPE) {
                holder.schoolView.setVisibility(View.VISIBLE);
                holder.emptyView.setVisibility(View.GONE);
                School school = schools.get(position);
                holder.displayName.setText(school.list_display_name.getStringValue());
                if (school.building_image.getValue() != null) {
                    holder.buildingImage.setImageURI(Uri.parse(school.building_image.getValue()));
                } else {
                    holder.buildingImage.setImageURI(null);
                }
                // Slots are numbered from one, matching the rank values written by onItemMove.
                holder.index.setText(String.valueOf(position + 1));
            } else {
                holder.schoolView.setVisibility(View.GONE);
                holder.emptyView.setVisibility(View.VISIBLE);
                holder.index.setText(String.valueOf(position + 1));
                // Placeholder text is looked up by its resource name
                try {
                    // At position 3 this reads the string field school_placholder_4, a static int
                    // passed to setText as a resource id. If the field is missing, the exception
                    // is swallowed and the title keeps whatever text the recycled holder had.
                    Field field = R.string.class.getField("school_placholder_" + (position + 1));
                    holder.title.setText(field.getInt(field));
                } catch (Exception e) {
                }
            }
        }


        @Override
        public int getItemCount() {
            // Same value as MAX_SCHOOLS: with more than ten schools only the first ten are shown,
            // and with fewer the remaining slots are placeholders.
            return 10;
        }

        @Override
        public int getItemViewType(int position) {
            // Empty slots get their own type so the touch callback can refuse to drag them.
            return schools.size() > position ? SCHOOL_VIEW_TYPE : EMPTY_VIEW_TYPE;
        }


        /**
         * Left empty; swiping is disabled in the callback, so a swipe never reaches this.
         */
        @Override
        public void onItemDismiss(int position) {
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // Both positions must fall within the real schools, so a row cannot be dropped onto a
            // placeholder slot.
            if (toPosition < schools.size() && fromPosition < schools.size() && toPosition >= 0 && fromPosition >= 0) {
                // Every row touched by one move gets the same timestamp and the device id.
                String date = Util.getUtcDate();
                UserSchool userSchool;
                // Ranks are one-based positions. Moving down from index 1 to 3 gives the moved
                // school rank 4 and the schools at 2 and 3 ranks 2 and 3, one place up. Moving up
                // from 3 to 1 gives the moved school rank 2 and the schools at 2 and 1 ranks 4 and
                // 3, one place down.
                if (toPosition > fromPosition) {
                    for (int i = fromPosition; i <= toPosition; i++) {
                        // Each listed school is expected to have a matching UserSchool row; get(0)
                        // takes the first match.
                        userSchool = UserSchool.table.getBy((DbElement) schools.get(i)).get(0);
                        if (i == fromPosition) {
                            userSchool.rank.set(toPosition + 1);
                        } else {
                            userSchool.rank.set(i);
                        }
                        userSchool.client_creation_date.set(date);
                        userSchool.device_uuid.set(LtgApp.ANDROID_UID);
                        UserSchool.table.save(userSchool);
                    }
                } else {
                    for (int i = fromPosition; i >= toPosition; i--) {
                        userSchool = UserSchool.table.getBy((DbElement) schools.get(i)).get(0);
                        if (i == fromPosition) {
                            userSchool.rank.set(toPosition + 1);
                        } else {
                            userSchool.rank.set(i + 2);
                        }
                        userSchool.client_creation_date.set(date);
                        userSchool.device_uuid.set(LtgApp.ANDROID_UID);
                        UserSchool.table.save(userSchool);
                    }
                }
                // The in-memory list only swaps the two end positions; for adjacent positions,
                // such as 1 to 2, this matches the ranks written above.
                School temp = schools.get(fromPosition);
                schools.set(fromPosition, schools.get(toPosition));
                schools.set(toPosition, temp);
                notifyItemMoved(fromPosition, toPosition);
            }
        }

        @Override
        public void onItemFinished(int position) {
            // Runs when a drag ends; the full refresh renumbers every visible slot, and any
            // exception from the refresh or the scroll is ignored.
            try {
                notifyDataSetChanged();
                schoolsList.smoothScrollToPosition(position);
            } catch (Exception e1) {
            }
        }

    }

    /**
     * Links ItemTouchHelper to the adapter: a long press starts a drag in any direction, and
     * swiping is off.
     */
    public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {


        private final ItemTouchHelperAdapter mAdapter;

        public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // View type 1 is EMPTY_VIEW_TYPE, so placeholder slots get no movement flags and
            // cannot be dragged.
            return viewHolder.getItemViewType() == 1 ? 0 : makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                    ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Always reports the move as done; onItemMove itself ignores positions outside the
            // school list.
            mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Called once the drag ends, which is when the list gets its full refresh.
            mAdapter.onItemFinished(viewHolder.getAdapterPosition());
        }
    }

    /**
     * Lists search results plus one trailing row for requesting a school that is not listed.
     */
    public class SchoolsSuggestionsAdapter extends BaseAdapter {
        /**
         * Starts empty so getCount works before setSchools is first called.
         */
        private List<School> schools = new ArrayList<>();
        /**
         * A single view reused for the trailing row; its state is refreshed on every
         * notifyDataSetChanged.
         */
        private View addSchoolView;

        public void setSchools(List<School> schools) {
            // Keeps the caller's list itself rather than a copy, so clear below empties that same
            // list.
            this.schools = schools;
            notifyDataSetChanged();
        }

        public void clear() {
            this.schools.clear();
            notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if (addSchoolView != null) {
                checkIfCanSendSchool();
            }
        }

        @Override
        public int getCount() {
            // The extra row is the add-school entry, so even an empty result shows one row.
            return schools.size() + 1;
        }

        @Override
        public School getItem(int position) {
            // The trailing row has no school and returns null.
            return position < schools.size() ? schools.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // The last position is the add-school row, inflated once and reused afterwards.
            if (position == schools.size()) {
                if (addSchoolView == null) {
                    addSchoolView = LayoutInflater.from(parent.getContext()).inflate(R.layout.school_search_list_item, parent, false);
                    checkIfCanSendSchool();
                }
                view = addSchoolView;
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.school_search_list_item, parent, false);
                final School school = schools.get(position);
                ((TextView) view.findViewById(R.id.school_name)).setText(school.list_display_name.getValue());
                SimpleDraweeView logoImage = (SimpleDraweeView) view.findViewById(R.id.school_logo);
                if (school.logo.getValue() != null) {
                    logoImage.setImageURI(Uri.parse(school.logo.getValue()));
                } else {
                    logoImage.setImageURI(null);
                }

                // Non-featured rows get a white background; featured rows keep the layout's
                // background and show the featured label.
                if (school.is_featured.getValue()) {
                    view.findViewById(R.id.featured_title).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.featured_title).setVisibility(View.GONE);
                    view.setBackgroundColor(Color.WHITE);
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening the profile and dropping focus closes the search panel through
                        // the focus listener.
                        if (isAdded()) {
                            ((SchoolWorldActivity) getActivity()).openSchoolProfile(school, false, "Search school");
                            searchBox.setFocusable(false);
                            searchBox.clearFocus();
                        }
                    }
                });
            }
            return view;
        }

        /**
         * Enables the add-school row only when the trimmed search text has at least three
         * characters. "ab " trims to "ab" and leaves the row dimmed with no click handler, while
         * "abc" makes it fully opaque and clickable. The confirmation section is hidden again on
         * every check.
         */
        private void checkIfCanSendSchool() {
            final View schoolAddedSection = addSchoolView.findViewById(R.id.added_school_section);
            schoolAddedSection.setVisibility(View.GONE);
            View schoolSection = addSchoolView.findViewById(R.id.school_section);

            TextView title = (TextView) schoolSection.findViewById(R.id.school_name);
            ImageView image = (ImageView) schoolSection.findViewById(R.id.school_logo);
            String newSchoolName = searchBox.getText().toString().trim();
            if (newSchoolName.length() >= 3) {
                title.setAlpha(1.0f);
                image.setColorFilter(Color.parseColor("#00000000"));
                addSchoolView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Queues the request, then reveals the confirmation section.
                        sendToAddNewSchool();
                        Util.showView(schoolAddedSection);
                    }
                });
            } else {
                title.setAlpha(0.5f);
                image.setColorFilter(Color.parseColor("#aaaaaaaa"));
                addSchoolView.setOnClickListener(null);
            }
        }

        /**
         * Builds a request from the current search text and the stored user, adds it as an Email
         * record and flushes the Email table. The sender address is derived from the user's first
         * and last name, lowercased.
         */
        private void sendToAddNewSchool() {
            String newSchoolName = searchBox.getText().toString().trim();
            User user = User.singleton.get();
            String from = (user.first_name.getValue() + "." + user.last_name.getValue() + "@exam-prep.example").toLowerCase(Locale.ENGLISH);
            String to = "info@exam-prep.example";
            String subject = "Adding new school";
            String html = "Need to add the school: " + newSchoolName;
            html += "<br>Sender email: " + user.email.getValue();
            html += "<br>User name: " + user.first_name.getValue() + " " + user.last_name.getValue();
            html += "<br>Test name: " + getResources().getString(R.string.test_name);
            Email email = new Email();
            email.from_email.set(from);
            email.to_email.set(to);
            email.subject.set(subject);
            email.html.set(html);
            Email.table.add(email);
            Email.table.flush();
            // Records the request both as an action value and as an incremented counter.
            new AnalyticsEvent("School Search").set("Action", "Add New", false)
                    .increment("School Search - Add New  School").send();
        }
    }
}
