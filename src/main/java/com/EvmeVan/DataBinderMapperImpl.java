package com.EvmeVan;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.EvmeVan.databinding.ActivityBillingBinding;

/**
 * The app's data binding mapper, in the form the data binding compiler generates: layout id to
 * binding class, checked against the layout tag on the root view.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    private static final int LAYOUT_ACTIVITYBILLING = 1;

    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.EvmeVan.R.layout.activity_billing, LAYOUT_ACTIVITYBILLING);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case LAYOUT_ACTIVITYBILLING:
                    if ("layout/activity_billing_0".equals(tag)) {
                        return new ActivityBillingBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_billing is invalid. Received: " + tag);
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // no merge layouts
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return "layout/activity_billing_0".equals(tag) ? com.EvmeVan.R.layout.activity_billing : 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // the only BR id is _all (0)
        return localId == 0 ? "_all" : null;
    }
}
