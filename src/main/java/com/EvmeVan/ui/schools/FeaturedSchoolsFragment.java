/*
 * Shows a looping pager of featured schools passed in as a parcelable list, and advances it
 * automatically. A Handler runnable reposts itself every 3 seconds: a tick with toMove false only
 * sets it, and a tick with toMove true moves one page. Every pager callback clears the flag, so
 * user scrolling postpones the next move. Moves bounce between the ends, stepping forward to the
 * last page and then back to the first. Tapping a page sends two analytics events and passes the
 * school to the listener given to newInstance.
 */
package com.EvmeVan.ui.schools;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.content.School;
import com.EvmeVan.ui.view.LoopViewPager;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class FeaturedSchoolsFragment extends Fragment {
	private ArrayList<School> schools;
	private static final String ARGUMENT_SCHOOLS = "schools";
	private LoopViewPager schoolsPager;
	/**
	 * Direction of the automatic move: true steps to the next index, false to the previous one.
	 */
	private boolean moveLeft = true;
	/**
	 * A move needs one tick to set this flag and a later tick with no pager callback in between.
	 */
	private boolean toMove = false;
	private OnFeaturedSchoolClickListener schoolClickListener;
	/**
	 * Bound to the looper of the thread that constructs the fragment; onDestroyView drops its
	 * pending runnables.
	 */
	private final Handler autoMoveHandler = new Handler();

	public FeaturedSchoolsFragment() {
		// Required empty public constructor
	}

	public static FeaturedSchoolsFragment newInstance(List<School> schools, OnFeaturedSchoolClickListener schoolClickListener) {
		FeaturedSchoolsFragment fragment = new FeaturedSchoolsFragment();
		Bundle args = new Bundle();
		// Raw cast: the list must be an ArrayList at runtime, or this throws ClassCastException.
		args.putParcelableArrayList(ARGUMENT_SCHOOLS, (ArrayList)schools);
		fragment.setArguments(args);
		// Kept only in a field, not in the arguments, so a fragment recreated by the system
		// through the empty constructor has a null listener and taps reach no listener.
		fragment.schoolClickListener = schoolClickListener;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments win; saved state is read only when there are no arguments.
		if (getArguments() != null) {
			schools = getArguments().getParcelableArrayList(ARGUMENT_SCHOOLS);
		} else if(savedInstanceState != null) {
			schools = savedInstanceState.getParcelableArrayList(ARGUMENT_SCHOOLS);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList(ARGUMENT_SCHOOLS, schools);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_featured_schools, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		schoolsPager = (LoopViewPager) view.findViewById(R.id.features_schools);
		schoolsPager.setAdapter(new SchoolsPager());
		// 50 dp in pixels, truncated to int, for example 150 px at density 3.0, giving a page
		// margin of 15 px.
		int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

		schoolsPager.setPadding(padding, 0, padding, 0);
		schoolsPager.setPageMargin(padding / 10);

		// 1 Second
		schoolsPager.setScrollDuration(1000);

		// Each callback clears toMove, so swipes and scrolls delay the automatic move.
		schoolsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
				toMove = false;
			}

			@Override
			public void onPageSelected(int i) {
				toMove = false;
			}

			@Override
			public void onPageScrollStateChanged(int i) {
				toMove = false;
			}
		});

		autoMoveFeaturedSchools();
	}

	@Override
	public void onDestroyView() {
		// Removes every pending runnable so the auto-move loop stops with the view.
		autoMoveHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	private boolean moveFetaturedSchoolsLeft() {
		int currentItem = schoolsPager.getCurrentItem();
		// Fails at the last index (count - 1) and on an empty list, leaving the page unchanged.
		if(currentItem < schoolsPager.getAdapter().getCount() - 1) {
			schoolsPager.setCurrentItem(currentItem + 1);
			return true;
		}
		return false;
	}

	private boolean moveFetaturedSchoolsRight() {
		int currentItem = schoolsPager.getCurrentItem();
		// Fails at index 0, leaving the page unchanged.
		if(currentItem > 0) {
			schoolsPager.setCurrentItem(currentItem - 1);
			return true;
		}
		return false;
	}

	private void autoMoveFeaturedSchools() {
		// Once the fragment is not added, nothing is posted and the loop ends.
		if(FeaturedSchoolsFragment.this.isAdded()) {
			autoMoveHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (toMove) {
						if (moveLeft) {
							boolean success = moveFetaturedSchoolsLeft();
							// At an end, step back the other way and flip direction; with 3
							// schools the pages go 0, 1, 2, 1, 0, 1, 2.
							if (!success) {
								moveFetaturedSchoolsRight();
								moveLeft = false;
							}
						} else {
							boolean success = moveFetaturedSchoolsRight();
							if (!success) {
								moveFetaturedSchoolsLeft();
								moveLeft = true;
							}
						}
					} else {
						// This tick only arms the flag; the next tick moves unless a pager
						// callback clears it first.
						toMove = true;
					}
					// Reposts itself, which schedules the next tick 3000 ms later.
					autoMoveFeaturedSchools();
				}
			}, 3000);
		}
	}

	private class SchoolsPager extends PagerAdapter {
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.featured_school_view, container, false);
			ViewHolder holder = new ViewHolder(view);
			// Position indexes schools directly, so it must stay below getCount.
			final School school = schools.get(position);
			String image = school.building_image.getValue();
			if(!TextUtils.isEmpty(image)) {
				holder.schoolImage.setImageURI(Uri.parse(image));

			} else {
				// An empty or missing URL passes null rather than parsing an empty string.
				holder.schoolImage.setImageURI(null);
			}
			holder.schoolName.setText(school.name.getValue());
			// The adapter adds the page itself; destroyItem removes that same view.
			container.addView(view);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					new AnalyticsEvent("School Search")
							.set("Featured Clicks", school.name.getValue())
							.send();
					// The carousel event records the page index rather than the school name.
					new AnalyticsEvent("Carousel")
							.set("Picked", position, false)
							.send();
					if(schoolClickListener != null) {
						schoolClickListener.onSchoolClick(school);
					}
				}
			});
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public int getCount() {
			return schools.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are their own key objects, so identity comparison matches them.
			return view == object;
		}

		class ViewHolder {
			SimpleDraweeView schoolImage;
			TextView schoolName;

			public ViewHolder(View view) {
				schoolImage = (SimpleDraweeView)view.findViewById(R.id.featured_school_image);
				schoolName = (TextView)view.findViewById(R.id.featured_school_text);
			}
		}

		@Override
		public float getPageWidth(int position) {
			return super.getPageWidth(position);
		}
	}

	/**
	 * Receives the tapped school after both analytics events are sent.
	 */
	public interface OnFeaturedSchoolClickListener {
		void onSchoolClick(School school);
	}
}
