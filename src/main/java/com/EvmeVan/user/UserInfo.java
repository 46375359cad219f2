/*
 * Keeps one process-wide object that records the user's language, share and rate actions and
 * rotates the promotional popups. Each action writes to the User singleton, stamps the creation
 * date and device id, and saves. Sharing and rating also award points and then rebuild the popup
 * list so a finished prompt drops out. getPopups builds the list lazily. needToShowPopup advances
 * a stored counter that comes due once per POPUP_CYCLE calls, and showPopup shows the current
 * entry and moves a wrapping cursor, so callers check the first before calling the second.
 */
package com.EvmeVan.user;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.view.RateDialog;
import com.EvmeVan.ui.view.ShareDialog;
import com.EvmeVan.ui.view.TopSchoolsDialog;
import com.EvmeVan.util.LtgUtilities;
import com.EvmeVan.util.ShareUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A singleton that holds the user's relevant data
 */
public class UserInfo{
    
    private static UserInfo userInfo;

    public static final int SHARE_REQUEST = 151;
    public static final int RATE_REQUEST = 152;
    /**
     * Read from resources when the class loads, so the LtgApp instance must exist before UserInfo
     * is first used.
     */
    private static final int POPUP_CYCLE = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_popup_cycle);
    /**
     * Index in mPopups of the popup to show next; showPopup wraps it and initPopups clamps it when
     * the list shrinks.
     */
    private int mCurrentlyDisplayedPopup;
    private List<DialogFragment> mPopups;

    private UserInfo() {

    }
    public static UserInfo getInstance() {
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        return userInfo;
    }

    public User.Language getLanguage() {
        // The language is stored as an enum ordinal; a null value throws NullPointerException when
        // unboxed for the array index.
        Integer language = User.singleton.get().language.getValue();
        return User.Language.values()[language];
    }

    public void setLanguage(User.Language language) {
        User user = User.singleton.get();
        // Saving the ordinal means reordering User.Language constants would change what stored
        // values mean.
        user.language.set(language.ordinal());
        user.client_creation_date.set(LtgUtilities.getUtcDate());
        user.device_uuid.set(LtgApp.ANDROID_UID);
        User.singleton.save();
        LtgUtilities.setLocale(language);
    }

    public void setLanguage(Integer index) {
        setLanguage(User.Language.values()[index]);
    }





    /**
     * True if the user has a stored API key and an email
     * Otherwise returns false
     * @return
     */
    public boolean isUserLoggedIn()
    {
        boolean isLoggedIn;
            // Both an API key in local storage and a user email must be present; either missing
            // means logged out.
            isLoggedIn = LocalStorage.getInstance().get("user_api_key") != null &&  User.singleton.get().email.getValue() != null;;
        return isLoggedIn;
    }

    public void shareTheApp(Activity activity) {
        new ShareUtils.Builder(activity)
                .addMessage(LtgApp.getInstance().getString(R.string.share_message))
                .addSubject(LtgApp.getInstance().getString(R.string.share_subject))
                .addTitle(LtgApp.getInstance().getString(R.string.share_title))
                .build()
                .share();
    }

    /**
     * Marks the app as shared by the user and awards the sharing points
     */
    public void userSharedTheApp() {
        User user = User.singleton.get();
        user.is_share.set(true);
        user.client_creation_date.set(LtgUtilities.getUtcDate());
        user.device_uuid.set(LtgApp.ANDROID_UID);
        User.singleton.save();
        PointsSystem.getInstance().addPointsEvent(PointsEvent.PointsEvents.SHARING_EVENT, User.singleton.get().uuid.getValue());

        // Rebuilding here removes the share popup now that is_share is true.
        initPopups();
    }

    public void rateTheApp(Activity activity) {
        User user = User.singleton.get();
        user.is_rate_us.set(true);
        user.client_creation_date.set(LtgUtilities.getUtcDate());
        user.device_uuid.set(LtgApp.ANDROID_UID);
        User.singleton.save();
        PointsSystem.getInstance().addPointsEvent(PointsEvent.PointsEvents.RATING_EVENT, User.singleton.get().uuid.getValue());

        // Rebuilding before opening the store removes the rate popup from the rotation.
        initPopups();

        try {
            // Tries the store app's link scheme first; if no activity can handle it the exception
            // is caught and the store web page opens instead. RATE_REQUEST lets the caller
            // recognise the return in onActivityResult.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + LtgApp.getInstance().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivityForResult(intent, RATE_REQUEST);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + LtgApp.getInstance().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivityForResult(intent, RATE_REQUEST);

        }
    }

    public boolean needToShowPopup() {
        if (mCurrentlyDisplayedPopup > getPopups().size() || getPopups().size() == 0) {
            return false;
        }
        // The counter is kept in local storage so the cycle carries across launches. With
        // POPUP_CYCLE 3, stored values go 0→1 and 1→2 (no popup), then 2→0, which returns true, so
        // a popup is due on every third call.
        int counter = LocalStorage.getInstance().getInteger("popup_counter", 0);
        if (counter < POPUP_CYCLE) {
            counter = (counter + 1)%POPUP_CYCLE;
            LocalStorage.getInstance().set("popup_counter", counter);
            if (counter == 0) {
                return true;
            }
        }
        return false;
    }

    public void showPopup(FragmentManager fragmentManager) {
        if (mCurrentlyDisplayedPopup > getPopups().size() || getPopups().size() == 0) {
            return;
        }
        // The same DialogFragment instances are shown again on each cycle under the tag "popup".
        getPopups().get(mCurrentlyDisplayedPopup).show(fragmentManager, "popup");
        mCurrentlyDisplayedPopup++;
        // Wraps the cursor: with three popups, index 2 advances to 3 and is reset to 0.
        if (mCurrentlyDisplayedPopup >= getPopups().size()) {
            mCurrentlyDisplayedPopup = 0;
        }
    }

    private List<DialogFragment> getPopups() {
        if (mPopups == null) {
            initPopups();
        }
        return mPopups;
    }
    public void initPopups() {
        mPopups = new ArrayList<DialogFragment>();

        // The top-schools prompt appears only when the user has no active UserSchool row and the
        // resource flag enables the feature.
        boolean isNotChooseTopSchool = UserSchool.table.getBy(UserSchool.table.getFields().is_active, true).isEmpty();
        if (isNotChooseTopSchool && LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_top_schools)) {
            mPopups.add(TopSchoolsDialog.newInstance());
        }
        Boolean isRated = User.singleton.get().is_rate_us.getValue();
        // A null flag counts as not yet rated, so the rate prompt stays in the list.
        if (isRated == null || !isRated) {
            mPopups.add(RateDialog.newInstance());
        }

        Boolean isShared = User.singleton.get().is_share.getValue();
        if (isShared == null || !isShared) {
            mPopups.add(ShareDialog.newInstance());
        }

        // Clamps the cursor when the list shrinks: cursor 2 with one popup left becomes 0, and an
        // empty list also gives 0.
        if (mCurrentlyDisplayedPopup >= mPopups.size()) {
            mCurrentlyDisplayedPopup = Math.max(mPopups.size() - 1, 0);
        }
    }
}
