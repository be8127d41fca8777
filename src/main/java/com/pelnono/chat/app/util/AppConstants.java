/*
 * Holds shared constants as static fields: server endpoint URLs built from one host, the HTTP
 * method and charset names, preference and configuration keys, intent extras, short request
 * parameter names, image request codes, and one UTC timestamp formatter. Nothing is computed at
 * run time except the URL concatenations and the formatter's time zone, both fixed when the class
 * loads.
 */
package com.pelnono.chat.app.util;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class AppConstants {

	/**
	 * Every endpoint below is concatenated from HOST at class load. Changing HOST moves all of
	 * them together, and they share port 8080 and the same path prefix.
	 */
	public final static String HOST = "192.168.25.10";
	public final static String URl_REGISTER = "http://"+HOST+":8080/randochat-websocket/list";
	public final static String URl_SEND_UPLOAD = "http://"+HOST+":8080/randochat-websocket/upload";
	public final static String URl_SEARCH = "http://"+HOST+":8080/randochat-websocket/search";
	/**
	 * SERVER_NAME ends with a slash, so a relative path such as IMAGE_URL can be appended
	 * directly; SERVER_NAME + IMAGE_URL yields the image_v2/ folder under the same prefix.
	 */
	public final static String SERVER_NAME = "http://" + HOST + ":8080/randochat-websocket/";
	public final static String IMAGE_URL = "image_v2/";

	public final static String POST = "POST";

	public final static String UTF_8 = "UTF-8";

	/**
	 * The pattern has no zone suffix and no fractional seconds. Output therefore carries no
	 * offset, and readers must assume UTC, which the static block below sets.
	 */
	public static SimpleDateFormat ISO_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");

	static {
		// Runs once when the class loads, before any code can reach ISO_FORMAT. Without it,
		// formatting would use the device's default zone.
		ISO_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public final static String CONF_NICK = "apelido";
	public final static String CONF_COUNTRY = "country";
	public final static String CONF_GENDER = "sexo";
	public final static String CONF_GENDER_SEARCH = "sexo_search";
	public final static String CONF_GENDER_MAN = "H";
	public final static String CONF_GENDER_GIRL = "M";
	public final static String CONF_GENDER_OTHER = "O";
	public final static String CONF_BACKGROUND = "bg";
	public final static String CONF_AGE = "idade";
	public final static String CONF_AGE_FROM = "idade_de";
	public final static String CONF_AGE_TO = "idade_ate";
	public final static String CONF_DEVICE_ID = "device_id";
	public final static String CONF_TOKEN = "token";
	public final static String CONF_COUNT_SEARCH = "total_buscas";
	public final static String CONF_LANGUAGE = "language";
	public final static String CONF_BANNED = "banned";
	public final static String CONF_BANNED_TIME = "banned_time";
	public final static String CONF_IMG_BLOCKED = "img_blocked";
	public final static String CONF_IMG_BLOCKED_TIME = "img_blocked_time";
	public final static String CONF_IMG_TEMP = "image_temp";
	public final static String CONF_APP_VERSION = "app_version";
	public final static String CONF_IMG_PROFILE = "imagem_perfil";
	public final static String CONF_IMG_PROFILE_THUMB = "imagem_perfil_thumb";
	public final static String CONF_LAST_UPDATE_CONFIG = "last_update_config";
	public final static String CONF_LAST_UPDATE_DETAIL = "last_update_detail";

	public final static String NEED_MIGRATE_CONFIG = "need_migrate_conf";
	public final static String NEED_MIGRATE_DETAIL = "need_migrate_detail";

	public final static String TRUE = "true";
	public final static String FALSE = "false";
	public final static String EMPTY = "";
	public final static String EMPTY_JSON = "{}";
	public final static String DEFAULT = "default";
	public final static String NONE = "none";
	public final static String FIRST = "first";


	public final static String FILE_EXTRA = "file";

	public final static String TALK_EXTRA = "conversa";
	public final static String NOVA_EXTRA = "nova";

	public final static String PREF_NOTIFICATION = "prefNotificacao";
	public final static String PREF_SEARCH_OTHER_LANG = "prefSearchLanguage";
	public final static String PREF_HIDE_TALKED_LANG = "hide_talked_setting";

	public final static String PARAM_TYPE = "t";
	public final static String PARAM_ID = "id";
	public final static String PARAM_ID_TALK = "id_pes";
	// mensagem
	public final static String PARAM_MSG = "m";
	public final static String INTENT_IMAGE_TYPE = "image/*";
	/**
	 * Request codes are matched by integer value when results come back, so the three values here
	 * must stay distinct from one another.
	 */
	public final static int REQUEST_IMAGE_UPLOAD = 300;
	public final static int REQUEST_IMAGE_UPLOAD_OK = 301;
	public final static int REQUEST_CHANGE_BACKGROUND = 3;

}
