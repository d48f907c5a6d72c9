/*
 * Holds the client's central constants: shared-preference key names, time units, local table names
 * and server endpoint URLs. The base address comes from getBaseUrl. It returns an https domain
 * stored by saveDomain, or the built-in https address when none is stored or
 * AppConfig.useFixedDomain is set. Each endpoint URL below is a static final built from getBaseUrl
 * during class initialization. So the domain in effect when the class first loads is the one those
 * URLs keep for the life of the process.
 */
package com.lormevio.accounting.util;

import android.text.TextUtils;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;

/**
 * 服务端配置
 */
public final class ServerConfig {

    /**
     * Key names used elsewhere; only DOMAIN_CONFIG_KEY is read or written in this class.
     */
    public static final String TELEPHONE_KEY = "telephone";
    public static final String INVITATION_STATE_KEY = "SP_INVITATION_STATE";
    public static final String INVITATION_URL_KEY = "SP_INVITATION_URL";
    public static final String INVITATION_SHOW_TIME_KEY = "SP_INVITATION_SHOW_TIME";
    public static final String FORCE_USE_TRANS_STATUS_KEY = "SP_FORCE_USE_TRANS_STATUS1";
    public static final String LATEST_MESSAGE_AID_KEY = "SP_LATEST_MESSAGE_AID";
    public static final String SKIN_VERSION_KEY = "SP_SKIN_VERSION";

    /**
     * Preference key under which saveDomain writes and getBaseUrl reads the server domain.
     */
    public static final String DOMAIN_CONFIG_KEY = "SP_DOMAIN_CONFIG";

    /**
     * The first two are in milliseconds and the third in seconds: 60000, 300000 and 3600.
     */
    public static final long ONE_MINUTE_MILLIS = 60 * 1000;
    public static final long FIVE_MINUTES_MILLIS = 1000 * 60 * 5;
    public static final long ONE_HOUR_SECONDS = 60 * 60;

    public static final int MAX_RETRY = 2;
    public static final String SHARE_APP_ID = "YOUR_APP_ID";

    /**
     * The same host in two schemes. https is the default from getBaseUrl; http is returned only by
     * getServerUrl when the domain is fixed.
     */
    private static final String PROD_BASE_URL_HTTPS = "https://api.accounting.example";
    private static final String PROD_BASE_URL_HTTP = "http://api.accounting.example";

    /**
     * 保存服务端下发的域名，无效或未变化时忽略
     */
    public static void saveDomain(String domain) {
        // Null, empty and non-https values are ignored and leave the stored domain untouched; for
        // example, an http address is dropped.
        if (TextUtils.isEmpty(domain) || !domain.startsWith("https://")) {
            return;
        }

        String oldDomain = Utility.getSharedPreference(JZApp.getAppContext(), ServerConfig.DOMAIN_CONFIG_KEY);

        // Skips the preference write when the value has not changed.
        if (domain.equals(oldDomain)) {
            return;
        }

        Utility.setSharedPreference(JZApp.getAppContext(), ServerConfig.DOMAIN_CONFIG_KEY, domain);
    }

    /**
     * 获得保存的域名，无效时使用默认地址
     */
    public static String getBaseUrl() {
        // In fixed-domain mode the stored value is never read.
        if (!AppConfig.useFixedDomain) {
            String domain = Utility.getSharedPreference(JZApp.getAppContext(), ServerConfig.DOMAIN_CONFIG_KEY);
            // The stored value is checked again with the same https rule, so an empty or missing
            // preference falls back to the built-in address.
            if (!TextUtils.isEmpty(domain) && domain.startsWith("https://")) {
                return domain;
            }
            return PROD_BASE_URL_HTTPS;
        } else {
            return PROD_BASE_URL_HTTPS;
        }
    }

    /**
     * 使用固定域名时返回 http 地址，否则同 {@link #getBaseUrl()}
     */
    public static String getServerUrl() {
        String baseUrl = null;
        // Unlike getBaseUrl, fixed-domain mode here yields the http address.
        if (!AppConfig.useFixedDomain) {
            baseUrl = getBaseUrl();
        } else {
            baseUrl = PROD_BASE_URL_HTTP;
        }
        return baseUrl;
    }

    public static final String TABLE_USER = "bk_user";
    public static final String TABLE_USER_BILL = "bk_user_bill";
    public static final String TABLE_USER_CHARGE = "bk_user_charge";
    public static final String TABLE_BILL_TYPE = "bk_bill_type";
    public static final String TABLE_FUND_INFO = "bk_fund_info";
    public static final String TABLE_SYNC = "bk_sync";
    public static final String TABLE_USER_BUDGET = "bk_user_budget";
    public static final String TABLE_CHARGE_PERIOD_CONFIG = "bk_charge_period_config";
    public static final String TABLE_CHARGE_IMAGE = "bk_charge_image";
    public static final String TABLE_ACCOUNT_REMIND = "bk_account_remind";
    public static final String TABLE_BOOKS_TYPE = "bk_books_type";
    public static final String TABLE_MEMBER = "bk_member";
    public static final String TABLE_MEMBER_CHARGE = "bk_member_charge";
    public static final String TABLE_USER_REMIND = "bk_user_remind";
    public static final String TABLE_USER_CREDIT = "bk_user_credit";
    public static final String TABLE_CREDIT_REPAYMENT = "bk_credit_repayment";
    public static final String TABLE_TRANSFER_CYCLE = "bk_transfer_cycle";
    public static final String TABLE_LOAN = "bk_loan";
    public static final String TABLE_USER_EXTRA = "bk_user_extra";
    public static final String TABLE_SEARCH_HISTORY = "bk_search_history";

    /**
     * This address is fixed and does not follow the stored domain.
     */
    public static final String ZD_BASE_URL = "http://www.accounting.example/5/zd/";
    public static final String SYNC_IMAGE_PATH = "/image/sync/";
    /**
     * File name that DbBackupHelper passes to Context.getDatabasePath to locate the database it
     * copies.
     */
    public static final String DB_NAME = "jz.db";
    public static final String END_SUMMARY_CLOSED_KEY = "endSummaryClosed";
    public static final String USER_ID_KEY = "userId";
    public static final String APP_ID_KEY = "appId";
    public static final String ACCESS_TOKEN_KEY = "accessToken";

    public static final String SIGN_SECRET = "YOUR_SIGN_SECRET";
    public static final String SYNC_ALL_NET_KEY = "SP_KEY_SYNC_ALL_NET";
    public static final String LAST_CHOOSE_FUND_ID_KEY = "SP_KEY_LAST_CHOOSE_FUND_ID";
    public static final String LOGIN_HINT_TIME_KEY = "SP_KEY_LOGIN_HINT_TIME";
    public static final String LAST_LOGIN_ID_KEY = "SP_LAST_LOGIN_ID";
    public static final String LAST_LOGIN_TYPE_KEY = "SP_LAST_LOGIN_TYPE";
    public static final String LAST_LOGIN_NAME_KEY = "SP_LAST_LOGIN_NAME";
    public static final String LAST_LOGIN_OPEN_ID_KEY = "SP_LAST_LOGIN_OPEN_ID";
    public static final String FORCE_UPDATE_KEY = "forceUpdate";
    public static final String FORCE_UPDATE_VER_KEY = "forceUpdateVer";
    public static final String FORCE_UPDATE_URL_KEY = "forceUpdateUrl";
    public static final String FORCE_UPDATE_MSG_KEY = "forceUpdateMsg";
    public static final String REMIND_OPEN_GESTURE_KEY = "remindOpenGesture";
    public static final String START_BG_KEY = "SP_START_BG";
    public static final String NO_LOGIN_USER_CREATE_DATE_KEY = "SP_NO_LOGIN_USER_CREATE_DATE";
    public static final String UPDATE_HINT_TIME_KEY = "SP_KEY_UPDATE_HINT_TIME";
    public static final String LAST_LOGOUT_KEY = "SP_LAST_LOGOUT";
    public static final String CONTACT_SUGGEST_KEY = "SP_KEY_CONTACT_SUGGEST";
    public static final String MQG_ID_KEY = "mqgid";

    /**
     * Derived from the package name, so each build package gets its own action string.
     */
    public static final String REMIND_ALARM_ACTION = BaseBuildInfo.PACKAGE_NAME + ".RemindAlarm";

    /**
     * Evaluated once, when the class initializes. With useFixedDomain false, this reads the
     * preference through JZApp.getAppContext(), so that context is needed at first use. A domain
     * saved later by saveDomain does not change these constants within the same process. Example:
     * a stored https domain gives that domain followed by /sync/syncdata.go.
     */
    public static final String SYNC_DATA_URL = getBaseUrl() + "/sync/syncdata.go";
    public static final String MOB_REGISTER_CHECK_URL = getBaseUrl() + "/user/mobregisterchk.go";
    public static final String MOB_YZM_CHECK_URL = getBaseUrl() + "/user/mobyzmchk.go";
    public static final String MOB_REGISTER_URL = getBaseUrl() + "/user/mobregister.go";
    public static final String FORGET_PWD_URL = getBaseUrl() + "/user/forgetpwd.go";
    public static final String FORGET_PWD_YZ_URL = getBaseUrl() + "/user/forgetpwdyz.go";
    public static final String RESET_PWD_URL = getBaseUrl() + "/user/resetpwd.go";
    public static final String LOGIN_URL = getBaseUrl() + "/user/login.go";
    public static final String UPLOAD_ICON_URL = getBaseUrl() + "/user/uploadIcon.go";
    public static final String TRADE_START_URL = getBaseUrl() + "/trade/start.go";
    public static final String MODIFY_USER_URL = getBaseUrl() + "/user/modify.go";
    public static final String USER_SIGN_IN_URL = getBaseUrl() + "/user/userSignIn.go";
    public static final String SYNC_IMG_URL = getBaseUrl() + "/sync/syncimg.go";
    public static final String OAUTH_LOGIN_URL = getBaseUrl() + "/oauth/oauthlogin.go";
    public static final String SEND_CHARGE_EMAIL_URL = getBaseUrl()
            + "/user/sendChargeEmail.go";
    public static final String THEMES_URL = getBaseUrl() + "/user/themes.go";
    /**
     * AppConfig.useTestBanner selects a fixed test address instead of the base-URL path; this
     * choice is also fixed at class initialization.
     */
    public static final String BANNER_URL = AppConfig.useTestBanner ? "http://www.accounting.example/app/banner_test.json"//测试使用
            : getBaseUrl() + "/app/banner_2.0.json";

    public static final String ANNOUNCEMENT_URL = getBaseUrl() + "/admin/announcement.go";
    public static final String PRODUCT_PROPOSAL_URL = getBaseUrl() + "/admin/productProposal.go";

    public static final String INIT_USER_DATA_URL = getBaseUrl() + "/user/initUserData.go";

    public static final String THEME_COUNT_URL = getBaseUrl() + "/user/themeCount.go";
    public static final String MAINTENANCE_URL = getBaseUrl() + "/maintenance/maintenanceByAndroid.go";
    public static final String APP_LOG_URL = getBaseUrl() + "/admin/applog.go";
    public static final String CHECK_REMIND_URL = getBaseUrl() + "/admin/checkRemind.go";
}
