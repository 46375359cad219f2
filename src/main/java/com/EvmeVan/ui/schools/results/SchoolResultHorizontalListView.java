/*
 * Shows a titled, horizontally scrolling row of school boxes that snaps items to the start edge,
 * with a "see all" tile added once the list reaches a size limit. The outer view owns the data
 * (schools, maxShownItems, listener). The inner adapter and holders read those fields directly, so
 * each setter that changes what is shown calls notifyDataSetChanged to rebind. Every constructor
 * runs init, which inflates the layout and looks up the child views before the RecyclerView is
 * configured. Taps on a school or on the see-all tile go to the SchoolListListener, if one is set.
 */
package com.EvmeVan.ui.schools.results;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.School;
import com.EvmeVan.ui.view.GravitySnapHelper;

import java.util.List;

public class SchoolResultHorizontalListView extends RelativeLayout {

    private int overlayColor;
    private String title;
    /**
     * Defaults to 0. With 0 and a non-empty list, the adapter shows only the see-all tile: the
     * count is 0 + 1 = 1, and position 0 equals the limit.
     */
    private int maxShownItems;

    /**
     * Held by reference. A null list makes the adapter report no items.
     */
    private List<School> schools;
    private SchoolListAdapter adapter;
    private SchoolListListener listener;

    protected TextView titleView;
    protected RecyclerView schoolsList;

    public SchoolResultHorizontalListView(Context context, AttributeSet arrtributes) {
        super(context, arrtributes);
        init();
    }

    public SchoolResultHorizontalListView(Context context) {
        super(context);
        init();
    }

    public SchoolResultHorizontalListView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        // inflate attaches the layout to this view, so the child lookups in initView must come
        // after it. The list setup below and setTitle rely on those fields.
        inflate(getContext(), R.layout.view_school_result_list, this);
        initView(this);

        schoolsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        SnapHelper snapHelper = new GravitySnapHelper(Gravity.START, false);
        snapHelper.attachToRecyclerView(schoolsList);

        adapter = new SchoolListAdapter();
        schoolsList.setAdapter(adapter);
    }

    public void setOnScrollListener(RecyclerView.OnScrollListener onScrollListener){
        // Adds rather than replaces, so each call registers one more listener on the inner list.
        this.schoolsList.addOnScrollListener(onScrollListener);
    }

    private void initView(View rootView){
        titleView = (TextView) rootView.findViewById(R.id.title);
        schoolsList = (RecyclerView) rootView.findViewById(R.id.schoolsList);
    }

    /*
     * Properties
     */

    public List<School> getSchools() {
        return schools;
    }

    public void setSchools(List<School> schools) {
        // Keeps the caller's list itself, so later changes to that list show only after another
        // notify.
        this.schools = schools;
        adapter.notifyDataSetChanged();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        titleView.setText(title);
    }

    public int getOverlayColor() {
        return overlayColor;
    }

    public void setOverlayColor(@ColorRes int overlayColor) {
        this.overlayColor = overlayColor;
        adapter.notifyDataSetChanged();
    }

    public int getMaxShownItems() {
        return maxShownItems;
    }

    public void setMaxShownItems(int maxShownItems) {
        // The limit decides both the item count and which position is the see-all tile, so the
        // whole adapter is rebound.
        this.maxShownItems = maxShownItems;
        adapter.notifyDataSetChanged();
    }

    public void setListener(SchoolListListener listener){
        this.listener = listener;
    }

    public interface SchoolListListener {
        void onSchoolClicked(School school, View view);
        void onSeeAllClicked();
    }

    /*
     * Adapter
     */

    class SchoolListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int SCHOOL_VIEW_TYPE = 0;
        private static final int SEE_ALL_VIEW_TYPE = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder holder;

            if (viewType == SCHOOL_VIEW_TYPE){
                SchoolResultBoxView schoolResultBoxView = new SchoolResultBoxView(parent.getContext());
                holder = new SchoolViewHolder(schoolResultBoxView);
            }
            else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.school_result_see_all, parent, false);
                holder = new SeeAllViewHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only school rows are bound, since the see-all tile has no data. School positions 0
            // to maxShownItems-1 map straight to indexes in schools.
            if (getItemViewType(position) == SCHOOL_VIEW_TYPE)
                ((SchoolViewHolder) holder).setSchool(schools.get(position));
        }

        @Override
        public int getItemCount() {
            if (schools == null) return 0;

            // one extra item for "see all" once the list reaches the limit
            return schools.size() < maxShownItems ? schools.size() : maxShownItems + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // A position equal to the limit exists only when getItemCount added the extra item.
            // Every lower position is a school.
            return position == maxShownItems ? SEE_ALL_VIEW_TYPE : SCHOOL_VIEW_TYPE;
        }

    }

    class SchoolViewHolder extends RecyclerView.ViewHolder {

        SchoolResultBoxView schoolResultBoxView;

        public SchoolViewHolder(View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder pairs this holder only with a
            // SchoolResultBoxView.
            this.schoolResultBoxView = (SchoolResultBoxView) itemView;
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured at bind. It is
                    // NO_POSITION while the item is being removed or the adapter has pending
                    // updates, and such clicks are dropped.
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        listener.onSchoolClicked(schools.get(position), itemView);
                    }
                }
            });
        }

        void setSchool(School school) {
            this.schoolResultBoxView.setSchool(school);
        }
    }

    class SeeAllViewHolder extends RecyclerView.ViewHolder {

        public SeeAllViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSeeAllClicked();
                    }
                }
            });
        }
    }
}
