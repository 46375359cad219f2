package com.EvmeVan.ui.onboarding.valuepages;

/**
 * An onboarding page that animates while it is shown: started when it comes into view, cleared
 * when it leaves.
 */
public interface ValuePage {
    void startAnimation();

    void clearAnimation();
}
