/*
 * Wraps the views of the fragment_school_profile layout in typed fields, so callers need no
 * lookups by id. The constructor has mapBindings walk the inflated tree once, using the id table
 * to place each view in a numbered slot, and then casts each slot into its field. No variables or
 * observable fields are declared, so the dirty flag only records whether a rebind is pending, and
 * executeBindings just clears it. The static inflate and bind overloads all end in the
 * constructor, and bind first checks the root view's tag.
 */
package com.EvmeVan.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public class FragmentSchoolProfileBinding extends android.databinding.ViewDataBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Maps each view id to its slot in the array that mapBindings returns; slot 0 is left for
        // the root view, so the ids use slots 1 to 9.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.EvmeVan.R.id.school_profile_view, 1);
        sViewsWithIds.put(com.EvmeVan.R.id.events_list, 2);
        sViewsWithIds.put(com.EvmeVan.R.id.program_name, 3);
        sViewsWithIds.put(com.EvmeVan.R.id.leftArrow, 4);
        sViewsWithIds.put(com.EvmeVan.R.id.rightArrow, 5);
        sViewsWithIds.put(com.EvmeVan.R.id.program, 6);
        sViewsWithIds.put(com.EvmeVan.R.id.consent, 7);
        sViewsWithIds.put(com.EvmeVan.R.id.add_school_textview, 8);
        sViewsWithIds.put(com.EvmeVan.Prep4GRE.R.id.progress_layout, 9);
    }
    // views
    @NonNull
    public final android.widget.TextView addSchoolTextview;
    @NonNull
    public final android.widget.TextView consent;
    @NonNull
    public final android.support.v7.widget.RecyclerView eventsList;
    @NonNull
    public final android.widget.ImageView leftArrow;
    /**
     * The root RelativeLayout has no id entry and fills slot 0, so it is kept private rather than
     * exposed like the views that have ids.
     */
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    @NonNull
    public final com.EvmeVan.ui.schools.SchoolProgramView program;
    @NonNull
    public final android.widget.TextSwitcher programName;
    @NonNull
    public final android.widget.FrameLayout progressLayout;
    @NonNull
    public final android.widget.ImageView rightArrow;
    @NonNull
    public final com.EvmeVan.ui.schools.results.SchoolProfileView schoolProfileView;

    /**
     * Starts with all bits set, so a new binding counts as pending before invalidateAll even runs;
     * invalidateAll later sets only bit 0x1.
     */
    private long mDirtyFlags = -1L;

    public FragmentSchoolProfileBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The array size is 10: slot 0 for the root plus the nine ids in the table.
        final Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.addSchoolTextview = (android.widget.TextView) bindings[8];
        this.consent = (android.widget.TextView) bindings[7];
        this.eventsList = (android.support.v7.widget.RecyclerView) bindings[2];
        this.leftArrow = (android.widget.ImageView) bindings[4];
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // Clears the root's plain tag after mapping has read it, so a later bind() on this same
        // view no longer matches the layout tag and throws.
        this.mboundView0.setTag(null);
        this.program = (com.EvmeVan.ui.schools.SchoolProgramView) bindings[6];
        this.programName = (android.widget.TextSwitcher) bindings[3];
        this.progressLayout = (android.widget.FrameLayout) bindings[9];
        this.rightArrow = (android.widget.ImageView) bindings[5];
        this.schoolProfileView = (com.EvmeVan.ui.schools.results.SchoolProfileView) bindings[1];
        setRootTag(root);
        // Marks the binding dirty and schedules a rebind, which ends in executeBindings clearing
        // the flag.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Writes to the flag are locked because executeBindings and hasPendingBindings read and
        // reset it under the same lock; requestRebind is called outside the lock.
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Stays true from construction or invalidateAll until executeBindings swaps the flag
            // to zero.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // The switch has no cases, so this returns true for any variable id and stores nothing.
        boolean variableSet = true;
        switch(variableId) {
        }
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no observable fields, every change notice is ignored and reported as unhandled.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Takes and resets the dirty bits under the lock; with no expressions in the layout there
        // is nothing to push to the views.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    @NonNull
    public static FragmentSchoolProfileBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component; the same pattern applies to the other overloads
        // without a component.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentSchoolProfileBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<FragmentSchoolProfileBinding>inflate(inflater, com.EvmeVan.R.layout.fragment_school_profile, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static FragmentSchoolProfileBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentSchoolProfileBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Inflates with no parent and without attaching, so layout params that a parent would
        // supply are not applied before bind checks the tag.
        return bind(inflater.inflate(com.EvmeVan.R.layout.fragment_school_profile, null, false), bindingComponent);
    }
    @NonNull
    public static FragmentSchoolProfileBinding bind(@NonNull android.view.View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentSchoolProfileBinding bind(@NonNull android.view.View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The root must carry this layout's tag; any other view, or a root already bound once,
        // throws instead of being cast.
        if (!"layout/fragment_school_profile_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentSchoolProfileBinding(bindingComponent, view);
    }
}
