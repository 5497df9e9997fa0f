/*
 * Reports whether the device has a usable data connection and logs the outcome; it returns true
 * only when the connectivity service exists, an active network is reported and that network says
 * it is available, and false in every other case.
 */
package com.welsatro.pocketschool.teacher.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

/**
 * @Filename GeneralUtil.java
 * @Description 通用型类
 */
public class GeneralUtil
{
	/**
	 * 确定当前网络是否可用
	 * @param context 运行Activity的上下文句柄
	 * @return 网络可以使用返回TRUE，否则返回FALSE
	 */
	public static boolean CheckNetwork(Context context)
	{
		boolean result = false;

		ConnectivityManager cwjManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// 校验网络是否连接
		if (cwjManager != null && cwjManager.getActiveNetworkInfo() != null)
		{
			// 网络已经连接
			result = cwjManager.getActiveNetworkInfo().isAvailable();
		}

		if (result == false)
		{
			// 无网络可用
			Log.v("----CheckNetwork() 检查网络------", "无网络可用...");
		}
		else
		{
			// 有网络可用
			Log.v("----CheckNetwork() 检查网络------", "有网络可用...");
		}

		return result;
	}

}
