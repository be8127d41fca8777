/*
 * Sets shared static configuration: server endpoints chosen by build type, app constants, the
 * presence limit, and the database table and column names held in BaseDao. The static initializer
 * calls init when the class is first loaded, so the first use of any member sets these values.
 * Calling init again just reassigns the same values.
 */
package com.pelnono.chat.app;

import com.br.tallania.controller.PresenceController;
import com.br.tallania.dao.BaseDao;
import com.br.tallania.util.AppConstants;

public class AppUtils {

    static {
        init();
    }

    public static void init() {
        initServerUrl();
        initDatabase();
    }

    /**
     * Non-debug builds, compared case-insensitively, use fixed hosts with the https and ssl
     * schemes. Debug builds form plain http and tcp URLs from BuildConfig.SERVER_HOST on the same
     * ports 8081, 1883 and 8082.
     */
    public static void initServerUrl() {
        if (!BuildConfig.BUILD_TYPE.equalsIgnoreCase("debug")) {
            AppConstants.URL = "https://www.chat-server.example:8081/";
            AppConstants.URL_MQTT = "ssl://www.chat-server.example:1883";
            AppConstants.URL_STORAGE = "https://www.chat-server.example:8082/";
        } else {
            AppConstants.URL = "http://" + BuildConfig.SERVER_HOST + ":8081/";
            AppConstants.URL_MQTT = "tcp://" + BuildConfig.SERVER_HOST + ":1883";
            AppConstants.URL_STORAGE = "http://" + BuildConfig.SERVER_HOST + ":8082/";
        }
        // These assignments apply to both build types alike.
        AppConstants.VERSION = 25;
        AppConstants.URL_TERMS = "https://terms.example/privacypolicy.html";

        PresenceController.limit = 80;

        AppConstants.SHOW_MENU_SEARCH_ONLINE = true;
    }

    /**
     * This method only assigns names. Both the message and talk tables use id_pessoa for the
     * profile and situacao for the status, and each names its key column id.
     */
    public static void initDatabase() {
        BaseDao.DATABASE_NAME = "pepperchat.db";

        BaseDao.MESSAGE_TABLE_NAME = "mensagens";
        BaseDao.MESSAGE_COLUMN_ID = "id";
        BaseDao.MESSAGE_COLUMN_ID_SERVER = "id_servidor";
        BaseDao.MESSAGE_COLUMN_ID_PROFILE = "id_pessoa";
        BaseDao.MESSAGE_COLUMN_ID_DEVICE_FROM = "id_dvc_de";
        BaseDao.MESSAGE_COLUMN_MSG = "mensagem";
        BaseDao.MESSAGE_COLUMN_MINE = "minha";
        BaseDao.MESSAGE_COLUMN_STATUS = "situacao";
        BaseDao.MESSAGE_COLUMN_DATE_TIME = "hora";
        BaseDao.MESSAGE_COLUMN_TYPE = "tipo";
        BaseDao.MESSAGE_COLUMN_URL = "url";
        BaseDao.MESSAGE_COLUMN_URL_THUMB = "url_thumb";
        BaseDao.MESSAGE_COLUMN_SIZE = "file_size";
        BaseDao.MESSAGE_COLUMN_SECONDS = "audio_seconds";

        BaseDao.TALK_TABLE_NAME = "conversa";
        BaseDao.TALK_COLUMN_ID = "id";
        BaseDao.TALK_COLUMN_ID_PROFILE = "id_pessoa";
        BaseDao.TALK_COLUMN_NICK = "apelido";
        BaseDao.TALK_COLUMN_AGE = "idade";
        BaseDao.TALK_COLUMN_GENDER = "sexo";
        BaseDao.TALK_COLUMN_IMAGE_PROFILE = "imagem";
        BaseDao.TALK_COLUMN_IMAGE_PROFILE_THUMB = "image_thumb";
        BaseDao.TALK_COLUMN_LAST_UPDATE = "last_update";
        BaseDao.TALK_COLUMN_LAST_MESSAGE_ID = "last_msg_id";
        BaseDao.TALK_COLUMN_STATUS = "situacao";
        BaseDao.TALK_COLUMN_BLOCKED = "bloqueado";
        BaseDao.TALK_COLUMN_UNREAD = "nao_lidas";
        BaseDao.TALK_COLUMN_FAVORITE = "favorite";

        BaseDao.CONFIG_TABLE_NAME = "configuracao";
        BaseDao.CONFIG_COLUMN_ID = "id";
        BaseDao.CONFIG_COLUMN_NAME = "nick";
        BaseDao.CONFIG_COLUMN_VALUE = "value";
    }
}
