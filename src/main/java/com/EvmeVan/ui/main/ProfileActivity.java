/*
 * Shows and edits the current user's profile: nickname, avatar, test date, desired score, and
 * optional rows for top schools and a school matcher. onCreate loads the User singleton, wires the
 * name field and builds a list of ProfileRow entries, which ProfileAdapter binds into a
 * RecyclerView. Each bound row sends its click back to onClick, which reads the row's position
 * from the view tag. A picked image comes back through onActivityResult, is decoded at reduced
 * size, and createFileAndSend compresses it to a cache file and uploads it once a server check
 * passes. Edits set userHasChanged, and onStop then stamps device and time fields and saves the
 * user.
 */
package com.EvmeVan.ui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.comm.ImageUploader;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserCategoryInfo;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.ui.onboarding.OnBoardingUserInfoStep2bFragment;
import com.EvmeVan.ui.recommendationtool.SchoolMatcherStartActivity;
import com.EvmeVan.ui.schools.TopSchoolsActivity;
import com.EvmeVan.ui.view.DividerItemDecoration;
import com.EvmeVan.ui.view.LtgEditText;
import com.EvmeVan.ui.view.NumberPickerDialog;
import com.EvmeVan.ui.view.WrapContentLinearLayoutManager;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.util.ImageUtil;
import com.EvmeVan.util.LtgUtilities;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Serves as click listener for the avatar, the root layout and every list row, as text watcher for
 * the nickname field, and as focus listener that hides the keyboard when the field loses focus.
 */
public class ProfileActivity extends LtgActivity implements View.OnClickListener, TextWatcher,
        View.OnFocusChangeListener {

    /**
     * Request code for the camera path; onActivityResult then reads the photo from avatar.jpg in
     * cacheDir instead of from the returned bitmap.
     */
    private static final int REQUEST_CAPTURE_PICTURE = 101;

    /**
     * Request code for the gallery chooser; the picked content URI arrives as the result intent's
     * data.
     */
    private static final int REQUEST_PICK_PICTURE = 102;

    /**
     * A return from the top schools screen only rebuilds the rows, whatever its result code.
     */
    private final static int REQUEST_TOP_SCHOOLS = 103;

    /**
     * Read once when the class loads, from the application's resources; when true, the number
     * picker's score range is multiplied by the number of categories.
     */
    private static final boolean IS_TOTAL_SCORE_SUM = LtgApp.getInstance().getResources()
            .getBoolean(R.bool.ltg_property_is_total_score_sum);

    /**
     * Lower score bound for one category, scaled in onClick before it reaches the picker.
     */
    private static final int MIN_SCORE = LtgApp.getInstance().getResources()
            .getInteger(R.integer.ltg_property_score_min);

    /**
     * Upper score bound for one category, scaled the same way as MIN_SCORE.
     */
    private static final int MAX_SCORE = LtgApp.getInstance().getResources()
            .getInteger(R.integer.ltg_property_score_max);

    /**
     * Passed unchanged to NumberPickerDialog.setOffset; how it is applied is up to that dialog.
     */
    private static final int OFFSET_SCORE = LtgApp.getInstance().getResources()
            .getInteger(R.integer.ltg_property_score_offset);

    /**
     * Filled in onCreate; afterTextChanged treats it as the shortest allowed trimmed nickname.
     */
    private int NAME_MIN_LENGTH;

    /**
     * The User singleton loaded in onCreate; handlers change its fields in place, saving the
     * nickname and avatar at once and leaving the test date and score for onStop.
     */
    private User user;

    private SimpleDraweeView profilePicture;

    private LtgEditText userName;

    /**
     * The "thumbnails" folder under external cache; it holds both the camera output avatar.jpg and
     * the upload file android_avatar.
     */
    private File cacheDir;

    /**
     * Replaced as a whole by updateProfileList; the adapter reads it by position, and onClick
     * relies on the same positions.
     */
    private List<ProfileRow> profileList;

    /**
     * Created for each upload and dismissed by the upload callbacks or the maintenance callback.
     */
    private ProgressDialog uploadProgressDialog;

    /**
     * Set by each edit; onStop checks it to decide whether to stamp and save the user.
     */
    private boolean userHasChanged;

    private RecyclerView.Adapter adapter;

    private RecyclerView itemsList;

    private ProgressBar progressProfile;

    private TextView progressProfileText;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.my_profile));
        setContentView(R.layout.activity_profile);

        // The user must be loaded before any view is filled, since the name field and every row
        // read from it.
        user = User.singleton.get();
        NAME_MIN_LENGTH = (LtgApp.getInstance().getResources()
                .getInteger(R.integer.ltg_property_name_min_length));
        progressProfile = (ProgressBar) findViewById(R.id.profile_progress);
        progressProfileText = (TextView) findViewById(R.id.profile_progress_text);
        userName = (LtgEditText) findViewById(R.id.profile_username);
        itemsList = (RecyclerView) findViewById(R.id.profile_list);
        profilePicture = (SimpleDraweeView) findViewById(R.id.profile_image);
        // The text is set before the watcher is added below, so filling the field does not run
        // afterTextChanged, save the user or send an analytics event.
        userName.setText(user.nickname.getValue());

        // When the back key closes the keyboard, focus moves from the name field to the root,
        // which also runs onFocusChange to hide the keyboard.
        userName.setOnEditTextImeBackListener(new LtgEditText.EditTextImeBackListener() {

            @Override
            public void onImeBack(final LtgEditText ctrl, final String text) {
                // Skips focus changes while the activity is closing, when its views may be going
                // away.
                if (!isFinishing()) {
                    userName.clearFocus();
                    findViewById(R.id.activityRoot).requestFocus();
                }
            }
        });

        userName.addTextChangedListener(this);
        userName.setOnFocusChangeListener(this);
        // Fills the progress bar early; updateProfileList calls it again after building the rows.
        updateProgress();

        itemsList.setLayoutManager(new WrapContentLinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        itemsList.addItemDecoration(new DividerItemDecoration(this, null));
        // The adapter is set before updateProfileList runs, so the rows it builds are drawn
        // straight away.
        adapter = new ProfileAdapter();
        itemsList.setAdapter(adapter);
        updateProfileList();
        // The avatar is only loaded when its field holds a non-empty URL; otherwise the view keeps
        // what the layout gives it.
        if (user.avatar != null
                && !TextUtils.isEmpty(user.avatar.getValue())) {
            profilePicture.setImageURI(Uri.parse(user.avatar.getValue()));
        }
        profilePicture.setOnClickListener(this);
        // Both the camera output and the upload file are written here, so the folder is created
        // before any pick can start.
        cacheDir = new File(getExternalCacheDir(), "thumbnails");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // Taps on empty space reach onClick, which hides the keyboard and takes focus off the name
        // field.
        findViewById(R.id.activityRoot).setOnClickListener(this);
    }

    /**
     * When the profile-progress property is on, the bar and label both show UserProfileProgress's
     * value, so 40 shows as a 40 percent bar and "40%"; when off, both views are hidden.
     */
    private void updateProgress() {
        if (getResources().getBoolean(R.bool.ltg_property_profile_progress)) {
            int progress = UserProfileProgress.getInstance().getProgress();
            progressProfile.setProgress(progress);
            progressProfileText.setText(progress + "%");
        } else {
            progressProfile.setVisibility(View.GONE);
            progressProfileText.setVisibility(View.GONE);
        }
    }

    /**
     * Rows are added in a fixed order: test date, desired score, then top schools and school
     * matcher only when their properties are on. With both on there are four rows at positions 0
     * to 3; with only the matcher on, it sits at 2. A row with an image URL shows a logo,
     * otherwise its text.
     */
    private void updateProfileList() {
        profileList = new ArrayList<>();
        profileList.add(new ProfileRow(getString(R.string.test_date), HamburgerMenuFragment
                .formatTestDate(user.test_date.getValue()), null));
        String desiredScore;
        if (!getResources().getBoolean(R.bool.ltg_property_score_categories)) {
            // Without score categories the single target score is shown as a plain number.
            desiredScore = user.target_test_score.getValue().toString();
        } else {
            // With categories, each is written as its title's first letter, two spaces, its target
            // and a space; categories titled Verbal at 160 and Quant at 165 give "V  160 Q  165 ".
            StringBuilder score = new StringBuilder();
            for(UserCategoryInfo categoryInfo :  UserCategoryInfo.table.getAll()) {
                score.append(categoryInfo.category.get().title.getValue().charAt(0));
                score.append("  ");
                score.append(categoryInfo.target_score.getValue());
                score.append(" ");
            }
            desiredScore = score.toString();
        }
        profileList.add(new ProfileRow(getString(R.string.desired_score), desiredScore, null));
        if (getResources().getBoolean(R.bool.ltg_property_top_schools)) {
            // Only active schools count, and the first one's logo stands for the whole row.
            ArrayList<UserSchool> schools =
                    UserSchool.table.getBy(UserSchool.table.getFields().is_active, true);
            if (schools != null && schools.size() > 0) {
                String imageUrl = schools.get(0).school.get().logo.getValue();
                profileList.add(new ProfileRow(getString(R.string.top_schools_title), null,
                        imageUrl));
            } else {
                profileList.add(new ProfileRow(getString(R.string.top_schools_title),
                        getString(R.string.no_top_school), null));
            }
        }
        // The matcher row has three states: the recommended school's logo, a "not completed" text
        // if the matcher was started, or the no-school text.
        if (getResources().getBoolean(R.bool.ltg_property_school_matcher)) {
            School school = User.singleton.get().recommended_school.get();
            if (school != null) {
                String imageUrl = school.logo.getValue();
                profileList.add(new ProfileRow(getString(R.string.school_matcher), null, imageUrl));
            } else {
                if (UserProfileProgress.getInstance().isStartedSchoolMatcher()) {
                    profileList.add(new ProfileRow(getString(R.string.school_matcher),
                            getString(R.string.not_completed), null));
                } else {
                    profileList.add(new ProfileRow(getString(R.string.school_matcher),
                            getString(R.string.no_top_school), null));
                }
            }
        }
        // Guards calls made before the adapter exists; after that the whole list is redrawn
        // because every row object is new.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Keeps the percentage in step with the rows just rebuilt.
        updateProgress();
    }

    /**
     * The camera writes its full-size photo straight to avatar.jpg in cacheDir, where
     * onActivityResult looks for it.
     */
    public void pickFromCamera() {
        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(cacheDir, "avatar.jpg")));
        startActivityForResult(cameraIntent, REQUEST_CAPTURE_PICTURE);
    }

    /**
     * Asks any app that can provide an image MIME type, shown in a chooser with no title.
     */
    public void pickFromCard() {
        final Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        final Intent i = Intent.createChooser(pickIntent, null);
        startActivityForResult(i, REQUEST_PICK_PICTURE);
    }

    /**
     * This callback cause onActivityResult() method is fired by android
     * system when the activity which we launch via startActivityForResult()
     * returns a result. When this happens, the system routes the given result back
     * to onActivityResult() method with the values. So the onActivityResult() method
     * acts like a callback method.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The top schools result is handled before the result-code check, so even a cancelled
        // return refreshes the rows.
        if (requestCode == REQUEST_TOP_SCHOOLS) {
            updateProfileList();
        } else {
            // A cancelled pick leaves the avatar as it was and shows no message.
            if (resultCode == Activity.RESULT_OK) {
                Bitmap bitmap = null;
                Uri imageUri = null;
                try {
                    if (requestCode == REQUEST_CAPTURE_PICTURE) {
                        File file = new File(cacheDir, "avatar.jpg");
                        imageUri = Uri.fromFile(file);
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        // Decode the pixels of the bitmap, not only its dimensions
                        bmOptions.inJustDecodeBounds = false;
                        // Decodes every fourth pixel in each direction, so a 4000 by 3000 photo
                        // becomes 1000 by 750, a sixteenth of the memory.
                        bmOptions.inSampleSize = 4;
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
                                bmOptions);
                    }
                    // For gallery picks the image is read through the content resolver, again
                    // sampled by four; when an intent is present it replaces any bitmap decoded
                    // above.
                    if (data != null) {
                        imageUri = data.getData();
                        AssetFileDescriptor fileDescriptor =
                                this.getContentResolver().openAssetFileDescriptor(imageUri, "r");
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        bitmap = BitmapFactory.decodeFileDescriptor(
                                fileDescriptor.getFileDescriptor(), null, options);
                        fileDescriptor.close();
                        // When the descriptor gives no bitmap, the URI is turned into a file path
                        // by ImageUtil and decoded again from a stream, this time at full size.
                        if (bitmap == null) {
                            File file = new File(ImageUtil.getPath(this, imageUri));
                            imageUri = Uri.fromFile(file);
                            try {
                                InputStream is = getContentResolver().openInputStream(
                                        imageUri);
                                bitmap = BitmapFactory.decodeStream(is);
                                if (is != null) {
                                    is.close();
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // imageUri is handed to the rotation helper with the bitmap, so it has to name
                    // the same image that was decoded.
                    if (bitmap != null) {
                        bitmap = ImageUtil.rotateBitmap(this, imageUri, bitmap);
                        createFileAndSend(bitmap);
                    } else {
                        showError(getString(R.string.error_picking_failed));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showError(getString(R.string.error_picking_failed));
                }
            }
        }
    }

    /**
     * Utility mthod for show the error message.
     * @param message Error description.
     */
    private void showError(final String message) {
        // The neutral OK button has no listener, so pressing it only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.error_image_title))
                .setMessage(message)
                .setNeutralButton(R.string.choice_ok, null)
                .create()
                .show();
    }

    /**
     * Writes the bitmap as JPEG into android_avatar, replacing earlier contents, then recycles the
     * bitmap, so callers must not use it afterwards. It then shows a cancellable spinner and
     * starts the upload only after the server status check reports a connection.
     */
    private void createFileAndSend(Bitmap bitmap) throws IOException {
        File f = new File(cacheDir, "android_avatar");
        f.createNewFile();
        //Convert bitmap to byte array
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 50 keeps the upload small; the whole image is held in memory before being
        // written.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
        byte[] bitmapdata = bos.toByteArray();
        //write the bytes in file
        FileOutputStream fos = new FileOutputStream(f);
        try {
            fos.write(bitmapdata);
            fos.flush();
        } finally {
            // The stream is closed in finally so the file handle is released even when a write
            // fails.
            fos.close();
        }
        // Safe to free the pixels here because the compressed bytes are already on disk.
        bitmap.recycle();
        uploadProgressDialog = new android.app.ProgressDialog(ProfileActivity.this);
        uploadProgressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
        // Back cancels the dialog but a tap outside does not; both the back key and the Cancel
        // button stop the upload through ImageUploader.
        uploadProgressDialog.setCancelable(true);
        uploadProgressDialog.setCanceledOnTouchOutside(false);
        uploadProgressDialog.setTitle(R.string.uploading);
        uploadProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ImageUploader.getInstance().cancel();
                    }
                });
        uploadProgressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ImageUploader.getInstance().cancel();
                    }
                });
        uploadProgressDialog.show();


        // The upload runs only from onServerConnected; during maintenance the spinner is dismissed
        // and the listener's inherited handling still runs through the super call.
        LtgApp.getInstance().checkServerStatus(new LtgApp.OnServerMaintenanceListener() {
            @Override
            public void onServerConnected() {
                ImageUploader.getInstance().upload(f, new ImageUploader
                        .ImageUploadListener(){

                    @Override
                    public void onSuccess(String url) {
                        // The old avatar is evicted from Fresco's cache first, so an image cached
                        // under the old address is not shown again if the new URL matches it.
                        if (user.avatar != null
                                && !TextUtils.isEmpty(user.avatar.getValue())) {
                            Fresco.getImagePipeline().evictFromCache(Uri.parse(user.avatar.getValue()));
                        }
                        if (user != null) {
                            // The avatar is saved at once, and the flag makes onStop stamp and
                            // save the user again.
                            user.avatar.set(url);
                            User.singleton.save();
                            userHasChanged = true;
                        }
                        // Warms the disk cache with a small-type request for the new URL before
                        // the view loads it.
                        ImageRequest imageRequest = ImageRequestBuilder
                                .newBuilderWithSource(Uri.parse(url))
                                .setImageType(ImageRequest.ImageType.SMALL)
                                .build();
                        Fresco.getImagePipeline()
                                .prefetchToDiskCache(imageRequest, ProfileActivity.this);
                        profilePicture.setImageURI(Uri.parse(user.avatar.getValue()));
                        uploadProgressDialog.dismiss();
                    }

                    @Override
                    public void onFailed(Exception e) {
                        // On failure the old avatar stays and the spinner is closed after the
                        // error dialog opens.
                        showError(getString(R.string.error_upload_failed));
                        if (uploadProgressDialog != null) {
                            uploadProgressDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onServerMaintenance() {
                super.onServerMaintenance();
                if (uploadProgressDialog != null) {
                    uploadProgressDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Device and time stamps are written only when an edit happened here; profile progress is
        // updated on every stop.
        if (userHasChanged) {
            user.device_uuid.set(LtgApp.ANDROID_UID);
            user.client_creation_date.set(LtgUtilities.getUtcDate());
            User.singleton.save(true);
        }
        UserProfileProgress.getInstance().update();
    }

    @Override
    public void onClick(View v) {
        // The avatar opens the gallery chooser; the root hides the keyboard and clears focus; a
        // row view is told apart by the Integer position tag its adapter set.
        if (v.equals(profilePicture)) {
            new AnalyticsEvent("User Profile").set("Button Type", "Edit Photo").send();
            pickFromCard();
        } else if (v.getId() == R.id.activityRoot) {
            final InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            View view = getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            if (!isFinishing()) {
                userName.clearFocus();
                findViewById(R.id.activityRoot).requestFocus();
            }
        } else if (v.getTag() != null && v.getTag() instanceof Integer) {
            Integer position = (Integer) v.getTag();
            // Row positions follow the order in which updateProfileList adds rows: 0 test date, 1
            // desired score, 2 top schools when enabled, then school matcher. Reordering or adding rows there
            // means changing these branches too.
            if (position.intValue() == 0) {
                final Calendar calender = Calendar.getInstance();
                long currentTime = calender.getTimeInMillis();
                calender.add(Calendar.MONTH, 1);
                // Takes the part of test_date before "T" and splits it on dashes into year, month
                // and day; the month is lowered by one because Calendar months start at zero, so a
                // month field of 05 becomes index 4.
                String[] dateString = user.test_date.getValue().split("T")[0].split("-");
                calender.set(Integer.parseInt(dateString[0]),
                        Integer.parseInt(dateString[1]) - 1, Integer.parseInt(dateString[2]));
                DatePickerDialog dpd =
                        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {
                                // The chosen date is shown in the clicked row at once and stored
                                // as UTC on the user; it is saved to storage in onStop.
                                calender.set(year, monthOfYear, dayOfMonth);
                                String selectedDate =
                                        DateFormat.getDateInstance().format(calender.getTime());
                                ((TextView) v.findViewById(R.id.profile_row_text))
                                        .setText(selectedDate);
                                user.test_date.set(LtgUtilities.getUtcDate(calender.getTime()));
                                userHasChanged = true;
                            }
                        }, calender.get(Calendar.YEAR), calender.get(Calendar.MONTH),
                                calender.get(Calendar.DAY_OF_MONTH));
                // The picker allows dates from the moment it opens up to five years ahead.
                dpd.getDatePicker().setMinDate(currentTime);
                Calendar maxDate = Calendar.getInstance();
                maxDate.add(Calendar.YEAR, 5);
                dpd.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
                dpd.show();
                new AnalyticsEvent("User Profile").set("Button Type", "Edit Test Date").send();
            } else if (position.intValue() == 1) {
                // With score categories, a fragment tagged "desired" replaces the whole content
                // and goes on the back stack; the listener rebuilds the rows and resets the title
                // once that fragment is gone.
                if (getResources().getBoolean(R.bool.ltg_property_score_categories)) {
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(android.R.anim.slide_in_left,
                                    android.R.anim.fade_out,
                                    android.R.anim.slide_in_left, android.R.anim.fade_out)
                                    .replace(android.R.id.content,
                                            OnBoardingUserInfoStep2bFragment.newInstance(false),
                                            "desired")
                                    .addToBackStack(null)
                                    .commit();
                    getSupportFragmentManager().addOnBackStackChangedListener(
                            new FragmentManager.OnBackStackChangedListener() {
                                @Override
                                public void onBackStackChanged() {
                                    Fragment fragment =
                                            getSupportFragmentManager().findFragmentByTag("desired");
                                    if (fragment == null || !fragment.isAdded()) {
                                        // The OnBoardingUserInfoStep2bFragment fragment was removed, so update the title.
                                        if (getActionBar() != null) {
                                            getActionBar().setTitle(getString(R.string.my_profile));
                                        }
                                        updateProfileList();
                                    }
                                }
                            });
                } else {
                    // When the total is a sum, the range covers all categories together; otherwise
                    // it is the range of one score.
                    final int numberOfCategories;
                    if (IS_TOTAL_SCORE_SUM) {
                        numberOfCategories = Category.table.getSize();
                    } else {
                        numberOfCategories = 1;
                    }
                    // With bounds of 10 and 60 and three categories, a summed total gives a picker
                    // from 30 to 180, and a non-summed one from 10 to 60.
                    int minScore = MIN_SCORE * numberOfCategories;
                    int maxScore = MAX_SCORE * numberOfCategories;
                    String dialogTitle = getResources().getString(R.string.desired_score);

                    NumberPickerDialog numberPickerDialog =
                            NumberPickerDialog.newInstance(dialogTitle, minScore, maxScore,
                                    user.target_test_score.getValue());
                    numberPickerDialog.setOffset(OFFSET_SCORE);
                    numberPickerDialog
                            .SetOnNumberSetListener(new NumberPickerDialog.OnNumberSetListener() {
                                @Override
                                public void onNumberSet(int selectedValue) {
                                    ((TextView) v.findViewById(R.id.profile_row_text))
                                            .setText(String.valueOf(selectedValue));
                                    // Held in memory and marked changed; storage is updated in
                                    // onStop.
                                    user.target_test_score.set(selectedValue);
                                    userHasChanged = true;
                                }
                            });
                    numberPickerDialog.show(getSupportFragmentManager(), "score");
                }
                new AnalyticsEvent("User Profile").set("Button Type", "Edit Desired Score").send();
            } else if (position.intValue() == 2
                    && getResources().getBoolean(R.bool.ltg_property_top_schools)) {
                Intent intent = new Intent(ProfileActivity.this, TopSchoolsActivity.class);
                startActivityForResult(intent, REQUEST_TOP_SCHOOLS);
                new AnalyticsEvent("User Profile").set("Button Type", "Top Schools").send();
            } else if (position.intValue() == 2 || position.intValue() == 3){
                startActivity(new Intent(ProfileActivity.this, SchoolMatcherStartActivity.class));
                new AnalyticsEvent("User Profile").set("Button Type", "School Matcher").send();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Checks the trimmed text: with a minimum of 3, "ab" shows the minimum error, and more
        // than 30 characters shows the maximum error. A valid name that differs from the stored
        // one is saved at once; the analytics event is sent on every change, valid or not.
        String user_name = s.toString().trim();
        if (TextUtils.isEmpty(user_name) || user_name.length() < NAME_MIN_LENGTH) {
            userName.setError(getString(R.string.minimum_error_message, NAME_MIN_LENGTH));
        } else if (user_name.length() > 30) {
            userName.setError(getString(R.string.maximum_error_message, 30));
        } else {
            userName.setError(null);
            // The equality check skips saving when only surrounding spaces changed, since the
            // stored name is compared after trimming.
            if (!TextUtils.isEmpty(user_name) && !user.nickname.getValue().equals(user_name)) {
                user.nickname.set(user_name);
                User.singleton.save();
                userHasChanged = true;
            }
        }
        new AnalyticsEvent("User Profile").set("Button Type", "Edit Nick Names").send();
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        // Hides the keyboard only when focus leaves the view.
        if (!hasFocus) {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // While the desired score fragment is on the back stack, the home button pops it instead
        // of leaving the screen.
        if (item.getItemId() == android.R.id.home
                && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * One list row: text is shown when imageUrl is empty, and the logo at imageUrl otherwise.
     */
    class ProfileRow {
        String title;

        String imageUrl;

        String text;

        public ProfileRow(String title, String text, String imageUrl) {
            this.title = title;
            this.imageUrl = imageUrl;
            this.text = text;
        }
    }

    class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder> {
        @Override
        public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ProfileViewHolder(LayoutInflater.from(ProfileActivity.this)
                    .inflate(R.layout.component_profile_list, parent, false));
        }

        @Override
        public void onBindViewHolder(ProfileViewHolder holder, int position) {
            // Rows are read by position from profileList, which updateProfileList replaces before
            // notifying the adapter.
            holder.title.setText(profileList.get(position).title);
            if (TextUtils.isEmpty(profileList.get(position).imageUrl)) {
                holder.text.setText(profileList.get(position).text);
                holder.text.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.GONE);
            } else {
                String imageUrl = profileList.get(position).imageUrl;
                if (!TextUtils.isEmpty(imageUrl)) {
                    holder.image.setImageURI(Uri.parse(imageUrl));
                }
                holder.text.setVisibility(View.GONE);
                holder.image.setVisibility(View.VISIBLE);
            }
            // The position is stored as a boxed Integer, which is what onClick tests with
            // instanceof before choosing a branch.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(ProfileActivity.this);
        }

        @Override
        public int getItemCount() {
            // Returns zero while profileList has not been built.
            return (profileList != null ? profileList.size() : 0);
        }

        /**
         * Holds the title, the text and the logo view of one row; binding shows either the text or
         * the logo, never both.
         */
        class ProfileViewHolder extends RecyclerView.ViewHolder {

            TextView title, text;
            SimpleDraweeView image;

            public ProfileViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.profile_row_title);
                text = (TextView) itemView.findViewById(R.id.profile_row_text);
                image  = (SimpleDraweeView) itemView.findViewById(R.id.profile_row_img);
            }
        }
    }
}
