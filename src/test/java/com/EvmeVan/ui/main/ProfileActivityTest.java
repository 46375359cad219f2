package com.EvmeVan.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;
import com.EvmeVan.db.user.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ProfileActivityTest extends LtgTestCase {

    @Test
    public void aNicknameOutOfItsLengthsIsRefusedAndAValidOneSaved() throws Exception {
        logIn("ann@mail.example");
        loadContent();
        User.singleton.get().nickname.set("Ann Lee");
        User.singleton.save(false);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        EditText name = controller.get().findViewById(R.id.profile_username);

        name.setText("A");
        assertNotNull(name.getError());
        name.setText("A123456789012345678901234567890");
        assertNotNull(name.getError());
        assertEquals("Ann Lee", User.singleton.get().nickname.getValue());
        name.setText("Annie");
        assertNull(name.getError());
        controller.pause().stop();
        assertEquals("Annie", User.singleton.get().nickname.getValue());
    }
}
