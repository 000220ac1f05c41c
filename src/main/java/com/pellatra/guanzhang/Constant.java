/*
 * Holds app-wide constants that other classes read directly: request codes for activity results,
 * fixed URLs (most built on DOMAIN), validation regexes and tag strings for where the photo picker
 * was opened from. Nothing here holds state or runs code; every field is an implicit compile-time
 * constant of the interface.
 */
package com.pellatra.guanzhang;

public interface Constant {
    public static final String TAG = "Artvale";
    public static final String COOKIE_LOGIN_ID_APP = "cookie_login_id_app";
    public static final String BASE_DOMAIN = "artvale.example";
    /**
     * Most URL constants below are built by concatenating this prefix, so changing it moves all of
     * them; URL_IMG_DFS, URL_UPLOAD, APP_UPGRADED, URL_SEND_VALID_CODE and BASE_DOMAIN are written
     * out separately and do not follow it.
     */
    public static final String DOMAIN = "http://bwgz.artvale.example";
    public static final String APP_UPGRADED = "http://bwgz.artvale.example/artvale-android-guanzhang.apk";
    public static final String URL_SEND_VALID_CODE = "http://bwgz.artvale.example/verificationCode.htm";
    /**
     * Each request code here has a distinct value, so an activity result can be matched to the
     * screen that was started; a new code should not reuse one already listed.
     */
    public static final int LOGIN_FROM_HTML_PAGE_REQUESTCODE = 100;
    public static final int ADDRESS_REQUESTCODE = 200;
    public static final int EDIT_ART_WORKS_RQUESTCODE = 220;
    public static final int PUBLISH_ART_WORKS_REQUESTCODE = 230;
    public static final int CIRCLE_PUBLISH_REQUESTCODE = 240;
    public static final int USER_MY_MESSAGE = 270;
    public static final int SELECT_AUCTION_CODE = 300;// 选择拍卖物
    public static final int SELECT_BZJ_CODE = 301;// 选择保证金
    public static final int SELECT_PMSJ_CODE = 302;// 选择拍卖时间
    public static final String THREE_DETAIL_URL = "app/detail.htm";

    public static final int SELECT_XT_CODE = 303;// 选择星推
    public static final int SELECT_DT_CODE = 304;// 选择顶推
    public static final int SELECT_LIST_FLUSH = 305;// 刷新列表

    public static final int TIME = 60;
    public static final int USER_INFO_EDIT = 210;
    public static final int CITY_CHOISE_REQUESTCOEE = 250;
    public static final int SELECT_PHOTO_REQUESTCODE = 110;
    public static final int TAKE_PHOTO_REQUESTCODE = 120;
    public static final int PUBLISH_IMG_REQUESTCODE = 140;
    public static final int TAKE_PHOTO_CROP_REQUEST = 130;
    /**
     * There are no anchors, so a full-string check such as String.matches requires the whole input
     * to be an address, while Matcher.find would accept an address buried in other text.
     */
    public static final String EMAIL_REG = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
    /**
     * Accepts exactly 11 digits: one of the listed two-digit prefixes followed by nine digits,
     * e.g. "13912345678" passes, while "12912345678" fails on its prefix and a 10-digit number
     * fails on length.
     */
    public static final String MOBILE_REG = "^(13|15|18|14|17|16|19)[0-9]{9}$";
    /**
     * Accepts 15 characters (14 digits plus one digit or letter) or 18 characters (17 digits plus
     * one digit or letter); the alternatives are unanchored, so whole-input matching depends on
     * the caller using matches().
     */
    public static final String IDCARD_REG = "(\\d{14}[0-9a-zA-Z])|(\\d{17}[0-9a-zA-Z])";
    public static final int BACK_REQUESTCODE = 290;

    public static final String OPEN_PHONE_WHERE_INFO_HEAD = "userHead";
    public static final String OPEN_PHONE_WHERE_PUBLISH = "publish";
    public static final String OPEN_PHONE_WHERE_PUBLISH_MAIN = "publish_main";
    public static final String OPEN_PHONE_WHERE_GENERAL = "general";

    public static final String URL_LOGIN = DOMAIN + "/doLogin.htm";

    public static final String URL_LOAD_PRODUCE = DOMAIN+"/load-produce-by-ecode.htm";
    public static final String URL_PRODUCE_LIST = DOMAIN+"/produce-list.htm";
    public static final String URL_PRODUCE_DETAIL = DOMAIN+"/produce-detail.htm";

    public static final String URL_TAB_SJFX = DOMAIN + "/shuju-page.htm";
    public static final String URL_TAB_W = DOMAIN + "/user_index.htm";
    public static final String URL_TAB_X = DOMAIN + "/gzKnowledge/loadListPage.htm";
    public static final String URL_IMG_DFS = "http://img.artvale.example";
    public static final String URL_TAB_ZX = DOMAIN + "/information/list.htm";
    public static final String URL_TAB_GJ = DOMAIN + "/tool.htm";
    public static final String URL_APP_VERSION = DOMAIN + "/guanzhang/get_guanzhang_version.htm";
    public static final String URL_FWXY = DOMAIN + "/guanzhang/service_agreement.htm";
    public static final String URL_YSZC = DOMAIN + "/guanzhang/privacy_policy.htm";
    public static final String URL_GUANZHANG_SHARE = DOMAIN + "/transfer.htm";
    public static final String URL_UPLOAD_CALLBACK = DOMAIN + "/guanzhang/updateHead.htm";
    public static final String URL_GOODS_TYPE = DOMAIN + "/tw/category.htm";
    public static final String URL_UPLOAD = "http://dfs.artvale.example/image.htm";

    public static final int SCAN_INTERVAL = 100;
    public static final int MSG_UPDATE_LISTVIEW = 0;
    public static final int TYPE_RESULT = 500;
}
