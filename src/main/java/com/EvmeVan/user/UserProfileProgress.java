/*
 * Computes a profile-completion score. It starts from a sign-up base and adds weights from
 * resources for active top schools and for each answered school-matcher field. update rebuilds the
 * score and the completion flags from stored data. The getters return the result of the last
 * update, and the score is static, so it is shared across the process.
 */
package com.EvmeVan.user;

import android.content.res.Resources;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserExtraInfo;
import com.EvmeVan.db.user.UserSchool;

import java.util.ArrayList;
import java.util.HashSet;

public class UserProfileProgress {

    private static UserProfileProgress sInstance;
    /**
     * Starts at the sign-up value so getProgress has a sensible result before the first update.
     */
    private static int progress = 20;
    private Resources resources;
    private static final int SIGNUP_PROGRESS = 20;
    private static final int TOP_SCHOOLS_COUNT_FOR_COMPLETE = 5;
    private boolean completedTopSchool;
    private boolean startedSchoolMatcher;
    private boolean completedSchoolMatcher;


    private UserProfileProgress() {
        resources = LtgApp.getInstance().getResources();
    }

    public static UserProfileProgress getInstance() {
        if (sInstance == null) {
            sInstance = new UserProfileProgress();
        }
        return  sInstance;
    }

    public int getProgress() {
        return progress;
    }

    public void update() {
        // Resetting first keeps repeated update calls from adding the same weights again.
        progress = SIGNUP_PROGRESS;
        updateTopSchoolProgress();
        updateSchoolMatcherProgress();
    }

    private void updateTopSchoolProgress() {
        UserSchool fields = UserSchool.table.getFields();
        ArrayList<UserSchool> schools = UserSchool.table.getBy(fields.is_active, true);
        // Adds top_school_grades[i] for each of the first five active schools, so three schools
        // add entries 0, 1 and 2. The array must hold an entry for every index reached.
        for (int i = 0; i < TOP_SCHOOLS_COUNT_FOR_COMPLETE; i++) {
            if (schools.size() > i) {
                progress += resources.getIntArray(R.array.top_school_grades)[i];
            }
        }
        // The flag is true only with five or more active schools.
        completedTopSchool = schools.size()>=TOP_SCHOOLS_COUNT_FOR_COMPLETE;
    }

    private void updateSchoolMatcherProgress() {
        completedSchoolMatcher = false;
        User user = User.singleton.get();
        if (user.age.getValue() != null) {
            progress += resources.getInteger(R.integer.school_matcher_age);
        }
        if (user.gender.getValue() != null) {
            progress += resources.getInteger(R.integer.school_matcher_gender);
            // This is the only place startedSchoolMatcher is set, and it stays true once gender
            // has been seen.
            startedSchoolMatcher = true;
        }
        if (user.enrollment_date.getValue() != null) {
            progress += resources.getInteger(R.integer.school_matcher_date_enrollment);
        }
        if (user.is_military_service.getValue() != null) {
            progress += resources.getInteger(R.integer.school_matcher_military);
        }
        if (user.tuition.getValue() != null) {
            progress += resources.getInteger(R.integer.school_matcher_tuition);
        }

        // Weights each info type only once, even when several active entries share it. The type is
        // an index into school_matcher_grades, so that array must cover every type value.
        HashSet<Integer> handledTypes = new HashSet<Integer>();
        ArrayList<UserExtraInfo> list = UserExtraInfo.table.getBy(UserExtraInfo.table.getFields().is_active, true);
        for (UserExtraInfo item : list) {
            int type = item.info_item.get().type.getValue();
            if (!handledTypes.contains(type)) {
                progress += resources.getIntArray(R.array.school_matcher_grades)[type];
                handledTypes.add(type);
            }
            // Any active world-region entry marks the school matcher as completed.
            if (type ==  AppGeneralData.GeneralDataType.WORLD_REGION.ordinal()) {
                completedSchoolMatcher = true;
            }
        }
    }

    public boolean isCompletedTopSchool() {
        return completedTopSchool;
    }

    public boolean isCompletedSchoolMatcher() {
        return  completedSchoolMatcher;
    }

    public boolean isStartedSchoolMatcher() {
        return  startedSchoolMatcher;
    }
}
