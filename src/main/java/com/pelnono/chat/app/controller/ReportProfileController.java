/*
 * Files a report against a profile and may ban that profile based on how many recent reports it
 * has. add writes the report under reportProfile/<reported id>/<reporter id>, so each reporter
 * keeps at most one entry per profile. It then counts entries whose dateTime lies within the last
 * report_count_hours of remote config, and calls UserController.banUser whenever that count is a
 * positive multiple of report_count_to_ban.
 */
package com.pelnono.chat.app.controller;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelnono.chat.app.dao.BaseDao;
import com.pelnono.chat.app.entity.firebase.ReportProfile;
import com.pelnono.chat.app.entity.firebase.User;

import java.util.Calendar;

public class ReportProfileController {
    private static final String TAG = "ReportProfileController";

    private static ReportProfileController instance = null;

    private FirebaseDatabase database;

    private ReportProfileController() {
        database = BaseDao.getDatabase();
    }

    public static ReportProfileController getInstance() {
        if (instance == null) {
            instance = new ReportProfileController();
        }

        return instance;
    }

    /**
     * Requires a logged-in user, whose id keys the entry. The count is read once, after the write
     * is issued.
     */
    public void add(final ReportProfile r) {
        User user = UserController.getInstance().getUser();
        DatabaseReference reports = database.getReference("reportProfile").child(r.id);
        reports.keepSynced(false);
        reports.child(user.id).setValue(r.toMap());

        Long time = FirebaseRemoteConfig.getInstance().getLong("report_count_hours");
        // The remote value is made negative so the calendar moves back; 24 becomes -24 and the
        // cutoff is now minus 24 hours.
        if(time > 0){
            time = time * -1;
        }
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR, time.intValue());
        Query query = reports.orderByChild("dateTime").startAt(c.getTimeInMillis());
        query.keepSynced(false);

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot != null && dataSnapshot.exists()) {
                    long total = dataSnapshot.getChildrenCount();
                    // Bans each time the count reaches a multiple of the threshold: with 5, totals
                    // of 5 and 10 ban and 7 does not.
                    if(total > 0 && total % FirebaseRemoteConfig.getInstance().getLong("report_count_to_ban") == 0){
                        UserController.getInstance().banUser(r.id);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                FirebaseCrash.log("Falha ao buscar qnt report: " + error.getMessage());
            }
        });
    }
}
