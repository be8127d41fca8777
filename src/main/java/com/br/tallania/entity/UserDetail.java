/*
 * Serializable public profile data: nick, profile image and thumbnail, age, gender, country and
 * language.
 */
package com.br.tallania.entity;

import java.io.Serializable;

public class UserDetail implements Serializable {

    // Variaveis
    public String nick;
    public String imgProfile;
    public String imgProfileThumb;
    public int age;
    public String gender;
    public String country;
    public String language;

}
