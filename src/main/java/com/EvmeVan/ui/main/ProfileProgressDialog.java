/*
 * A popup anchored to a given view that shows which profile-progress steps remain, reading the
 * shared UserProfileProgress instance. The constructor looks up the step labels and title in the
 * content view, which already exists right after super(context). newInstance attaches the anchor,
 * and toggleVisibility opens or closes the popup, refreshing the labels from current progress each
 * time it opens.
 */
package com.EvmeVan.ui.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.util.SelectorDialog;

public class ProfileProgressDialog extends SelectorDialog {
    private View anchorView;
    private TextView topSchools;
    private TextView schoolMatcher;
    private TextView title;

    public ProfileProgressDialog(Context context) {
        super(context);
        View view = dialog.getContentView();
        topSchools =(TextView)view.findViewById(R.id.profile_progress_top_schools);
        schoolMatcher=(TextView)view.findViewById(R.id.profile_progress_school_matcher);
        title=(TextView) view.findViewById((R.id.title));
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow() {
                darkForground();
            }
        });
    }

    /**
     * Use this rather than the constructor, because anchorView, which toggleVisibility shows the
     * popup at, is set only here.
     */
    public static ProfileProgressDialog newInstance(View anchorView) {
        ProfileProgressDialog dialog = new ProfileProgressDialog(anchorView.getContext());
        dialog.anchorView = anchorView;
        return dialog;
    }
    /**
     * Labels are only hidden here and never reshown, except that at 100 percent the top-schools
     * label is reused for the completed message and forced visible; e.g. progress 100 with both
     * steps done hides the matcher label and shows the completed text under a congratulations
     * title.
     */
    private void update() {
        if (UserProfileProgress.getInstance().isCompletedTopSchool() )
            topSchools.setVisibility(View.GONE);
        if (UserProfileProgress.getInstance().isCompletedSchoolMatcher())
            schoolMatcher.setVisibility(View.GONE);
        if(UserProfileProgress.getInstance().getProgress()==100) {
            topSchools.setText(R.string.profile_completed);
            topSchools.setVisibility(View.VISIBLE);
            title.setText(R.string.congratulations);
        }
    }

    @Override
    protected View createRootView() {
        return LayoutInflater.from(context).inflate(R.layout.dialog_profile_progress, null);
    }

    public void toggleVisibility() {
        if (isShowing())
            dismiss();
        else {
            show(anchorView, 0);
            update();
        }
    }
}
