/*
 * Hosts a school list and a school map as child fragments inside a ViewFlipper and lets the user
 * flip between them with two options-menu items. One filter dialog is created per view and
 * notifies the map, the list and this fragment through its listener list. This fragment only shows
 * the result count and hides the progress layout. The two menu items, the flipper's visible child
 * and the filter bar background must stay in step. updateFragmentsButton re-derives them from the
 * flipper, and switchFragments sets them when flipping.
 */
package com.EvmeVan.ui.schools;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.EvmeVan.R;
import com.EvmeVan.db.content.School;

import java.util.List;

public class SchoolExploreFragment extends Fragment implements SchoolsFilterDialog.OnFilterListener {

    /**
     * Tag of the map child fragment, set when it is added in onViewCreated.
     */
    public static String TAG_MAP_FRAGMENT = "MAP_FRAGMENT_TAG";

    public static String TAG_EXPLORE_FRAGMENT = "EXPLORE_TAG";

    /**
     * Targets passed to switchFragments; they pick which menu button and filter background to
     * show, not which flipper child appears.
     */
    private static final int MAP_FRAGMENT = 1;

    private static final int LIST_FRAGMENT = 2;

    private ExploreListFragment exploreListFragment;

    private ExploreMapFragment exploreMapFragment;

    private ViewFlipper fragmentSwitcher;

    private SchoolsFilterDialog schoolsFilterDialog;

    private TextView schoolExploreResult;

    private MenuItem viewListButton;

    private MenuItem viewMapButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.explore_school_menu, menu);
        viewListButton = menu.findItem(R.id.viewList);
        Drawable newIcon = viewListButton.getIcon();
        // mutate() gives this icon its own state, so the white tint does not spread to other
        // drawables loaded from the same resource.
        newIcon.mutate().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);

        viewListButton.setIcon(newIcon);

        viewMapButton = menu.findItem(R.id.viewMap);
        newIcon = viewMapButton.getIcon();
        newIcon.mutate().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        viewMapButton.setIcon(newIcon);

        // The items exist only from this point, so visibility is synced here against whatever
        // child the flipper already shows.
        updateFragmentsButton();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both children are created only in onViewCreated, so this forwarding relies on the view
        // having been created first.
        exploreMapFragment.onActivityResult(requestCode, resultCode, data);
        exploreListFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The map child is null until onViewCreated, so becoming visible earlier does nothing.
        if (isVisibleToUser && exploreMapFragment != null) {
            exploreMapFragment.showMaps();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.viewList) {
            switchFragments(LIST_FRAGMENT);
        } else if (item.getItemId() == R.id.viewMap) {
            switchFragments(MAP_FRAGMENT);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Reads the flipper's current child: if it is the list, it offers the map button and a white
     * filter bar, otherwise the list button and the translucent bar. It does nothing while the
     * menu items are still null.
     */
    private void updateFragmentsButton() {
        if (viewListButton != null) {
            if (fragmentSwitcher.getCurrentView().getId() == R.id.exploreList) {
                viewMapButton.setVisible(true);
                viewListButton.setVisible(false);
                getActivity().findViewById(R.id.filter_layout)
                        .setBackgroundColor(getResources().getColor(android.R.color.white));
            } else {
                viewMapButton.setVisible(false);
                viewListButton.setVisible(true);
                getActivity().findViewById(R.id.filter_layout)
                        .setBackgroundColor(getResources().getColor(R.color.white_opacity_33));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateFragmentsButton();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_school_explore, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        exploreMapFragment = new ExploreMapFragment();
        exploreListFragment = new ExploreListFragment();
        schoolsFilterDialog = new SchoolsFilterDialog();

        schoolsFilterDialog.addOnFilterListener(exploreMapFragment);
        schoolsFilterDialog.addOnFilterListener(exploreListFragment);
        schoolsFilterDialog.addOnFilterListener(this);

        fragmentSwitcher = (ViewFlipper) view.findViewById(R.id.exploreFragmentSwitcher);

        // Each child goes into its own flipper container under its tag; replace keeps only one
        // fragment per container.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.exploreList, exploreListFragment, TAG_EXPLORE_FRAGMENT).commit();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.exploreMap, exploreMapFragment, TAG_MAP_FRAGMENT).commit();

        // Tapping a school's address in the list flips to the map and zooms to that school at
        // level 18.
        exploreListFragment.setOnZoomSchoolCallbackListener(new ExploreListFragment.onSchoolLocationClickListener() {
            @Override
            public void onAddressClick(School school) {
                switchFragments(MAP_FRAGMENT);
                exploreMapFragment.zoomOnSchool(school, 18);
            }
        });

        fragmentSwitcher.setInAnimation(getActivity(), R.anim.fragment_open);
        fragmentSwitcher.setOutAnimation(getActivity(), R.anim.fragment_close);

        view.findViewById(R.id.filter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards against showing the same dialog instance twice, for example after two
                // quick taps.
                if (!schoolsFilterDialog.isAdded()) {
                    schoolsFilterDialog
                            .show(getActivity().getSupportFragmentManager(), "filter");
                }
            }
        });
        schoolExploreResult = (TextView) view.findViewById(R.id.school_explore_result);

        // After the first layout pass, asks the dialog to fetch schools. The listener then removes
        // itself, so this runs once per created view.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                schoolsFilterDialog.fetchedSchools();
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * showNext just advances the flipper whatever which is, so callers must pass the target that
     * is not currently shown. For example, the address callback passes MAP_FRAGMENT while the list
     * is visible. The menu items must already exist.
     */
    public void switchFragments(int which) {
        fragmentSwitcher.showNext();
        if (which == MAP_FRAGMENT) {
            viewMapButton.setVisible(false);
            viewListButton.setVisible(true);
            getActivity().findViewById(R.id.filter_layout)
                    .setBackgroundColor(getResources().getColor(R.color.white_opacity_33));
        } else {
            viewMapButton.setVisible(true);
            viewListButton.setVisible(false);
            getActivity().findViewById(R.id.filter_layout)
                    .setBackgroundColor(getResources().getColor(android.R.color.white));
        }
    }

    @Override
    public void onFilter(List<School> schools) {
        // Filter results can arrive after the view is gone, so they are ignored then. A null list
        // leaves the count text as it was but still hides the progress layout.
        if (isAdded() && getView() != null) {
            if (schools != null) {
                schoolExploreResult
                        .setText(getString(R.string.num_schools_filtered, schools.size()));
            }
            getView().findViewById(R.id.progress_layout).setVisibility(View.GONE);
        }
    }
}
