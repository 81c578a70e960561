/*
 * Reads and writes app settings in the private SharedPreferences file "wcmsettings": the server
 * address, the offline flag, the auto-push flag and the push sleep time. The two flags are stored
 * as strings and parsed as ints when read. Each save commits its single value before returning.
 */
package com.calbedor.moe.manage;

import android.content.Context;
import android.content.SharedPreferences;

import com.calbedor.util.AppConstants;

public class SysSettingHelper {
    /**
     * The offline flag is stored as the string form of these numbers, and only 1 counts as
     * offline.
     */
    private static final int ONLINE_STATUS = 0;
    private static final int OFFLINE_STATUS = 1;

    public static final String SETTING_FILE_NAME = "wcmsettings";
    public static final String WCMADDRESS = "wcmaddress";
    
    public static final String OFFLINE = "offline";
    public static final String AUTOPUSH = "autopush";
    public static final String PUSH_SLEEPTIME = "sleeptime";
    
    public static String getWCMAddress(Context _context)
    {
        SharedPreferences setting = _context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
        // This default is returned until an address has been saved.
        String sAddress = setting.getString(WCMADDRESS, "http://app.server.example");
        return sAddress;
    }
    
    public static void saveWCMAddress(Context _context, String _wcmAddress)
    {
        SharedPreferences setting = _context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString(WCMADDRESS, _wcmAddress);
        // commit writes synchronously; its boolean result is not used.
        editor.commit();
    }
    
    public static boolean isOffline(Context _context){
        SharedPreferences setting = _context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
        String sOffLine = setting.getString(OFFLINE, String.valueOf(ONLINE_STATUS));
        // Any number other than 1, for example "2", reads as online; a stored value that is not a
        // number makes parseInt throw NumberFormatException.
        return Integer.parseInt(sOffLine) == OFFLINE_STATUS;
    }
    
    public static void saveOffline(Context _context, String _offline){
        SharedPreferences setting = _context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString(OFFLINE, _offline);
        editor.commit();
    }
    
    
    public static boolean isAutoPush(Context _context){
        SharedPreferences setting = _context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
        // The default "1" means auto push reads as on until another value is saved.
        String sAutoPush = setting.getString(AUTOPUSH, "1");
        return Integer.parseInt(sAutoPush) == 1;
    }
    
    public static void saveAutoPush(Context _context, String _autopush){
        SharedPreferences setting = _context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString(AUTOPUSH, _autopush);
        editor.commit();
    }
    
    public static Long getPushSleepTime(Context _context){
        // Returns the AppConstants.PUSH_SLEEP_TIME constant, and _context is not used.
        return AppConstants.PUSH_SLEEP_TIME;
    }
    
    public static void setPushSleepTime(Context _context, Long _pushSleepTime){
    	SharedPreferences setting = _context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        // The Long is unboxed for putLong, so a null argument throws NullPointerException.
        editor.putLong(PUSH_SLEEPTIME, _pushSleepTime);
        editor.commit();
    }
}
