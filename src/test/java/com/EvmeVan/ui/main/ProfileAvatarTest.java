/*
 * Robolectric tests of the profile avatar. `pickedImage` writes a small red PNG to the cache and
 * wraps its file URI as a gallery result. `deliver` hands it to the activity's non-public
 * `onActivityResult` by reflection, and each test then polls the user's avatar URL. The upload to
 * the test server is checked across two accounts in turn, for a camera photo read from a fixed
 * file, and for a stopped server, which must show the upload error.
 */
package com.EvmeVan.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;
import com.EvmeVan.db.user.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

public class ProfileAvatarTest extends LtgTestCase {

    private Intent pickedImage() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent().setData(Uri.fromFile(file));
    }

    private static void deliver(ProfileActivity activity, Intent data) throws Exception {
        // `onActivityResult` is not public, so it is looked up and made accessible before invoking
        // it with request code 102 and `RESULT_OK`.
        Method m = ProfileActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        m.setAccessible(true);
        m.invoke(activity, 102, Activity.RESULT_OK, data);
    }

    @Test
    public void twoAccountsInTurnUploadTheirPickedAvatarsAndSaveThem() throws Exception {
        loadContent();
        for (String email : new String[]{"ann@mail.example", "bob@mail.example"}) {
            // The regex keeps the trailing number of the user's resource URI, e.g.
            // "/api/v1/user/7/" gives "7".
            String userId = logIn(email).getString("resource_uri").replaceAll(".*/(\\d+)/?$", "$1");
            ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
            deliver(activity, pickedImage());
            // Waiting for "/7_" in the URL ties the upload to the account just logged in, so the
            // second pass cannot succeed on the first account's avatar.
            waitFor(() -> User.singleton.get().avatar.getValue() != null
                    && User.singleton.get().avatar.getValue().contains("/" + userId + "_"));
            String url = User.singleton.get().avatar.getValue();
            assertTrue(url, url.startsWith(server.getBaseUrl().replaceAll("^(https?://[^/]+).*$", "$1") + "/uploads/"));
            byte[] uploaded = server.getUploadedFile(url.substring(url.lastIndexOf('/') + 1));
            assertNotNull(uploaded);
            assertTrue(uploaded.length > 0);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoTakenWithTheCameraIsUploaded() throws Exception {
        String userId = logIn("ann@mail.example").getString("resource_uri").replaceAll(".*/(\\d+)/?$", "$1");
        loadContent();
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(new File(activity.getExternalCacheDir(), "thumbnails"), "avatar.jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Method m = ProfileActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        m.setAccessible(true);
        // Request code 101 goes with null data; the photo is read from the avatar.jpg file written
        // above, not from the intent.
        m.invoke(activity, 101, Activity.RESULT_OK, null);
        waitFor(() -> User.singleton.get().avatar.getValue() != null
                && User.singleton.get().avatar.getValue().contains("/" + userId + "_"));
    }

    @Test
    public void anUploadFailureShowsItsError() throws Exception {
        logIn("ann@mail.example");
        loadContent();
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The server is stopped before the image is delivered, so the upload that follows cannot
        // reach it.
        server.stop();
        deliver(activity, pickedImage());
        String error = activity.getString(R.string.error_upload_failed);
        // The error dialog appears after the upload fails in the background, so every shown dialog
        // is polled for a visible `AlertDialog` carrying the upload-failed message.
        waitFor(() -> {
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing()
                        && error.equals(String.valueOf(org.robolectric.Shadows.shadowOf((AlertDialog) d).getMessage()))) {
                    return true;
                }
            }
            return false;
        });
    }
}
