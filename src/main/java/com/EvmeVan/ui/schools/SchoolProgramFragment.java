/*
 * Shows the details of one Program, taken from the argument bundle built by newInstance or from
 * saved state, together with the School read from that program. onViewCreated loads this state,
 * then assignViews looks up every view, and then initFragmentView fills in each section whose data
 * is present. initFragmentView uses the view fields, so it must run after assignViews. Upcoming
 * admission rounds are queried from the local ProgramRound table and shown as rows whose button
 * adds the round to a calendar. The program and the single-program flag are saved in
 * onSaveInstanceState, so a re-created fragment shows the same program.
 */
package com.EvmeVan.ui.schools;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Program;
import com.EvmeVan.db.content.ProgramRound;
import com.EvmeVan.db.content.School;
import com.EvmeVan.ui.view.LtgVideoView;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.LtgUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class SchoolProgramFragment extends Fragment {

    /**
     * Bundle key used both for the fragment arguments and for the saved instance state, so either
     * source can be read the same way.
     */
    private static final String PROGRAM = "program";
    private static final String IS_SINGLE_PROGRAM = "is_single_program";

    /**
     * Upper bound on round rows added to roundsSection; rounds the query returns beyond this count
     * are not shown.
     */
    private static final int MAX_NUM_PROGRAM_ROUNDS = 5;

    /**
     * Read from program in onViewCreated; it supplies the average GPA, which this screen takes
     * from the school rather than the program.
     */
    private School school;
    private Program program;
    /**
     * When true, initFragmentView leaves the program name line untouched; any other detail can
     * still make the top section visible.
     */
    private boolean isSingleProgram;


    private RelativeLayout mainProgramDetailsSection;
    private TextView programName;
    private TextView programLocation;
    private TextView programPhone;
    private TextView programEmail;

    private FrameLayout programDegreeSection;
    private TextView programDegree;

    private RelativeLayout programOverviewSection;
    private TextView programOverview;
    private LtgVideoView programVideo;

    private FrameLayout programTypeSection;
    private TextView programType;
    private FrameLayout programDeliverySection;
    private TextView programDelivery;
    private FrameLayout programLengthSection;
    private TextView programLength;

    private RelativeLayout areasOfStudySection;
    private TextView areasOfStudy;

    private LinearLayout roundsSection;

    private FrameLayout pointsToGoSection;
    private TextView pointsToGo;
    private FrameLayout averageScoreSection;
    private TextView averageScore;
    private FrameLayout averageGpaSection;
    private TextView averageGpa;
    private FrameLayout acceptanceRateSection;
    private TextView acceptanceRate;
    private FrameLayout financialAidSection;
    private TextView financialAid;
    private FrameLayout jointDegreeSection;
    private TextView jointDegree;
    private FrameLayout tuitionSection;
    private TextView tuition;
    private FrameLayout inStateTuitionSection;
    private TextView inStateTuition;

    private FrameLayout scoreRangeSection;
    private TextView scoreRange;

    private RelativeLayout workExperienceSection;
    private TextView workExperience;
    private FrameLayout minimumWorkExperienceSection;
    private TextView minimumWorkExperience;
    private FrameLayout averageWorkExperienceSection;
    private TextView averageWorkExperience;

    private FrameLayout classSizeSection;
    private TextView classSize;

    private FrameLayout rollingAdmissionsSection;
    private TextView rollingAdmissions;

    /**
     * Factory that stores the program and flag as fragment arguments; onViewCreated reads them
     * back when there is no saved state, so building the fragment without this method leaves
     * getArguments() null there.
     */
    public static SchoolProgramFragment newInstance(Program program, boolean isSingleProgram) {
        SchoolProgramFragment fragment = new SchoolProgramFragment();
        Bundle args = new Bundle();
        args.putParcelable(PROGRAM, program);
        args.putBoolean(IS_SINGLE_PROGRAM, isSingleProgram);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor, so state must
     * come from the arguments and not from constructor parameters.
     */
    public SchoolProgramFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_school_program, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved state, written in onSaveInstanceState, takes precedence over the original
        // arguments when the fragment is re-created.
        if (savedInstanceState != null) {
            program = savedInstanceState.getParcelable(PROGRAM);
            isSingleProgram = savedInstanceState.getBoolean(IS_SINGLE_PROGRAM);
        } else {
            program = getArguments().getParcelable(PROGRAM);
            isSingleProgram = getArguments().getBoolean(IS_SINGLE_PROGRAM);
        }

        // Requires a non-null program from one of the two bundles; the school is resolved from it
        // on every view creation and is not saved separately.
        school = program.school.get();

        // The views must be assigned first, because initFragmentView dereferences every field set
        // here.
        assignViews(view);
        initFragmentView();
    }

    /**
     * Each id must exist in fragment_school_program with the cast type, or the cast fails; a
     * missing id gives null and fails later when initFragmentView uses it.
     */
    protected void assignViews(View view) {
        mainProgramDetailsSection = (RelativeLayout) view.findViewById(R.id.main_program_details_section);
        programName = (TextView) view.findViewById(R.id.program_name);
        programLocation = (TextView) view.findViewById(R.id.program_location);
        programPhone = (TextView) view.findViewById(R.id.program_phone);
        programEmail = (TextView) view.findViewById(R.id.program_email);

        programDegreeSection = (FrameLayout) view.findViewById(R.id.program_degree_section);
        programDegree = (TextView) view.findViewById(R.id.program_degree);

        programOverviewSection = (RelativeLayout) view.findViewById(R.id.program_overview_section);
        programOverview = (TextView) view.findViewById(R.id.program_overview);
        programVideo = (LtgVideoView) view.findViewById(R.id.program_video);

        programTypeSection = (FrameLayout) view.findViewById(R.id.program_type_section);
        programType = (TextView) view.findViewById(R.id.program_type);
        programDeliverySection = (FrameLayout) view.findViewById(R.id.program_delivery_section);
        programDelivery = (TextView) view.findViewById(R.id.program_delivery);
        programLengthSection = (FrameLayout) view.findViewById(R.id.program_length_section);
        programLength = (TextView) view.findViewById(R.id.program_length);

        areasOfStudySection = (RelativeLayout) view.findViewById(R.id.areas_of_study_section);
        areasOfStudy = (TextView) view.findViewById(R.id.areas_of_study);

        roundsSection = (LinearLayout) view.findViewById(R.id.rounds_section);

        pointsToGoSection = (FrameLayout) view.findViewById(R.id.points_to_go_section);
        pointsToGo = (TextView) view.findViewById(R.id.points_to_go);
        averageScoreSection = (FrameLayout) view.findViewById(R.id.average_score_section);
        averageScore = (TextView) view.findViewById(R.id.average_score);
        averageGpaSection = (FrameLayout) view.findViewById(R.id.average_gpa_section);
        averageGpa = (TextView) view.findViewById(R.id.average_gpa);
        acceptanceRateSection = (FrameLayout) view.findViewById(R.id.acceptance_rate_section);
        acceptanceRate = (TextView) view.findViewById(R.id.acceptance_rate);
        financialAidSection = (FrameLayout) view.findViewById(R.id.financial_aid_section);
        financialAid = (TextView) view.findViewById(R.id.financial_aid);
        jointDegreeSection = (FrameLayout) view.findViewById(R.id.joint_degree_section);
        jointDegree = (TextView) view.findViewById(R.id.joint_degree);
        tuitionSection = (FrameLayout) view.findViewById(R.id.tuition_section);
        tuition = (TextView) view.findViewById(R.id.tuition);
        inStateTuitionSection = (FrameLayout) view.findViewById(R.id.in_state_tuition_section);
        inStateTuition = (TextView) view.findViewById(R.id.in_state_tuition);

        scoreRangeSection = (FrameLayout) view.findViewById(R.id.score_range_section);
        scoreRange = (TextView) view.findViewById(R.id.score_range);

        workExperienceSection = (RelativeLayout) view.findViewById(R.id.work_experience_section);
        workExperience = (TextView) view.findViewById(R.id.work_experience);
        minimumWorkExperienceSection = (FrameLayout) view.findViewById(R.id.minimum_work_experience_section);
        minimumWorkExperience = (TextView) view.findViewById(R.id.minimum_work_experience);
        averageWorkExperienceSection = (FrameLayout) view.findViewById(R.id.average_work_experience_section);
        averageWorkExperience = (TextView) view.findViewById(R.id.average_work_experience);

        classSizeSection = (FrameLayout) view.findViewById(R.id.class_size_section);
        classSize = (TextView) view.findViewById(R.id.class_size);

        rollingAdmissionsSection = (FrameLayout) view.findViewById(R.id.rolling_admissions_section);
        rollingAdmissions = (TextView) view.findViewById(R.id.rolling_admissions);
    }

    /**
     * Fills each section from the program's fields; every call here only sets VISIBLE and never
     * hides a section, so a section stays in whatever state the layout gives it unless its data is
     * present.
     */
    protected void initFragmentView() {
        if (!isSingleProgram) {
            programName.setVisibility(View.VISIBLE);
            programName.setText(program.name.getValue());
            // The top details block is revealed by any one of name, location, phone or email, so
            // it appears if at least one of them is shown.
            mainProgramDetailsSection.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(program.location.getValue())) {
            programLocation.setVisibility(View.VISIBLE);
            programLocation.setText(program.location.getValue());
            mainProgramDetailsSection.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(program.phone_number.getValue())) {
            programPhone.setVisibility(View.VISIBLE);
            programPhone.setText(program.phone_number.getValue());
            mainProgramDetailsSection.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(program.admission_email.getValue())) {
            programEmail.setVisibility(View.VISIBLE);
            programEmail.setText(program.admission_email.getValue());
            mainProgramDetailsSection.setVisibility(View.VISIBLE);
        }

        if (program.degree.getValue() != null) {
            programDegreeSection.setVisibility(View.VISIBLE);
            // Stored integers act as indexes into the enum's values() array, so a value of 2 shows
            // the name of the third constant, and a value past the end throws instead of being
            // skipped.
            programDegree.setText(Program.ProgramDegree.values()[program.degree.getValue()].name());
        }

        if (!TextUtils.isEmpty(program.overview.getValue())) {
            programOverviewSection.setVisibility(View.VISIBLE);
            programOverview.setVisibility(View.VISIBLE);
            programOverview.setText(program.overview.getValue());
        }

        // The overview section is shared by the text and the video, so either one alone is enough
        // to show it.
        if (!TextUtils.isEmpty(program.video_url.getValue())) {
            programOverviewSection.setVisibility(View.VISIBLE);
            programVideo.setVisibility(View.VISIBLE);
            String videoUrl = program.video_url.getValue();
            programVideo.setUrl(videoUrl);
        }

        if (program.type.getValue() != null) {
            programTypeSection.setVisibility(View.VISIBLE);
            String programTypeText = Program.ProgramType.values()[program.type.getValue()].name();
            programType.setText(LtgUtilities.addSpaces(programTypeText));
        }

        if (program.delivery_format.getValue() != null) {
            programDeliverySection.setVisibility(View.VISIBLE);
            programDelivery.setText(Program.ProgramDeliveryFormat.values()[program.delivery_format.getValue()].name());
        }

        if (program.length.getValue() != null) {
            programLengthSection.setVisibility(View.VISIBLE);
            programLength.setText(Program.ProgramLength.values()[program.length.getValue()].getTitle());
        }

        // Treats the stored JSON as absent when it is empty or, after all whitespace is removed,
        // equals "{}", so "{ }" also counts as no data.
        boolean hasAreasOfStudy = !TextUtils.isEmpty(program.areas_of_study.getValue())
                && !program.areas_of_study.getValue().replaceAll("\\s", "").equals("{}");

        // The section is built when either the JSON list or the comma-separated extra list has
        // content.
        if (hasAreasOfStudy
                || !TextUtils.isEmpty(program.additional_areas_of_study.getValue())) {

            // A JSON parse error, such as a stored object other than "{}", jumps to the catch
            // before the extra areas are added, so nothing is shown in that case.
            try {
                String text = "";

                if (hasAreasOfStudy) {
                    // Each array element becomes one HTML bullet line; ["Law","Policy"] yields
                    // "&#8226; Law<br>&#8226; Policy<br>".
                    JSONArray areasOfStudyArray = new JSONArray(program.areas_of_study.getValue());

                    if (areasOfStudyArray.length() > 0) {
                        for (int i = 0; i < areasOfStudyArray.length(); i++) {
                            text += "&#8226; " + areasOfStudyArray.getString(i) + "<br>";
                        }
                    }
                }

                if (!TextUtils.isEmpty(program.additional_areas_of_study.getValue())) {
                    // Pieces are split on commas and trimmed, so "Law, Policy" gives the bullets
                    // "Law" and "Policy"; "A,,B" gives an empty middle bullet.
                    String[] list = program.additional_areas_of_study.getValue().split(",");
                    for (String areaOfStudy : list) {
                        text += "&#8226; " + areaOfStudy.trim() + "<br>";
                    }
                }

                // Each bullet ends in "<br>". The final one is cut so the text has no trailing
                // blank line: "&#8226; A<br>&#8226; B<br>" becomes "&#8226; A<br>&#8226; B".
                if (!text.isEmpty()) {
                    areasOfStudySection.setVisibility(View.VISIBLE);

                    // get rid of last linebreak
                    text = text.substring(0, text.length() - 4);

                    // Html.fromHtml turns the entity into a bullet character and each <br> into a
                    // line break.
                    areasOfStudy.setText(Html.fromHtml(text));
                }
            } catch (Exception e) {
                Log.e("LTG", "can't parse areas of study json array: " + e.getMessage());
            }
        }

        // Formats today as zero-padded year-month-day text with US digits; the query compares
        // start_date against this text, so only rounds whose start_date sorts at or after today
        // are returned.
        String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
        ArrayList<ProgramRound> rounds = ProgramRound.table.getByQuery("select * from programround where program = ? " +
                "and start_date >= '" + todayDate + "'", new String[]{program.resource_uri.getValue()});

        if (rounds.size() > 0) {
            // mutate() gives this fragment its own copy so the color filter does not tint other
            // users of the shared resource; the one copy is then set on every round button.
            Drawable calendarDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_calendar, null).mutate();

            calendarDrawable.setColorFilter(getResources().getColor(R.color.light),
                    PorterDuff.Mode.SRC_ATOP);

            roundsSection.setVisibility(View.VISIBLE);

            // Rows are added in the order the query returns them, and at most the cap is shown, so
            // seven upcoming rounds produce five rows.
            for (int i = 0; i < rounds.size() && i < MAX_NUM_PROGRAM_ROUNDS; i++) {
                final ProgramRound round = rounds.get(i);
                // The parent is passed so the row gets correct layout params, but it is not
                // attached until addView below.
                View view = getActivity().getLayoutInflater().inflate(
                        R.layout.list_item_program_round, roundsSection, false);

                TextView roundName = (TextView) view.findViewById(R.id.round_name);
                Button calendarButton = (Button) view.findViewById(R.id.calendar_button);

                // The round name comes from the enum constant at the stored index, passed through
                // the same LtgUtilities.addSpaces call used for the program type.
                final String roundNameString = LtgUtilities.addSpaces(
                        ProgramRound.RoundName.values()[round.name.getValue()].name());
                roundName.setText(roundNameString);

                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
                // These are final because the click listener captures them; the same Date values
                // feed both the button text and the calendar entry.
                final Date startDate = LtgUtilities.convertToDate(round.start_date.getValue());
                final Date endDate = LtgUtilities.convertToDate(round.end_date.getValue());
                String startDateString = dateFormat.format(startDate);
                String endDateString = dateFormat.format(endDate);

                String text;
                // A round whose start and end format to the same day shows one date instead of a
                // "start - end" range.
                if (startDateString.equals(endDateString)) {
                    text = startDateString;
                } else {
                    text = startDateString + " - " + endDateString;
                }
                calendarButton.setText(text);

                calendarButton.setCompoundDrawablesWithIntrinsicBounds(calendarDrawable, null, null, null);

                calendarButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The event id is built from the round's uuid: the first eight characters
                        // of the converted decimal string are parsed as a long, and a converted
                        // string shorter than eight characters throws here.
                        long eventId = Long.parseLong(LtgUtilities.convertHexToDecimal(round.uuid.getValue()).substring(0, 8));
                        // Start and end are passed as epoch milliseconds from Date.getTime(), with
                        // the readable round name as the event title.
                        LtgUtilities.addToCalendar(getActivity(), eventId, startDate.getTime(), endDate.getTime(),
                                roundNameString, null, false);
                    }
                });

                roundsSection.addView(view);

            }

        }

        // The average score block shows whenever a median exists, while points to go appears only
        // when the median is above the user's current score; a median of 160 and a score of 155
        // show "5".
        if (program.median_score.getValue() != null) {
            if (program.median_score.getValue() > UserProgress.getInstance().getScore()) {
                pointsToGoSection.setVisibility(View.VISIBLE);
                Integer value = program.median_score.getValue() - UserProgress.getInstance().getScore();
                pointsToGo.setText(value.toString());
            }
            averageScoreSection.setVisibility(View.VISIBLE);
            averageScore.setText(program.median_score.toString());
        }

        if (!TextUtils.isEmpty(school.average_gpa.getValue())) {
            averageGpaSection.setVisibility(View.VISIBLE);
            averageGpa.setText(school.average_gpa.getValue());
        }

        if (program.acceptance_rate.getValue() != null) {
            acceptanceRateSection.setVisibility(View.VISIBLE);
            acceptanceRate.setText(Program.AcceptanceRate.values()[program.acceptance_rate.getValue()].getTitle());
        }

        if (program.is_financial_aid.getValue() != null) {
            financialAidSection.setVisibility(View.VISIBLE);
            String s;
            // These Boolean fields have three states: null keeps the section hidden, and true or
            // false show the yes or no string.
            if (program.is_financial_aid.getValue()) {
                s = getString(R.string.choice_yes);
            } else {
                s = getString(R.string.choice_no);
            }
            financialAid.setText(s);
        }

        if (program.is_joint_degree.getValue() != null) {
            jointDegreeSection.setVisibility(View.VISIBLE);
            String s;
            if (program.is_joint_degree.getValue()) {
                s = getString(R.string.choice_yes);
            } else {
                s = getString(R.string.choice_no);
            }
            jointDegree.setText(s);
        }

        if (program.tuition.getValue() != null) {
            tuitionSection.setVisibility(View.VISIBLE);
            // Tuition and in-state tuition both index into the same Tuition enum, so their values
            // share one range.
            tuition.setText(Program.Tuition.values()[program.tuition.getValue()].getTitle());
        }

        if (program.in_state_tuition.getValue() != null) {
            inStateTuitionSection.setVisibility(View.VISIBLE);
            inStateTuition.setText(Program.Tuition.values()[program.in_state_tuition.getValue()].getTitle());
        }

        if (!TextUtils.isEmpty(program.score_range.getValue())) {
            scoreRangeSection.setVisibility(View.VISIBLE);
            scoreRange.setText(program.score_range.getValue());
        }

        if (program.work_experience.getValue() != null) {
            workExperienceSection.setVisibility(View.VISIBLE);
            workExperience.setText(Program.WorkExperience.values()[program.work_experience.getValue()].getTitle());
        }

        if (program.minimum_work_experience.getValue() != null) {
            minimumWorkExperienceSection.setVisibility(View.VISIBLE);
            // The stored number fills the argument of the experience_years format string, and the
            // average below uses the same string.
            minimumWorkExperience.setText(getString(R.string.experience_years, program.minimum_work_experience.getValue()));
        }

        if (program.average_work_experience.getValue() != null) {
            averageWorkExperienceSection.setVisibility(View.VISIBLE);
            averageWorkExperience.setText(getString(R.string.experience_years, program.average_work_experience.getValue()));
        }

        if (program.class_size.getValue() != null) {
            classSizeSection.setVisibility(View.VISIBLE);
            classSize.setText(String.valueOf(program.class_size.getValue()));
        }

        if (program.is_rolling.getValue() != null) {
            rollingAdmissionsSection.setVisibility(View.VISIBLE);
            String s;
            if (program.is_rolling.getValue()) {
                s = getString(R.string.choice_yes);
            } else {
                s = getString(R.string.choice_no);
            }
            rollingAdmissions.setText(s);
        }

    }

    /**
     * Saves the same two values that onViewCreated reads first on re-creation, so the program
     * survives rotation without re-reading the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(PROGRAM, program);
        outState.putBoolean(IS_SINGLE_PROGRAM, isSingleProgram);
    }

}
