/*
 * Shows a looping frame animation while it makes sure the current user record is loaded, then runs
 * the database load chain and finally routes to the next screen. onCreate refreshes the user only
 * when client_creation_date is empty, then calls updateLocalData. updateLocalData's nested
 * callbacks load the static tables, download content and write it locally before goToNextPage
 * runs. goToNextPage stamps and saves the user when the launch intent marks a login or sign-up,
 * picks the destination from the onboarding, test and notification flags, then finishes. The
 * animation re-posts itself every 25 ms until onPause clears showAnimation.
 */
package com.EvmeVan.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.user.User;
import com.EvmeVan.notifications.PreNotificationActivity;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;
import com.EvmeVan.ui.onboarding.OnBoardingWelcomeActivity;
import com.EvmeVan.util.LtgUtilities;

import java.lang.reflect.Field;

public class LoaderActivity extends LtgActivity
{

    /**
     * Key used both as the launch intent extra and as the saved-state key for the
     * came-from-notification flag.
     */
    public final static String FROM_NOTIFICATION_ARGUMENT = "from_notification";

    /**
     * Gates re-posting in showBrainAnimation; onPause clears it, and onResume restarts the chain
     * only when it was cleared, so the first resume does not start a second chain beside the one
     * from onCreate.
     */
    private boolean showAnimation = true;
    private boolean fromNotification;

    /**
     * onCreate
     * <p/>
     * This gets called when the activity is first created.
     *
     * @param savedInstanceState Bundle being passed to activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On first creation the flag comes from the launching intent; after recreation it comes
        // from the value written in onSaveInstanceState.
        if (savedInstanceState == null)
        {
            fromNotification = getIntent().getBooleanExtra(FROM_NOTIFICATION_ARGUMENT, false);
        }
        else
        {
            fromNotification = savedInstanceState.getBoolean(FROM_NOTIFICATION_ARGUMENT);
        }

        setContentView(R.layout.activity_loader);
        // Starting at index 1 shows frame "loading0002" first; index 0 is only reached after the
        // wrap in showBrainAnimation.
        showBrainAnimation(1);
        TextView loadingText = (TextView) findViewById(R.id.loading_text);
        loadingText.setText("loading...");

        // get user only if not already loaded
        if(TextUtils.isEmpty(User.singleton.get().client_creation_date.getValue()))
        {
            // Both runnables handed to forceUpdate call updateLocalData, so whichever one
            // forceUpdate runs, loading goes on.
            User.singleton.forceUpdate(new Runnable()
            {
                @Override
                public void run()
                {
                    updateLocalData();
                }
            }, new Runnable()
            {
                @Override
                public void run()
                {
                    updateLocalData();
                }
            });
        }
        else
        {
            updateLocalData();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean(FROM_NOTIFICATION_ARGUMENT, fromNotification);
    }

    private void updateLocalData()
    {
        // Load all static tables
        LtgDatabase.getInstance().loadStaticContent(new Runnable()
        {
            @Override
            public void run()
            {
                // Download all content
                LtgDatabase.getInstance().downloadData(new LtgDatabase.ContentCallbacks()
                {
                    @Override
                    public void onDataUploaded()
                    {
                        // Put all data into local database
                        LtgDatabase.getInstance().updateLocalData(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                goToNextPage();
                            }
                        });
                    }

                    @Override
                    public void onDataUploadFailed()
                    {
                        // On a failed download the local write is skipped, but the user still
                        // leaves the loader.
                        goToNextPage();
                    }
                });
            }
        });
    }

    private void goToNextPage()
    {
        Intent intent = new Intent();

        final User currentUser = User.singleton.get();

        // These flags are read from the launching intent each time, not from saved state.
        boolean isUserLoggedIn = getIntent().getBooleanExtra("isUserLoggedIn", false);
        boolean isUserSignUp = getIntent().getBooleanExtra("isUserSignUp", false);
        if (isUserLoggedIn || isUserSignUp)
        {
            // Because client_creation_date becomes non-empty here, a later onCreate skips the
            // forced user refresh.
            currentUser.platform_last_logged_in.set(User.PLATFORM.Android.ordinal());
            currentUser.client_creation_date.set(LtgUtilities.getUtcDate());
            currentUser.device_uuid.set(LtgApp.ANDROID_UID);

            // Empty names are replaced by a single space, so the saved names are never empty
            // strings.
            if (TextUtils.isEmpty(currentUser.first_name.getValue()))
            {
                currentUser.first_name.set(" ");
            }

            if (TextUtils.isEmpty(currentUser.last_name.getValue()))
            {
                currentUser.last_name.set(" ");
            }

            // A nickname that is empty or only whitespace, e.g. "  " with trimmed length 0, is
            // replaced by one built from the first name, last name and email, which may be the
            // single spaces set above.
            if (TextUtils.isEmpty(currentUser.nickname.getValue()) || TextUtils.getTrimmedLength(currentUser.nickname.getValue()) <= 0)
            {
                String nickname = LtgUtilities.generateUserNickName(currentUser.first_name.getValue(), currentUser.last_name.getValue(), currentUser.email.getValue());
                currentUser.nickname.set(nickname);
            }

            User.singleton.save();
            User.singleton.getTable().flush();
        }

        // Unfinished onboarding wins over everything; an unfinished initial test only matters on
        // sign-up; otherwise the app is initialised and the notification flag picks the screen.
        if (!currentUser.is_done_onboarding.getValue())
        {
            intent.setClass(LoaderActivity.this, OnBoardingMainActivity.class);
        }
        else if (!currentUser.is_done_initial_test.getValue() && isUserSignUp)
        {
            intent.setClass(LoaderActivity.this, OnBoardingWelcomeActivity.class);
        }
        else
        {
            LtgApp.getInstance().initBeforeGoDashboard(true);
            if (fromNotification)
            {
                intent.setClass(LoaderActivity.this, PreNotificationActivity.class);
                // All launch extras are copied to the notification screen.
                intent.putExtras(getIntent());
            }
            else
            {
                intent.setClass(LoaderActivity.this, DashboardActivity.class);
            }
        }

        startActivity(intent);
        // Finishing removes the loader, so Back from the next screen does not return here.
        finish();
    }

    /**
     * showBrainAnimation
     * <p/>
     * Displays a custom frame-by-frame animation of a brain on the loader page.
     */
    private void showBrainAnimation(final int currentImageIndex)
    {
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Any failure, such as getField finding no drawable with the built name, falls
                // into the empty catch, keeps the current image and ends the chain because no next
                // frame is posted.
                try
                {
                    ImageView loadingImage = (ImageView) findViewById(R.id.loading_image);

                    // Get the image resource
                    Field field = R.drawable.class.getField("loading00" + String.format("%02d", currentImageIndex + 1));
                    loadingImage.setImageResource(field.getInt(field));

                    // Show the next frame after a delay of 25ms
                    if (showAnimation)
                    {
                        // The modulo wraps index 67 to 0, so the frames loop.
                        showBrainAnimation((currentImageIndex + 1) % 68);
                    }
                }
                catch (Exception ex)
                {
                    // Do nothing (show base image)
                }
            }
        }, 25);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // After onPause, a frame already posted still runs once but does not re-post, so the chain
        // is restarted here from index 1.
        if (!showAnimation)
        {
            showAnimation = true;
            showBrainAnimation(1);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        showAnimation = false;
    }
}
