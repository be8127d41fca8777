/*
 * Manages the local list of conversations ("talks") kept by TalkDao, which is keyed by the other
 * profile's id. Each method changes the DAO, tells the server over the message connection where
 * needed, and posts an EventBus event so screens can refresh. Adding or listing a talk subscribes
 * to "profile/detail/<id>", so later changes to that profile reach changeProfileListener; deleting
 * a talk unsubscribes.
 */
package com.br.tallania.controller;

import android.util.Log;

import com.br.tallania.dao.TalkDao;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.TalkChat;
import com.pelnono.chat.app.entity.UnreadCount;
import com.br.tallania.entity.User;
import com.br.tallania.entity.UserDetail;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.events.TalkAddedEvent;
import com.br.tallania.events.TalkDeletedEvent;
import com.br.tallania.events.TalkUpdatedEvent;
import com.br.tallania.service.MQConnectionService;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.SerialUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class TalkController {

    private static final String TAG = "TalkController";


    /**
     * Most talks loaded by list() and listFavorites().
     */
    private static final int CACHE_LOAD_LIMIT = 20;

    private static TalkController instance;

    private TalkController() {
    }

    public static TalkController getInstance() {
        if (instance == null) {
            instance = new TalkController();
        }

        return instance;
    }

    /**
     * The talk id is the other profile's id, which is why talkingTo uses the same DAO lookup.
     */
    public TalkChat getTalk(String idTalk) {
        return TalkDao.getInstance().get(idTalk);
    }

    public boolean talkingTo(String idProfile) {
        return TalkDao.getInstance().get(idProfile) != null;
    }

    /**
     * Called when a talk arrives from another profile. A talk already stored only gets its profile
     * details refreshed. A new one is built from userDetail, stored and announced with
     * TalkAddedEvent. Either way the profile-detail topic is subscribed.
     */
    public void receive(final String idTalk, UserDetail userDetail){
        TalkChat talkChat;
        try {
            talkChat = getTalk(idTalk);
            if (talkChat != null) {
                changeProfileListener(idTalk, userDetail);
            } else{
                talkChat = new TalkChat();
                talkChat.setIdProfile(idTalk);
                talkChat.setNick(userDetail.nick);
                talkChat.setImageProfile(userDetail.imgProfile);
                talkChat.setImageProfileThumb(userDetail.imgProfileThumb);
                talkChat.setAge(userDetail.age);
                talkChat.setGender(userDetail.gender);
                TalkDao.getInstance().insert(talkChat);

                EventBus.getDefault().post(new TalkAddedEvent(talkChat));
            }
            MQConnectionService.getInstance().subscribe("profile/detail/" + idTalk);
        } catch (Exception e) {
            FirebaseCrash.log(e.getMessage());
            FirebaseCrash.report(e);
        }
    }

    /**
     * Expects a JSON array of talks. Only talks missing locally are inserted, announced and
     * subscribed; talks already stored are left as they are. A parse error ends the loop, and the
     * talks inserted before it stay stored.
     */
    public void sync(String messageBody) {
        try {
            JsonArray jarray = new JsonParser().parse(messageBody).getAsJsonArray();
            for (int i = 0; i < jarray.size(); i++) {
                JsonElement json = jarray.get(i);
                TalkChat talkChat = AppUtils.gson().fromJson(json, TalkChat.class);
                if (getTalk(talkChat.getIdProfile()) == null) {
                    TalkDao.getInstance().insert(talkChat);
                    EventBus.getDefault().post(new TalkAddedEvent(talkChat));
                    MQConnectionService.getInstance().subscribe("profile/detail/" + talkChat.getIdProfile());
                }
            }
        } catch (Exception e) {
            FirebaseCrash.log(e.getMessage());
            FirebaseCrash.report(e);
        }
    }

    /**
     * An id above 0 marks a talk that is already stored, so only its details are updated.
     * Otherwise the server is asked to create the talk before it is stored locally.
     */
    public void insert(TalkChat talkChat) {
        try {
            if (talkChat.getId() > 0) {
                TalkDao.getInstance().updateDetail(talkChat);
                EventBus.getDefault().post(new TalkUpdatedEvent(talkChat));
            } else {
                sendCreateTalkOnly(talkChat.getIdProfile());
                TalkDao.getInstance().insert(talkChat);
                EventBus.getDefault().post(new TalkAddedEvent(talkChat));
            }

            MQConnectionService.getInstance().subscribe("profile/detail/" + talkChat.getIdProfile());
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * The request is sent from the UserController.init callback so the user id is available; after
     * sending, the talk's status is set to SENT.
     */
    public void sendCreateTalkOnly(final String idProfile) {
        UserController.getInstance().init(new UserController.CreateUserListener() {
            @Override
            public void onComplete() {
                try {
                    User user = UserController.getInstance().getUser();
                    JSONObject json = new JSONObject();
                    json.put("from", user.id);
                    json.put("to", idProfile);

                    MQConnectionService.getInstance().send("talk/create", json.toString());
                    TalkDao.getInstance().modifyStatus(idProfile, StatusType.SENT);
                } catch (Exception e) {
                    FirebaseCrash.report(e);
                }
            }
        });
    }

    public UnreadCount talksUnreadCount() {
        return TalkDao.getInstance().getUnreadCount();
    }

    /**
     * Iterates from the end, so talks come back in the reverse of the DAO's order. Callers get the
     * results of SerialUtils.cloneObject rather than the DAO's own objects. A failed subscription
     * is reported and skipped, but any other failure ends the loop and returns the talks gathered
     * so far.
     */
    public List<TalkChat> list() {
        List<TalkChat> listRaw = TalkDao.getInstance().loadCache(CACHE_LOAD_LIMIT);
        List<TalkChat> listCloned = new ArrayList<>();

        try {
            for (int j = listRaw.size() - 1; j >= 0; j--) {
                TalkChat talkChat = listRaw.get(j);
                listCloned.add(SerialUtils.cloneObject(talkChat));

                try {
                    MQConnectionService.getInstance().subscribe("profile/detail/" + talkChat.getIdProfile());
                } catch (Exception e) {
                    FirebaseCrash.report(e);
                }
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }

        return listCloned;
    }

    /**
     * Works like list() for favorites, except a failure outside the subscription is not caught
     * here and reaches the caller.
     */
    public List<TalkChat> listFavorites() {
        List<TalkChat> listRaw = TalkDao.getInstance().loadCacheFavorites(CACHE_LOAD_LIMIT);
        List<TalkChat> listCloned = new ArrayList<>();

        for (int j = listRaw.size() - 1; j >= 0; j--) {
            TalkChat talkChat = listRaw.get(j);
            listCloned.add(SerialUtils.cloneObject(talkChat));

            try {
                MQConnectionService.getInstance().subscribe("profile/detail/" + talkChat.getIdProfile());
            } catch (Exception e) {
                FirebaseCrash.report(e);
            }
        }

        return listCloned;
    }

    /**
     * Matches the URL against each cached talk's thumbnail, ignoring case, and clears both image
     * fields of the first match only. Nothing happens when no user is loaded.
     */
    public void removeTalkImage(String urlImg) {
        User user = UserController.getInstance().getUser();
        if (user == null) {
            return;
        }

        for (TalkChat talkChat : TalkDao.getInstance().cache()) {
            if (talkChat.getImageProfileThumb() != null &&
                    urlImg != null &&
                    talkChat.getImageProfileThumb().equalsIgnoreCase(urlImg)) {
                talkChat.setImageProfile("");
                talkChat.setImageProfileThumb("");

                TalkDao.getInstance().updateDetail(talkChat);
                EventBus.getDefault().post(new TalkUpdatedEvent(talkChat));

                return;
            }
        }
    }

    public void changeProfileListener(String idProfile, UserDetail userDetail) {
        try {
            TalkChat talkChat = TalkDao.getInstance().get(idProfile);
            if (talkChat != null) {
                talkChat.setImageProfile(userDetail.imgProfile);
                talkChat.setImageProfileThumb(userDetail.imgProfileThumb);
                talkChat.setAge(userDetail.age);
                talkChat.setNick(userDetail.nick);
                talkChat.setGender(userDetail.gender);

                TalkDao.getInstance().updateDetail(talkChat);
                EventBus.getDefault().post(new TalkUpdatedEvent(talkChat));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Messages and the local talk are removed first. If building the server request then fails,
     * the local deletion stands, and no server message or deleted event is sent.
     */
    public void delete(TalkChat talkChat) {
        try {
            String idProfile = talkChat.getIdProfile();

            MessageController.getInstance().cleanChat(idProfile);
            TalkDao.getInstance().delete(idProfile);

            JSONObject json = new JSONObject();
            json.put("idFrom", UserController.getInstance().getUser().id);
            json.put("idTo", idProfile);

            MQConnectionService.getInstance().unsubscribe("profile/detail/" + idProfile);
            MQConnectionService.getInstance().send("talk/delete", json.toString());
            EventBus.getDefault().post(new TalkDeletedEvent(talkChat));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    public void removeLastMessage(String idProfile) {
        try {
            // Passing a null message with isUnread false clears the stored last message.
            TalkDao.getInstance().updateLastMessage(null, idProfile, false);

            TalkChat talkChat = TalkDao.getInstance().get(idProfile);
            if (talkChat != null) {
                EventBus.getDefault().post(new TalkUpdatedEvent(talkChat));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * The flag is stored locally first. The server call and the update event go out only when the
     * talk exists.
     */
    public void updateFavorite(String idProfile, boolean favorite) {
        try {
            TalkDao.getInstance().updateFavorite(idProfile, favorite);

            TalkChat talkChat = TalkDao.getInstance().get(idProfile);
            if (talkChat != null) {
                JSONObject json = new JSONObject();
                json.put("idFrom", UserController.getInstance().getUser().id);
                json.put("idTo", idProfile);
                json.put("favorite", favorite);

                MQConnectionService.getInstance().send("talk/favorite", json.toString());
                EventBus.getDefault().post(new TalkUpdatedEvent(talkChat));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    public void updateLastMessage(MessageChat messageChat, boolean isUnread) {
        try {
            TalkDao.getInstance().updateLastMessage(messageChat, messageChat.getIdProfile(), isUnread);
            EventBus.getDefault().post(new TalkUpdatedEvent(TalkDao.getInstance().get(messageChat.getIdProfile())));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Acts only when the talk has unread news: the counter is reset, and each incoming message not
     * yet OTHER_VISUALIZED goes through updateReceivedMessage before the refreshed talk is posted.
     */
    public void markRead(String idProfile) {
        try {
            TalkChat talkChat = TalkDao.getInstance().get(idProfile);
            if (talkChat != null && talkChat.getNews() > 0) {
                Log.d(TAG, "marcar lida");
                TalkDao.getInstance().resetNews(idProfile);

                List<MessageChat> list = MessageController.getInstance().list(idProfile);
                for (MessageChat m : list) {
                    if (!m.isMine() && !m.getStatus().equals(StatusType.OTHER_VISUALIZED)) {
                        MessageController.getInstance().updateReceivedMessage(m);
                    }
                }

                EventBus.getDefault().post(new TalkUpdatedEvent(TalkDao.getInstance().get(idProfile)));
            } else {
                Log.d(TAG, "nada para atualizar");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }
}
