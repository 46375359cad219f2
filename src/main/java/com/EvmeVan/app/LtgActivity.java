package com.EvmeVan.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;

import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.billing.BillingActivity;
import com.EvmeVan.ui.billing.BillingManager;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.AndroidBug5497Workaround;

/**
 * Base for all screens. It gives access to the app singletons, tracks the current activity and
 * app-wide start/stop, and saves progress and points with instance state.
 */
public class LtgActivity extends FragmentActivity implements LtgDatabase.ContentCallbacks
{
	/* Number of started activities, used to detect when the app starts and stops */
	private static Integer sessionDepth = null;

	private boolean isInputActivity = false;

    public LocalStorage getLocalStorage()
    {
        return LocalStorage.getInstance();
    }

    public UserInfo getUserInfo()
    {
        return UserInfo.getInstance();
    }

    public PointsSystem getPointsSystem()
    {
        return PointsSystem.getInstance();
    }

    public UserProgress getUserProgress()
    {
        return UserProgress.getInstance();
    }

    public LtgDatabase getDataBase()
    {
        return LtgDatabase.getInstance();
    }

	/**
	 * onCreate
	 * 
	 * This gets called when the activity is first created.
	 * 
	 * @param savedInstanceState Bundle being passed to activity.
	 */

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		/* If this activity is not the root of the task but was started from the launcher,
		 * the app is already running, so finish instead of adding a new copy on top of the stack */
		if (!isTaskRoot())
		{
			Intent intent = getIntent();
			String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN))
			{
				Log.e("LTG", "Main Activity is not the root.  Finishing Main Activity instead of launching.");
				finish();
				return;
			}
		}

		// This is reached only when the activity did not finish early above.
		LtgApp.getInstance().setIsActivityCreated(true);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Progress and points go into every activity's state so that a recreated process can
        // restore them in onRestoreInstanceState.
        UserProgress.getInstance().saveToBundle(outState);
        PointsSystem.getInstance().saveToBundle(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        UserProgress.getInstance().restoreFromBundle(savedInstanceState);
        PointsSystem.getInstance().restoreFromBundle(savedInstanceState);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Home/up finishes the activity instead of navigating to a parent.
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		LtgApp.getInstance().setCurrentActivity(this);
		checkPremium();

		// This applies only to activities that called setInputActivity(true) before resuming.
		if(isInputActivity)
            AndroidBug5497Workaround.assistActivity(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		clearReferences();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		AnalyticsEvent.flush();
		clearReferences();
	}

	private void clearReferences()
	{
		LtgActivity currActivity = LtgApp.getInstance().getCurrentActivity();
		// The equality check keeps this from clearing a reference that another activity has
		// already set.
		if (currActivity != null && currActivity.equals(this))
			LtgApp.getInstance().setCurrentActivity(null);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Null means no activity is started, so this start is the app coming to the foreground. A
		// new activity starts before the old one stops, so switching screens keeps the depth above
		// 0.
		if (sessionDepth == null)
		{
			sessionDepth = 1;
			LtgApp.getInstance().onStart();
		}
		else
		{
			sessionDepth++;
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Example: A starts (1), B starts (2), A stops (1), B stops (0, reset to null, app
		// onStop). onStart and onStop must stay paired.
		sessionDepth--;
		if (sessionDepth == 0)
		{
			sessionDepth = null;
			LtgApp.getInstance().onStop();
		}
	}

    /**
     * Empty defaults, so subclasses override only the callbacks they need.
     */
    @Override
    public void onDataUploaded()
    {

    }

    @Override
    public void onDataUploadFailed()
    {

    }

    /**
     * The result of a purchase this screen started; only the purchase screen acts on it.
     */
    public void onBillingResponse(BillingManager.BillingResponse response)
    {

    }

	/**
	 * The premium check of every screen, on each resume: a logged-in user who must buy and has not
	 * bought is sent to the purchase screen.
	 */
	protected void checkPremium()
	{
		if (getUserInfo().isUserLoggedIn() && BillingManager.getInstance().isUserRequiredPurchase(User.singleton.get()) && !BillingManager.getInstance().isPremium())
			startActivity(new Intent(this, BillingActivity.class));
	}

	/*
      Reference to the UpdateVersionDialog.  This is used to make sure that multiple dialogs don't open
      at the same time.  This reference is null until a dialog is created.
     */
	private UpdateVersionDialog updateVersionDialog;

	protected void setInputActivity(boolean isInputActivity)
	{
		this.isInputActivity = isInputActivity;
	}

	public void showUpdateVersionDialog()
	{
		// Only the first call creates and shows the dialog. This class never resets the reference,
		// so later calls do nothing.
		if(updateVersionDialog == null)
		{
			updateVersionDialog = new UpdateVersionDialog();
			if (!updateVersionDialog.isVisible())
			{
				updateVersionDialog.show(getFragmentManager(), "update version");
			}
		}
	}
}
