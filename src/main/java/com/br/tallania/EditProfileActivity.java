/*
 * Lets the user edit the local user's profile: nick, own age, gender, searched gender, searched
 * age range and profile picture. onCreate copies the user's values into working fields. Each
 * change dialog alters only those copies and their views; nothing reaches the user object until
 * the done action runs saveChanges. saveChanges copies the fields back on a background thread,
 * saves the user and posts an update event. A new picture goes from the picker to a square crop in
 * the cache directory, then into croppedUri, and its upload task starts only after the save;
 * upload progress arrives through a registered receiver and, on resume, from the task's static
 * state.
 */
package com.br.tallania;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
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

import com.br.tallania.controller.CloudStorageController;
import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.controller.UserController;
import com.pelnono.chat.app.dialog.CallbackDialog;
import com.br.tallania.dialog.ChangeAgeSearchDialog;
import com.br.tallania.dialog.ChangeGenderDialog;
import com.br.tallania.dialog.ChangeGenderSearchDialog;
import com.br.tallania.dialog.ChangeMyAgeDialog;
import com.br.tallania.dialog.ChangeNameDialog;
import com.br.tallania.entity.User;
import com.br.tallania.events.BannedEvent;
import com.br.tallania.events.UpdateMeEvent;
import com.br.tallania.task.UploadImageProfileTask;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.PicassoBigCache;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class EditProfileActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    private static final int RC_STORAGE_PERMS_UPLOAD = 101;
    /**
     * True only between onResume and onPause; being public and static, it is one value shared by
     * every instance.
     */
    public static boolean running = false;
    private TextView txtNick, txtAge, txtAgeRange,txtBlocked;
    private View blockEditLayout,layoutLoadingUpload;
    private ImageView imageGender, imageSearchMale, imageSearchFemale, imageProfile;
    private ProgressBar progressBar, progressUploadImageProfile;
    /**
     * Working copies of the user's values, filled in onCreate and changed by the dialogs; the user
     * object is written only in saveChanges, and onBackPressed compares the two to detect unsaved
     * edits.
     */
    private int myAge, ageFrom, ageTo;
    /**
     * imgShow holds the URL loadImageProfile last tried: the thumbnail, or the image_temp config
     * value when there is none; a non-empty value makes the picture button open the popup menu
     * instead of the picker.
     */
    private String gender, genderSearch, nome, imgShow;
    private FloatingActionButton fab;
    /**
     * Set by handleCrop to the cropped file's Uri and cleared on a crop error; when non-null and
     * the picture was not cleared, saveChanges stores it as image_temp and starts the upload.
     */
    private Uri croppedUri = null;
    private User user = null;
    /**
     * Set when the user chooses to clear the picture in the popup; saveChanges then deletes the
     * stored images and skips any upload.
     */
    private boolean clean = false;
    /**
     * Kept so onDestroy can unregister the same receiver that registerProgressUpload added.
     */
    private UploadImageProfileTask.NotifyProgress progressReceiver;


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
        // The local user, its detail and its config are dereferenced directly, so all three must
        // be non-null when the screen opens.
        user = UserController.getInstance().getLocalUser();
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

        // Gender "H", in any letter case, shows the male icon; every other value shows the female
        // one. gender must be non-null here.
        if (gender.equalsIgnoreCase("H")) {
            imageGender.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.male));
        } else {
            imageGender.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.female));
        }

        // The searched gender picks the icons: "H" shows only male, "M" only female, and anything
        // else, such as the "O" the search dialog can set, shows both.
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

        loadImageProfile();


        // When image editing is blocked, the block end time is shown in the device's date format
        // and the picture button is disabled; an exception here is only logged, so the screen
        // still opens.
        try {
            if (UserController.getInstance().verifyEditImageBlocked()) {
                Date hora = new Date(user.userConfig.editImageBlockedTime);
                txtBlocked.setText(getResources().getString(R.string.blocked_until, DateFormat.getDateTimeInstance().format(hora)));
                blockEditLayout.setVisibility(View.VISIBLE);
                fab.setEnabled(false);
            }
        } catch (Exception e) {
             Log.e("EdirProfile",e.getMessage(),e);
        }







        // Both this registration and the EventBus one are undone in onDestroy.
        registerProgressUpload();

        EventBus.getDefault().register(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannedEvent(BannedEvent event) {
        Intent banned = new Intent(getApplicationContext(), AppBannedActivity.class);
        startActivity(banned);
        this.finish();
    }

    /**
     * Loads in two steps: first the thumbnail, or the image_temp value when there is no thumbnail,
     * then the full image. The spinner is hidden on every end path, and a failed URL is
     * invalidated in Picasso's cache so the next attempt fetches it again. With neither URL, the
     * default avatar is shown.
     */
    private void loadImageProfile() {
        imgShow = user.userDetail.imgProfileThumb;
        if (AppUtils.isEmpty(imgShow)) {
            imgShow = ConfigController.getInstance().getConfig("image_temp");
        }
        if (!AppUtils.isEmpty(imgShow)) {
            PicassoBigCache.getInstance()
                    .getPicassoBigCache()
                    .load(imgShow)
                    .fit()
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .into(imageProfile, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            // The full image is loaded only when the thumbnail itself was shown;
                            // for the image_temp fallback the spinner is just hidden.
                            if (imgShow.equals(user.userDetail.imgProfileThumb)) {
                                PicassoBigCache.getInstance()
                                        .getPicassoBigCache()
                                        .load(user.userDetail.imgProfile)
                                        .fit()
                                        .placeholder(imageProfile.getDrawable())
                                        .into(imageProfile, new com.squareup.picasso.Callback() {
                                            @Override
                                            public void onSuccess() {
                                                progressBar.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onError() {
                                                progressBar.setVisibility(View.GONE);
                                                PicassoBigCache.getInstance().getPicassoBigCache().invalidate(user.userDetail.imgProfile);
                                            }
                                        });
                            } else {
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onError() {
                            progressBar.setVisibility(View.GONE);
                            PicassoBigCache.getInstance().getPicassoBigCache().invalidate(imgShow);
                        }
                    });
        } else {
            progressBar.setVisibility(View.GONE);
            PicassoBigCache.getInstance()
                    .getPicassoBigCache()
                    .load(R.drawable.default_avatar)
                    .fit()
                    .into(imageProfile);
        }

    }

    /**
     * Anchored to the picture button. Clear only sets clean and shows the default avatar; nothing
     * is deleted until saveChanges. Change opens the image picker, whose result arrives in
     * onActivityResult. Returning true marks every click as handled.
     */
    private void createPopupMenu() {
        PopupMenu popup = new PopupMenu(this, fab);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.edit_image_profile, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_clean) {
                    clean = true;
                    progressBar.setVisibility(View.GONE);
                    PicassoBigCache.getInstance()
                            .getPicassoBigCache()
                            .load(R.drawable.default_avatar)
                            .fit()
                            .into(imageProfile);
                } else if (item.getItemId() == R.id.action_change) {
                    Intent intent = AppUtils.openImageUploadIntent(MyApplication.getAppContext().getResources().getString(R.string.image_profile));
                    // openImageUploadIntent can return null, in which case nothing is started.
                    if (intent != null)
                        startActivityForResult(intent, AppConstants.REQUEST_IMAGE_UPLOAD);
                }

                return true;
            }
        });
        popup.show();
    }

    /**
     * Each callback hands its view changes to the UI thread through runOnUiThread or View.post, so
     * the views are updated on the main thread whichever thread calls in.
     */
    private void registerProgressUpload() {
        progressReceiver = UploadImageProfileTask.registerReceiveProgress(new UploadImageProfileTask.NotifyProgress() {
            @Override
            public void start() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // On upload start the picture is reloaded; for a user without a thumbnail
                        // this shows the image_temp value, which saveChanges set to the cropped
                        // file.
                        loadImageProfile();
                    }
                });
            }

            @Override
            public boolean threadCancelled() {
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
                        // Only values from 0 to 99 show the overlay; 100 or more, or a negative
                        // value, hide it. Example: 42 shows it with the bar at 42, while 100 hides
                        // it.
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

        // With no upload running, the overlay is made INVISIBLE, so it still takes up layout
        // space; onResume shows it again if an upload is running.
        if (!UploadImageProfileTask.running) {
            layoutLoadingUpload.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Runs on the thread pool. doInBackground copies the working fields into the user, handles the
     * picture, saves the user, posts UpdateMeEvent and logs a Firebase Analytics event; its
     * Boolean result says whether an upload may start. onPostExecute shows the toast and starts
     * the upload only when that result is true and a crop exists. Example: clean set with a crop
     * present gives false, so the images are deleted and nothing is uploaded.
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

                Boolean changeImage = true;
                // The user removed the picture. Both stored images are deleted, the key and both
                // URLs are emptied, and false is returned so no upload starts even if a crop
                // exists.
                if (clean) {

                    if (user.userDetail.imgProfile != null && !user.userDetail.imgProfile.isEmpty())
                        CloudStorageController.getInstance().deleteImage(user.userDetail.imgProfile);

                    if (user.userDetail.imgProfileThumb != null && !user.userDetail.imgProfileThumb.isEmpty())
                        CloudStorageController.getInstance().deleteImage(user.userDetail.imgProfileThumb);


                    ConfigController.getInstance().insert("image_temp", "");
                    user.userDetail.imgProfile = "";
                    user.userDetail.imgProfileThumb = "";



                    changeImage = false;
                }
                if (croppedUri != null && changeImage) {

                    // Storing the cropped file's Uri as image_temp lets loadImageProfile and
                    // onResume show it while the upload task runs.
                    ConfigController.getInstance().insert("image_temp", croppedUri.toString());
                }


                UserController.getInstance().update(user);
                // Posted after update, so subscribers read the saved values.
                EventBus.getDefault().post(new UpdateMeEvent());

                //firebase analytics
                Bundle bundle = new Bundle();
                bundle.putString("id", "action_edit_profile");
                FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("edit_profile", bundle);

                return changeImage;

            }

            @Override
            protected void onPostExecute(Boolean change) {
                Toast.makeText(MyApplication.getAppContext(), R.string.changes_saved, Toast.LENGTH_SHORT).show();

                if (croppedUri != null && change) {
                    // The task takes no arguments; it starts only after the user was saved and
                    // image_temp was set.
                    new UploadImageProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    private void confirmDialog() {
        // Not cancelable, so a button must be chosen: yes leaves without saving through
        // forceBackPressed, and no only closes the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getResources().getText(R.string.discard_changes_dialog_title))
                .setMessage(getResources().getText(R.string.discard_changes_dialog_content))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        forceBackPressed();
                    }
                })
                .setNegativeButton(android.R.string.no, null);
        dialog.show();
    }

    public void forceBackPressed() {
        // Calls the base back behaviour directly, skipping the unsaved-changes check in
        // onBackPressed.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Any difference between the user and the working copies counts as unsaved. A null nick,
        // gender or searched gender in the user counts as unchanged, and clearing the picture or
        // making a new crop does not by itself bring up the dialog.
        if (user != null && user.userDetail != null && user.userConfig != null &&
                (user.userDetail.nick != null && !user.userDetail.nick.equals(nome) ||
                        user.userDetail.age != myAge ||
                        user.userDetail.gender != null && !user.userDetail.gender.equals(gender) ||
                        user.userConfig.genderSearch != null && !user.userConfig.genderSearch.equals(genderSearch) ||
                        user.userConfig.ageFrom != ageFrom ||
                        user.userConfig.ageTo != ageTo)) {

            confirmDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    //carrega imagem na view
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // A picker result without a data Uri is treated as a camera capture, so the crop starts
        // from the capture output Uri. A finished crop goes to handleCrop, and a crop error clears
        // croppedUri and shows the library's message.
        if (resultCode == RESULT_OK) {
            if (requestCode == AppConstants.REQUEST_IMAGE_UPLOAD) {
                if (result != null && result.getData() != null) {
                    beginCrop(result.getData());
                } else {
                    beginCrop(AppUtils.getCaptureImageOutputUri());
                }
            } else if (requestCode == Crop.REQUEST_CROP) {
                handleCrop(result);
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            croppedUri = null;
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void beginCrop(Uri source) {
        // Every crop writes to the same cache file. An old one is deleted first; if that deletion
        // fails, no crop starts. asSquare forces a 1:1 crop, and the result returns to
        // onActivityResult under Crop.REQUEST_CROP.
        File file = new File(getCacheDir(), "cropped_profile");
        boolean canCrop = true;
        if (file.exists()) {
            canCrop = file.delete();
        }
        if (canCrop) {
            Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped_profile"));
            Crop.of(source, destination).asSquare().start(this);
        }
    }

    private void handleCrop(Intent result) {
        croppedUri = Crop.getOutput(result);
        // Each crop reuses the same file path, so its Picasso cache entry is invalidated first;
        // otherwise the previous crop could be shown.
        PicassoBigCache.getInstance().getPicassoBigCache().invalidate(croppedUri);
        PicassoBigCache.getInstance().getPicassoBigCache().load(croppedUri).fit().into(imageProfile);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_done) {
            // saveChanges only starts a background task and the screen finishes right away; the
            // toast and the upload come later from onPostExecute, which uses the application
            // context.
            saveChanges();
            finish();
        } else if (android.R.id.home == id) {
            // Up navigation goes through the same unsaved-changes check as the back button.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @AfterPermissionGranted(RC_STORAGE_PERMS_UPLOAD)
    private void permChangeImageProfile() {

        String perm1 = Manifest.permission.READ_EXTERNAL_STORAGE;
        String perm2 = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String perm3 = Manifest.permission.CAMERA;

        if (!EasyPermissions.hasPermissions(this, perm1, perm2, perm3)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_read_write_storage),
                    RC_STORAGE_PERMS_UPLOAD, perm1, perm2, perm3);
        } else {
            if (!AppUtils.isEmpty(imgShow)) {
                createPopupMenu();
            } else {
                Intent intent = AppUtils.openImageUploadIntent(MyApplication.getAppContext().getResources().getString(R.string.image_profile));
                if (intent != null)
                    startActivityForResult(intent, AppConstants.REQUEST_IMAGE_UPLOAD);
            }

        }
    }

    public void openChangeImageProfile(View view) {
        // Takes a View so it can act as a click handler; the view itself is not used.
        permChangeImageProfile();
    }

    //dialog nick
    public void openDialogNick(View view) {

        if (nome != null) {
            // Each dialog gets the current value, and its callback updates only the working field
            // and its view; nothing is saved until the done action.
            new ChangeNameDialog(this, new Object[]{nome}, new CallbackDialog() {
                @Override
                public void done(Object[] result) {
                    nome = (String) result[0];
                    txtNick.setText(nome);
                }
            }).onCreateDialog();

        }
    }

    //dial age
    public void openDialogMyAge(View view) {
        new ChangeMyAgeDialog(this, new Object[]{myAge},
                new CallbackDialog() {
                    public void done(Object[] result) {
                        // The result is cast to int, so the dialog must return an Integer in slot
                        // 0.
                        myAge = (int) result[0];
                        txtAge.setText(String.valueOf(myAge));
                    }
                }).onCreateDialog();
    }

    //dial gender
    public void openDialogGender(View view) {
        if (gender != null) {
            new ChangeGenderDialog(this, new Object[]{gender}, new CallbackDialog() {
                public void done(Object[] result) {
                    gender = (String) result[0];
                    if (gender.equalsIgnoreCase("H")) {
                        imageGender.setImageDrawable(ContextCompat.getDrawable(EditProfileActivity.this, R.drawable.male));
                    } else {
                        imageGender.setImageDrawable(ContextCompat.getDrawable(EditProfileActivity.this, R.drawable.female));
                    }
                }
            }).onCreateDialog();
        }

    }

    //dial age search
    public void openDialogAgeSearch(View view) {
        new ChangeAgeSearchDialog(this, new Object[]{ageFrom, ageTo}, new CallbackDialog() {
            @Override
            public void done(Object[] result) {
                ageFrom = (int) result[0];
                ageTo = (int) result[1];
                // The two returned ages are put in order, so ageFrom never exceeds ageTo. Example:
                // 40 and 25 give the range "25 - 40".
                if ((int) result[0] <= (int) result[1]) {
                    ageFrom = (int) result[0];
                    ageTo = (int) result[1];
                } else {
                    ageFrom = (int) result[1];
                    ageTo = (int) result[0];
                }
                String ageRange = String.valueOf(ageFrom) + " - " + String.valueOf(ageTo);
                txtAgeRange.setText(ageRange);
            }
        }).onCreateDialog();
    }

    //dial search
    public void openDialogGenderSearch(View view) {
        if (genderSearch != null) {
            new ChangeGenderSearchDialog(this, new Object[]{genderSearch}, new CallbackDialog() {
                @Override
                public void done(Object[] result) {
                    // The dialog returns two flags: if the first is set the value is "H", else if
                    // the second is set it is "M", otherwise "O". When both are set, "H" wins.
                    if ((Boolean) result[0]) {
                        genderSearch = "H";
                    } else if ((Boolean) result[1]) {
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
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onDestroy() {
        // Removes both registrations from onCreate, so the destroyed activity gets no more events
        // or progress callbacks.
        EventBus.getDefault().unregister(this);
        UploadImageProfileTask.unregisterReceiveProgress(progressReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Presence is set offline while this screen is paused and back online in onResume.
        running = false;

        PresenceController.getInstance().changeOnline(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        running = true;

        // If an upload is still running when the screen comes back, the image_temp picture, the
        // overlay and the task's last recorded progress are shown again.
        if (UploadImageProfileTask.running) {


            if (!AppUtils.isEmpty(ConfigController.getInstance().getConfig("image_temp"))) {

                PicassoBigCache.getInstance()
                        .getPicassoBigCache()
                        .load(ConfigController.getInstance().getConfig("image_temp"))
                        .fit()
                        .placeholder(R.drawable.default_avatar)
                        .error(R.drawable.default_avatar)
                        .into(imageProfile, new com.squareup.picasso.Callback() {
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

        // Checks the ban or block state on every resume.
        UserController.getInstance().verifyAppBannedOrBloqued();

        PresenceController.getInstance().changeOnline(true);
        super.onResume();
    }
}
