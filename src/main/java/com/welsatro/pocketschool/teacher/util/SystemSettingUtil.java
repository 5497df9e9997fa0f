/*
 * Stores and reads app settings in one private SharedPreferences file named by PREFS_NAME: the
 * account, password, school and ringing flag as a group, plus a restart flag for the update
 * service and a URL. Each setter commits synchronously and ignores the returned success flag. Each
 * getter falls back to a default when a key was never written.
 */
package com.welsatro.pocketschool.teacher.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.welsatro.pocketschool.teacher.bean.SystemSettingInfo;

public class SystemSettingUtil {
	public final String PREFS_NAME = "system_setting_data";
	
	public void setProperties(Context context,SystemSettingInfo settingBean)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("account", settingBean.account);
		editor.putString("password", settingBean.password);
		editor.putString("school", settingBean.school);
		editor.putBoolean("isRinging", settingBean.isRinging);
		// commit() writes all four keys as one edit before returning.
		editor.commit();
	}
	public void setIsRestartUpdateService(Context context,boolean isRestartUpdateService)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isRestartUpdateService", isRestartUpdateService);
		editor.commit();
	}
	public boolean getIsRestartUpdateService(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		return settings.getBoolean("isRestartUpdateService", false);
	}
	
	public SystemSettingInfo getProperties(Context context)
	{
		
		SystemSettingInfo settingBean = new SystemSettingInfo();
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		settingBean.account = settings.getString("account", null);
		settingBean.password = settings.getString("password", null);
		settingBean.school = settings.getString("school", null);
		// Missing strings come back as null, so on first launch the account, password and school
		// are null while ringing defaults to on.
		settingBean.isRinging = settings.getBoolean("isRinging", true);
		return settingBean;
	}
	
	public void setURL(Context context,String URL)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("URL", URL);
		editor.commit();
	}
	
	public String getURL(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		// Null means no URL has been saved yet.
		return settings.getString("URL", null);
	}
	
}
