/*
 * Keeps one profile for this device in three places: a cached User in memory, flat string entries
 * in ConfigController, and the node "user/<id>" in Firebase Realtime Database. init picks one of
 * four start-up paths: migrate old local settings, rebuild from local entries, download the remote
 * node, or create a default profile. Each path that succeeds attaches a single child listener to
 * the user's node and then calls the caller's CreateUserListener. After that, remote changes are
 * copied into the cached user, written to local config and announced with an "updateME" broadcast.
 * Other methods handle bans, blocks on editing the profile image, the messaging token, and reads
 * or listeners on other users' userDetail.
 */
package com.pelnono.chat.app.controller;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pelnono.chat.app.MyApplication;
import com.pelnono.chat.app.R;
import com.pelnono.chat.app.dao.BaseDao;
import com.pelnono.chat.app.entity.firebase.User;
import com.pelnono.chat.app.entity.firebase.UserConfig;
import com.pelnono.chat.app.entity.firebase.UserDetail;
import com.pelnono.chat.app.util.AppUtils;
import com.pelnono.chat.app.util.NotificationChat;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserController {

    /**
     * Tag for Log calls.
     */
    private static final String TAG = "UserController";
    /**
     * The single shared instance, created by the first getInstance call.
     */
    private static UserController instance;
    /**
     * Set to true after createListenerModify attaches its listener, so later init paths do not
     * attach a second one. Nothing in this class sets it back to false.
     */
    private boolean registered = false;
    /**
     * Database handle taken from BaseDao when the singleton is built.
     */
    private FirebaseDatabase database = BaseDao.getDatabase();
    /**
     * The cached profile. It stays null until an init path or updateLocalUser assigns it.
     * verifyEditImageBlocked, removeToken, update, updateToken and createListenerModify read it,
     * so init must have produced it first.
     */
    private User user;
    /**
     * Maps a profile id to the listener that listen attached for it. listen uses it to skip ids
     * already watched, and removeListening uses it to detach that same listener instance.
     */
    private ConcurrentHashMap<String, ChildEventListener> listening = new ConcurrentHashMap<>();

    private UserController() {
    }

    public static UserController getInstance() {
        if (instance == null) {
            instance = new UserController();
        }
        return instance;
    }

    public User getUser() {
        return user;
    }

    public void init() {
        init(new UserController.CreateUserListener() {
            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * The checks run in a fixed order: the migration flag first, then a non-empty local nickname
     * as the sign that a local profile exists, and only then a remote read. If a user is already
     * cached, the listener completes at once and no storage is touched. The listener runs
     * synchronously on the local path and later, from a Firebase callback, on the migrate, remote
     * and default paths.
     */
    public void init(UserController.CreateUserListener listener) {
        if (user == null) {
            if (needMigrate()) {
                migrate(listener);
            } else {
                if (haveLocalDetail()) {
                    // getLocalUser may also push a refreshed messaging token through update before
                    // it returns.
                    user = getLocalUser();
                    createListenerModify();
                    listener.onComplete();
                } else {
                    synchronizeOrCreateProfile(listener);
                }
            }
        } else {
            listener.onComplete();
        }
    }

    /**
     * Reads "user/<deviceId>" once. An existing node is adopted as the profile; a missing node
     * leads to a new default profile. If the read is cancelled, the error is only logged and the
     * caller's listener is not called.
     */
    private void synchronizeOrCreateProfile(final CreateUserListener listener) {
        DatabaseReference candidateRef = database.getReference("user").child(AppUtils.getDeviceId());
        candidateRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.exists()) {
                    synchronizeLocalData(listener, dataSnapshot);
                } else {
                    createDefault(listener);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, databaseError.getMessage());
                FirebaseCrash.log("Falha ao inserir userdetail: " + databaseError.getMessage());
            }
        });
    }

    /**
     * The id comes from the node key, not from the stored value. updateLocalUser writes every
     * field to config, so the next init finds "apelido" and takes the local path.
     */
    private void synchronizeLocalData(CreateUserListener listener, DataSnapshot dataSnapshot) {
        user = dataSnapshot.getValue(User.class);
        user.id = dataSnapshot.getKey();
        updateLocalUser(user);
        createListenerModify();
        listener.onComplete();
    }

    /**
     * Builds a profile with fixed defaults: an age of 18, a search range of 18 to 45, no images,
     * and country and language from the device locale. The token can be null if the instance id
     * has none yet.
     */
    private void createDefault(final CreateUserListener listener) {
        user = new User();
        user.id = AppUtils.getDeviceId();
        user.lastUpdate = System.currentTimeMillis();

        UserDetail userDetail = new UserDetail();
        userDetail.imgProfile = "";
        userDetail.imgProfileThumb = "";
        userDetail.nick = MyApplication.getAppContext().getResources().getText(R.string.anonymous).toString();
        userDetail.age = 18;
        userDetail.gender = "H";
        userDetail.country = Locale.getDefault().getDisplayCountry();
        userDetail.language = Locale.getDefault().getDisplayLanguage();
        user.userDetail = userDetail;

        UserConfig userConfig = new UserConfig();
        userConfig.genderSearch = "O";
        userConfig.banned = false;
        userConfig.ageFrom = 18;
        userConfig.ageTo = 45;
        userConfig.versionCode = 6;
        userConfig.token = FirebaseInstanceId.getInstance().getToken();
        user.userConfig = userConfig;

        // The callback is an OnCompleteListener, which Task runs whether the write succeeded or
        // failed. So the listener is attached and init completes either way.
        insert(user, new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                createListenerModify();
                listener.onComplete();
            }
        });
    }

    /**
     * Copies the values from the old config keys to the remote node. On completion it stores the
     * flag as "false", so needMigrate returns false on the next start. Like createDefault, this
     * runs whether the write succeeded or failed.
     */
    private void migrate(final UserController.CreateUserListener listener) {
        final User old = getOldUser();
        insert(old, new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                ConfigController.getInstance().insert("need_migrate_detail", "false");

                user = old;
                addAnalytics(user);
                createListenerModify();
                listener.onComplete();
            }
        });
    }

    /**
     * getConfig must return a non-null string here, because isEmpty is called on it directly.
     */
    public boolean haveLocalDetail() {
        return !(ConfigController.getInstance().getConfig("apelido").isEmpty());
    }

    /**
     * Writes the id and then both sub-objects to config, and makes the argument the cached user.
     * update depends on that last step, because it reads this.user.id after calling this method.
     */
    public void updateLocalUser(User user) {
        ConfigController conf = ConfigController.getInstance();
        conf.insert("device_id", user.id);

        updateLocalConfig(user.userConfig);
        updateLocalDetail(user.userDetail);

        this.user = user;
    }

    /**
     * Numbers and booleans are stored as strings. getLocalUserConfig reads them back with
     * parseInt, parseLong and parseBoolean, so the key names here and there must match.
     */
    public void updateLocalConfig(UserConfig userConfig) {
        ConfigController conf = ConfigController.getInstance();
        conf.insert("idade_de", String.valueOf(userConfig.ageFrom));
        conf.insert("idade_ate", String.valueOf(userConfig.ageTo));
        conf.insert("banned", String.valueOf(userConfig.banned));
        conf.insert("banned_time", String.valueOf(userConfig.bannedTime));
        conf.insert("img_blocked", String.valueOf(userConfig.editImageBlocked));
        conf.insert("img_blocked_time", String.valueOf(userConfig.editImageBlockedTime));
        conf.insert("sexo_search", userConfig.genderSearch);
        conf.insert("token", userConfig.token);
    }

    /**
     * Counterpart of getLocalUserDetail. update compares against the stored "imagem_perfil", so
     * this method must not run before that comparison.
     */
    public void updateLocalDetail(UserDetail userDetail) {
        ConfigController conf = ConfigController.getInstance();
        conf.insert("imagem_perfil_thumb", userDetail.imgProfileThumb);
        conf.insert("imagem_perfil", userDetail.imgProfile);
        conf.insert("idade", String.valueOf(userDetail.age));
        conf.insert("language", userDetail.language);
        conf.insert("country", userDetail.country);
        conf.insert("sexo", userDetail.gender);
        conf.insert("apelido", userDetail.nick);
    }

    /**
     * Rebuilds the profile from config; lastUpdate is left unset. When the notification preference
     * is on (it defaults to true), a stored token that is missing or differs, ignoring case, from
     * the current instance token is replaced. The profile is then pushed with update, but only if
     * the new token is non-null.
     */
    public User getLocalUser() {
        ConfigController conf = ConfigController.getInstance();
        User user = new User();
        user.id = conf.getConfig("device_id");
        user.userConfig = getLocalUserConfig();
        user.userDetail = getLocalUserDetail();

        Context context = MyApplication.getAppContext();
        boolean mNotification = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("prefNotificacao", true);

        if(mNotification) {
            if(user.userConfig.token != null && !user.userConfig.token.isEmpty()){
                if(!user.userConfig.token.equalsIgnoreCase(FirebaseInstanceId.getInstance().getToken())){
                    user.userConfig.token = FirebaseInstanceId.getInstance().getToken();
                    if(user.userConfig.token != null) {
                        update(user);
                    }
                }
            } else {
                user.userConfig.token = FirebaseInstanceId.getInstance().getToken();
                if(user.userConfig.token != null) {
                    update(user);
                }
            }
        }
        return user;
    }

    /**
     * "idade" must hold an integer string; an empty or missing value makes parseInt throw
     * NumberFormatException.
     */
    public UserDetail getLocalUserDetail() {
        ConfigController conf = ConfigController.getInstance();
        UserDetail userDetail = new UserDetail();
        userDetail.imgProfileThumb = conf.getConfig("imagem_perfil_thumb");
        userDetail.imgProfile = conf.getConfig("imagem_perfil");
        userDetail.age = Integer.parseInt(conf.getConfig("idade"));
        userDetail.language = conf.getConfig("language");
        userDetail.country = conf.getConfig("country");
        userDetail.gender = conf.getConfig("sexo");
        userDetail.nick = conf.getConfig("apelido");
        return userDetail;
    }

    /**
     * All four numeric keys must parse, or a NumberFormatException is thrown. parseBoolean gives
     * false for any value other than "true", ignoring case.
     */
    public UserConfig getLocalUserConfig() {
        ConfigController conf = ConfigController.getInstance();
        UserConfig userConfig = new UserConfig();
        userConfig.ageFrom = Integer.parseInt(conf.getConfig("idade_de"));
        userConfig.ageTo = Integer.parseInt(conf.getConfig("idade_ate"));
        userConfig.banned = Boolean.parseBoolean(conf.getConfig("banned"));
        userConfig.bannedTime = Long.parseLong(conf.getConfig("banned_time"));
        userConfig.editImageBlocked = Boolean.parseBoolean(conf.getConfig("img_blocked"));
        userConfig.editImageBlockedTime = Long.parseLong(conf.getConfig("img_blocked_time"));
        userConfig.genderSearch = conf.getConfig("sexo_search");
        userConfig.token = conf.getConfig("token");
        return userConfig;
    }

    /**
     * Returns true only when the flag is "true", ignoring case. An empty value, or the "false"
     * that migrate writes, gives false.
     */
    public boolean needMigrate() {
        ConfigController conf = ConfigController.getInstance();
        return (!conf.getConfig("need_migrate_detail").equals("") &&
                Boolean.parseBoolean(conf.getConfig("need_migrate_detail")));
    }

    /**
     * Builds a profile from the legacy keys. Images are reset to empty, ban and block flags are
     * cleared with zero times, and country and language come from the device locale. A missing or
     * empty stored token falls back to the current instance token.
     */
    public User getOldUser() {
        ConfigController conf = ConfigController.getInstance();
        User user = new User();
        user.id = conf.getConfig("device_id");
        user.lastUpdate = System.currentTimeMillis();

        UserDetail userDetail = new UserDetail();
        userDetail.imgProfileThumb = "";
        userDetail.imgProfile = "";
        userDetail.age = Integer.parseInt(conf.getConfig("idade"));
        userDetail.language = Locale.getDefault().getDisplayLanguage();
        userDetail.country = Locale.getDefault().getDisplayCountry();
        userDetail.gender = conf.getConfig("sexo");
        userDetail.nick = conf.getConfig("apelido");
        user.userDetail = userDetail;

        UserConfig userConfig = new UserConfig();
        userConfig.ageFrom = Integer.parseInt(conf.getConfig("idade_de"));
        userConfig.ageTo = Integer.parseInt(conf.getConfig("idade_ate"));
        userConfig.banned = false;
        userConfig.bannedTime = 0L;
        userConfig.editImageBlocked = false;
        userConfig.editImageBlockedTime = 0L;
        userConfig.genderSearch = conf.getConfig("sexo_search");
        userConfig.token = conf.getConfig("token");
        if(userConfig.token == null || userConfig.token.isEmpty()){
            userConfig.token = FirebaseInstanceId.getInstance().getToken();
        }
        user.userConfig = userConfig;

        return user;
    }

    /**
     * haveImgProfile is "true" when imgProfile is non-empty. For example, "" gives "false".
     */
    private void addAnalytics(User user){
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.getAppContext());
        firebaseAnalytics.setUserProperty("age", String.valueOf(user.userDetail.age));
        firebaseAnalytics.setUserProperty("gender", user.userDetail.gender);
        firebaseAnalytics.setUserProperty("language", user.userDetail.language);
        firebaseAnalytics.setUserProperty("haveImgProfile", String.valueOf(!"".equals(user.userDetail.imgProfile)));

        firebaseAnalytics.setUserProperty("genderSearch", user.userConfig.genderSearch);
        firebaseAnalytics.setUserProperty("ageFrom", String.valueOf(user.userConfig.ageFrom));
        firebaseAnalytics.setUserProperty("ageTo", String.valueOf(user.userConfig.ageTo));
        firebaseAnalytics.setUserProperty("genderSearch", user.userConfig.genderSearch);
        firebaseAnalytics.setUserProperty("banned", String.valueOf(user.userConfig.banned));
        firebaseAnalytics.setUserProperty("editImageBlocked", String.valueOf(user.userConfig.editImageBlocked));
    }

    /**
     * Reads the target user's userConfig once. If that user is not banned yet, it sets banned and
     * a bannedTime one day from now. A ban that is already active is left as is, so its end time
     * is never pushed later.
     */
    public void banUser(final String idUser) {
        DatabaseReference candidateRef = database.getReference("user").child(idUser).child("userConfig");
        candidateRef.keepSynced(false);

        candidateRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.exists()) {
                    UserConfig u = dataSnapshot.getValue(UserConfig.class);
                    if (!u.banned) {
                        Calendar c = Calendar.getInstance();
                        // Calendar.add rolls over month ends. For example, a call on the last day
                        // of a month at 10:00 ends the ban on the first day of the next month at
                        // 10:00.
                        c.add(Calendar.DAY_OF_MONTH, 1);

                        final HashMap<String, Object> result = new HashMap<>();
                        result.put("banned", true);
                        result.put("bannedTime", c.getTimeInMillis());

                        dataSnapshot.getRef().updateChildren(result);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                FirebaseCrash.log("Falha ao banir user: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Returns true only while the block flag is set and its end time is still ahead. Once the time
     * has passed, it clears the flag, pushes the whole user with update and returns false. A null
     * user throws inside the try block, is reported, and gives false.
     */
    public boolean verifyEditImageBlocked() {
        try {
            if (user.userConfig != null) {
                if(user.userConfig.editImageBlocked){
                    Date hora = new Date(user.userConfig.editImageBlockedTime);

                    if(new Date().after(hora)){
                        user.userConfig.editImageBlocked = false;
                        update(user);
                    } else {
                        return true;
                    }
                }
            }
        } catch (Exception err) {
            Log.e(TAG, err.getMessage(), err);
            FirebaseCrash.report(err);
        }
        return false;
    }

    /**
     * Returns true while bannedTime is still ahead; with send set, it also broadcasts
     * "APP_BANNED". Once the ban has expired, it resets the remote fields but not the cached ones.
     * The cached fields change only when the listener from createListenerModify, if attached,
     * receives that remote change.
     */
    public boolean verifyAppBanned(boolean send) {
        try {
            Log.d(TAG, "verifyAppBanned");
            if (user != null && user.userConfig != null) {
                if (user.userConfig.banned) {
                    Date dataBanned = new Date(user.userConfig.bannedTime);
                    if (new Date().before(dataBanned)) {
                        if(send) {
                            Intent updateTalks = new Intent("APP_BANNED");
                            LocalBroadcastManager.getInstance(MyApplication.getAppContext())
                                    .sendBroadcast(updateTalks);
                        }
                        return true;
                    } else {
                        DatabaseReference users = database.getReference("user").child(user.id).child("userConfig");
                        users.keepSynced(true);
                        HashMap<String, Object> result = new HashMap<>();
                        result.put("banned", false);
                        result.put("bannedTime", 0);

                        users.updateChildren(result);
                    }
                }
            }
        } catch (Exception err) {
            Log.e(TAG, err.getMessage(), err);
            FirebaseCrash.report(err);
        }
        return false;
    }

    /**
     * With notifications off and a cached user, a non-empty token is cleared locally and remotely.
     * In every other case it refreshes the token with the same rule as getLocalUser, which
     * dereferences user, so user must be set when that branch runs.
     */
    public void removeToken() {
        Context context = MyApplication.getAppContext();
        boolean mNotification = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("prefNotificacao", true);

        if(!mNotification && user != null) {
            if (user.userConfig != null && user.userConfig.token != null && !user.userConfig.token.isEmpty()) {
                user.userConfig.token = "";
                update(user);
            }
        } else{
            if(user.userConfig.token != null && !user.userConfig.token.isEmpty()){
                if(!user.userConfig.token.equalsIgnoreCase(FirebaseInstanceId.getInstance().getToken())){
                    user.userConfig.token = FirebaseInstanceId.getInstance().getToken();
                    if(user.userConfig.token != null) {
                        update(user);
                    }
                }
            } else {
                user.userConfig.token = FirebaseInstanceId.getInstance().getToken();
                if(user.userConfig.token != null) {
                    update(user);
                }
            }
        }
    }

    /**
     * Attaches at most one listener, to the cached user's node, so user must be non-null by now.
     * That node is kept synced. Firebase reports changes per top-level child, such as userDetail,
     * userConfig or a plain field of User.
     */
    private void createListenerModify() {
        if(!registered) {
            DatabaseReference users = database.getReference("user");
            users.keepSynced(false);
            Query modifierUser = users.child(user.id);
            modifierUser.keepSynced(true);
            modifierUser.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {

                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                    try {
                        // Changed children are copied into the cached user by field name
                        if (dataSnapshot.getKey().equals("userDetail")) {
                            for (DataSnapshot data : dataSnapshot.getChildren()) {
                                // getField finds only public fields, and for an unknown key it
                                // throws NoSuchFieldException instead of returning null. The throw
                                // jumps to the catch block, which skips the remaining children,
                                // the local save and the broadcast.
                                Field f = user.userDetail.getClass().getField(data.getKey());
                                if (f != null) {
                                    f.set(user.userDetail, data.getValue(f.getType()));
                                }
                            }
                            // Saves to config only after every child has been copied, so the
                            // stored detail matches the cached one.
                            updateLocalDetail(user.userDetail);
                        } else if (dataSnapshot.getKey().equals("userConfig")) {
                            for (DataSnapshot data : dataSnapshot.getChildren()) {
                                Field f = user.userConfig.getClass().getField(data.getKey());
                                if (f != null) {
                                    f.set(user.userConfig, data.getValue(f.getType()));
                                }
                            }
                            updateLocalConfig(user.userConfig);

                            // Shows the profile-review notification only while an image block is
                            // active and the user is not banned.
                            if (user.userConfig.editImageBlocked && !user.userConfig.banned &&
                                    user.userConfig.editImageBlockedTime > System.currentTimeMillis()) {
                                NotificationChat.showEvalProfileNotification();
                            }
                            // Passing true makes verifyAppBanned send the "APP_BANNED" broadcast,
                            // and it returns true because the end time is still ahead.
                            if(user.userConfig.banned && user.userConfig.bannedTime > System.currentTimeMillis()) {
                                verifyAppBanned(true);
                            }

                            Context context = MyApplication.getAppContext();
                            boolean mNotification = PreferenceManager.getDefaultSharedPreferences(context)
                                    .getBoolean("prefNotificacao", true);

                            // Uses the same token rule as getLocalUser, but updateToken writes
                            // only "userConfig/token". The full-profile update path is not used
                            // here.
                            if(mNotification) {
                                if (user.userConfig.token != null && !user.userConfig.token.isEmpty()) {
                                    if (!user.userConfig.token.equalsIgnoreCase(FirebaseInstanceId.getInstance().getToken())) {
                                        user.userConfig.token = FirebaseInstanceId.getInstance().getToken();
                                        if (user.userConfig.token != null) {
                                            updateToken(user);
                                        }
                                    }
                                } else {
                                    user.userConfig.token = FirebaseInstanceId.getInstance().getToken();
                                    if (user.userConfig.token != null) {
                                        updateToken(user);
                                    }
                                }
                            }
                        } else {
                            // Any other top-level child, such as lastUpdate, is set directly on
                            // User by its key, and then the whole user is saved locally.
                            Field f = user.getClass().getField(dataSnapshot.getKey());
                            if (f != null) {
                                f.set(user, dataSnapshot.getValue(f.getType()));
                                updateLocalUser(user);
                            }
                        }
                        // Local receivers are told about every change that was copied without an
                        // exception.
                        Intent updateMe = new Intent("updateME");
                        LocalBroadcastManager.getInstance(MyApplication.getAppContext())
                                .sendBroadcast(updateMe);
                    } catch (Exception err) {
                        FirebaseCrash.log("Falha ao atualizar userdetail");
                        FirebaseCrash.report(err);
                        Log.e(TAG, "erro atualizar user chield", err);
                    }
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    // A removed child is only logged; the cached user and local config stay as
                    // they were.
                    FirebaseCrash.log("onChildRemoved");
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    FirebaseCrash.log("Falha ao atualizar userdetail: " + databaseError.getMessage());
                }
            });
            registered = true;
        }
    }

    /**
     * Country and language are always replaced with the device locale before the push. A non-empty
     * image that differs from the one stored locally is sent to EvalProfileController.add, and an
     * empty image is sent to remove. That comparison must run before updateLocalUser overwrites
     * the stored image. updateChildren merges the top-level keys of toMap into the node and does
     * not replace the whole node.
     */
    public void update(User user) {
        user.userDetail.country = Locale.getDefault().getDisplayCountry();
        user.userDetail.language = Locale.getDefault().getDisplayLanguage();

        if (!user.userDetail.imgProfile.equals("") && !user.userDetail.imgProfile.equals(getLocalUserDetail().imgProfile)) {
            EvalProfileController.getInstance().add(user);
        } else if (user.userDetail.imgProfile.equals("")) {
            EvalProfileController.getInstance().remove(user);
        }
        addAnalytics(user);
        updateLocalUser(user);
        database.getReference("user").child(this.user.id).updateChildren(user.toMap());
    }

    /**
     * Updates only the token, in local config and at "user/<id>/userConfig/token". The id comes
     * from the cached user, not from the argument.
     */
    public void updateToken(User user) {
        ConfigController conf = ConfigController.getInstance();
        conf.insert("token", user.userConfig.token);

        Map<String, Object> usuarioUpdate = new HashMap<>();
        usuarioUpdate.put("token", user.userConfig.token);
        database.getReference("user").child(this.user.id).child("userConfig").updateChildren(usuarioUpdate);
    }

    /**
     * Saves locally and updates analytics first, then replaces the whole remote node with
     * setValue. Failures are reported. The optional listener runs on completion, whether the write
     * succeeded or failed.
     */
    public void insert(User user, OnCompleteListener listener) {
        updateLocalUser(user);
        addAnalytics(user);

        DatabaseReference users = database.getReference("user");
        users.keepSynced(false);
        Task<Void> task = users.child(user.id).setValue(user.toMap());
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                FirebaseCrash.log("Falha ao inserir user");
                FirebaseCrash.report(e);
            }
        });
        if (listener != null) {
            task.addOnCompleteListener(listener);
        }
    }

    /**
     * Reads another profile's userDetail once and hands the snapshot to the caller's listener;
     * nothing is kept synced.
     */
    public void find(String idProfile, ValueEventListener listener) {
        DatabaseReference users = database.getReference("user");
        users.keepSynced(false);
        Query child = users.child(idProfile).child("userDetail");
        child.keepSynced(false);
        child.addListenerForSingleValueEvent(listener);
    }

    /**
     * Watches at most one listener per profile id. A second call for the same id is ignored, even
     * when it passes a different listener.
     */
    public void listen(String idProfile, ChildEventListener listener) {
        if (!listening.containsKey(idProfile)) {
            DatabaseReference users = database.getReference("user");
            users.keepSynced(false);
            Query child = users.child(idProfile).child("userDetail");
            child.keepSynced(true);
            child.addChildEventListener(listener);
            listening.put(idProfile, listener);
        }
    }

    /**
     * Detaches the listener that listen stored for this id; ids that were never listened to are
     * ignored.
     */
    public void removeListening(String idProfile) {
        if (listening.containsKey(idProfile)) {
            ChildEventListener removed = listening.remove(idProfile);
            if (removed != null) {
                DatabaseReference users = database.getReference("user");
                users.keepSynced(false);
                Query child = users.child(idProfile).child("userDetail");
                child.keepSynced(true);
                child.removeEventListener(removed);
            }
        }
    }

    /**
     * Callback that init calls when the profile is ready. It is not called if the remote read is
     * cancelled.
     */
    public interface CreateUserListener {
        void onComplete();
    }
}
