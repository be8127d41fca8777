/*
 * Tracks which profiles are typing and sends our own typing state to a peer. receive() ignores
 * blocked profiles, keeps a typing flag and a last-seen time per profile, and reposts the event on
 * the default EventBus. The first typing signal starts a shared timer that checks every 5 seconds
 * and clears entries older than 40 seconds, posting a not-typing event for each. The timer cancels
 * itself once no times remain, so a later signal creates a new Timer. isTyping() reads the flag
 * map and reports false for unknown profiles.
 */
package com.br.tallania.controller;

import com.br.tallania.events.TypingEvent;
import com.br.tallania.service.MQConnectionService;
import com.br.tallania.util.AppUtils;
import com.google.firebase.crash.FirebaseCrash;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class TypingController {

    private static TypingController instance;
    /**
     * Both maps are keyed by profile id and are added to and removed from together; the time map
     * decides expiry.
     */
    private ConcurrentHashMap<String, Boolean> typingMap;
    private ConcurrentHashMap<String, Long> typingTimeMap;
    /**
     * Static timer and flag shared by all calls; the flag stops a second timer being scheduled,
     * and the check task clears it when it cancels the timer.
     */
    private static Timer timerCheckTyping;
    private static boolean timerCheckTypingRunning = false;

    private TypingController() {
        this.typingMap = new ConcurrentHashMap<>();
        this.typingTimeMap = new ConcurrentHashMap<>();
    }

    public static TypingController getInstance() {
        if (instance == null)
            instance = new TypingController();

        return instance;
    }

    /**
     * The containsKey check avoids unboxing a null Boolean for unknown ids.
     */
    public boolean isTyping(String id){
        if( typingMap.containsKey(id) )
            return typingMap.get(id);

        return false;
    }

    public void receive( TypingEvent typingEvent ) {
        String idProfile = typingEvent.getIdProfile();

        // A blocked profile changes no state and posts nothing.
        if(!BlockProfileController.getInstance().verifyBlocked(idProfile)) {

            // Each typing signal restamps the time, so the 40 second window restarts: signals at 0
            // s and 30 s keep the profile until the first check after 70 s.
            if(typingEvent.isTyping()){
                typingMap.remove(idProfile);
                typingMap.put(idProfile, typingEvent.isTyping());

                typingTimeMap.remove(idProfile);
                typingTimeMap.put(idProfile, System.currentTimeMillis());

                startCheck();
            }
            else {
                // A stop signal drops the profile at once instead of waiting for expiry.
                typingMap.remove(idProfile);
                typingTimeMap.remove(idProfile);
            }

            EventBus.getDefault().post(typingEvent);
        }

    }

    /**
     * Wraps a TypingEvent with our user id as Gson text under "msg", with "act" set to "typing",
     * and sends it to topic "message/<to>". Needs UserController to hold a user; any exception is
     * reported to FirebaseCrash and not rethrown.
     */
    public void sendTyping(String to, boolean typing){

        try {
            TypingEvent typingEvent = new TypingEvent(UserController.getInstance().getUser().id, typing);
            JSONObject json = new JSONObject();
            json.put("act", "typing");
            json.put("msg", AppUtils.gson().toJson(typingEvent));

            MQConnectionService.getInstance().send("message/" + to, json.toString(),0);
        } catch(Exception e){
            FirebaseCrash.report(e);
        }
    }

    private void startCheck(){
        if(!timerCheckTypingRunning ) {

            timerCheckTyping = new Timer();
            // First check runs 5 s after start, then every 5 s.
            timerCheckTyping.schedule(new TimerTaskCheckTyping(), 5 * 1000, 5 * 1000);
            timerCheckTypingRunning = true;
        }
    }

    class TimerTaskCheckTyping extends TimerTask {

        @Override
        public void run() {

            if(!typingTimeMap.isEmpty()){
                // ConcurrentHashMap enumeration is weakly consistent, so removing keys inside this
                // loop does not throw.
                for (Enumeration<String> e = typingTimeMap.keys() ; e.hasMoreElements() ;) {
                    String k = e.nextElement();

                    if (typingTimeMap != null && typingTimeMap.containsKey(k)) {
                        Long time =  typingTimeMap.get(k);

                        // Example: stamped at 1000 ms, checked at 42000 ms, so 1000 < 2000 and the
                        // entry expires.
                        if (time == null || time < (System.currentTimeMillis() - (40 * 1000))) { //ultimos 40 seg
                            EventBus.getDefault().post(new TypingEvent(k, false));

                            typingTimeMap.remove(k);
                            typingMap.remove(k);
                        }
                    }
                }
            }

            // A cancelled Timer cannot be rescheduled, so the flag is cleared and startCheck()
            // builds a new one.
            if(typingTimeMap.isEmpty()) {
                timerCheckTypingRunning = false;

                timerCheckTyping.purge();
                timerCheckTyping.cancel();
            }
        }
    }
}
