/*
 * Builds the side navigation menu for a signed-in user: a header with photo, name, target score,
 * test date, profile progress and two school tiles, and a RecyclerView of menu entries that each
 * open a screen and send an analytics event. onViewCreated wires the header clicks and creates the
 * adapter, but only when a user record exists. Each onResume waits one second, then rebuilds the
 * entry list so badge counts are current and refreshes the header from the user record and local
 * tables. The entry list lives in the hamburgerItemList field, which the inner adapter reads
 * directly, so replacing it and calling notifyDataSetChanged is how the list updates.
 */
package com.EvmeVan.ui.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.content.QuestionOfTheDay;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.BookmarkedFlashcard;
import com.EvmeVan.db.user.BookmarkedQuestion;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserCategoryInfo;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.ui.studyreminders.StudyRemindersActivity;
import com.EvmeVan.ui.bookmarkedflashcards.BookmarkedFlashcardsActivity;
import com.EvmeVan.ui.bookmarkedquestions.BookmarkedQuestionsActivity;
import com.EvmeVan.ui.flatpages.RateUsActivity;
import com.EvmeVan.ui.flatpages.ShareUsActivity;
import com.EvmeVan.ui.questionoftheday.QuestionOfTheDayListActivity;
import com.EvmeVan.ui.recommendationtool.SchoolMatcherStartActivity;
import com.EvmeVan.ui.schools.TopSchoolsActivity;
import com.EvmeVan.ui.touchdown.TouchDownActivity;
import com.EvmeVan.ui.tutors.TutorListActivity;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.LtgUtilities;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class HamburgerMenuFragment extends Fragment {
    /**
     * Replaced with a new list on every rebuild rather than edited in place; the adapter reads
     * this field on each count and bind, so it must be reassigned before notifyDataSetChanged is
     * called.
     */
    private ArrayList<HamburgerListItem> hamburgerItemList;
    private HamburgerListAdapter listAdapter;
    private RecyclerView hamburgerList;
    private SimpleDraweeView profileImage;
    /**
     * Dismissed in onDestroy when showing, so a visible dialog is not left on a window after the
     * fragment is destroyed.
     */
    ProgressDialog progressDialog;

    private TextView userNameTv;

    /**
     * Shared by the four header areas; it branches on the clicked view's id, so any new header
     * area needs both a branch here and a setOnClickListener call in onViewCreated.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.top_schools_layout) {
                Intent intent = new Intent(getActivity(), TopSchoolsActivity.class);
                startActivity(intent);
                new AnalyticsEvent("Hamburger Menu").set("Button Type", "Top Schools", false).send();
            }
            else if(v.getId() == R.id.school_matcher_layout) {
                Intent intent = new Intent(getActivity(), SchoolMatcherStartActivity.class);
                startActivity(intent);
                new AnalyticsEvent("Hamburger Menu").set("Button Type", "School Matcher", false).send();
            }
            else if(v.getId() == R.id.progress_layout) {
                // Needs the fragment's view to exist, since the dialog is created around the
                // profile progress bar found in it, and each tap toggles that dialog's visibility.
                ProfileProgressDialog.newInstance(getView().findViewById(R.id.profile_progress)).toggleVisibility();
                new AnalyticsEvent("Hamburger Menu").set("Button Type", "Profile Bar", false).send();
            }
            else if(v.getId() == R.id.profile_layout) {
                startActivity(new Intent(getActivity(), ProfileActivity.class));
                new AnalyticsEvent("Hamburger Menu").set("Button Type", "Profile", false).send();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_hamburger_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Everything below is skipped when there is no user, which leaves listAdapter,
        // profileImage and userNameTv null; onResume and initUserName check for that before using
        // them.
        User user = User.singleton.get();

        if(user != null) {
            profileImage =  (SimpleDraweeView)view.findViewById(R.id.hamburger_user_photo);

            view.findViewById(R.id.profile_layout).setOnClickListener(onClickListener);

            userNameTv = (TextView)view.findViewById(R.id.user_name);
            // Called as soon as userNameTv is assigned, because initUserName does nothing while
            // that field is null.
            initUserName();
            view.findViewById(R.id.top_schools_layout).setOnClickListener(onClickListener);
            view.findViewById(R.id.progress_layout).setOnClickListener(onClickListener);
            view.findViewById(R.id.school_matcher_layout).setOnClickListener(onClickListener);

            // Resource booleans switch header tiles off per build; a hidden tile keeps its click
            // listener but cannot be tapped.
            if(!getResources().getBoolean(R.bool.ltg_property_top_schools))
                view.findViewById(R.id.top_schools_layout).setVisibility(View.GONE);

            if(!getResources().getBoolean(R.bool.ltg_property_school_matcher))
                view.findViewById(R.id.school_matcher_layout).setVisibility(View.GONE);

            if(!getResources().getBoolean(R.bool.ltg_property_top_schools))
                view.findViewById(R.id.progress_layout).setVisibility(View.GONE);

            hamburgerList = (RecyclerView) view.findViewById(R.id.option_list);
            hamburgerList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            // The adapter is created with a null item listener, so a row tap runs only the entry's
            // own click listener and the selection update.
            listAdapter = new HamburgerListAdapter(null);
            hamburgerList.setAdapter(listAdapter);
            // Fills the list right away so the menu is populated before the delayed refresh in
            // onResume runs.
            initHamburgerItemList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The Handler is created on the main thread here, so the refresh runs on that thread one
        // second after resume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // The fragment may have been detached or its view destroyed during the delay;
                // without this check getView() and getResources() below could fail.
                if (!isAdded() || getView() == null) {
                    return;
                }

                // listAdapter is null when onViewCreated found no user, and initHamburgerItemList
                // calls notifyDataSetChanged on it, so the rebuild is skipped in that case.
                if (listAdapter != null) {
                    initHamburgerItemList();
                }
                initTopSchool();
                initSchoolMatcher();
                User user = User.singleton.get();
                if(user == null) {
                    return;
                }
                if(profileImage != null && user.avatar != null && !TextUtils.isEmpty(user.avatar.getValue())) {
                    profileImage.setImageURI(Uri.parse(user.avatar.getValue()));
                }

                TextView userDesiredScoreTv = (TextView) getView().findViewById(R.id.user_desired_score);
                String desiredScore;
                // Without score categories the single target score is shown; with them each
                // category adds its title's first letter, two spaces, its target score and a
                // space, so categories titled Verbal with 160 and Quant with 165 give "V  160 Q
                // 165 ".
                if(!getResources().getBoolean(R.bool.ltg_property_score_categories)) {
                    desiredScore = user.target_test_score.getValue().toString();
                } else {
                    StringBuilder score = new StringBuilder();
                    for(UserCategoryInfo categoryInfo : UserCategoryInfo.table.getAll()) {
                        score.append(categoryInfo.category.get().title.getValue().charAt(0));
                        score.append("  ");
                        score.append(categoryInfo.target_score.getValue());
                        score.append(" ");
                    }
                    desiredScore = score.toString();
                }
                userDesiredScoreTv.setText(desiredScore);

                TextView userTestDateTv = (TextView) getView().findViewById(R.id.user_test_date);
                String testDate = user.test_date.getValue();
                userTestDateTv.setText(formatTestDate(testDate));

                // Repeated on each resume so edits made on the profile screen show when the user
                // comes back.
                initUserName();
                initProfileProgressBar();
            }
        }, 1000);
    }

    /**
     * Takes a stored timestamp shaped like yyyy-MM-ddTHH:mm:ss plus five trailing characters. It
     * drops those five, turns the T into a space, parses the result and formats it as a month
     * name, day and year in the app's language. Null input and unparseable text both give an empty
     * string; the parse error is logged.
     */
    public static String formatTestDate(String date) {
        if (date == null) {
            return "";
        }
        // The input must have at least five characters, because substring is given length minus
        // five as its end index.
        String newDate = date.substring(0, date.length() - 5).replace("T", " ");

        Locale locale = null;
        // The locale follows the language chosen in the app, not the device, so month names match
        // the rest of the UI.
        switch (UserInfo.getInstance().getLanguage()) {
            case ENGLISH:
                locale = Locale.ENGLISH;
                break;
            case TRADITIONAL_CHINESE:
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            case SIMPLIFIED_CHINESE:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
        }
        SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        SimpleDateFormat dateFormatView = new SimpleDateFormat("MMM dd, yyyy", locale);

        try {
            return dateFormatView.format(dbDateFormat.parse(newDate));
        } catch (ParseException e) {
            Log.e("MTN", e.getMessage(), e);
            return "";
        }
    }
    /**
     * Public entry point for other code to show or hide the school matcher popup next to its
     * header tile; it works only after the view has been created.
     */
    public void showSchoolMatcherPopup() {
        SchoolMatcherPopup.newInstance(getView().findViewById(R.id.school_matcher_layout), getActivity()).toggleVisibility();
    }

    /**
     * The progress value is used both as the bar's level and in the label, so a progress of 40
     * fills the bar to 40 and shows the profile progress text followed by " 40%".
     */
    private void initProfileProgressBar(){
        if (!isAdded() || getView() == null) {
            return;
        }
        UserProfileProgress userProfileProgress = UserProfileProgress.getInstance();
        int progress = userProfileProgress.getProgress();
        ((ProgressBar)getView().findViewById(R.id.profile_progress)).setProgress(progress);
        ((TextView)getView().findViewById(R.id.profile_progress_text)).setText(getString(R.string.profile_progress) + " " + progress + "%");
    }

    /**
     * Reads the current user on each call and dereferences it without a check, so it is only
     * called after onViewCreated has found a user, which is also when userNameTv is set.
     */
    private void initUserName(){
        if(userNameTv != null) {
            User user = User.singleton.get();

            String firstName = user.first_name.getValue();
            String lastName = user.last_name.getValue();
            userNameTv.setText(LtgUtilities.capitalize(firstName) + " " + LtgUtilities.capitalize(lastName));
        }
    }

    /**
     * Shows the logo of the first active user school, found by the is_active field. If that school
     * or its logo is missing, the image is cleared; if no school is active, the add icon invites
     * the user to pick one.
     */
    private void initTopSchool() {
        if(getView() == null) {
            return;
        }
        SimpleDraweeView topSchoolLogo = (SimpleDraweeView)getView().findViewById(R.id.top_school_img);
        ArrayList<UserSchool> userSchools = UserSchool.table.getBy(UserSchool.table.getFields().is_active, true);

        if (userSchools != null && userSchools.size() > 0) {
            UserSchool userSchool = userSchools.get(0);
            School school = userSchool.school.get();
            String imageUrl = null;
            if (school != null) {
                imageUrl = school.logo.getValue();
            }
            if(imageUrl != null && !imageUrl.isEmpty()) {
                topSchoolLogo.setImageURI(Uri.parse(imageUrl));
            }
            else {
                topSchoolLogo.setImageURI(null);
            }
        } else {
            topSchoolLogo.setImageResource(R.drawable.rectool_icon_add);
        }
    }

    /**
     * Shows three states for the school matcher tile: the recommended school's logo, a
     * not-completed icon when the matcher was started but no school is recommended, or the add
     * icon when it was never started. A recommended school with an empty logo leaves the current
     * image as it is.
     */
    private void initSchoolMatcher() {
        if(getView() == null) {
            return;
        }
        SimpleDraweeView schoolMatcherLogo = (SimpleDraweeView)getView().findViewById(R.id.school_matcher_img);

        User user = User.singleton.get();
        if(user == null) {
            return;
        }
        School school = user.recommended_school.get();
        if(school != null) {
            String imageUrl = school.logo.getValue();
            if(imageUrl != null && !imageUrl.isEmpty()) {
                schoolMatcherLogo.setImageURI(Uri.parse(imageUrl));
            }
        } else {
            UserProfileProgress userProfileProgress = UserProfileProgress.getInstance();
            if(userProfileProgress.isStartedSchoolMatcher()) {
                schoolMatcherLogo.setImageResource(R.drawable.ic_school_not_completed);
            } else {
                schoolMatcherLogo.setImageResource(R.drawable.rectool_icon_add);
            }
        }
    }

    /**
     * Order of additions is the order on screen. The consulting entry is added only for the two
     * Chinese languages, so later positions shift by one between languages. Badges are computed
     * now, which is why this runs again on each resume.
     */
    private void initHamburgerItemList(){
        hamburgerItemList = new ArrayList<>();
        hamburgerItemList.add(createQuestionOfTheDayItem());
        hamburgerItemList.add(createTutorItem());
        hamburgerItemList.add(createShareUsItem());
        hamburgerItemList.add(createRateUsItem());
        if (UserInfo.getInstance().getLanguage() == User.Language.SIMPLIFIED_CHINESE
                || UserInfo.getInstance().getLanguage() == User.Language.TRADITIONAL_CHINESE) {
            hamburgerItemList.add(createMbaConsultingItem());
        }
        hamburgerItemList.add(createBookmarkedQuestionsItem());
        hamburgerItemList.add(createBookmarkedFlashcardsItem());
        hamburgerItemList.add(createNotificationsItem());
        hamburgerItemList.add(createSettingsItem());

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Builds an entry with no badge that opens the tutor list and logs the tap; the other plain
     * create methods follow the same pattern with their own screen and event name.
     */
    private HamburgerListItem createTutorItem() {
        HamburgerListItem item = new HamburgerListItem(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_tutor, null), R.string.tutor, null);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TutorListActivity.class);
                startActivity(intent);
                new AnalyticsEvent("Hamburger Menu").set("Button Type", "Tutor", false).send();
            }
        });
        return item;
    }

    private HamburgerListItem createNotificationsItem() {
        HamburgerListItem item = new HamburgerListItem(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_notifications, null), R.string.notifications_activity, null);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), StudyRemindersActivity.class);
                startActivity(intent);
                new AnalyticsEvent("Hamburger Menu").set("Button Type", "Notification", false).send();
            }
        });
        return item;
    }

    /**
     * The badge is the bookmark count, or null when there are none, so no number shows. The click
     * branch reads the same captured value, so it reflects the count at the last rebuild: with
     * zero it shows an alert instead of opening an empty list.
     */
    private HamburgerListItem createBookmarkedQuestionsItem() {
        int num = BookmarkedQuestion.table.getSize();
        final String numBookmarks;
        if (num == 0) {
            numBookmarks = null;
        } else {
            numBookmarks = String.valueOf(num);
        }

        HamburgerListItem item = new HamburgerListItem(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_hamburger_bookmark, null), R.string.bookmarked_questions, numBookmarks);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(numBookmarks != null) {
                    Intent intent = new Intent(getActivity(), BookmarkedQuestionsActivity.class);
                    startActivity(intent);
                } else {
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.no_bookmark_questions).setNegativeButton(R.string.choice_ok, null).show();
                }
                new AnalyticsEvent("Hamburger Menu").set("Button Type", "Bookmarked Questions", false).send();
            }
        });
        return item;
    }

    /**
     * Same badge and click rules as the bookmarked questions entry, applied to bookmarked
     * flashcards and their own alert text.
     */
    private HamburgerListItem createBookmarkedFlashcardsItem() {
        int num = BookmarkedFlashcard.table.getSize();
        final String numBookmarks;
        if (num == 0) {
            numBookmarks = null;
        } else {
            numBookmarks = String.valueOf(num);
        }

        HamburgerListItem item = new HamburgerListItem(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_hamburger_bookmark, null), R.string.bookmarked_flashcards, numBookmarks);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(numBookmarks != null) {
                    Intent intent = new Intent(getActivity(), BookmarkedFlashcardsActivity.class);
                    startActivity(intent);
                } else {
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.no_bookmark_flashcards).setNegativeButton(R.string.choice_ok, null).show();
                }
                new AnalyticsEvent("Hamburger Menu").set("Button Type", "Bookmarked Flashcards", false).send();
            }
        });
        return item;
    }

    private HamburgerListItem createMbaConsultingItem() {
        HamburgerListItem item = new HamburgerListItem(ResourcesCompat.getDrawable(getResources(), R.drawable.mba, null), R.string.touchdown, null);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TouchDownActivity.class);
                startActivity(intent);
                new AnalyticsEvent("Hamburger Menu").set("Button Type", "Touchdown", false).send();
            }
        });
        return item;
    }

    private HamburgerListItem createRateUsItem() {
        // The entry labelled as unlocking extra content opens RateUsActivity, and its analytics
        // event uses the unlock label, not the activity name.
        HamburgerListItem item = new HamburgerListItem(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_unlock, null), R.string.unlock_extra_content, null);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RateUsActivity.class);
                startActivity(intent);
                new AnalyticsEvent("Hamburger Menu").set("Button Type", "Unlock Extra Content", false).send();
            }
        });
        return item;
    }

    /**
     * Counts available questions of the day that the user has not solved from the
     * question-of-the-day source, so a question solved elsewhere still counts as open here.
     */
    private HamburgerListItem createQuestionOfTheDayItem() {
        ArrayList<QuestionOfTheDay> questionOfTheDays = QuestionOfTheDay.table.getAvailableQuestions();
        int numToSolved = 0;
        for(QuestionOfTheDay questionOfTheDay : questionOfTheDays) {
            if(!UserProgress.getInstance().isSolved(questionOfTheDay.question.getValue().toString(), Attempt.AttemptSourceType.QuestionOfTheDay)) {
                numToSolved++;
            }
        }
        final String badge;
        // Above 100 the badge is capped at "100+"; exactly 100 still shows "100". Zero gives null
        // so no badge is shown, and for example 3 open questions show "3".
        if (numToSolved > 100) {
            badge = "100+";
        } else if (numToSolved == 0) {
            badge = null;
        } else {
            badge = String.valueOf(numToSolved);
        }

        HamburgerListItem item = new HamburgerListItem(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_qotd, null), R.string.question_of_the_day, badge);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), QuestionOfTheDayListActivity.class);
                startActivity(intent);
                new AnalyticsEvent("Hamburger Menu").set("Button Type", "QOD", false).send();
            }
        });
        return item;
    }

    private HamburgerListItem createShareUsItem() {
        HamburgerListItem item = new HamburgerListItem(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_share, null), R.string.share_only, null);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ShareUsActivity.class);
                startActivity(intent);
                new AnalyticsEvent("Hamburger Menu").set("Button Type", "Share Us", false).send();
            }
        });
        return item;
    }

    private HamburgerListItem createSettingsItem() {
        HamburgerListItem item = new HamburgerListItem(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_settings, null), R.string.action_settings, null);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // Started from the host activity, so the result with REQUEST_SETTINGS_ACTIVITY goes
                // to that activity's onActivityResult, not to this fragment.
                getActivity().startActivityForResult(intent, DashboardActivity.REQUEST_SETTINGS_ACTIVITY);
                new AnalyticsEvent("Hamburger Menu").set("Button Type", "Settings", false).send();
            }
        });
        return item;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * An inner class because its constructor reads the title through the fragment's
     * getResources(), so items can only be built while the fragment is attached.
     */
    public class HamburgerListItem{
        private View.OnClickListener onClickListener;

        public boolean isEnabled = true;
        public Drawable icon;
        public String title;
        public String subTitle;

        /**
         * The title string is resolved once here, so a language change shows only after the list
         * is rebuilt.
         */
        public HamburgerListItem(Drawable icon, int titleId, String subTitle){
            this.icon = icon;
            this.title = getResources().getString(titleId);
            this.subTitle = subTitle;
        }

        public void setEnabled(boolean isEnabled){
            this.isEnabled = isEnabled;
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        /**
         * Runs the stored click listener directly; it fails if setOnClickListener was never
         * called, and every create method sets one.
         */
        public void select(View view){
            onClickListener.onClick(view);
        }
    }

    /**
     * Called with the adapter position of a tapped row, before the entry's own listener runs.
     */
    interface OnHamburgerItemListener {
        void onItemClicked(int position);
    }

    public class HamburgerListAdapter extends RecyclerView.Adapter<HamburgerListAdapter.HamburgerViewHolder> {

        /**
         * Position of the row drawn as selected; it starts at the first row and changes only when
         * a row is tapped.
         */
        private int selectedLocation = 0;

        private OnHamburgerItemListener hamburgerItemListener;

        public HamburgerListAdapter(OnHamburgerItemListener hamburgerItemListener) {
            this.hamburgerItemListener = hamburgerItemListener;
        }

        @Override
        public HamburgerViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
            return new HamburgerViewHolder(LayoutInflater.from(getActivity())
                    .inflate(R.layout.component_hamburger_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(HamburgerViewHolder holder, int position) {
            // Holders are recycled across positions, so the listener is reassigned on every bind;
            // otherwise a reused row would run the previous entry's action.
            holder.setOnClickListener(getItem(position).onClickListener);
            holder.icon.setImageDrawable(getItem(position).icon);
            holder.title.setText(getItem(position).title);
            holder.subTitle.setText(getItem(position).subTitle);
            // Compares each bound position with the stored selection, so after a full rebind
            // exactly one row shows the selected state.
            holder.itemView.setSelected(position == selectedLocation);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are the positions themselves, so an id changes whenever entries before it
            // are added or removed.
            return position;
        }

        @Override
        public int getItemCount() {
            // Zero rows before the first rebuild, since the adapter is attached before the list
            // field is set.
            return hamburgerItemList == null? 0: hamburgerItemList.size();
        }

        public HamburgerListItem getItem(int position) {
            return hamburgerItemList.get(position);
        }

        /**
         * Holds one row's views and the click listener of the entry currently bound to it.
         */
        class HamburgerViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView title;
            TextView subTitle;
            View.OnClickListener onClickListener;

            public HamburgerViewHolder(View itemView) {
                super(itemView);
                this.icon = (ImageView) itemView.findViewById(R.id.icon);
                this.title = (TextView) itemView.findViewById(R.id.title);
                this.subTitle = (TextView) itemView.findViewById(R.id.sub_title);
                // A tap notifies the adapter's listener, runs the entry's action, records the
                // tapped position and rebinds all rows so the selected state moves to it.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (hamburgerItemListener != null) {
                            hamburgerItemListener.onItemClicked(getAdapterPosition());
                        }
                        if (onClickListener != null)
                            onClickListener.onClick(v);
                        selectedLocation = getAdapterPosition();
                        // A full rebind is used because the previously selected row must also be
                        // redrawn to clear its selected state.
                        notifyDataSetChanged();
                    }
                });
            }

            public void setOnClickListener(View.OnClickListener onClickListener) {
                this.onClickListener = onClickListener;
            }
        }
    }
}
