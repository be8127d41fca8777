/*
 * Thin settings layer over ConfigDao that stores string values by key. It also keeps a counter as
 * decimal text under "total_buscas" and reads the background setting under "bg".
 */
package com.br.tallania.controller;

import com.br.tallania.dao.ConfigDao;

public class ConfigController {

    private static ConfigController instance;
    private ConfigDao confDao;

    private ConfigController() {
        confDao = ConfigDao.getInstance();
    }

    public static ConfigController getInstance() {
        if (instance == null) {
            instance = new ConfigController();
        }

        return instance;
    }

    public String getConfig(String key) {
        return confDao.getValue(key);
    }

    /**
     * Upsert: overwrites an existing key and creates a missing one.
     */
    public void insert(String key, String value) {

        if (confDao.exist(key)) {
            confDao.update(key, value);
        } else
            confDao.insert(key, value);
    }

    public void remove(String key) {

        confDao.delete(key);

    }

    /**
     * A missing key counts as 0; a stored value that is not a number makes parseLong throw.
     */
    public long getCountAds() {

        if (confDao.exist("total_buscas")) {

            return Long.parseLong(confDao.getValue("total_buscas"));
        } else {
            return 0;
        }
    }

    /**
     * A stored "4" becomes "5", and a missing key is created as "1".
     */
    public void incrementCountAds() {

        if (confDao.exist("total_buscas")) {
            long total = (Long.parseLong(confDao.getValue("total_buscas")) + 1);
            confDao.update("total_buscas", String.valueOf(total));
        } else {
            confDao.insert("total_buscas", "1");
        }
    }

    /**
     * Writes "0" rather than deleting the key, so the key still exists afterwards.
     */
    public void resetCountAds() {

        if (confDao.exist("total_buscas")) {
            confDao.update("total_buscas", "0");
        } else
            confDao.insert("total_buscas", "0");
    }

    public String getBackground() {
        return confDao.getValue("bg");
    }

}
