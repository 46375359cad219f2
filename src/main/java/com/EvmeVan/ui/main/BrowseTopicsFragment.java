/*
 * Builds an expandable list with one header row and one lesson-selector panel per section from
 * Section.table, each header showing the section's share of solved sets as a percentage. On attach
 * it stores itself in DashboardActivity.browseTopics, through which the activity later calls
 * update and setTopPanelHeight. update redraws the percentages only when the Attempt table has
 * grown since the last check. The top panel height and the last seen attempt count survive
 * recreation through the saved-state bundle and are read back before the list is built. Each
 * lesson selector fragment is inserted only after its container has been laid out.
 */
package com.EvmeVan.ui.main;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.ui.view.LtgList;
import com.EvmeVan.ui.view.LtgProgressBar;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.LtgUtilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

public class BrowseTopicsFragment extends Fragment
{
    /**
     * Keys under which onSaveInstanceState stores the panel height and attempt count, read back in
     * onViewCreated.
     */
    public static final String TOP_PANEL_HEIGHT_ARGUMENT      = "top_panel";
    public static final String PREVIOUS_ATTEMPTS_NUMBER_ARGUMENT = "prev_attempt";

    /**
     * Offset of the list below the top panel; 0 means not yet known, and initTopPanel does nothing
     * until it is positive.
     */
    private int     topPanelHeight;
    private LtgList topicsContainer;
    /**
     * Attempt count seen at the last update; null until the first update, which therefore only
     * records the count without redrawing.
     */
    private Integer prevAttemptsNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_browse_topics, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Bundle.getInt returns 0 for an absent key, so a restored fragment whose count was never
        // saved gets 0 rather than null and redraws on its first update if any attempts exist.
        if (savedInstanceState != null)
        {
            topPanelHeight = savedInstanceState.getInt(TOP_PANEL_HEIGHT_ARGUMENT);
            prevAttemptsNumber = savedInstanceState.getInt(PREVIOUS_ATTEMPTS_NUMBER_ARGUMENT);
        }

        // Restoring first matters because initFragmentView positions the list with the restored
        // height.
        initFragmentView(view);
    }

    @Override
    public void onAttach(Activity activity)
    {
        // Registers this fragment with the host so the activity can forward panel height and
        // refresh calls; the cast requires the host to be a DashboardActivity.
        super.onAttach(activity);
        ((DashboardActivity) activity).browseTopics = this;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each return to the foreground checks whether attempts were added while away.
        update();
    }

    public void update()
    {
        // A previous count of 12 and a current count of 14 triggers a redraw, while 14 and 14 does
        // not; a smaller current count is ignored as well.
        int currentAttemptsNumber = Attempt.table.getSize();
        if (prevAttemptsNumber != null && prevAttemptsNumber < currentAttemptsNumber)
            updateFragmentView();

        prevAttemptsNumber = currentAttemptsNumber;
    }

    private void updateFragmentView()
    {
        // Header i is taken to be the section that initFragmentView added at position i, so both
        // loops rely on Section.table.getAll() returning sections in the same order.
        LtgList topicsContainer = ((LtgList) getView().findViewById(R.id.topics_list));

        ArrayList<Section> sections = Section.table.getAll();

        int    percentageProgress;
        double progress;
        LtgProgressBar sectionProgressbar;
        for (int i = 0; i < sections.size(); i++)
        {
            // For example, 3 solved sets of 8 gives 0.375, which rounds to 38 and is shown as
            // "38%".
            progress = UserProgress.getInstance().getNumSolvedSets(sections.get(i)) / (double) UserProgress.getInstance().getNumSets(sections.get(i));
            percentageProgress = (int) Math.round(progress * 100);

            sectionProgressbar = (LtgProgressBar) topicsContainer.getItemHeader(i).findViewById(R.id.section_percentage_progressbar);
            sectionProgressbar.setProgress(percentageProgress);
            ((TextView) topicsContainer.getItemHeader(i).findViewById(R.id.section_percentage_text)).setText(percentageProgress + "%");
        }
    }

    private void initFragmentView(View view)
    {
        // Adds a header and a collapsible body per section in table order, then attaches the
        // expand and collapse styling.
        topicsContainer = (LtgList) view.findViewById(R.id.topics_list);

        View sectionTopicView, lessonSelectorContainer;

        for (Section section : Section.table.getAll())
        {
            sectionTopicView = createSectionTopic(section, topicsContainer);
            lessonSelectorContainer = createLessonSelector(section, topicsContainer);
            topicsContainer.addItem(sectionTopicView, lessonSelectorContainer);
        }

        // Expand and collapse pass the same colors in swapped order, so a collapse undoes the look
        // of the preceding expand.
        topicsContainer.addOnItemSelectedListener(new LtgList.OnItemSelected()
        {
            @Override
            public void startExpanded(int itemIndex)
            {
                // The header background is the TransitionDrawable set in createSectionTopic;
                // expanding plays it forward over 300 ms and collapsing reverses it over the same
                // time.
                View sectionTopic = topicsContainer.getItemHeader(itemIndex);
                // The value -1 is opaque white as an ARGB int.
                LtgUtilities.changeTextColor((TextView) sectionTopic.findViewById(R.id.section_title), getResources().getColor(R.color.primary), -1);
                LtgUtilities.changeColorFilter((ImageView) sectionTopic.findViewById(R.id.section_icon), getResources().getColor(R.color.primary), -1);
                LtgProgressBar progressBar = ((LtgProgressBar) sectionTopic.findViewById(R.id.section_percentage_progressbar));
                LtgUtilities.changeBackgroundColor    (progressBar, getResources().getColor(R.color.lighter_gray), Color.parseColor("#8EFFFFFF"));
                progressBar.setProgressColor(getResources().getColor(R.color.light), getResources().getColor(R.color.highlight1));
                ((TransitionDrawable) sectionTopic.getBackground()).startTransition(300);
            }

            @Override
            public void startCollapse(int itemIndex)
            {
                View prevSectionTopic = topicsContainer.getItemHeader(itemIndex);
                LtgUtilities.changeTextColor((TextView) prevSectionTopic.findViewById(R.id.section_title), -1, getResources().getColor(R.color.primary));
                LtgUtilities.changeColorFilter((ImageView) prevSectionTopic.findViewById(R.id.section_icon), -1, getResources().getColor(R.color.primary));
                LtgProgressBar progressBar = ((LtgProgressBar) prevSectionTopic.findViewById(R.id.section_percentage_progressbar));
                LtgUtilities.changeBackgroundColor(progressBar, Color.parseColor("#8EFFFFFF"), getResources().getColor(R.color.lighter_gray));
                progressBar.setProgressColor(getResources().getColor(R.color.highlight1), getResources().getColor(R.color.light));
                ((TransitionDrawable) prevSectionTopic.getBackground()).reverseTransition(300);
            }

            @Override
            public void endExpanded(int itemIndex)
            {

            }

            @Override
            public void endCollapse(int itemIndex)
            {

            }
        });

        // The height may already be known from saved state; otherwise setTopPanelHeight applies it
        // later.
        if (topPanelHeight > 0)
            initTopPanel();
    }

    private void initTopPanel()
    {
        // The activity may report the height before this view exists; the value stays in the field
        // and is applied once initFragmentView runs.
        if (isAdded() && getView() != null && topPanelHeight > 0)
        {
            FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) topicsContainer.getLayoutParams());
            // A top margin equal to the panel height keeps the first header from sitting under the
            // top panel.
            params.setMargins(0, topPanelHeight, 0, 0);

            int paddingBottom = LtgUtilities.convertToPixels(65);
            topicsContainer.setPaddingBottom(paddingBottom);
        }
    }

    /**
     * Called from DashboardActivity.onTopPanelHeight.
     */
    public void setTopPanelHeight(int topPanelHeight)
    {
        this.topPanelHeight = topPanelHeight;
        initTopPanel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(TOP_PANEL_HEIGHT_ARGUMENT, topPanelHeight);

        // Saved only once known; a missing key restores as 0.
        if (prevAttemptsNumber != null)
            outState.putInt(PREVIOUS_ATTEMPTS_NUMBER_ARGUMENT, prevAttemptsNumber);
    }

    private View createSectionTopic(Section section, ViewGroup root)
    {
        View topicView = getActivity()
                .getLayoutInflater()
                .inflate(R.layout.component_list_item, root, false);

        TransitionDrawable transitionDrawable = (TransitionDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.background_list_item, null);
        topicView.setBackground(transitionDrawable);
        // Starting from the first layer gives the collapsed look that startExpanded then
        // transitions away from.
        transitionDrawable.resetTransition();

        String sectionTitle = section.title.translate();
        try
        {
            // The icon is looked up by reflection on R.drawable, using the translated title with
            // spaces and hyphens turned into underscores and lowercased, e.g. "Word Problems"
            // becomes word_problems; getInt reads a static field, so its argument is ignored.
            Field field = R.drawable.class.getField(sectionTitle.replaceAll("[ -]", "_").toLowerCase(Locale.US));
            ((ImageView) topicView.findViewById(R.id.section_icon)).setImageResource(field.getInt(field));
            ((ImageView) topicView.findViewById(R.id.section_icon)).setColorFilter(getResources().getColor(R.color.primary));
        } catch (Exception e)
        {
            // Any lookup failure, such as a title with no matching drawable, is only logged and
            // the icon set here is skipped.
            Log.e("LTG", "dont find icon file:" + e.getMessage());
        }

        double progress = UserProgress.getInstance().getNumSolvedSets(section) / (double) UserProgress.getInstance().getNumSets(section);
        int    percentageProgress = (int) Math.round(progress * 100);

        ((TextView)topicView.findViewById(R.id.section_title)).setText(sectionTitle);
        LtgProgressBar sectionProgressbar = ((LtgProgressBar) topicView.findViewById(R.id.section_percentage_progressbar));
        // Single-color form here; expansion later switches the bar between light and highlight1
        // through the two-color form.
        sectionProgressbar.setProgressColor(getResources().getColor(R.color.light));
        sectionProgressbar.setProgress(percentageProgress);
        ((TextView)topicView.findViewById(R.id.section_percentage_text)).setText(percentageProgress + "%");

        return topicView;
    }

    private View createLessonSelector(Section section, ViewGroup root)
    {
        final LinearLayout ll = new LinearLayout(getActivity());
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The section's hash code becomes the container id so the fragment transaction below can
        // target it.
        ll.setId(section.hashCode());

        final LessonSelectorFragment lessonSelector = LessonSelectorFragment.newInstance(section);

        // replace needs the container in the laid-out hierarchy, so insertion waits for a global
        // layout; while this fragment is not added the listener stays and retries on the next
        // layout, and after one commit it removes itself so each selector is inserted once.
        ll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (isAdded())
                {
                    // Uses the activity's platform fragment manager from android.app, not the
                    // support manager that hosts this fragment.
                    FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                    ft.replace(ll.getId(), lessonSelector);
                    ft.commit();

                    ll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        return ll;
    }

}
