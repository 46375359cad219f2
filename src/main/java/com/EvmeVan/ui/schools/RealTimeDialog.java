/*
 * A full-screen dialog fragment that lists the schools passed in its arguments, grouped by name
 * into entries that each offer selectable programs. The user can pick up to a limit, and submit
 * adds each picked school to the top-schools list, passing consent text built from the selection.
 * newInstance packs schools, limit and source into the arguments, and onViewCreated reads them
 * back and builds the adapter. The adapter's grouped items and selection state drive the header
 * text, the consent row, the submit button and the analytics sent on dismissal. The boolean tweak
 * "atm_close" decides both whether the dialog can be cancelled and whether the close button shows.
 */
package com.EvmeVan.ui.schools;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.schools.RealTimeSchoolsViewHolder.DataItem;
import com.EvmeVan.ui.schools.RealTimeSchoolsViewHolder.ProgramDataItem;
import com.EvmeVan.ui.view.FeedbackDialog;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealTimeDialog extends DialogFragment {

    private static final String SCHOOL_ARGUMENT = "school_arg";
    private static final String SOURCE_ARGUMENT = "source_arg";
    private static final String MAX_SELECTION_ARGUMENT = "max_selection_arg";

    private SchoolsAdapter adapter;
    private ArrayList<School> schools;
    private int maxSelection;
    protected RecyclerView schoolsList;
    protected View rootView, closeButton;
    protected TextView title, text;
    protected Button submit;
    protected String source;
    private String schoolsString;
    /**
     * Tweak values come from MixpanelAPI with these defaults; closeTweak is true unless
     * overridden.
     */
    private Tweak<String> concentText = MixpanelAPI.stringTweak("atm_consent", LtgApp.getInstance().getString(R.string.sm_q26_consent_button));
    private Tweak<Boolean> closeTweak = MixpanelAPI.booleanTweak("atm_close", true);

    /**
     * Values travel in the arguments Bundle rather than fields, so they survive re-creation of the
     * fragment and are read back in onViewCreated.
     */
    public static RealTimeDialog newInstance(ArrayList<School> schools, int maxSelection, String source) {
        RealTimeDialog dialog = new RealTimeDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(SCHOOL_ARGUMENT, schools);
        bundle.putString(SOURCE_ARGUMENT, source);
        bundle.putInt(MAX_SELECTION_ARGUMENT, maxSelection);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(closeTweak.get());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_fragment_real_time, container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The schools list must be present, because the adapter's constructor iterates it.
        schools = getArguments().getParcelableArrayList(SCHOOL_ARGUMENT);
        source = getArguments().getString(SOURCE_ARGUMENT);
        maxSelection = getArguments().getInt(MAX_SELECTION_ARGUMENT);

        new AnalyticsEvent("AutoLead View")
                .set("Source", source)
                .send();

        // Stored as soon as the view is built, before the user acts, so they mark that the dialog
        // was shown.
        LocalStorage.getInstance().set("real_time_added", true);
        LocalStorage.getInstance().set("real_time_added_date", System.currentTimeMillis());
        SchoolsManager.getInstance().updateRealTimeUpdated();

        schoolsList.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new SchoolsAdapter();
        schoolsList.setAdapter(adapter);

        // One entry with one program names that school, already selected; one entry with several
        // programs uses the one-school text; otherwise the count is shown. For example, with 5
        // entries and maxSelection 3 the text says 3, and with maxSelection 8 it says 5.
        if (adapter.isPreSelected()) {
            text.setText(getString(R.string.real_time_dialog_title_pre_selected, adapter.items.get(0).name));
        } else if (adapter.items.size() == 1) {
            text.setText(R.string.real_time_dialog_title_one_school);
        } else {
            text.setText(getString(R.string.real_time_dialog_text, adapter.availableSelection()));
        }

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AnalyticsEvent("AutoLead")
                        .set("Source", source)
                        .send();
                List<School> selectedSchools = ((SchoolsAdapter) schoolsList.getAdapter()).getSelectedSchools();
                for (School school : selectedSchools) {
                    // The consent text is rebuilt from the current selection for each school, so
                    // every school gets the same string.
                    SchoolsManager.getInstance().addTopSchool(school, adapter.getConsentString());
                    new AnalyticsEvent("Add School to Top")
                            .set("Source", "RTmatch", false)
                            .set("School name", school.name.getValue())
                            .setProfileAttribute("AutoLead " + school.id.getValue(), school.name.getValue())
                            .send();
                }
                dismiss();
            }
        });

        // When the tweak is false the close button keeps its layout visibility and gets no
        // listener.
        if (closeTweak.get()) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing first makes onDismiss report zero selected and gives the feedback
                    // dialog no title or subtitle.
                    adapter.clearAll();
                    dismiss();
                }
            });
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestWindowFeature must run before content is set, so it is done here on the newly
        // made dialog. Full-screen, no dimming and a transparent background leave the look to the
        // layout.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(closeTweak.get());
        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * Runs on every dismissal, whether by submit, close or cancel, and the feedback dialog and
     * summary event follow. A dismissal by the framework tearing the screen down, as on a rotation,
     * arrives once the fragment is detached, and nothing follows it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!isAdded()) return;
        showFeedbackDialog();
        // "MR" counts the schools passed in, not the grouped entries shown.
        new AnalyticsEvent("AutoLead")
                .set("Selected", adapter.getSelectedSchoolsIds().size())
                .set("PL", maxSelection)
                .set("MR", schools.size())
                .set("Source", source)
                .send();
        new AnalyticsEvent("").setProfileAttribute("Eddy PL", maxSelection);
    }

    private void showFeedbackDialog() {
        FeedbackDialog.FeedbackDataItem dataItem = new FeedbackDialog.FeedbackDataItem(new FeedbackDialog.OnSubmitListener() {
            @Override
            public void onSubmit(String feedback, float rating) {
                new AnalyticsEvent("")
                        .setProfileAttribute("AutoLead_Comment", feedback);
                new AnalyticsEvent("AutoLead").set("Stars", rating).send();
            }

            @Override
            public void onExit() {

            }
        });
        // Only a dialog that ended with a selection gets a title and subtitle; otherwise both are
        // null.
        if (adapter.getSelectedSchoolsIds().size() > 0) {
            dataItem.title = getString(R.string.realtime_feedback_title);
            dataItem.subtitle = getString(R.string.real_time_feedback_text);
        } else {
            dataItem.title = null;
            dataItem.subtitle = null;
        }
        // The plural form is chosen by the number of grouped entries, not schools.
        dataItem.question = getResources().getQuantityString(R.plurals.real_time_question, adapter.items.size());
        FeedbackDialog.newInstance(dataItem).show(getFragmentManager(), "feedback");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // Set here, once the dialog window exists, so the window fills the screen instead of
            // wrapping its content.
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * One row per grouped entry, view type 0, followed by a single consent row, view type 1. It is
     * also the listener that row holders call when their selection changes.
     */
    class SchoolsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RealTimeSchoolsViewHolder.OnItemChangedListener {

        private List<DataItem> items;
        private List<School> selectedSchools;
        /**
         * Starts as the raw template; updateConsent replaces it with the filled-in text.
         */
        private String consentString = getString(R.string.sm_q26_consent_button);

        public SchoolsAdapter() {
            // Groups programs under their school, using the part of the name before "(" as the school name
            Map<String, DataItem> schoolToPrograms = new HashMap<String, DataItem>();
            for (School school : schools) {
                // For example, "Alpha (MBA)" splits into "Alpha " and "MBA)", giving school key
                // "Alpha " with its trailing space kept and program "MBA". A name with no "(" like
                // "Beta" serves as both school and program.
                String[] schoolNames = school.name.getValue().split("\\(");
                if (schoolNames.length < 2) {
                    schoolNames = new String[]{school.name.getValue(), school.name.getValue()};
                }
                String schoolName = schoolNames[0];
                ProgramDataItem programDataItem = new ProgramDataItem();
                programDataItem.id = school.getId().getValue();
                programDataItem.name = schoolNames[1].replace(")", "");
                // The first program of a school sets the entry's address and logo; later programs
                // with the same key only add to its programs.
                if (!schoolToPrograms.containsKey(schoolName)) {
                    DataItem dataItem = new DataItem();
                    dataItem.name = schoolName;
                    dataItem.address = String.format("%s, %s", school.city.getValue(), school.country.getValue());
                    dataItem.logoUrl = school.logo.getValue();
                    dataItem.programs.add(programDataItem);
                    schoolToPrograms.put(schoolName, dataItem);
                } else {
                    schoolToPrograms.get(schoolName).programs.add(programDataItem);
                }
            }
            // HashMap values have no defined order, so rows need not follow the order of the input
            // list.
            items = new ArrayList<DataItem>(schoolToPrograms.values());

            // With a single entry holding a single program, that program starts selected.
            if (isPreSelected()) {
                items.get(0).programs.get(0).selected = true;
            }
        }

        boolean isPreSelected() {
            return items.size() == 1 && items.get(0).programs.size() == 1;
        }

        int availableSelection() {
            // The smaller of maxSelection and the entry count.
            return maxSelection > adapter.items.size() ? adapter.items.size() : maxSelection;
        }

        List<School> getSelectedSchools() {
            return School.table.getByIds(getSelectedSchoolsIds());
        }

        /**
         * Each entry contributes at most one id, the one from its selectedProgram, in row order.
         */
        List<String> getSelectedSchoolsIds() {
            List<String> schoolsIds = new ArrayList<>();
            for (DataItem dataItem : items) {
                if (dataItem.selectedProgram() != null) {
                    schoolsIds.add(dataItem.selectedProgram().id);
                }
            }
            return schoolsIds;
        }

        void clearAll() {
            for (DataItem dataItem : items) {
                dataItem.clearSelection();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.real_time_item, parent, false);
                holder = new RealTimeSchoolsViewHolder(view, this);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.real_time_consent, parent, false);
                holder = new ConsentViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                ((RealTimeSchoolsViewHolder) holder).bind(items.get(position));
                // When preselected, the clear button is hidden so the only choice cannot be
                // cleared.
                if (isPreSelected()) {
                    ((RealTimeSchoolsViewHolder) holder).clearButton.setVisibility(View.GONE);
                } else {
                    ((RealTimeSchoolsViewHolder) holder).clearButton.setVisibility(View.VISIBLE);
                }
            } else {
                ((ConsentViewHolder) holder).updateConsent();
            }
        }

        @Override
        public int getItemCount() {
            // The extra position is the consent row, so with no entries the list shows only that
            // row.
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position < items.size() ? 0 : 1;
        }

        class ConsentViewHolder extends RecyclerView.ViewHolder {

            TextView consent;

            ConsentViewHolder(View itemView) {
                super(itemView);
                consent = (TextView) itemView.findViewById(R.id.consent);
            }

            void updateConsent() {
                List<String> schoolsNames = new ArrayList<>();
                for (School school : getSelectedSchools()) {
                    schoolsNames.add(school.list_display_name.getValue());
                }
                schoolsString = TextUtils.join(", ", schoolsNames);
                // The row shows the text that submit builds again from the selection at that time.
                consentString = getConsentString();
                consent.setText(consentString);
                // Joined names of length 0 or 1, as with no selection, hide the consent text.
                if (schoolsString.length() > 1)
                    consent.setVisibility(View.VISIBLE);
                else consent.setVisibility(View.GONE);
            }

        }

        /**
         * Fills the $Schools$ and $Phone$ placeholders from the current selection.
         */
        public String getConsentString() {
            List<String> schoolsNames = new ArrayList<>();
            for (School school : getSelectedSchools()) {
                schoolsNames.add(school.list_display_name.getValue());
            }
            return getString(R.string.sm_q26_consent_button).replace("$Schools$", TextUtils.join(", ", schoolsNames)).replace("$Phone$", User.singleton.get().phone_number.getValue());
        }

        @Override
        public void itemChanged(final int itemPosition, String selectedValue) {
            DataItem item = items.get(itemPosition);
            if (selectedValue != null) {
                for (ProgramDataItem programDataItem : item.programs) {
                    programDataItem.selected = selectedValue.equals(programDataItem.id);
                }
            }
            // Over the limit, the new choice stays until the alert is dismissed, then that entry
            // is cleared. For example, with maxSelection 2 and a third entry picked, 3 > 2 shows
            // the alert.
            if (getSelectedSchoolsIds().size() > maxSelection) {
                new android.support.v7.app.AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.real_time_max_selection_message, availableSelection()))
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                items.get(itemPosition).clearSelection();
                                notifyItemChanged(itemPosition);
                            }
                        })
                        .setPositiveButton(R.string.got_it, null)
                        .show();
            }
            notifyItemChanged(itemPosition);
            // Rebinds the trailing rows so the consent row picks up the new school names.
            notifyItemRangeChanged(getItemCount() - 2, getItemCount());
            // Submit is enabled only while at least one school is selected.
            submit.setEnabled(getSelectedSchoolsIds().size() > 0);
        }

    }

    /**
     * Called from onCreateView, so these views exist before onViewCreated uses them.
     */
    private void initView(View rootView) {
        title = (TextView) rootView.findViewById(R.id.title);
        schoolsList = (RecyclerView) rootView.findViewById(R.id.schools_list);
        submit = (Button) rootView.findViewById(R.id.submit);
        text = (TextView) rootView.findViewById(R.id.text);
        closeButton = rootView.findViewById(R.id.x_close);
    }
}
