/*
 * Singleton front for ConfigDao that stores named string settings. insert updates an existing name
 * or adds a new one, and the total_buscas counter is kept as decimal text.
 */
package com.pelnono.chat.app.controller;

import com.pelnono.chat.app.dao.ConfigDao;

public class ConfigController {

    private static ConfigController instance;

    private ConfigDao confDao = ConfigDao.getInstance();

    private ConfigController(){
    }

    public static ConfigController getInstance(){
        if(instance == null){
            instance = new ConfigController();
        }
        return instance;
    }

    // recupera uma configuração
    public String getConfig(String name){
        return confDao.getValue(name);
    }

    // insere uma configuração
    public void insert(String name, String value){
        if(confDao.exist(name)){
            confDao.update(name, value);
        }else{
            confDao.insert(name, value);
        }
    }

    // remove uma configuração
    public void remove(String name){
        confDao.delete(name);
    }

    public long getCountAds(){

        long num = 0;

        if(confDao.exist("total_buscas")){
            // A missing key gives 0; a stored value that is not a number makes parseLong throw
            // NumberFormatException.
            num = Long.parseLong(confDao.getValue("total_buscas"));
        }

        return num;
        
    }

    // incrementa total de anuncios
    public void incrementCountAds(){
        if(confDao.exist("total_buscas")){
            // For example, a stored "4" becomes "5"; when the key is absent, the counter starts at
            // "1".
            long num = Long.parseLong(confDao.getValue("total_buscas")) + 1;
            confDao.update("total_buscas", String.valueOf(num));
        }else{
            confDao.insert("total_buscas", "1");
        }
    }

    // reseta total
    public void resetCountAds(){
        if(confDao.exist("total_buscas")){
            // Resets to 1, not 0, so getCountAds returns 1 right after a reset.
            confDao.update("total_buscas", "1");
        }else{
            confDao.insert("total_buscas", "1");
        }
    }

    // background atual do chat
    public String getBackground(){
        return confDao.getValue("bg");
    }

}
