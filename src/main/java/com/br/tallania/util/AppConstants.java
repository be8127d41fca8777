/*
 * Holds the shared keys, request codes, literal values and date formats used by the app's
 * utilities. Most members are compile-time constants. The four URL fields, VERSION and
 * SHOW_MENU_SEARCH_ONLINE are mutable statics that start as null, 1 and false until some code
 * assigns them. The static block runs once at class load and fixes ISO_FORMAT to UTC, while
 * COMPARE_FORMAT keeps the device's default time zone.
 */
package com.br.tallania.util;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class AppConstants {

    /**
     * Short codes for the user's gender; the three values differ, so a stored code maps back to
     * exactly one constant.
     */
    public static final String CONF_GENDER_MAN = "H";
    public static final String CONF_GENDER_GIRL = "M";
    public static final String CONF_GENDER_OTHER = "O";

    /**
     * Configuration key names; the Java name and the key text often differ, and lookups match only
     * the quoted text on the right.
     */
    public static final String CONF_NICK = "apelido";
    public static final String CONF_GENDER = "sexo";
    public static final String CONF_LANGUAGE = "language";
    public static final String CONF_DEVICE_ID = "device_id";
    public static final String CONF_AGE = "idade";
    public static final String CONF_COUNT_SEARCH = "total_buscas";
    public static final String CONF_BACKGROUND = "bg";
    public static final String CONF_GENDER_SEARCH = "sexo_search";
    public static final String CONF_SEARCH_ONLINE = "search_online";
    public static final String CONF_AGE_FROM = "idade_de";
    public static final String CONF_AGE_TO = "idade_ate";
    public static final String CONF_COUNTRY = "country";
    public static final String CONF_IMG_PROFILE = "imagem_perfil";
    public static final String CONF_IMG_PROFILE_THUMB = "imagem_perfil_thumb";
    public static final String CONF_TOKEN = "token";
    public static final String CONF_BANNED_TIME = "banned_time";
    public static final String CONF_BANNED = "banned";
    public static final String CONF_SEARCH_WITH_IMAGE = "search_with_image";
    public static final String CONF_IMG_BLOCKED = "img_blocked";
    public static final String CONF_IMG_BLOCKED_TIME = "img_blocked_time";
    public static final String CONF_APP_VERSION = "app_version";
    public static final String CONF_IMG_TEMP = "image_temp";

    /**
     * Request code; 3 differs from the upload codes 300 and 301, so results for these requests can
     * be told apart.
     */
    public static final int REQUEST_CHANGE_BACKGROUND = 3;

    public static final String NONE = "none";
    public static final String PREF_HIDE_TALKED_LANG = "hide_talked_setting";
    public static final String PREF_SEARCH_OTHER_LANG = "prefSearchLanguage";
    public static final String PREF_NOTIFICATION = "prefNotificacao";

    //EXTRA
    public static final String PRESENCE_EXTRA = "presence";
    public static final String TALK_EXTRA = "conversa";

    /**
     * Not final and null at class load, so any reader gets null until some code assigns a value.
     */
    public static String URL = null;
    public static String URL_MQTT = null;
    public static String URL_STORAGE = null;
    public static String URL_TERMS = null;

    /**
     * Ends with a slash, so text appended after it forms the next path segment.
     */
    public static final String IMAGE_URL = "image_v2/";
    public static final String UTF_8 = "UTF-8";
    public static final String EMPTY_JSON = "{}";

    public static final int REQUEST_IMAGE_UPLOAD = 300;
    public static final int REQUEST_IMAGE_UPLOAD_OK = 301;
    public static final String INTENT_IMAGE_TYPE = "image/*";
    public static final String FILE_EXTRA = "file";
    public static final String NOVA_EXTRA = "nova";
    public static final String URl_SEND_UPLOAD = "url_upload";

    public static final String DEFAULT = "default";

    public static final String EMPTY = "";

    public static final String POST = "POST";

    /**
     * COMPARE_FORMAT prints year, month and day as digits with no separators, so for four-digit
     * years string order matches date order. Neither format sets a zone suffix.
     */
    public static SimpleDateFormat COMPARE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    public static SimpleDateFormat ISO_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    static {
        // Without this, ISO_FORMAT would use the device zone, and its zone-less output would read
        // as local time instead of UTC.
        ISO_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static int VERSION = 1;

    public static boolean SHOW_MENU_SEARCH_ONLINE =false;

}
