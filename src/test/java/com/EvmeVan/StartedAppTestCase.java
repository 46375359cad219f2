package com.EvmeVan;

import com.EvmeVan.user.UserProgress;

/** The app as it stands before its dashboard opens: the bundled content loaded, progress computed. */
public abstract class StartedAppTestCase extends LtgTestCase {

    @Override
    protected void loadContent() throws Exception {
        super.loadContent();
        UserProgress.getInstance().update(false);
    }
}
