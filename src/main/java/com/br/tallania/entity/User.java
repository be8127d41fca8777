/*
 * Groups a user's id and last update time with its UserConfig and UserDetail.
 */
package com.br.tallania.entity;

public class User {

    public String id;
    public long lastUpdate;
    public UserConfig userConfig;
    public UserDetail userDetail;


}
