package com.EvmeVan.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Binding for the activity_billing layout. It holds direct references to its views and declares
 * no variables or observable fields.
 */
public class ActivityBillingBinding extends android.databinding.ViewDataBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Maps each view id to its slot in the array built by mapBindings. Slot 0 is the root, so
        // the highest slot (10) plus the root gives the size of 11 passed in the constructor.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.EvmeVan.R.id.icon, 1);
        sViewsWithIds.put(com.EvmeVan.R.id.title, 2);
        sViewsWithIds.put(com.EvmeVan.R.id.price, 3);
        sViewsWithIds.put(com.EvmeVan.R.id.promotion_list, 4);
        sViewsWithIds.put(com.EvmeVan.R.id.purchase_button, 5);
        sViewsWithIds.put(com.EvmeVan.R.id.purchase_web_view, 6);
        sViewsWithIds.put(com.EvmeVan.R.id.packages_layout, 7);
        sViewsWithIds.put(com.EvmeVan.R.id.packages_title, 8);
        sViewsWithIds.put(com.EvmeVan.R.id.packages, 9);
        sViewsWithIds.put(com.EvmeVan.R.id.progress_layout, 10);
    }
    // views
    @NonNull
    public final android.widget.ImageView icon;
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    @NonNull
    public final com.EvmeVan.ui.billing.PackagesView packages;
    @NonNull
    public final android.widget.LinearLayout packagesLayout;
    @NonNull
    public final android.widget.TextView packagesTitle;
    @NonNull
    public final android.widget.TextView price;
    @NonNull
    public final android.widget.FrameLayout progressLayout;
    @NonNull
    public final android.widget.LinearLayout promotionList;
    @NonNull
    public final android.widget.Button purchaseButton;
    @NonNull
    public final android.webkit.WebView purchaseWebView;
    @NonNull
    public final android.widget.TextView title;

    /**
     * Starts with every bit set, so the binding reports pending work even before invalidateAll
     * runs.
     */
    private long mDirtyFlags = -1L;

    public ActivityBillingBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 0 is the number of observable local fields, which matches the empty switch in
        // onFieldChange.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds);
        this.icon = (android.widget.ImageView) bindings[1];
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        // The root's layout tag has been read by mapBindings and is cleared here. setRootTag then
        // lets the binding be looked up from the root view.
        this.mboundView0.setTag(null);
        this.packages = (com.EvmeVan.ui.billing.PackagesView) bindings[9];
        this.packagesLayout = (android.widget.LinearLayout) bindings[7];
        this.packagesTitle = (android.widget.TextView) bindings[8];
        this.price = (android.widget.TextView) bindings[3];
        this.progressLayout = (android.widget.FrameLayout) bindings[10];
        this.promotionList = (android.widget.LinearLayout) bindings[4];
        this.purchaseButton = (android.widget.Button) bindings[5];
        this.purchaseWebView = (android.webkit.WebView) bindings[6];
        this.title = (android.widget.TextView) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // There are no variables, so a single bit is enough to mark the whole binding
                // dirty.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero flag means a rebind has been requested but not yet run.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        switch(variableId) {
        }
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are read and cleared under the lock so a concurrent invalidateAll is not lost.
        // There are no expressions to apply.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
}
