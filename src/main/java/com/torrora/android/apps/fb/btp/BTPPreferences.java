/*
 * Keeps the app's persistent settings in one SharedPreferences store that is held in a static
 * field and injected once through setSharedPreferences. Every getter falls back to a default when
 * the store is unset. Every setter does nothing in that case and otherwise writes through an
 * Editor and commit(), which saves on the calling thread. Until injection, nothing is saved. The
 * settings cover alerts and peak-hour windows, the user profile, an access token, ad gating based
 * on first-launch time, a draft incident report, distress contacts and options, alert match
 * patterns, and per-vehicle fine notices.
 */
package com.torrora.android.apps.fb.btp;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;

import com.facebook.AccessToken;
import com.torrora.android.apps.fb.btp.pojos.IncidentReport;

import java.util.ArrayList;
import java.util.List;

public class BTPPreferences
{
   /**
    * The one store that every method shares. It stays null until setSharedPreferences is called,
    * and each accessor checks it before use.
    */
   private static SharedPreferences sharedPreferences;

   /**
    * Must run before any setter has an effect. Passing null makes all later writes no-ops and all
    * reads return fallbacks.
    */
   public static void setSharedPreferences(SharedPreferences sharedPreferences)
   {
      BTPPreferences.sharedPreferences = sharedPreferences;
   }

   public static boolean isBTPPreferencesInitialized()
   {
      return sharedPreferences != null;
   }

   /**
    * Returns the built-in fallback only when the key is missing; when the store is unset it
    * returns null instead.
    */
   public static String getBTPPhoneNumber()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getString("BTP_PHONE_NUMBER", "103");
      else
         return null;
   }

   /**
    * A null number is ignored, so this setter can overwrite the stored number but cannot clear it.
    */
   public static void setBTPPhoneNumber(String phoneNum)
   {
      if (sharedPreferences != null && phoneNum != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putString("BTP_PHONE_NUMBER", phoneNum);
         editor.commit();
      }
   }

   public static void setLastPostAlertTime(long timeInMilliSec)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putLong("BTP_LAST_POST_ALERT_TIME", timeInMilliSec);
         editor.commit();
      }
   }

   /**
    * Returns 0 both when no alert time was ever saved and when the store is unset.
    */
   public static long getLastPostAlertTime()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getLong("BTP_LAST_POST_ALERT_TIME", 0);
      else
         return 0;
   }

   /**
    * The stored flag means "turn off", so it is negated: a missing key reads as false and alerts
    * are shown.
    */
   public static boolean showAlerts()
   {
      if (sharedPreferences != null)
         return !sharedPreferences.getBoolean("pref_turnOffBTPAlerts",
               false);
      else
         return true;
   }

   public static boolean muteAlerts()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getBoolean("pref_muteAlertSound",
               false);
      else
         return false;
   }

   /**
    * Defaults to true, so until the user changes the setting, only peak-hour alerts are shown.
    */
   public static boolean showOnlyPeakHourAlerts()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getBoolean("pref_peakHourAlerts", true);
      else
         return true;
   }

   /**
    * This and the other three peak-hour getters return the same fallback whether the key is
    * missing or the store is unset.
    */
   public static String getPeakHourAMStartTime()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getString("peakHour_AM_start_time", "07:00");
      else
         return "07:00";
   }

   public static String getPeakHourAMEndtTime()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getString("peakHour_AM_end_time", "11:00");
      else
         return "11:00";
   }

   public static String getPeakHourPMStartTime()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getString("peakHour_PM_start_time", "17:00");
      else
         return "17:00";
   }

   public static String getPeakHourPMEndTime()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getString("peakHour_PM_end_time", "21:00");
      else
         return "21:00";
   }

   /**
    * -1 means no standard message index has been recorded yet.
    */
   public static int getLastStdMsgShownIndex()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getInt("pref_last_msg_shown_index", -1);
      return -1;
   }

   public static void setLastStdMsgShownIndex(int index)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putInt("pref_last_msg_shown_index", index);
         editor.commit();
      }
   }

   public static boolean isFirstLogin()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getBoolean("pref_first_login", false);
      else
         return true;
   }

   public static void setFirstLogin(boolean value)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putBoolean("pref_first_login", value);
         editor.commit();
      }
   }

   /**
    * True only when all three profile values are present, the name and email are non-empty, and
    * the mobile number has more than 9 characters. For example, a 10-character number passes and a
    * 9-character one fails.
    */
   public static boolean isUserDataSaved()
   {
      if (sharedPreferences != null)
      {
         String userName = sharedPreferences.getString("pref_user_name",
               null);
         String mobileNo = sharedPreferences.getString(
               "pref_user_mobile_no", null);
         String email = sharedPreferences.getString("pref_user_email_id",
               null);

         if (userName != null && userName.length() > 0 && mobileNo != null
               && mobileNo.length() > 9 && email != null
               && email.length() > 0)
            return true;
      }
      return false;
   }

   /**
    * With Android SharedPreferences, putString with a null value removes the key, so passing null
    * clears the stored name. The same holds for the other string setters.
    */
   public static void setUserName(String value)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putString("pref_user_name", value);
         editor.commit();
      }
   }

   public static void setUserMobileNo(String value)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putString("pref_user_mobile_no", value);
         editor.commit();
      }
   }

   public static String getUserName()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getString("pref_user_name", null);
      else
         return null;
   }

   public static String getUserMobileNo()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getString("pref_user_mobile_no", null);
      else
         return null;
   }

   public static void setUserEmail(String value)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putString("pref_user_email_id", value);
         editor.commit();
      }
   }

   public static String getUserEmail()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getString("pref_user_email_id", null);
      else
         return null;
   }

   /**
    * Only the token string is stored, so the rebuilt AccessToken gets null for all other
    * arguments. Returns null when no token was saved or the store is unset.
    */
   public static AccessToken getAccessToken()
   {
      AccessToken accessToken = null;
      if (sharedPreferences != null)
      {
         String token = sharedPreferences.getString("pref_fb_access_token",
               null);
         if (token != null)
         {
            accessToken = AccessToken.createFromExistingAccessToken(token,
                  null, null, null, null);
         }
      }
      return accessToken;
   }

   /**
    * A null token writes a null string, which removes the key, so the next getAccessToken returns
    * null.
    */
   public static void setAccessToken(AccessToken accessToken)
   {
      if (sharedPreferences != null)
      {
         String token = null;
         if (accessToken != null)
            token = accessToken.getToken();
         Editor editor = sharedPreferences.edit();
         editor.putString("pref_fb_access_token", token);
         editor.commit();
      }
   }

   public static boolean isPublicEyeEnabled()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getBoolean("pref_public_eye_enabled", true);
      else
         return true;
   }

   public static void setPublicEyeEnabled(boolean value)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putBoolean("pref_public_eye_enabled", value);
         editor.commit();
      }
   }

   /**
    * Stored as given, with no range check. The getter falls back to 50.
    */
   public static void setImageCompRatio(int percentage)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putInt("pref_img_comp_ratio", percentage);
         editor.commit();
      }
   }

   public static int getImageCompRatio()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getInt("pref_img_comp_ratio", 50);
      else
         return 50;
   }

   /**
    * Two checks must both pass: the stored ad flag must be true and the wait period since first
    * launch must be over.
    */
   public static boolean isAdEnabled()
   {
      if (sharedPreferences != null
            && sharedPreferences.getBoolean("pref_ad_enabled", false))
      {
         return isAdWaitDaysOver();
      }
      return false;
   }

   public static void setAdEnabled(boolean value)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putBoolean("pref_ad_enabled", value);
         editor.commit();
      }
   }

   /**
    * Needs isAdEnabled, which already includes the wait check, plus the separate main-page flag.
    * The wait check is then applied again.
    */
   public static boolean canShowMainPageAd()
   {
      if (isAdEnabled() && sharedPreferences != null
            && sharedPreferences.getBoolean("pref_main_page_ad_enabled", false))
      {
         return isAdWaitDaysOver();
      }
      return false;
   }

   /**
    * Requires setSharedPreferences to have been called with a non-null store, since this reads the
    * store directly. The wait defaults to 10 days. It returns false while the first-launch time is
    * unset (stored as -1) or not positive.
    */
   public static boolean isAdWaitDaysOver()
   {
      int waitDays = sharedPreferences.getInt("pref_main_page_ad_wait_days",
            10);
      long firstLaunchTime = getFirstLaunchTime();
      if (firstLaunchTime > 0)
      {
         long currTime = System.currentTimeMillis();
         // Integer division keeps only whole days. For example, a first launch 10.9 days ago gives
         // 10, which meets the default wait of 10, while 9.9 days gives 9. The constant 86,400,000
         // fits in an int.
         int days = (int) ((currTime - firstLaunchTime) / (24 * 60 * 60 * 1000));
         if (days >= waitDays)
         {
            return true;
         }
      }
      return false;
   }

   public static void setMainPageAd(boolean value)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putBoolean("pref_main_page_ad_enabled", value);
         editor.commit();
      }
   }

   public static void setMainPageAdWaitDays(int value)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putInt("pref_main_page_ad_wait_days", value);
         editor.commit();
      }
   }

   public static void setFirstLaunchTime(long value)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putLong("pref_app_first_launch_time", value);
         editor.commit();
      }
   }

   /**
    * -1 marks a first-launch time that was never recorded; isAdWaitDaysOver treats it as not yet
    * eligible.
    */
   public static long getFirstLaunchTime()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getLong("pref_app_first_launch_time", -1);
      return -1;
   }

   public static String getAppExpDate()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getString("pref_app_exp_date", "30-01-2020");
      return "30-01-2020";
   }

   public static void setAppExpDate(String value)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putString("pref_app_exp_date", value);
         editor.commit();
      }
   }

   /**
    * The limit is kept as a string, not a number, with a fallback of "20".
    */
   public static String getFBPostLimit()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getString("pref_fb_post_limt", "20");
      return "20";
   }

   public static void setFBPostLimit(String limit)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putString("pref_fb_post_limt", limit);
         editor.commit();
      }
   }

   /**
    * A null report throws NullPointerException on the first getter call. When the report has no
    * image URI, any previously stored URI key is left in place, so a later getIncidentReport can
    * return it unless clearIncidentReport ran first.
    */
   public static void setIncidentReport(IncidentReport report)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putString("pref_ir_full_add", report.getFullAddress());
         editor.putString("pref_ir_incident", report.getIncident());
         editor.putString("pref_ir_landmark", report.getLandMark());
         editor.putString("pref_ir_lat", report.getLatitude());
         editor.putString("pref_ir_long", report.getLongitude());
         editor.putString("pref_ir_phone", report.getPhoneNum());
         editor.putString("pref_ir_st_name", report.getStreetName());
         editor.putString("pref_ir_usr_msg", report.getUserMessage());
         editor.putString("pref_ir_user_name", report.getUserName());
         editor.putString("pref_ir_user_email", report.getEmail());
         if (report.getImageUri() != null)
            editor.putString("pref_ir_image_uri", report.getImageUri()
                  .toString());
         // All fields go out in a single commit, so the saved report is never half-written by this
         // method.
         editor.commit();
      }
   }

   /**
    * Whenever the store is set, this returns a new IncidentReport even if nothing was saved; its
    * fields are then all null. It returns null only when the store is unset.
    */
   public static IncidentReport getIncidentReport()
   {
      IncidentReport report = null;
      if (sharedPreferences != null)
      {
         report = new IncidentReport();
         report.setFullAddress(sharedPreferences.getString("pref_ir_full_add",
               null));
         report.setIncident(sharedPreferences.getString("pref_ir_incident",
               null));
         report.setLandMark(sharedPreferences.getString("pref_ir_landmark",
               null));
         report.setLatitude(sharedPreferences.getString("pref_ir_lat", null));
         report.setLongitude(sharedPreferences.getString("pref_ir_long", null));
         report.setPhoneNum(sharedPreferences.getString("pref_ir_phone", null));
         report.setStreetName(sharedPreferences.getString("pref_ir_st_name",
               null));
         report.setUserMessage(sharedPreferences.getString("pref_ir_usr_msg",
               null));
         report.setUserName(sharedPreferences
               .getString("pref_ir_user_name", null));
         report.setEmail(sharedPreferences
               .getString("pref_ir_user_email", null));
         String imageUriStr = sharedPreferences.getString(
               "pref_ir_image_uri", null);
         if (imageUriStr != null)
         {
            Uri uri = Uri.parse(imageUriStr);
            if (uri != null)
               report.setImageUri(uri);
         }
      }
      return report;
   }

   /**
    * Removes exactly the eleven keys that setIncidentReport writes, in one commit, so a later read
    * yields an all-null report.
    */
   public static void clearIncidentReport()
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.remove("pref_ir_full_add");
         editor.remove("pref_ir_incident");
         editor.remove("pref_ir_landmark");
         editor.remove("pref_ir_lat");
         editor.remove("pref_ir_long");
         editor.remove("pref_ir_phone");
         editor.remove("pref_ir_st_name");
         editor.remove("pref_ir_usr_msg");
         editor.remove("pref_ir_user_name");
         editor.remove("pref_ir_user_email");
         editor.remove("pref_ir_image_uri");
         editor.commit();
      }
   }

   public static String getDistressEmergencyMessage()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getString("pref_distress_emerg_msg", null);
      return null;
   }

   public static void setDistressEmergencyMessage(String msg)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putString("pref_distress_emerg_msg", msg);
         editor.commit();
      }
   }

   /**
    * Reads contact slots 1 through 5 and keeps the text after the last colon. For example,
    * "Home:12345" gives "12345", and a value with no colon is kept whole.
    */
   public static List<String> getDistressEmergencyContactsAsList()
   {
      List<String> contacts = new ArrayList<String>();
      for (int i = 1; i < 6; i++)
      {
         String contact = getDistressEmergencyContact(i);
         if (contact != null && contact.length() > 0)
         {
            // String.split drops trailing empty strings, so a value of ":" yields an empty array.
            // The length check below then skips it.
            String[] tokens = contact.split(":");
            if (tokens != null && tokens.length > 0)
            {
               String phoneNum = tokens[tokens.length - 1];
               contacts.add(phoneNum);
            }
         }
      }
      return contacts;
   }

   /**
    * Joins the raw slot values 1 through 5, each followed by ", ". For example, "A:1" and "B:2"
    * give "A:1, B:2, " with a trailing separator, and no contacts give an empty string.
    */
   public static String getDistressEmergencyContactsWithName()
   {
      StringBuffer sbf = new StringBuffer();
      for (int i = 1; i < 6; i++)
      {
         String contact = getDistressEmergencyContact(i);
         if (contact != null && contact.length() > 0)
         {
            sbf.append(contact);
            sbf.append(", ");
         }
      }
      return sbf.toString();
   }

   /**
    * Each slot has its own key, formed by appending the id. For example, id 3 reads
    * pref_distress_emerg_contact_3.
    */
   public static String getDistressEmergencyContact(int id)
   {
      if (sharedPreferences != null)
         return sharedPreferences.getString("pref_distress_emerg_contact_" + id,
               null);
      return null;
   }

   public static void setDistressEmergencyContact(String contact, int id)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putString("pref_distress_emerg_contact_" + id, contact);
         editor.commit();
      }
   }

   /**
    * Clearing one slot leaves the others untouched, so gaps between slots can occur; both list
    * readers skip empty slots.
    */
   public static void removeDistressEmergencyContact(int id)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.remove("pref_distress_emerg_contact_" + id);
         editor.commit();
      }
   }

   public static boolean isInformDistressToPolice()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getBoolean("pref_distress_inform_police",
               true);
      return true;
   }

   public static void setInformDistressToPolice(boolean value)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putBoolean("pref_distress_inform_police", value);
         editor.commit();
      }
   }

   public static boolean isInformDistressToEmergencyContacts()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getBoolean(
               "pref_distress_inform_emerg_contacts", true);
      return true;
   }

   public static void setInformDistressToEmergencyContacts(boolean value)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putBoolean("pref_distress_inform_emerg_contacts", value);
         editor.commit();
      }
   }

   public static boolean isPowerButtonPressSendDistress()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getBoolean(
               "pref_distress_power_button_press_to_send", false);
      return false;
   }

   public static void setPowerButtonPressSendDistress(boolean value)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putBoolean("pref_distress_power_button_press_to_send", value);
         editor.commit();
      }
   }

   public static boolean isPanicButtonConfigured()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getBoolean(
               "pref_distress_panic_button_configured", false);
      return false;
   }

   public static void setPanicButtonConfigured(boolean value)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putBoolean("pref_distress_panic_button_configured", value);
         editor.commit();
      }
   }

   /**
    * Like getBTPPhoneNumber, the fallback applies only when the key is missing; an unset store
    * returns null.
    */
   public static String getWomenDistressNumber()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getString("BTP_WOMEN_DISTRESS_PHONE",
               "+919480801000");
      else
         return null;
   }

   public static void setWomenDistressNumber(String phoneNum)
   {
      if (sharedPreferences != null && phoneNum != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putString("BTP_WOMEN_DISTRESS_PHONE", phoneNum);
         editor.commit();
      }
   }

   /**
    * The built-in patterns always come first, and any stored comma-separated extras are appended
    * after them. Duplicates are not removed.
    */
   public static List<String> getAlertPatterns()
   {
      List<String> patterns = new ArrayList<String>();
      String patternStr = "#Bangaloretraffic,@,#,bottleneck,btp@,TRAFFIC,Traffic,traffic,Peak hour,Peak";

      if (sharedPreferences != null)
      {
         String fromServer = sharedPreferences.getString("BTP_ALERT_PATTERNS",
               null);
         if (fromServer != null)
            patternStr += "," + fromServer;
      }

      // Splitting on commas keeps empty tokens between adjacent commas but drops trailing ones.
      // For example, extras "a,,b" add "a", "", "b", while an empty extras string adds nothing.
      String[] tokens = patternStr.split(",");
      if (tokens != null && tokens.length > 0)
      {
         for (String str : tokens)
            patterns.add(str);
      }
      return patterns;
   }

   public static void setAlertPatterns(String commSeperatedStr)
   {
      if (sharedPreferences != null && commSeperatedStr != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putString("BTP_ALERT_PATTERNS", commSeperatedStr);
         editor.commit();
      }
   }

   public static boolean isAutoComplaintSMSEnabled()
   {
      if (sharedPreferences != null)
         return sharedPreferences.getBoolean("pref_auto_complaint_sms_enabled",
               true);
      return true;
   }

   public static void setAutoComplaintSMSEnabled(boolean value)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putBoolean("pref_auto_complaint_sms_enabled", value);
         editor.commit();
      }
   }

   /**
    * The key is formed by appending the vehicle number, so each vehicle keeps its own last notice
    * number. For example, vehicle "X1" uses pref_fine_alert_X1.
    */
   public static void setFineAlertLastNoticeNo(String vehNo, String noticeNo)
   {
      if (sharedPreferences != null)
      {
         Editor editor = sharedPreferences.edit();
         editor.putString("pref_fine_alert_" + vehNo, noticeNo);
         editor.commit();
      }
   }

   public static String getFineAlertLastNoticeNo(String vehNo)
   {
      if (sharedPreferences != null)
         return sharedPreferences.getString("pref_fine_alert_" + vehNo, null);
      return null;
   }
}
