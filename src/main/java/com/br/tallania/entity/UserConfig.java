/*
 * Serializable per-user settings: search gender and age range, token, version code, notification
 * preference, and image-edit block and ban flags, each paired with a time.
 */
package com.br.tallania.entity;

import java.io.Serializable;

public class UserConfig implements Serializable {

    // Variaveis
    public String genderSearch;
    public int ageFrom;
    public int ageTo;
    public String token;
    public int versionCode;
    public boolean prefNotification;
    public boolean editImageBlocked;
    public long editImageBlockedTime;
    public boolean banned;
    public long bannedTime;

}
