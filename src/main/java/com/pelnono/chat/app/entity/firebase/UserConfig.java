/*
 * Per-user settings and moderation flags: the search gender and age range, the ban and image-edit
 * block with their times, plus a token and a version code. toMap writes all nine fields every
 * time, so unset fields go out as null, zero or false.
 */
package com.pelnono.chat.app.entity.firebase;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;
import java.util.HashMap;

@IgnoreExtraProperties
public class UserConfig implements Serializable {

    public int versionCode;
    public String genderSearch;
    public int ageFrom;
    public int ageTo;
    public boolean banned;
    public long bannedTime;
    public boolean editImageBlocked;
    public long editImageBlockedTime;
    public String token;

    @Exclude
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> u = new HashMap<>();
        u.put("versionCode", versionCode);
        u.put("genderSearch", genderSearch);
        u.put("ageFrom", ageFrom);
        u.put("ageTo", ageTo);
        u.put("banned", banned);
        u.put("bannedTime", bannedTime);
        u.put("editImageBlocked", editImageBlocked);
        u.put("editImageBlockedTime", editImageBlockedTime);
        u.put("token", token);
        return u;
    }

}
