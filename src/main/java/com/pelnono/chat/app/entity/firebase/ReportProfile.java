package com.pelnono.chat.app.entity.firebase;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;

@IgnoreExtraProperties
public class ReportProfile {

    /**
     * The reported profile. It names the node reportProfile/<id>, so it is not stored in the value.
     */
    @Exclude
    public String id;
    public int reason;

    /**
     * dateTime is the server time at write; ReportProfileController orders the reports by it.
     */
    @Exclude
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> report = new HashMap<>();
        report.put("reason", reason);
        report.put("dateTime", ServerValue.TIMESTAMP);
        return report;
    }
}
