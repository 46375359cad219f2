package com.EvmeVan.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;

/**
 * Hosts the account screens in center_container: the email sign-up by default, or the login when
 * started with AbsLoginFragment.EXTRA_IS_LOGIN_SCREEN. The fragments finish it once the user is in.
 */
public class UserAccountActivity extends LtgActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account);

        // After recreation the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            boolean isLoginTab = getIntent().getBooleanExtra(AbsLoginFragment.EXTRA_IS_LOGIN_SCREEN, false);
            Fragment fragment = isLoginTab ? new LoginFragment() : new EmailSignupFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.center_container, fragment)
                    .commit();
        }
    }

    /**
     * The Facebook sign-in gave no email: asks for one. On the back stack, so the fragment's back
     * button returns to the previous screen.
     */
    public void onFacebookEmailRequired(String facebookId, String accessToken) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.center_container, FacebookEmailFragment.newInstance(facebookId, accessToken))
                .addToBackStack(null)
                .commit();
    }

    /**
     * The Facebook and Google sign-ins start their screens from this activity, so their results
     * arrive here; each fragment gets them (LoginFragment hands them on to its buttons).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
