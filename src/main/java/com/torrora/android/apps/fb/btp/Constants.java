/*
 * Holds the app's fixed strings and numbers: its own package name and two other package-style
 * names, broadcast action strings, server endpoint URLs, request-parameter names for the auto
 * complaint, distress message and traffic report submissions, shared-preference keys, intent extra
 * keys, activity request codes and scheduling intervals in milliseconds. Every endpoint URL is
 * built from one base address plus a path and query, and each ends with the same version-code
 * query fragment. The class has no methods and no state beyond these fields. The interval fields
 * at the end are the only ones not declared final.
 */
package com.torrora.android.apps.fb.btp;

public class Constants {
	public static final boolean IS_TEST_MODE = false;
	/**
	 * APP_VERSION_CODE is declared on the next line, but both fields are compile-time constants
	 * and the qualified reference is folded at compile time, so this value is "&appversioncode=34"
	 * and not one containing null; changing the version code changes every URL below.
	 */
	public static final String APP_VERSION_CODE_URL = "&appversioncode=" + Constants.APP_VERSION_CODE;
	public static final String APP_VERSION_CODE = "34";
	
	public static final String APP_NAME = "com.torrora.android.apps.fb.btp";
	public static final String APP_PUBLIC_EYE = "com.btp.PublicEye";
	public static final String APP_HAPPY_AUTO = "com.pec.happy_auto";
	
	public static final String TAG_SHOW_ERROR = "showErrorDialog";
	
	public static final String ACTION_ALARM_RINGING = "com.torrora.android.apps.fb.btp.ALARM_RINGING";
	public static final String ACTION_FINE_CHECK_ALARM_RINGING = "com.torrora.android.apps.fb.btp.FINE_CHECK_ALARM_RINGING";
	public static final String ACTION_BTP_SHOW_SAVED_REG_NOS = "com.torrora.android.apps.fb.btp.SHOW_SAVED_REG_NOS";
	public static final String ACTION_BTP_SAVED_REG_NO_FETCH_FINE = "com.torrora.android.apps.fb.btp.SAVED_REG_NO_FETCH_FINE";
	public static final String ACTION_BTP_ENABLE_LOCATION_SERVICES = "com.torrora.android.apps.fb.btp.ENABLE_LOCATION_SERVICE";
	public static final String ACTION_FIX_GOOGLE_PLAY_SETTINGS = "com.torrora.android.apps.fb.btp.FIX_GOOGLE_PLAY";
	public static final String ACTION_BTP_SHOW_TRAFFIC_MAP = "com.torrora.android.apps.fb.btp.SHOW_TRAFFIC_MAP";
	
	
	public static final String OPER_NAME_AIRTEL            = "Airtel";
	/**
	 * Base address shared by every endpoint URL below, so changing it moves all of them at once.
	 */
	public static final String BTP_INTERFACE_WEBSITE       = "http://traffic-app.example";
	public static final String BTP_PAGE_ID                 = "147207215344994";
	public static final String BTP_APP_BROADCAST_PAGE_ID   = "1405386739721362";
	
	//Initial settings response keys
	public static final String BTP_APP_INITIAL_SETTINGS_ALERT_PATTERNS                   = "alertPatterns";
	public static final String BTP_APP_INITIAL_SETTINGS_MAIN_SCREEN_AD_WAIT_DAYS         = "mainScreenAdWaitDays";
	public static final String BTP_APP_INITIAL_SETTINGS_KEY_ENABLE_PUBLIC_EYE            = "enablePublicEye";
	public static final String BTP_APP_INITIAL_SETTINGS_MAIN_SCREEN_ENABLE_ADS           = "enableMainScreenAds";
	public static final String BTP_APP_INITIAL_SETTINGS_KEY_FB_POST_LIMIT                = "fbPostLimt";
	public static final String BTP_APP_INITIAL_SETTINGS_KEY_ENABLE_ADS                   = "enableAds";
	public static final String BTP_APP_INITIAL_SETTINGS_KEY_APP_EXP_DATE                 = "appExpDate";
	public static final String BTP_APP_INITIAL_SETTINGS_KEY_IMG_COMP_RATIO               = "imgCompRatio";
	public static final String BTP_APP_INITIAL_SETTINGS_AUTO_COMPLAINT_SMS_ENABLED       = "enableAutoComplaintSMS";
	public static final String BTP_APP_INITIAL_SETTINGS_KEY_WOMEN_DISTRESS_NO            = "womenDistressNo";
	
	public static final String BTP_APP_INITIAL_SETTINGS_RESP_DELIM                       = ";";
	
	/**
	 * Resolves to the base address followed by
	 * "/appsettings?reqType=GET_INITIAL_SETTINGS&appversioncode=34"; most URLs in this block
	 * follow the same shape of path, fixed reqType and version fragment.
	 */
	public static final String BTP_APP_INITIAL_SETTINGS_URL              = Constants.BTP_INTERFACE_WEBSITE   + "/appsettings?reqType=GET_INITIAL_SETTINGS" + APP_VERSION_CODE_URL;
	/**
	 * Has no reqType and ends in "&", giving "/btpfines?&appversioncode=34&", so further
	 * parameters can be appended directly without a separator.
	 */
	public static final String BTP_FINES_URL                             = Constants.BTP_INTERFACE_WEBSITE   + "/btpfines?" + APP_VERSION_CODE_URL + "&";
	public static final String BTP_APP_GET_LIVE_TRAFFIC_URL              = Constants.BTP_INTERFACE_WEBSITE + "/livetraffic?reqType=SHOW_LIVE_TRAFFIC" + APP_VERSION_CODE_URL;
	public static final String BTP_APP_GET_VIOLATIONS_LIST_URL           = Constants.BTP_INTERFACE_WEBSITE + "/violationslist?reqType=GET_VIOLATIONS_LIST" + APP_VERSION_CODE_URL;
	public static final String BTP_FB_GET_APP_ACCESS_TOKEN_URL           = Constants.BTP_INTERFACE_WEBSITE + "/fbAccess?reqType=GET_FB_ACCESS_TOKEN" + APP_VERSION_CODE_URL;
	public static final String BTP_APP_GET_HELP_LINE_NUMBERS_URL         = Constants.BTP_INTERFACE_WEBSITE + "/helplinenumbers?reqType=GET_HELP_LINE_NUMBERS" + APP_VERSION_CODE_URL;
	/**
	 * Also has no reqType, but it ends in "/reporttrafficV2?&appversioncode=34" with no trailing
	 * "&", so anything appended here needs its own leading "&".
	 */
	public static final String BTP_REPORT_TRAFFIC_URL                    = Constants.BTP_INTERFACE_WEBSITE + "/reporttrafficV2?" + APP_VERSION_CODE_URL;
	public static final String BTP_APP_AUTO_COMPLAINTS_URL               = Constants.BTP_INTERFACE_WEBSITE + "/autocomplaints?reqType=SUBMIT_AUTO_COMPLAINT" + APP_VERSION_CODE_URL;
	public static final String BTP_APP_DISTRESS_MESSAGE_URL              = Constants.BTP_INTERFACE_WEBSITE + "/distressmessage?reqType=SUBMIT_DISTRESS_MESSAGE" + APP_VERSION_CODE_URL;
	public static final String BTP_FB_LOAD_BTP_LATEST_UPDATES            = Constants.BTP_INTERFACE_WEBSITE + "/fbAccess?reqType=GET_BTP_LATEST_POSTS" + APP_VERSION_CODE_URL;
	public static final String BTP_APP_GET_POLICE_STATION_LIST_URL           = Constants.BTP_INTERFACE_WEBSITE + "/pssearch?reqType=GET_POLICE_STATION_LIST" + APP_VERSION_CODE_URL;	
	
	
	//Auto Complain request parameters...
	public static final String AC_PARAM_AUTO_NO  = "autoNo";
	/**
	 * The strings "phone", "name" and similar appear again in the distress and traffic-report
	 * groups; each group is a separate set of fields, so renaming one key does not rename its
	 * twins.
	 */
	public static final String AC_PARAM_PHONE    = "phone";
	public static final String AC_PARAM_EMAIL    = "email";
	public static final String AC_PARAM_NAME     = "name";
	public static final String AC_PARAM_FROM_ADD = "fromAdd";
	public static final String AC_PARAM_TO_ADD   = "toAdd";
	public static final String AC_PARAM_COMP_TYPE   = "compType";
	public static final String AC_PARAM_DATE     = "date";	
	
	//Distress Message request parameters...
	public static final String DM_PARAM_MESSAGE   = "message";
	public static final String DM_PARAM_PHONE     = "phone";
	public static final String DM_PARAM_NAME      = "name";
	public static final String DM_PARAM_ADDRESS   = "address";
	public static final String DM_PARAM_LAT       = "lat";
	/**
	 * The longitude key is "lon" here while RT_PARAM_LONG below uses "long", so the two request
	 * types use different key names for the same quantity.
	 */
	public static final String DM_PARAM_LONG      = "lon";
	public static final String DM_PARAM_LKL_TIME  = "lkltime";	
	
	public static final String DM_PARAM_EMERGENCY_CONTACTS  = "emergencyContacts";
	
	
	//Report Traffic request parameters...
	public static final String RT_PARAM_NAME           = "name";
	public static final String RT_PARAM_PHONE          = "phone";
	public static final String RT_PARAM_EMAIL          = "email";
	public static final String RT_PARAM_LAT            = "lat";
	public static final String RT_PARAM_LONG           = "long";
	public static final String RT_PARAM_STREET_NAME    = "stname";
	public static final String RT_PARAM_FULL_ADDRESS   = "addrress";
	public static final String RT_PARAM_INCIDENT       = "incident";
	public static final String RT_PARAM_LANDMARK       = "landmark";
	public static final String RT_PARAM_BLOB_KEY       = "btpReportTrafficKey";
	public static final String RT_PARAM_NO_IMAGE       = "noImage";
	public static final String RT_PARAM_USER_MESSAGE   = "userMessage";
	
	
	//Default alert patterns
	public static final String DEFAULT_ALERT_PATTERNS = "#Bangaloretraffic,@,#,bottleneck,btp@,"
			                                           +"TRAFFIC,Traffic,traffic,Peak hour,Peak";
	
	//notification ids...
	public static final int ID_NOTIFY_TRAFFIC_UPDATE = 1;
	/**
	 * The two ids differ (1 and 2), so that with Android's NotificationManager one notification
	 * does not replace the other.
	 */
	public static final int ID_NOTIFY_VIOLATION_FOUND    = 2;
		
	//location update parameters
	public static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
	/**
	 * Both location-update thresholds are zero; with Android's LocationManager a zero distance and
	 * a zero time set no minimum between updates.
	 */
	public static final long MIN_TIME_BW_UPDATES = 0;
	
	//Request codes
	public static final int CAMERA_REQUEST_CODE = 1001;
	/**
	 * The four request codes (1001, 1002, 1010, 1011) are all different, so a result callback can
	 * tell which request it answers by code alone; any new code must avoid these values.
	 */
	public static final int REQ_CODE_SELECT_CONTACT_FOR_DISTRESS = 1010;
	public static final int REQ_CODE_PANIC_BUTTON = 1011;
	public static final int ACTIVITY_SELECT_IMAGE_CODE = 1002;
	
	/**
	 * Keys for the peak-hour alert switch and for its morning and evening start and end times.
	 */
	public static final String PREF_KEY_PEAK_HR_ALERT = "pref_peakHourAlerts";
	public static final String PREF_KEY_PEAK_HR_ALERT_AM_START = "peakHour_AM_start_time";
	public static final String PREF_KEY_PEAK_HR_ALERT_AM_END = "peakHour_AM_end_time";
	public static final String PREF_KEY_PEAK_HR_ALERT_PM_START = "peakHour_PM_start_time";
	public static final String PREF_KEY_PEAK_HR_ALERT_PM_END = "peakHour_PM_end_time";
	public static final String PREF_KEY_DISABLE_ALERTS = "pref_turnOffBTPAlerts";

	public static final String PREF_KEY_BTP_PHONE = "BTP_PHONE_NUMBER";
	public static final String PREF_KEY_ALERT_PATTERNS = "BTP_ALERT_PATTERNS";
	
	public static final String PREF_KEY_BTP_LAST_POST_ALERT_TIME = "BTP_LAST_POST_ALERT_TIME";
	public static final String PREF_KEY_USER_PROFILE_NAME = "BTP_USER_PROFILE_NAME";
	public static final String PREF_KEY_WOMEN_DISTRESS_PHONE = "BTP_WOMEN_DISTRESS_PHONE";
	public static final String PREF_KEY_AD_ENABLED          = "pref_ad_enabled";  
	public static final String PREF_KEY_MAIN_SCREEN_AD_ENABLED         = "pref_main_page_ad_enabled";
	public static final String PREF_KEY_MAIN_SCREEN_AD_WAIT_DAYS       = "pref_main_page_ad_wait_days";	
	public static final String PREF_KEY_FB_POST_LIMIT             = "pref_fb_post_limt";
	public static final String PREF_KEY_AUTO_COMPLAINT_SMS_ENABLED= "pref_auto_complaint_sms_enabled";
	public static final String PREF_KEY_APP_EXP_DATE              = "pref_app_exp_date";
	public static final String PREF_KEY_USER_NAME                 = "pref_user_name";
	public static final String PREF_KEY_USER_EMAIL_ID             = "pref_user_email_id";
	public static final String PREF_KEY_USER_MOBILE_NO            = "pref_user_mobile_no";
	public static final String PREF_KEY_FIRST_LOGIN               = "pref_first_login";
	public static final String PREF_KEY_FB_ACCESS_TOKEN           = "pref_fb_access_token";
	public static final String PREF_KEY_MUTE_ALERTS               = "pref_muteAlertSound";
	public static final String PREF_KEY_IMG_COMP_RATIO            = "pref_img_comp_ratio";
	public static final String PREF_KEY_APP_FIRST_LAUNCH_TIME     = "pref_app_first_launch_time";
	public static final String PREF_KEY_PUBLIC_EYE_ENABLED     = "pref_public_eye_enabled";
	public static final String PREF_KEY_LAST_MSG_SHOWN_INDEX      = "pref_last_msg_shown_index";
	
	//IR...
	public static final String PREF_KEY_IR_FULL_ADD      = "pref_ir_full_add";
	public static final String PREF_KEY_IR_LAT           = "pref_ir_lat";
	public static final String PREF_KEY_IR_LONG          = "pref_ir_long";
	public static final String PREF_KEY_IR_INCIDENT      = "pref_ir_incident";
	public static final String PREF_KEY_IR_LANDMARK      = "pref_ir_landmark";
	public static final String PREF_KEY_IR_USERNAME      = "pref_ir_user_name";
	public static final String PREF_KEY_IR_PHONE         = "pref_ir_phone";
	public static final String PREF_KEY_IR_USER_EMAIL    = "pref_ir_user_email";
	public static final String PREF_KEY_IR_ST_NAME       = "pref_ir_st_name";
	public static final String PREF_KEY_IR_USR_MSG       = "pref_ir_usr_msg";
	public static final String PREF_KEY_IR_IMAGE_URI     = "pref_ir_image_uri";
	
	/**
	 * Ends in an underscore because it is a prefix: a suffix is appended to it to form each actual
	 * key.
	 */
	public static final String PREF_KEY_FINE_ALERT_VEH_NO_PREFIX = "pref_fine_alert_";
	
	//Distress message related parameters
	public static final String PREF_KEY_DISTRESS_EMERG_CONTACTS_PREFIX = "pref_distress_emerg_contact_";
	/**
	 * Unlike the emergency-contacts prefix above, this and the following distress keys are
	 * complete keys used as they stand.
	 */
	public static final String PREF_KEY_DISTRESS_EMERG_MSG = "pref_distress_emerg_msg";
	public static final String PREF_KEY_DISTRESS_INFORM_POLICE = "pref_distress_inform_police";
	public static final String PREF_KEY_DISTRESS_INFORM_EMERG_CONTACTS = "pref_distress_inform_emerg_contacts";
	public static final String PREF_KEY_DISTRESS_PANIC_BUTTON_CONFIGURED = "pref_distress_panic_button_configured";
	
	public static final String PREF_KEY_DISTRESS_POWER_BUTTON_PRESS_TO_SEND = "pref_distress_power_button_press_to_send";
	/**
	 * An intent extra name, not a preference key, although it sits among the distress preferences.
	 */
	public static final String EXTRA_PHONE_LOCKED = "phonelocked";
	
	
	
	/**
	 * Registration extras come as old/new pairs for the first two numbers, while numbers 3 and 4
	 * have only a new form; EXTRA_IS_OLD_NUM is a separate key.
	 */
	public static final String EXTRA_OLD_REG1  = "oldReg1";
	public static final String EXTRA_NEW_REG1  = "newReg1";
	public static final String EXTRA_OLD_REG2  = "oldReg2";
	public static final String EXTRA_NEW_REG2  = "newReg2";
	public static final String EXTRA_NEW_REG3  = "newReg3";
	public static final String EXTRA_NEW_REG4  = "newReg4";	
	public static final String EXTRA_IS_OLD_NUM  = "oldNumber";
	
	/**
	 * These interval fields are not final, so unlike every constant above they can be reassigned
	 * at run time and are not inlined at compile time. Worked: 1 × 60 × 1000 × 15 = 900,000 ms,
	 * computed in int arithmetic and only then widened to long.
	 */
	public static long FINE_INITIAL_CHECK = 1 * 60 * 1000 * 15; //15 minutes
	
	/**
	 * 60 × 1000 × 60 × 24 = 86,400,000 ms, which still fits in an int; because the product is
	 * formed in int before widening, scaling it by 25 or more days without a long literal such as
	 * 1000L would overflow.
	 */
	public static long FINE_CHECK_FREQUENCY = 1 * 60 * 1000 * 60 * 24; //24 hours //Daily Once
	
	/**
	 * Currently the same 900,000 ms as ALERT_CHECK_FREQUENCY below.
	 */
	public static long ALERT_CHECK_FREQUENCY_TEST_MODE = 60 * 1000 * 15; //15 minutes
	
	public static long ALERT_CHECK_FREQUENCY = 60 * 1000 * 15; //15 minutes
	
	/**
	 * 60 × 1000 × 30 = 1,800,000 ms.
	 */
	public static long WIDGET_CHECK_FREQUENCY = 60 * 1000 * 30; //30 minutes
	/**
	 * 60,000 ms, far shorter than the 900,000 ms initial fine check.
	 */
	public static long ALERT_INITIAL_CHECK    = 1   * 60 * 1000; //1 minute
	/**
	 * 1,800,000 ms, the same span as WIDGET_CHECK_FREQUENCY.
	 */
	public static long ALERT_EXPIRE_TIME      = 1   * 60 * 1000 * 30; //1 minute * 30 = 30 minutes
}
