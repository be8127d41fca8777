/*
 * Keeps the current user's blocked-profile list in step between the server and the device. list
 * sends a request over the message queue, and the answer arrives later through receive, which
 * turns the JSON array into TalkChat objects and posts them on the EventBus. add and remove send a
 * block or unblock message and also change the local BlockedDao. verifyBlocked reads only that
 * local store, and receive never writes to it.
 */
package com.br.tallania.controller;

import android.util.Log;

import com.br.tallania.dao.BlockedDao;
import com.br.tallania.entity.BlockProfile;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.events.BlockedListEvent;
import com.br.tallania.service.MQConnectionService;
import com.br.tallania.util.AppUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

public class BlockProfileController {

    private static final String TAG = "BlockProfileController";
    private static BlockProfileController instance;

    private OkHttpClient client = new OkHttpClient();

    private BlockProfileController() {
    }


    public static BlockProfileController getInstance() {

        if (BlockProfileController.instance == null) {
            BlockProfileController.instance = new BlockProfileController();
        }

        return BlockProfileController.instance;
    }

    /**
     * Expects value to be a JSON array, and each element becomes one TalkChat. One
     * BlockedListEvent carries the whole list, so an empty array posts an empty list. Any
     * exception during parsing is logged and reported, and subscribers then get an event whose
     * list is null, so they need to tell null apart from empty.
     */
    public void receive(String value) {

        try {
            List<TalkChat> list = new ArrayList<>();
            Log.d(TAG, value);

            JsonArray profiles = new JsonParser().parse(value).getAsJsonArray();

            for (int i = 0; i < profiles.size(); i++) {
                JsonElement element = profiles.get(i);
                TalkChat profile = AppUtils.gson().fromJson(element, TalkChat.class);

                list.add(profile);
            }
            EventBus.getDefault().post(new BlockedListEvent(list));
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            FirebaseCrash.report(e);
            EventBus.getDefault().post(new BlockedListEvent(null));
        }
    }

    /**
     * Sends the current user's id as the request body; getUser() must already return a user or
     * this throws.
     */
    public void list() {
        MQConnectionService.getInstance().send("profile/list/blocked", UserController.getInstance().getUser().id);
    }

    /**
     * The message runs from the current user to the given profile, with blocked set to true and
     * the current time.
     */
    public void add(TalkChat profile) {

        BlockProfile block = new BlockProfile();
        block.setIdFrom(UserController.getInstance().getUser().id);
        block.setIdTo(profile.getIdProfile());
        block.setBlocked(true);
        block.setDateBlocked(new Date());

        MQConnectionService.getInstance().send("profile/block", AppUtils.gson().toJson(block));

        // The block is stored and cached as soon as the message is handed to send, so
        // verifyBlocked reports the block right away.
        BlockedDao.getInstance().add(profile.getIdProfile());
    }

    /**
     * Matches the profile id against the locally stored list only.
     */
    public boolean verifyBlocked(String id) {
        return BlockedDao.getInstance().list().contains(id);
    }

    /**
     * Uses the same "profile/block" topic as add; the blocked flag set to false tells the server
     * this is an unblock.
     */
    public void remove(String idProfile) {

        BlockProfile block = new BlockProfile();
        block.setIdFrom(UserController.getInstance().getUser().id);
        block.setIdTo(idProfile);
        block.setBlocked(false);
        block.setDateBlocked(new Date());

        MQConnectionService.getInstance().send("profile/block", AppUtils.gson().toJson(block));

        BlockedDao.getInstance().remove(idProfile);


    }
}
