/*
 * Lets the user edit their nick, their own age, their gender, the gender they search for and the
 * age range they search for, and change or clear the profile image. onCreate waits for
 * UserController to load the user, takes user from SerialUtils.cloneObject, copies the editable
 * values into fields, fills the views and registers for upload progress. Dialog callbacks change
 * only those fields and their views, while the "image_temp" config entry carries either the CLEAN
 * mark or a cropped image URI between picking, saving and uploading. Saving writes the fields into
 * user on a background thread, pushes it to UserController and PresenceController, broadcasts
 * "updateME" and then starts UploadImageProfileTask when a cropped image is pending. A local
 * "APP_BANNED" broadcast sends the user to AppBannedActivity.
 */
package com.pelnono.chat.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.storage.FirebaseStorage;
import com.pelnono.chat.app.broadcast.AppBannedReceiver;
import com.pelnono.chat.app.controller.ConfigController;
import com.pelnono.chat.app.controller.EvalProfileController;
import com.pelnono.chat.app.controller.PresenceController;
import com.pelnono.chat.app.controller.UserController;
import com.pelnono.chat.app.dialog.CallbackDialog;
import com.pelnono.chat.app.dialog.ChangeAgeSearchDialog;
import com.pelnono.chat.app.dialog.ChangeGenderDialog;
import com.pelnono.chat.app.dialog.ChangeGenderSearchDialog;
import com.pelnono.chat.app.dialog.ChangeMyAgeDialog;
import com.pelnono.chat.app.dialog.ChangeNameDialog;
import com.pelnono.chat.app.entity.firebase.User;
import com.pelnono.chat.app.task.UploadImageProfileTask;
import com.pelnono.chat.app.util.AppConstants;
import com.pelnono.chat.app.util.AppUtils;
import com.pelnono.chat.app.util.PicassoBigCache;
import com.br.tallania.util.SerialUtils;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Callback;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class EditProfileActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Working values for the dialogs; they are kept apart from user so onBackPressed can compare
     * them with the loaded values, and saveChanges copies them in.
     */
    private int ageFrom, ageTo, myAge;
    private static final int RC_STORAGE_PERMS_UPLOAD = 101;
    private String nome, genderSearch, gender;

    private TextView txtNick, txtAge, txtAgeRange, txtBlocked;
    private ImageView imageGender;
    private ImageView imageSearchMale, imageSearchFemale;
    private View layoutLoadingUpload, blockEditLayout;
    private ProgressBar progressBar, progressUploadImageProfile;
    private FloatingActionButton fab;

    /**
     * True between onResume and onPause; it is static, so it can be read without a reference to
     * this activity.
     */
    public static boolean running = false;
    private ImageView imageProfile;
    /**
     * Set by handleCrop and cleared on a crop error; onPostExecute starts an upload only while
     * this is non-null.
     */
    private Uri croppedUri = null;
    /**
     * Null until the UserController listener runs; onBackPressed treats null as "nothing changed".
     */
    private User user = null;
    /**
     * The URL last requested by loadImageProfile; permChangeImageProfile offers the clear/change
     * popup only when it is non-empty.
     */
    private String imgShow;
    /**
     * Kept so onDestroy can unregister the same listener that registerProgressUpload registered.
     */
    private UploadImageProfileTask.NotifyProgress receiveProgress;

    /**
     * Value stored in "image_temp" to mean "clear the profile image on save"; saveChanges,
     * onBackPressed and forceBackPressed all test for it.
     */
    private static final String CLEAN = "clean";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        blockEditLayout = findViewById(R.id.blockedLayout);
        layoutLoadingUpload = findViewById(R.id.layoutLoadingUpload);
        progressUploadImageProfile = (ProgressBar) findViewById(R.id.loading);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        txtBlocked = (TextView) findViewById(R.id.textViewBlocked);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        txtNick = (TextView) findViewById(R.id.textViewApelido);
        txtAge = (TextView) findViewById(R.id.textViewAge);
        txtAgeRange = (TextView) findViewById(R.id.textViewAgeRange);
        imageGender = (ImageView) findViewById(R.id.imageSexo);
        imageSearchMale = (ImageView) findViewById(R.id.imageSearchMale);
        imageSearchFemale = (ImageView) findViewById(R.id.imageSearchFemale);

        imageProfile = (ImageView) findViewById(R.id.imageProfile);

        // Every field and view setup waits for this listener, because user and the values copied
        // from it do not exist before init completes.
        UserController.getInstance().init(new UserController.CreateUserListener() {
            @Override
            public void onComplete() {

                // Posted to the UI thread because the block below touches views.
                EditProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The editor fields below start from this object, and saveChanges writes
                        // the edits back into it before passing it to UserController.update.
                        user = SerialUtils.cloneObject(UserController.getInstance().getUser());

                        myAge = user.userDetail.age;
                        ageFrom = user.userConfig.ageFrom;
                        ageTo = user.userConfig.ageTo;
                        nome = user.userDetail.nick;
                        gender = user.userDetail.gender;
                        genderSearch = user.userConfig.genderSearch;

                        txtNick.setText(nome);
                        txtAge.setText(String.valueOf(myAge));
                        String ageRange = String.valueOf(ageFrom) + " - " + String.valueOf(ageTo);
                        txtAgeRange.setText(ageRange);

                        // Only "H", compared without case, gives the male drawable; any other
                        // value, including an empty one, gives the female drawable.
                        if (gender.equalsIgnoreCase("H")) {
                            imageGender.setImageDrawable(ContextCompat.getDrawable(EditProfileActivity.this, R.drawable.male));
                        } else {
                            imageGender.setImageDrawable(ContextCompat.getDrawable(EditProfileActivity.this, R.drawable.female));
                        }

                        // "H" shows only the male search icon and "M" only the female one; any
                        // other value, such as "O", shows both.
                        if (genderSearch.equalsIgnoreCase("H")) {
                            imageSearchMale.setVisibility(View.VISIBLE);
                            imageSearchFemale.setVisibility(View.GONE);
                        } else if (genderSearch.equalsIgnoreCase("M")) {
                            imageSearchMale.setVisibility(View.GONE);
                            imageSearchFemale.setVisibility(View.VISIBLE);
                        } else {
                            imageSearchMale.setVisibility(View.VISIBLE);
                            imageSearchFemale.setVisibility(View.VISIBLE);
                        }


                        // Has to run after user is set, because it reads the thumbnail and full
                        // image URLs from it.
                        loadImageProfile();

                        // When image editing is blocked, editImageBlockedTime is shown as a date
                        // and time and the fab is disabled, so the image menu cannot be opened; an
                        // exception is only logged and leaves editing enabled.
                        try {
                            if (UserController.getInstance().verifyEditImageBlocked()) {
                                Date hora = new Date(user.userConfig.editImageBlockedTime);
                                txtBlocked.setText(getResources().getString(R.string.blocked_until, DateFormat.getDateTimeInstance().format(hora)));
                                blockEditLayout.setVisibility(View.VISIBLE);
                                fab.setEnabled(false);
                            }
                        } catch (Exception e) {
                            Log.e("EdirProfile", e.getMessage(), e);
                        }

                        // Registered only once user exists, because the start callback calls
                        // loadImageProfile, which reads user.
                        registerProgressUpload();
                    }
                });
            }
        });

        // Registered here and unregistered in onDestroy, so the ban callback can fire at any point
        // while the activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(banned, new IntentFilter("APP_BANNED"));

    }

    /**
     * Shows the stored thumbnail, or falls back to "image_temp" (for example a cropped file URI
     * during an upload) when the thumbnail is empty; with neither, it shows the default avatar.
     * Each path ends by hiding progressBar.
     */
    private void loadImageProfile() {
        imgShow = user.userDetail.imgProfileThumb;
        if (AppUtils.isEmpty(imgShow)) {
            imgShow = ConfigController.getInstance().getConfig("image_temp");
        }
        if (!AppUtils.isEmpty(imgShow)) {
            PicassoBigCache.getInstance().getPicassoBigCache()
                    .load(imgShow).fit()
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .into(imageProfile, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Two-stage load: the full image is fetched only when the thumbnail
                            // was shown, with the thumbnail drawable as its placeholder so the
                            // view never goes blank; when imgShow came from "image_temp" a new
                            // image is pending, so the old full image is not loaded over it.
                            if (imgShow.equals(user.userDetail.imgProfileThumb)) { //fazer load da imagem grande
                                PicassoBigCache.getInstance().getPicassoBigCache()
                                        .load(user.userDetail.imgProfile).fit()
                                        .placeholder(imageProfile.getDrawable())
                                        .into(imageProfile, new Callback() {
                                            @Override
                                            public void onSuccess() {
                                                progressBar.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onError() {
                                                progressBar.setVisibility(View.GONE);
                                                // Drops any memory-cached entry for the full image
                                                // URL so the next load fetches it again.
                                                PicassoBigCache.getInstance().getPicassoBigCache().invalidate(user.userDetail.imgProfile);
                                            }

                                        });
                            } else { //nao fazer, esta trocando a imagem
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onError() {
                            progressBar.setVisibility(View.GONE);
                            // Same cache drop for whichever URL failed, thumbnail or "image_temp".
                            PicassoBigCache.getInstance().getPicassoBigCache().invalidate(imgShow);
                        }
                    });
        } else {
            // No URL at all: hide the spinner and show the default avatar.
            progressBar.setVisibility(View.GONE);
            PicassoBigCache.getInstance().getPicassoBigCache()
                    .load(R.drawable.default_avatar).fit()
                    .into(imageProfile);
        }
    }

    /**
     * Popup anchored to the fab. "Clear" only sets the CLEAN mark and shows the default avatar,
     * and the stored images are deleted later by saveChanges; "change" opens the chooser, whose
     * result comes back through onActivityResult.
     */
    private void createPopupMenu(){
        PopupMenu popup = new PopupMenu(this, fab);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.edit_image_profile, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                if(item.getItemId() == R.id.action_clean){

                    // The mark replaces any pending URI, so a later save takes the clear branch
                    // and returns false, and no upload starts.
                    ConfigController.getInstance().insert("image_temp", CLEAN);
                    progressBar.setVisibility(View.GONE);
                    PicassoBigCache.getInstance().getPicassoBigCache().load(R.drawable.default_avatar).fit().into(imageProfile);

                }else if(item.getItemId() == R.id.action_change){

                    final Intent imageUploadChooser = AppUtils.openImageUploadIntent(MyApplication.getAppContext().getResources().getString(R.string.image_profile));
                    startActivityForResult(imageUploadChooser, AppConstants.REQUEST_IMAGE_UPLOAD);

                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Registers a static listener on UploadImageProfileTask; each view change is posted to the
     * view or the UI thread, so the callbacks can be called from the upload's background thread.
     */
    private void registerProgressUpload() {
        UploadImageProfileTask.registerReceiveProgress(receiveProgress = new UploadImageProfileTask.NotifyProgress() {

            @Override
            public void start() {
                // At upload start the image is reloaded, and with an empty thumbnail
                // loadImageProfile falls back to "image_temp", the image being uploaded.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadImageProfile();
                    }
                });
            }

            @Override
            public boolean threadCancelled() {

                // A cancelled upload hides the overlay; the method always returns false.
                layoutLoadingUpload.post(new Runnable() {
                    @Override
                    public void run() {
                        layoutLoadingUpload.setVisibility(View.GONE);
                    }
                });

                return false;
            }

            @Override
            public void onProgress(final int progress) {

                layoutLoadingUpload.post(new Runnable() {
                    @Override
                    public void run() {
                        // The overlay is visible for progress 0 to 99 and hidden otherwise; for
                        // example 42 shows it and sets the bar to 42, while 100 or -1 hides it.
                        if (progress < 100 && progress >= 0) {
                            layoutLoadingUpload.setVisibility(View.VISIBLE);
                        } else {
                            layoutLoadingUpload.setVisibility(View.GONE);
                        }
                    }
                });

                progressUploadImageProfile.post(new Runnable() {
                    @Override
                    public void run() {
                        progressUploadImageProfile.setProgress(progress);
                    }
                });
            }
        });

        // With no upload running, the overlay starts hidden; INVISIBLE keeps its layout space,
        // unlike the GONE used by the callbacks.
        if (!UploadImageProfileTask.running) {
            layoutLoadingUpload.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * On the thread pool, copies the edited fields into user and, if the CLEAN mark is set,
     * deletes both stored images and clears their URLs. It then updates UserController and
     * PresenceController, broadcasts "updateME" and logs the edit to analytics. The Boolean result
     * tells onPostExecute whether an upload may follow.
     */
    private void saveChanges() {

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                user.userDetail.nick = nome;
                user.userDetail.age = myAge;
                user.userDetail.gender = gender;
                user.userConfig.genderSearch = genderSearch;
                user.userConfig.ageFrom = ageFrom;
                user.userConfig.ageTo = ageTo;
                // Stays true unless the clear branch runs; a clear therefore overrides any crop
                // made earlier on this screen.
                Boolean changeImage = true;

                // Only the exact CLEAN value triggers deletion; a URI left in "image_temp" passes
                // through untouched.
                if(!AppUtils.isEmpty(ConfigController.getInstance().getConfig("image_temp"))){
                    if(ConfigController.getInstance().getConfig("image_temp").equals(CLEAN)){
                        if(user.userDetail.imgProfile != null && !user.userDetail.imgProfile.isEmpty()){
                            // Both deletes are started from the URL and not awaited, and their
                            // outcome is not checked before the URLs are emptied below.
                            FirebaseStorage.getInstance().getReferenceFromUrl(user.userDetail.imgProfile).delete();
                        }
                        if(user.userDetail.imgProfileThumb != null && !user.userDetail.imgProfileThumb.isEmpty()){
                            FirebaseStorage.getInstance().getReferenceFromUrl(user.userDetail.imgProfileThumb).delete();
                        }

                        // Resetting the mark stops a later save or back press from treating the
                        // image as still cleared.
                        ConfigController.getInstance().insert("image_temp", "");
                        user.userDetail.imgProfile = "";
                        user.userDetail.imgProfileThumb = "";

                        // Cleared profiles are also removed through EvalProfileController, with
                        // user already holding empty image URLs.
                        EvalProfileController.getInstance().remove(user);
                        changeImage = false;
                    }
                }

                UserController.getInstance().update(user);
                PresenceController.getInstance().update(user);

                // Tells receivers registered for "updateME" that the user changed; this is sent
                // after both controllers have been updated.
                Intent registrationComplete = new Intent("updateME");
                LocalBroadcastManager.getInstance(EditProfileActivity.this).sendBroadcast(registrationComplete);

                Bundle bundle = new Bundle();
                bundle.putString("id", "action_edit_profile");
                // The analytics event uses the application context, so logging does not depend on
                // this activity still being alive.
                FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("edit_profile", bundle);

                return changeImage;
            }

            @Override
            protected void onPostExecute(Boolean b) {
                Toast.makeText(MyApplication.getAppContext(), R.string.changes_saved, Toast.LENGTH_SHORT).show();

                // Runs on the UI thread after the save. A crop that exists and was not cancelled
                // by a clear is written to "image_temp" before the upload task starts, so onResume
                // and loadImageProfile can show it while it uploads.
                if (croppedUri != null && b) {
                    ConfigController.getInstance().insert("image_temp", croppedUri.toString());
                    UserController.getInstance().update(user);
                    new UploadImageProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A dialog that cannot be cancelled, so the user has to choose: yes leaves through
     * forceBackPressed and drops the edits, no just closes the dialog.
     */
    private void confirmDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(EditProfileActivity.this)
                .setCancelable(false)
                .setTitle(getResources().getText(R.string.discard_changes_dialog_title))
                .setMessage(getResources().getText(R.string.discard_changes_dialog_content))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        forceBackPressed();
                    }
                }).setNegativeButton(android.R.string.no, null);
        dialog.show();
    }

    /**
     * Leaves without the unsaved-changes check in onBackPressed, dropping a pending image clear.
     */
    public void forceBackPressed() {
        // Only the CLEAN mark is dropped; a URI from an upload in progress stays in "image_temp".
        if (CLEAN.equals(ConfigController.getInstance().getConfig("image_temp"))) {
            ConfigController.getInstance().insert("image_temp", "");
        }
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {

        // user keeps its loaded values until saveChanges writes the edits into it, so comparing
        // the six edited fields and the image clear mark tells whether anything changed. Before
        // user is loaded nothing can have changed. A newly picked image is not part of the
        // comparison.
        if (user == null || (user.userDetail.nick.equals(nome) && user.userDetail.age == myAge
                && user.userDetail.gender.equals(gender)
                && user.userConfig.genderSearch.equals(genderSearch)
                && user.userConfig.ageFrom == ageFrom && user.userConfig.ageTo == ageTo
                && !CLEAN.equals(ConfigController.getInstance().getConfig("image_temp"))))
            super.onBackPressed();
        else
            confirmDialog();
    }

    /**
     * Two-step image pick: a chooser result (REQUEST_IMAGE_UPLOAD) starts the crop, and the crop
     * result (Crop.REQUEST_CROP) sets croppedUri and shows it.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // A cancelled chooser or crop changes nothing.
        if (resultCode == RESULT_OK) {

            if (requestCode == AppConstants.REQUEST_IMAGE_UPLOAD) {

                // A chooser that returns no data URI is treated as a camera capture written to the
                // file from AppUtils.getCaptureImageOutputUri.
                if (resultIntent != null && resultIntent.getData() != null) {
                    // image chooser result
                    beginCrop(resultIntent.getData());
                } else {
                    // for catching intent result for a specific file URI given to the intent
                    beginCrop(AppUtils.getCaptureImageOutputUri());
                }

            } else if (requestCode == Crop.REQUEST_CROP) {
                handleCrop(resultIntent);
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            // Clears any earlier crop, so a later save does not upload an image the user did not
            // just crop.
            croppedUri = null;
            Toast.makeText(this, Crop.getError(resultIntent).getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Every crop writes to the same cache file, "cropped_profile". If the old file exists and
     * cannot be deleted, no crop starts and the user gets no message.
     */
    private void beginCrop(Uri source) {

        final File f = new File(getCacheDir(), "cropped_profile");
        boolean deleted = true;
        if (f.exists()) {
            deleted = f.delete();
        }

        if (deleted) {
            Uri destination = Uri.fromFile(new File(this.getCacheDir(), "cropped_profile"));
            // asSquare forces a 1:1 crop; the result returns to this activity with
            // Crop.REQUEST_CROP.
            Crop.of(source, destination).asSquare().start(this);
        }
    }

    private void handleCrop(Intent resultIntent) {
        croppedUri = Crop.getOutput(resultIntent);

        // The output URI is the same file every time, so its cached bitmap is removed first;
        // otherwise a second crop would show the first one.
        PicassoBigCache.getInstance().getPicassoBigCache().invalidate(croppedUri);

        PicassoBigCache.getInstance().getPicassoBigCache()
                .load(croppedUri).fit()
                .into(imageProfile);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_profile, menu);
        // The inflated menu holds action_done, which onOptionsItemSelected uses to save.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_done) {
            // saveChanges only starts a task on the thread pool, so the save, the toast and any
            // upload carry on after finish; the toast uses the application context for that
            // reason.
            saveChanges();
            finish();
        } else if (android.R.id.home == id) {
            // The toolbar's up button goes through onBackPressed, so it also gets the
            // unsaved-changes check.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs read storage, write storage and camera permission. If any is missing, the request goes
     * out and this method runs again after all are granted; otherwise a shown image opens the
     * clear/change popup and no image opens the chooser directly.
     */
    @AfterPermissionGranted(RC_STORAGE_PERMS_UPLOAD)
    private void permChangeImageProfile() {

        String perm0 = Manifest.permission.READ_EXTERNAL_STORAGE;
        String perm1 = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String perm2 = Manifest.permission.CAMERA;
        if (!EasyPermissions.hasPermissions(this, perm0, perm1, perm2)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_read_write_storage), RC_STORAGE_PERMS_UPLOAD, perm0, perm1, perm2);
        } else {
            //open selection
            if(!AppUtils.isEmpty(imgShow)){
                createPopupMenu();
            }else{
                final Intent imageUploadChooser = AppUtils.openImageUploadIntent(MyApplication.getAppContext().getResources().getString(R.string.image_profile));
                startActivityForResult(imageUploadChooser, AppConstants.REQUEST_IMAGE_UPLOAD);
            }

        }
    }

    /**
     * Takes a View so it can serve as a click handler; it only starts the permission check.
     */
    public void openChangeImageProfile(View view) {
        permChangeImageProfile();
    }

    /**
     * The dialog gets the current nick in an Object array, and its callback returns the new nick
     * as results[0], which updates only the field and the view.
     */
    public void openDialogNick(View view) {

        new ChangeNameDialog(this, new Object[]{nome}, new CallbackDialog() {
            @Override
            public void done(Object[] results) {
                nome = (String) results[0];
                txtNick.setText(nome);
            }
        }).onCreateDialog();
    }

    public void openDialogMyAge(View view) {

        // The age goes in boxed; results[0] is cast back to int, so the dialog has to return an
        // Integer there.
        new ChangeMyAgeDialog(this, new Object[]{this.myAge}, new CallbackDialog() {
            @Override
            public void done(Object[] results) {
                myAge = (int) results[0];
                txtAge.setText(String.valueOf(myAge));
            }
        }).onCreateDialog();
    }

    public void openDialogGender(View view) {

        new ChangeGenderDialog(this, new Object[]{gender}, new CallbackDialog() {
            @Override
            public void done(Object[] results) {
                gender = (String) results[0];
                if (gender.equalsIgnoreCase("H")) {
                    imageGender.setImageDrawable(ContextCompat.getDrawable(EditProfileActivity.this, R.drawable.male));
                } else {
                    imageGender.setImageDrawable(ContextCompat.getDrawable(EditProfileActivity.this, R.drawable.female));
                }
            }
        }).onCreateDialog();
    }

    /**
     * The two returned ages are put in order before they are stored; for example, results of 40
     * and 25 give ageFrom 25, ageTo 40 and the text "25 - 40".
     */
    public void openDialogAgeSearch(View view) {

        new ChangeAgeSearchDialog(this, new Object[]{ageFrom, ageTo}, new CallbackDialog() {
            @Override
            public void done(Object[] results) {
                ageFrom = (int) results[0];
                ageTo = (int) results[1];

                if ((int) results[0] <= (int) results[1]) {
                    ageFrom = (int) results[0];
                    ageTo = (int) results[1];
                } else {
                    ageFrom = (int) results[1];
                    ageTo = (int) results[0];
                }

                String ageRange = String.valueOf(ageFrom) + " - " + String.valueOf(ageTo);
                txtAgeRange.setText(ageRange);
            }
        }).onCreateDialog();
    }

    /**
     * The dialog returns two booleans: results[0] true gives "H", otherwise results[1] true gives
     * "M", otherwise "O"; the icons then follow the same rule as in onCreate.
     */
    public void openDialogGenderSearch(View view) {

        new ChangeGenderSearchDialog(this, new Object[]{genderSearch}, new CallbackDialog() {
            @Override
            public void done(Object[] results) {

                if ((boolean) results[0]) {
                    genderSearch = "H";
                } else if ((boolean) results[1]) {
                    genderSearch = "M";
                } else {
                    genderSearch = "O";
                }

                if (genderSearch.equalsIgnoreCase("H")) {
                    imageSearchMale.setVisibility(View.VISIBLE);
                    imageSearchFemale.setVisibility(View.GONE);
                } else if (genderSearch.equalsIgnoreCase("M")) {
                    imageSearchMale.setVisibility(View.GONE);
                    imageSearchFemale.setVisibility(View.VISIBLE);
                } else {
                    imageSearchMale.setVisibility(View.VISIBLE);
                    imageSearchFemale.setVisibility(View.VISIBLE);
                }
            }
        }).onCreateDialog();
    }

    /**
     * Created together with the activity, so it exists before onCreate registers it; the ban
     * screen is started on the UI thread and this activity then finishes.
     */
    private AppBannedReceiver banned = new AppBannedReceiver(new AppBannedReceiver.BannedCallback() {
        @Override
        public void onBanned() {
            EditProfileActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent banned = new Intent(getApplicationContext(), AppBannedActivity.class);
                    startActivity(banned);
                    finish();
                }
            });
        }
    });

    @Override
    protected void onDestroy() {
        // Undoes both registrations made by onCreate and registerProgressUpload.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(banned);
        UploadImageProfileTask.unregisterReceiveProgress(receiveProgress);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Leaving the foreground clears running and marks the user offline through
        // PresenceController.
        running = false;
        PresenceController.getInstance().changeOnline(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        running = true;

        // While an upload runs, the pending image is shown from "image_temp" and the overlay is
        // restored at UploadImageProfileTask.lastProgress, without waiting for the next progress
        // callback.
        if (UploadImageProfileTask.running) {
            if (!AppUtils.isEmpty(ConfigController.getInstance().getConfig("image_temp"))) {
                PicassoBigCache.getInstance().getPicassoBigCache()
                        .load(ConfigController.getInstance().getConfig("image_temp")).fit()
                        .placeholder(R.drawable.default_avatar)
                        .error(R.drawable.default_avatar)
                        .into(imageProfile, new Callback() {
                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                progressBar.setVisibility(View.GONE);
                            }

                        });
            }

            layoutLoadingUpload.post(new Runnable() {
                @Override
                public void run() {
                    layoutLoadingUpload.setVisibility(View.VISIBLE);
                }
            });

            progressUploadImageProfile.post(new Runnable() {
                @Override
                public void run() {
                    progressUploadImageProfile.setProgress(UploadImageProfileTask.lastProgress);
                }
            });
        }

        // Marks the user online again, pairing with changeOnline(false) in onPause.
        PresenceController.getInstance().changeOnline(true);

        super.onResume();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // not used
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // not used
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which runs the @AfterPermissionGranted method once
        // every requested permission has been granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
