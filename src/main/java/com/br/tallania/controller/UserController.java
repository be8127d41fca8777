/*
 * Holds the current user profile in memory, mirrors it as string entries in ConfigController, and
 * syncs it with the server over MQTT topics under "profile/". init() loads the stored profile when
 * a nick is stored; otherwise it publishes a default profile to "profile/create", posts a
 * WaitAsynEvent and leaves user unset. update() and updateToken() publish to "profile/update".
 * onUpdate() takes a server copy, stores it, raises ban or image-block handling and refreshes the
 * push token. The Firebase instance token is re-sent whenever it differs from the stored one, in
 * several paths only while the "prefNotificacao" shared preference is on.
 */
package com.br.tallania.controller;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.entity.User;
import com.br.tallania.entity.UserConfig;
import com.br.tallania.entity.UserDetail;
import com.br.tallania.entity.WaitAsynEvent;
import com.br.tallania.events.BannedEvent;
import com.br.tallania.events.UpdateMeEvent;
import com.br.tallania.service.MQConnectionService;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.NotificationChat;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Date;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.greenrobot.eventbus.EventBus;

public class UserController {


    private final static String TAG = "UserController";
    private static UserController instance;
    /**
     * Null until init(), getLocalUser(), updateLocalUser() or onUpdate() sets it; update() and
     * updateToken() read this.user without a null check.
     */
    private User user;

    public static UserController getInstance() {
        if (instance == null)
            instance = new UserController();

        return instance;
    }

    public User getUser() {
        return user;
    }

    private UserController() {
    }

    public void init() {
        init(new CreateUserListener() {
            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * The listener runs only when a user is already held or is loaded locally; on the create path
     * it is never called here.
     */
    public void init(CreateUserListener listener) {
        if (user == null) {
            if (haveLocalDetail()) {
                user = getLocalUser();

                listener.onComplete();
                // Runs after the listener, so callers go on before any token update is sent.
                verifyToken();
            } else {
                synchronizeOrCreateProfile();
            }
        } else {
            listener.onComplete();
        }
    }

    /**
     * If the stored token is null or differs (ignoring case), the current token replaces it; it is
     * sent only when non-null, so a null current token just clears the stored one.
     */
    private void verifyToken() {
        if (user.userConfig.token == null
                || !user.userConfig.token.equalsIgnoreCase(FirebaseInstanceId.getInstance().getToken())) {
            user.userConfig.token = FirebaseInstanceId.getInstance().getToken();
            if (user.userConfig.token != null) {
                updateToken(user);

            }
        }
    }

    private void synchronizeOrCreateProfile() {
        User defaultUser = createDefault();
        MQConnectionService.getInstance().send("profile/create", AppUtils.gson().toJson(defaultUser) );

        EventBus.getDefault().post(new WaitAsynEvent());
    }

    /**
     * Default profile: device id, age 18, search range 18 to 45, genderSearch "O", versionCode -1,
     * notifications on, empty images, nick from R.string.anonymous, and country and language as
     * display names in the current locale.
     */
    private User createDefault() {
        User user = new User();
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
        userConfig.versionCode = -1;

        userConfig.token = FirebaseInstanceId.getInstance().getToken();
        userConfig.prefNotification = true;

        user.userConfig = userConfig;

        return user;
    }

    public boolean haveLocalDetail() {
        return !ConfigController.getInstance().getConfig("apelido").isEmpty();
    }

    /**
     * An id that is null or empty falls back to AppUtils.getDeviceId() when stored; the in-memory
     * user is replaced only after both writes.
     */
    public void updateLocalUser(User user) {

        ConfigController conf = ConfigController.getInstance();

        if (user.id != null && !user.id.isEmpty())
            conf.insert("device_id", user.id);
        else
            conf.insert("device_id", AppUtils.getDeviceId());

        updateLocalConfig(user.userConfig);

        updateLocalDetail(user.userDetail);


        this.user = user;
    }

    /**
     * Every value is stored as a string; getLocalUserConfig() parses these same keys back, so key
     * names must match on both sides.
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
        conf.insert("pref_notificacao", String.valueOf(userConfig.prefNotification));
    }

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
     * Rebuilds the profile from stored strings and repairs a missing device_id. It sets this.user
     * before the token check, because update() reads this.user.id.
     */
    public User getLocalUser() {
        ConfigController conf = ConfigController.getInstance();

        User user = new User();
        user.id = conf.getConfig("device_id");
        if (user.id == null || user.id.isEmpty()) {
            conf.insert("device_id", AppUtils.getDeviceId());
            user.id = conf.getConfig("device_id");
        }

        user.userConfig = getLocalUserConfig();
        user.userDetail = getLocalUserDetail();
        if (this.user == null) this.user = user;

        Context context = MyApplication.getAppContext();

        boolean prefNotify = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefNotificacao", true);
        // A stored token that differs, or no stored token, triggers a full update() with the
        // current token; nothing is sent while the current token is null.
        if( prefNotify ) {
            if((user.userConfig.token != null && !user.userConfig.token.isEmpty())) {
                if(!user.userConfig.token.equalsIgnoreCase(FirebaseInstanceId.getInstance().getToken())) {
                    user.userConfig.token = FirebaseInstanceId.getInstance().getToken();

                    if(user.userConfig.token != null) {
                        update(user);
                    }
                }
            } else { //precisa adicionar
                user.userConfig.token = FirebaseInstanceId.getInstance().getToken();

                if(user.userConfig.token != null) {
                    update(user);
                }
            }
        }

        return user;
    }

    public UserDetail getLocalUserDetail() {
        ConfigController conf = ConfigController.getInstance();

        UserDetail userDetail = new UserDetail();
        userDetail.imgProfileThumb = conf.getConfig("imagem_perfil_thumb");
        userDetail.imgProfile = conf.getConfig("imagem_perfil");
        // Integer.parseInt throws NumberFormatException if "idade" does not hold a number; this
        // method does not catch it.
        userDetail.age = Integer.parseInt(conf.getConfig("idade"));

        userDetail.language = conf.getConfig("language");
        userDetail.country = conf.getConfig("country");
        userDetail.gender = conf.getConfig("sexo");
        userDetail.nick = conf.getConfig("apelido");

        return userDetail;
    }

    public UserConfig getLocalUserConfig() {
        ConfigController conf = ConfigController.getInstance();

        UserConfig userConfig = new UserConfig();
        // The numeric parses throw on non-numeric text, while Boolean.parseBoolean gives false for
        // anything but "true" in any case.
        userConfig.ageFrom = Integer.parseInt(conf.getConfig("idade_de"));
        userConfig.ageTo = Integer.parseInt(conf.getConfig("idade_ate"));
        userConfig.banned = Boolean.parseBoolean(conf.getConfig("banned"));
        userConfig.bannedTime = Long.parseLong(conf.getConfig("banned_time"));

        userConfig.editImageBlocked = Boolean.parseBoolean(conf.getConfig("img_blocked"));
        userConfig.editImageBlockedTime = Long.parseLong(conf.getConfig("img_blocked_time"));

        userConfig.genderSearch = conf.getConfig("sexo_search");
        userConfig.token = conf.getConfig("token");
        // Notifications count as on unless the stored value is exactly "false".
        userConfig.prefNotification = !"false".equals(conf.getConfig("pref_notificacao"));

        return userConfig;
    }

    /**
     * Returns true only while the block time lies in the future. Once it has passed, the block is
     * lifted and pushed through update(). Exceptions are logged and give false.
     */
    public boolean verifyEditImageBlocked() {

        boolean blocked = false;

        try {
            if (user != null && user.userConfig != null && user.userConfig.editImageBlocked ) {
                Date hora = new Date(user.userConfig.editImageBlockedTime);

                if (new Date().after(hora)) {
                    user.userConfig.editImageBlocked = false;
                    update(user);
                } else {
                    blocked = true;
                }
            }
        } catch (Exception e){
            Log.e(UserController.TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }

        return blocked;
    }

    /**
     * Sends only the user id bytes to "profile/check", QoS 1 and not retained, when the user is
     * banned or image-blocked.
     */
    public void verifyAppBannedOrBloqued(){
        if(user != null && user.userConfig != null && user.id != null) {

            if (user.userConfig.banned || user.userConfig.editImageBlocked) { // if is banned, check if can remove ban

                MqttMessage msg = new MqttMessage(user.id.getBytes());
                msg.setQos(1);
                msg.setRetained(false);
                MQConnectionService.getInstance().send("profile/check", msg);
            }
        }
    }

    /**
     * Reads only the banned flag, not bannedTime; with broadcast it also posts a BannedEvent.
     */
    public boolean verifyAppBanned(boolean broadcast) {

        try {
            Log.d(UserController.TAG, "verifyAppBanned");

            if (user != null && user.userConfig != null && user.userConfig.banned) {
                if(broadcast)
                    EventBus.getDefault().post(new BannedEvent());

                return true;
            }
        } catch (Exception e){
            Log.e(UserController.TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }

        return false;
    }

    /**
     * Copies the "prefNotificacao" shared preference into prefNotification and pushes the profile
     * only when the two differ.
     */
    public void removeToken() {
        Context context = MyApplication.getAppContext();
        boolean prefNotify = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefNotificacao", true);

        if (user != null && user.userConfig != null && user.userConfig.prefNotification != prefNotify) {

            user.userConfig.prefNotification = prefNotify;
            update(user);
        }
    }

    public void onUpdate(User userModify) {
        try {
            // The user is replaced first, so the checks below and updateToken() read the new copy.
            this.user = userModify;

            updateLocalDetail(userModify.userDetail);
            updateLocalConfig(userModify.userConfig);

            // A notice is shown only for an image block that has not expired on a user who is not
            // banned; with editImageBlockedTime 5000 ms past now, it shows.
            if (user.userConfig.editImageBlocked && !user.userConfig.banned && (user.userConfig.editImageBlockedTime > System.currentTimeMillis()))
                NotificationChat.showEvalProfileNotification();

            // A ban is broadcast only while bannedTime is still ahead of now.
            if (user.userConfig.banned && (user.userConfig.bannedTime > System.currentTimeMillis()) )
                verifyAppBanned(true);

            Context context = MyApplication.getAppContext();

            boolean prefNotify = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefNotificacao", true);
            if (prefNotify) {

                if ((user.userConfig.token != null && !user.userConfig.token.isEmpty())) {
                    if (!user.userConfig.token.equalsIgnoreCase(FirebaseInstanceId.getInstance().getToken())) {
                        user.userConfig.token = FirebaseInstanceId.getInstance().getToken();

                        if (user.userConfig.token != null) {
                            updateToken(user);
                        }
                    }
                } else { //precisa adicionar
                    user.userConfig.token = FirebaseInstanceId.getInstance().getToken();

                    if (user.userConfig.token != null) {
                        updateToken(user);
                    }
                }
            }

            // Posted only if nothing above threw; on failure the error is logged and reported, and
            // no event is posted.
            EventBus.getDefault().post(new UpdateMeEvent() );
        }
        catch (Exception e){
            FirebaseCrash.log("Falha ao atualizar userdetail");
            FirebaseCrash.report(e);

            Log.e(UserController.TAG, "erro atualizar user chield", e);
        }
    }

    /**
     * The argument's id is replaced with the held user's id, falling back to the device id. The
     * current token, versionCode -1 and locale country and language are forced before the local
     * write and the QoS 1 publish.
     */
    public void update(User user) {
        if (this.user.id == null || this.user.id.isEmpty())
            this.user.id = AppUtils.getDeviceId();

        user.id = this.user.id;

        user.userConfig.token = FirebaseInstanceId.getInstance().getToken();
        user.userConfig.versionCode = -1;
        user.userDetail.country = Locale.getDefault().getDisplayCountry();
        user.userDetail.language = Locale.getDefault().getDisplayLanguage();

        updateLocalUser(user);

        MqttMessage msg = new MqttMessage(AppUtils.gson().toJson(user).getBytes());
        msg.setQos(1);
        msg.setRetained(false);
        MQConnectionService.getInstance().send("profile/update", msg);

        EventBus.getDefault().post(new UpdateMeEvent() );
    }

    /**
     * Only the token is written locally and copied into this.user; the held user, not the
     * argument, is what gets published.
     */
    public void updateToken(User user) {

        ConfigController conf = ConfigController.getInstance();
        conf.insert("token", user.userConfig.token );

        this.user.userConfig.token = user.userConfig.token;

        MqttMessage msg = new MqttMessage(AppUtils.gson().toJson(this.user).getBytes());
        msg.setQos(1);
        msg.setRetained(false);
        MQConnectionService.getInstance().send("profile/update", msg);
    }

    public interface CreateUserListener {
        void onComplete();
    }
}
