package com.EvmeVan.ui.tutors;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.content.Tutor;
import com.EvmeVan.db.user.UserTutorConnection;
import com.EvmeVan.ui.view.LtgViewPager;
import com.EvmeVan.util.LtgUtilities;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Activity that will display a list of all tutors.
 */
public class TutorListActivity extends LtgActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, TutorConnectDialog.OnTutorConnectionListener {
	private ListView mRegularTutorsList;
	private TutorAdapter mAdapter;
	private TextView mTutorConnectBtn;
	private TutorConnectDialog mTutorConnect;
	private GoogleApiClient mGoogleApiClient;
	private ArrayList<com.EvmeVan.db.content.Tutor> regularTutors;
	private boolean moveLeft = true;
	private boolean toMove = false;
	private boolean autoMoveStarted = false;
	private ArrayList<ImageView> tutorImages = new ArrayList<>();
    private ArrayList<String> connectedTutorsUirs = new ArrayList<>();

	private Double userLatitude, userLongitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// add the content view
		setContentView(R.layout.activity_tutor_list);
		// set the title
		Resources res = getResources();
		setTitle(res.getString(R.string.tutors));

		mRegularTutorsList = (ListView) findViewById(R.id.regular_tutors);

		mAdapter = new TutorAdapter();
		mRegularTutorsList.setAdapter(mAdapter);

		ActionBar actionBar = getActionBar();
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);

		View customActionBarView = LayoutInflater.from(this).inflate(
				R.layout.action_bar_tutor_list, null);
		// set the action bar
		actionBar.setCustomView(customActionBarView, lp);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		mTutorConnectBtn = (TextView) customActionBarView;
		mTutorConnectBtn.setOnClickListener(onClickListener);

		// The dialog gets the action bar button, which the click listener toggles it from.
		mTutorConnect = TutorConnectDialog.newInstance(mTutorConnectBtn, this);

		//init the featured tutors
		initFeaturedTutors();

		//create a new GoogleApiClient
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();

		// The tutors are loaded before connecting. The list is still only sorted and shown once
		// onConnected supplies a location.
		loadRegularTutors();
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// fetch the user location
		Location userLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		if (userLocation != null) {
			userLatitude = userLocation.getLatitude();
			userLongitude = userLocation.getLongitude();
		} else {
			// Without a last known location, 0,0 is stored anyway so initRegularTutors still runs
			// and hides the progress bar. Distances and sort order are then measured from that
			// point.
			userLatitude = 0.0;
			userLongitude = 0.0;
		}

		initRegularTutors();
	}


	/**
	 * Get new information about Tutors and call a success callback if there are no errors.
	 *
	 * @param successCallback
	 * @param failureCallback
	 */
	public void refreshTutors(final Runnable successCallback, final Runnable failureCallback) {
		com.EvmeVan.db.content.Tutor.table.downloadData(new Runnable() {
			@Override
			public void run() {
				// check if the new data was downloaded
				if (com.EvmeVan.db.content.Tutor.table.isNewDataDownloaded()) {
					com.EvmeVan.db.content.Tutor.table.updateData(new Runnable() {
						@Override
						public void run() {
							//clear the tutorUris list to load again the connections (might change the connections)
							connectedTutorsUirs.clear();
							//load the new tutors
							loadRegularTutors();
							initFeaturedTutors();
							// successCallback runs only after the new data has been applied and
							// the lists rebuilt. When nothing new was downloaded, it runs at once
							// without reloading.
							successCallback.run();
						}
					});
				} else {
					successCallback.run();
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				failureCallback.run();
			}
		});
	}

	/**
	 * Initialise the featured tutors if there are any with a custom view pager.
	 */
	protected void initFeaturedTutors() {
		//search to see that we have saved some featured tutors for our users.
		final ArrayList<com.EvmeVan.db.content.Tutor> featuredTutors = com.EvmeVan.db.content.Tutor.table.getBy(com.EvmeVan.db.content.Tutor.table.getFields().is_featured, true);

		// With no featured tutors, the pager is never set up and the auto-move loop never starts.
		if (featuredTutors.size() > 0) {
			//initialise the lists of connected tutors uris
            ArrayList<UserTutorConnection> tutorConnections = UserTutorConnection.table.getAll();
            for (UserTutorConnection userTutorConnection : tutorConnections) {
                if (userTutorConnection.is_connected.getValue()) {
                    // The same id can be added here and in loadRegularTutors. Lookups only use
                    // contains(), so duplicates do not change what is shown.
                    connectedTutorsUirs.add(userTutorConnection.tutor.toString());
                }
            }

			final LtgViewPager featuredTutorsPager = (LtgViewPager) findViewById(R.id.featured_tutors);
			//set the offscreen count to be equal (kinda) to the number of tutors that we have
			featuredTutorsPager.setOffscreenPageLimit(featuredTutors.size());
			//set the scrolling duration
			featuredTutorsPager.setScrollDuration(600);
			featuredTutorsPager.setAdapter(new PagerAdapter() {
				@Override
				public boolean isViewFromObject(View view, Object o) {
					return view == o;
				}

				@Override
				public Object instantiateItem(View collection, int position) {
					//get the right tutor for this position
					com.EvmeVan.db.content.Tutor tutor = featuredTutors.get(position);
					//create the tutor view
					View tutorView = createTutorView(tutor, featuredTutorsPager);
					//set the tag as the tutor uri
					tutorView.setTag(tutor.getId().toString());
					//hide the arrow
					tutorView.findViewById(R.id.arrow).setVisibility(View.GONE);

					((LtgViewPager) collection).addView(tutorView, 0);
					return tutorView;
				}

				@Override
				public void destroyItem(View collection, int position, Object view) {
					((LtgViewPager) collection).removeView((View) view);
				}

				@Override
				public int getCount() {
					return featuredTutors.size();
				}
			});

			// set a on page change listener
			featuredTutorsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int i) {
					//don't move the view if the user already moved the selected item
					toMove = false;
				}

				@Override
				public void onPageScrolled(int i, float v, int i2) {
					//don't move the view if the user already scrolled it
					toMove = false;
				}

				@Override
				public void onPageScrollStateChanged(int i) {
					//dont move the view if the user already scrolled it
					toMove = false;
				}
			});

			//start moving the featured tutors
			if (!autoMoveStarted) {
				autoMoveStarted = true;
				autoMoveFeaturedTutors();
			}
		} else {
			//hide the featured section
			findViewById(R.id.featured_section).setVisibility(View.GONE);
		}
	}

	/**
	 * Load the regular (not featured) tutors from the db.
	 */
	protected void loadRegularTutors() {
		Handler mHandler = new Handler();
		// The posted work runs on the main thread after the current message finishes, so it starts
		// after onCreate returns.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				//search in the db for all tutors that are not in the featured list
				regularTutors = com.EvmeVan.db.content.Tutor.table.getBy(com.EvmeVan.db.content.Tutor.table.getFields().is_featured, false);

                //init the tutors uris list
                ArrayList<UserTutorConnection> tutorConnections = UserTutorConnection.table.getAll();
                for (UserTutorConnection userTutorConnection : tutorConnections) {
                    if (userTutorConnection.is_connected.getValue()) {
                        connectedTutorsUirs.add(userTutorConnection.tutor.toString());
                    }
                }

				initRegularTutors();
			}
		});
	}

	protected void initRegularTutors() {
		// This is called both from the posted load and from onConnected. It only sorts and
		// refreshes once a location, or the 0,0 fallback, has been stored.
		if (userLatitude != null && userLongitude != null) {
			// sort the regular tutors according to the user's current location
			Collections.sort(regularTutors, new Comparator<com.EvmeVan.db.content.Tutor>() {
				@Override
				public int compare(com.EvmeVan.db.content.Tutor t1, com.EvmeVan.db.content.Tutor t2) {
					// Distances are recomputed on every comparison, in integer meters, so tutors
					// closer to the user come first.
					Integer distanceT1 = LtgUtilities.calcDistance(userLatitude, userLongitude, Double.valueOf(t1.latitude.getValue()), Double.valueOf(t1.longitude.getValue()));
					Integer distanceT2 = LtgUtilities.calcDistance(userLatitude, userLongitude, Double.valueOf(t2.latitude.getValue()), Double.valueOf(t2.longitude.getValue()));
					return distanceT1.compareTo(distanceT2);
				}
			});

			//notify that the adapter has changed
			mAdapter.notifyDataSetChanged();
			//remove the progress bar
			findViewById(R.id.tutors_loading_progress).setVisibility(View.GONE);
		}
	}

	/**
	 * Move the items left (next).
	 *
	 * @param v
	 */
	public void moveFetaturedTutorsLeft(View v) {
		moveFetaturedTutorsLeft();
	}

	/**
	 * Move the items right (back).
	 *
	 * @param v
	 */
	public void moveFetaturedTutorsRight(View v) {
		moveFetaturedTutorsRight();
	}

	/**
	 * Get the distance that should be displayed for the given tutor.
	 *
	 * @param tutor
	 * @return The distance.
	 */
    private String getTutorDistanceToShow(com.EvmeVan.db.content.Tutor tutor) {
		// Stays empty until a location has been stored, so the distance views are blank before
		// onConnected.
		String distanceToShow = "";

		if (userLatitude != null && userLongitude != null) {
			//get the right distance units
			LtgUtilities.DistanceUnits distanceUnits = LtgUtilities.getDistanceUnits();
			//calculate the distance
			Integer distanceInMeters = LtgUtilities.calcDistance(userLatitude, userLongitude, Double.valueOf(tutor.latitude.getValue()), Double.valueOf(tutor.longitude.getValue()));
			//convert the distance from meters to kilometers
			Double distance = ((double) distanceInMeters / 1000);
			//if the user is in a country where the units are miles
			if (distanceUnits == LtgUtilities.DistanceUnits.MI) {
				//convert the km to miles
				distance *= 0.621;
			}

			// Locale.US keeps the unit name lowercased the same way on every device. In a Turkish
			// locale, for example, "MI" would not become "mi".
			distanceToShow = new DecimalFormat("##.#").format(distance) + " " + distanceUnits.name().toLowerCase(Locale.US);
		}

		return distanceToShow;
	}

	/**
	 * Create a new tutor view.
	 *
	 * @param tutor
	 * @param root
	 * @return The tutor view.
	 */
	private View createTutorView(final com.EvmeVan.db.content.Tutor tutor, ViewGroup root) {
		//create a new view using the tutor layout file
		View tutorView = getLayoutInflater().inflate(R.layout.component_tutor, root, false);

		final String tutorName = tutor.first_name + " " + tutor.last_name;
		//set the tutor name
		((TextView) tutorView.findViewById(R.id.name)).setText(tutorName);
		//set the tutor category
		((TextView) tutorView.findViewById(R.id.speciality)).setText(tutor.speciality.getValue());
		//get the tutor image
		SimpleDraweeView tutorImage = (SimpleDraweeView) tutorView.findViewById(R.id.image);

        if (connectedTutorsUirs.contains(tutor.getId().toString())){
            tutorView.findViewById(R.id.connect_icon).setVisibility(View.VISIBLE);
        } else {
            tutorView.findViewById(R.id.connect_icon).setVisibility(View.GONE);
        }

		//set the tutor place
		String tutorPlace = tutor.city + ", " + tutor.country;
		((TextView) tutorView.findViewById(R.id.place)).setText(tutorPlace);

		final String distanceToShow = getTutorDistanceToShow(tutor).trim();
		((TextView) tutorView.findViewById(R.id.distance)).setText(distanceToShow);

		String uri = tutor.avatar.getValue();
		//check if the image has been downloaded and set it
		if (!TextUtils.isEmpty(uri)) {
			tutorImage.setImageURI(Uri.parse(uri));
		} else {
			// Clearing the image lets the drawee show its placeholder when a tutor has no avatar.
			tutorImage.setImageURI(null);
		}

		tutorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                new AnalyticsEvent("Tutor Screen").set("Button Type", "Featured Tutor's Profile").set("Tutor Name", tutorName).send();

				Intent profilePage = new Intent(TutorListActivity.this, TutorActivity.class);
				profilePage.putExtra("tutor_id", tutor.getId().toString());
				// The already formatted distance, possibly empty, is passed on, so the profile
				// page shows the same text as the list.
				profilePage.putExtra("tutor_distance", distanceToShow);
				startActivity(profilePage);
			}
		});

		return tutorView;
	}

	/**
	 * Move the featured tutors list left if possible.
	 *
	 * @return If an item was moved.
	 */
	private boolean moveFetaturedTutorsLeft() {
		//get the view pager
		LtgViewPager featuredTutors = (LtgViewPager) findViewById(R.id.featured_tutors);
		//get the current item number
		int currentItem = featuredTutors.getCurrentItem();
		//check if we're supposed to move left
		if (currentItem < (featuredTutors.getAdapter().getCount() - 1)) {
			//go to the next tutor
			featuredTutors.setCurrentItem(++currentItem);
			return true;
		}

		return false;
	}

	/**
	 * Move the featured tutors list right if possible.
	 *
	 * @return If an item was moved.
	 */
	private boolean moveFetaturedTutorsRight() {
		//get the view pager
		LtgViewPager featuredTutors = (LtgViewPager) findViewById(R.id.featured_tutors);
		//get the current item number
		int currentItem = featuredTutors.getCurrentItem();
		//check if we can move right
		if (currentItem > 0) {
			//go to the previous tutor
			featuredTutors.setCurrentItem(--currentItem);
			return true;
		}

		return false;
	}

	/**
	 * Auto move the featured tutors.
	 */
	private void autoMoveFeaturedTutors() {
		if (!isDestroyed()) {
			Handler mHandler = new Handler();
			// Each tick runs 3 seconds after the previous one and schedules the next, so the loop
			// keeps going until the activity is destroyed.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Any pager event clears toMove, so one tick arms it and the next tick moves
					// only if nobody touched the pager in between. The scroll caused by a move
					// also fires those callbacks, so automatic moves come about every other tick,
					// roughly 6 seconds apart.
					if (toMove) {
						// The pager bounces between its ends. When one direction is blocked at the
						// last or first page, it steps the other way and flips moveLeft, so a
						// single page never gets stuck.
						if (moveLeft) {
							//try to move left
							boolean moved = moveFetaturedTutorsLeft();
							//if it wasn't moved, move right
							if (!moved) {
								moveFetaturedTutorsRight();
								//set that we have to move right
								moveLeft = false;
							}
						} else {
							//try to move right
							boolean moved = moveFetaturedTutorsRight();
							//if we were not able to move right, try to move left
							if (!moved) {
								moveFetaturedTutorsLeft();
								//set that we have to move left
								moveLeft = true;
							}
						}
					} else {
						//set to move the elements
						toMove = true;
					}

					//call this method again
					autoMoveFeaturedTutors();
				}
			}, 3000);
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Same fallback as onConnected without a last known location, so the list is still shown.
		userLatitude = 0.0;
		userLongitude = 0.0;
		initRegularTutors();
	}

	@Override
	protected void onDestroy() {
		mGoogleApiClient.disconnect();
		super.onDestroy();
	}

	@Override
	public void onConnect(com.EvmeVan.db.content.Tutor tutor) {
        // The id is added before any view is refreshed, so the redraw below already sees the tutor
        // as connected.
        connectedTutorsUirs.add(tutor.getId().toString());

		//check if the connected tutor was a featured one or a regular one
		if (!tutor.is_featured.getValue()) {
			mAdapter.notifyDataSetChanged();
		} else {
			LtgViewPager featuredTutors = (LtgViewPager) findViewById(R.id.featured_tutors);
			//find the tutor view with the uri
			View tutorView = featuredTutors.findViewWithTag(tutor.getId().toString());
			//set it's connected icon as visible
			tutorView.findViewById(R.id.connect_icon).setVisibility(View.VISIBLE);
		}

		TutorConnectionDialog  tutorConnection = TutorConnectionDialog.newInstance(tutor);
		tutorConnection.show(getFragmentManager(), "connection");
	}

	class TutorAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The list stays empty until the posted load has filled regularTutors.
			return regularTutors == null ? 0 : regularTutors.size();
		}

		@Override
		public com.EvmeVan.db.content.Tutor getItem(int position) {
			return regularTutors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TutorViewHolder tutorViewHolder = null;
			View tutorView = null;
			// A new view is inflated with its holder stored as the tag. A recycled view reuses
			// that holder instead of calling findViewById again.
			if (convertView == null) {
				tutorView = getLayoutInflater().inflate(R.layout.component_tutor, parent, false);
				//add the shadow to the view
				tutorView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.shadow, null));

				tutorViewHolder = new TutorViewHolder(tutorView);
				tutorView.setTag(tutorViewHolder);
			} else {
				//use the already created view
				tutorView = convertView;
				//get the attached set of tutor view elements
				tutorViewHolder = (TutorViewHolder) convertView.getTag();
			}

			final com.EvmeVan.db.content.Tutor tutor = getItem(position);

            //check if the tutor is connected or not
            if (connectedTutorsUirs.contains(tutor.getId().toString())) {
                tutorViewHolder.tutorConnected.setVisibility(View.VISIBLE);
            } else {
                tutorViewHolder.tutorConnected.setVisibility(View.GONE);
            }

			final String tutorName = tutor.first_name + " " + tutor.last_name;
			//set the tutor name
			tutorViewHolder.tutorName.setText(tutorName);
			//set the tutor category
			tutorViewHolder.tutorSpeciality.setText(tutor.speciality.getValue());

			//set the tutor place
			String tutorPlace = tutor.city + ", " + tutor.country;
			tutorViewHolder.tutorPlace.setText(tutorPlace);

			final String distanceToShow = getTutorDistanceToShow(tutor).trim();
			tutorViewHolder.tutorDistance.setText(distanceToShow);

			String uri = tutor.avatar.getValue();
			//check if the image has been downloaded and set it
			if (!TextUtils.isEmpty(uri)) {
				tutorViewHolder.tutorImage.setImageURI(Uri.parse(uri));
			} else {
				//set the place holder
				tutorViewHolder.tutorImage.setImageURI(null);
			}

			//set a onClickListener to the view
			tutorView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//create a intent to display the tutor's information page.
					new AnalyticsEvent("Tutor Screen").set("Button Type", "Tutor's Profile").set("Tutor Name", tutorName).send();

					Intent profilePage = new Intent(TutorListActivity.this, TutorActivity.class);
					profilePage.putExtra("tutor_id", tutor.getId().toString());
					profilePage.putExtra("tutor_distance", distanceToShow);
					startActivity(profilePage);
				}
			});

			return tutorView;
		}

		/**
		 * Class that will hold references to element from the tutor view
		 */
		class TutorViewHolder {
			TextView tutorName;
			TextView tutorSpeciality;
			TextView tutorPlace;
			TextView tutorDistance;
			SimpleDraweeView tutorImage;
			ImageView tutorConnected;

			public TutorViewHolder(View tutorView) {
				tutorName = (TextView) tutorView.findViewById(R.id.name);
				tutorSpeciality = (TextView) tutorView.findViewById(R.id.speciality);
				tutorPlace = (TextView) tutorView.findViewById(R.id.place);
				tutorDistance = (TextView) tutorView.findViewById(R.id.distance);
				tutorImage = (SimpleDraweeView) tutorView.findViewById(R.id.image);
				tutorConnected = (ImageView) tutorView.findViewById(R.id.connect_icon);
			}
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The shared listener only responds to the connect button. Clicks on other views are
			// ignored.
			if (v.equals(mTutorConnectBtn)) {
                new AnalyticsEvent("Tutor Screen").set("Button Type", "Connect").send();

				mTutorConnect.toggleVisibility();
			}
		}
	};
}
