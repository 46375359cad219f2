/*
 * Stand-in for com.android.databinding:viewbinding, which no registry serves: the data binding
 * library 9.5.0 (its ViewDataBinding implements this) needs it to compile and to load.
 */
package android.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
