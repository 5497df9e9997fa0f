/*
 * Polls a school server for a logged-in teacher account and turns each reply into either a system
 * notification or a broadcast to the app's screens. With no account in memory, onCreate reads the
 * saved settings, resolves the server address and logs in on a worker thread, and the handler's
 * LOGIN_MSG case then fetches all notices and starts UpdateThread. With an account, onCreate
 * starts UpdateThread and one Timer per notice type, each calling uptateNotify at the interval
 * taken from timeListBean. Notice lists, notified ids and the unread-letter map live on
 * MyApplication; readers and writers lock on allNotify or recentlyConTactors. isInBackRunning
 * selects notifications or broadcasts, and desResource cancels the timers, stops the loop and
 * drops the references.
 */
package com.welsatro.pocketschool.teacher.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welsatro.pocketschool.teacher.bean.AllContactorsBean;
import com.welsatro.pocketschool.teacher.bean.AllNotifyBean;
import com.welsatro.pocketschool.teacher.bean.ContactorBean;
import com.welsatro.pocketschool.teacher.bean.DetailListBean;
import com.welsatro.pocketschool.teacher.bean.NotifyBean;
import com.welsatro.pocketschool.teacher.bean.SystemSettingInfo;
import com.welsatro.pocketschool.teacher.bean.TimeBean;
import com.welsatro.pocketschool.teacher.ui.MyApplication;
import com.welsatro.pocketschool.teacher.ui.R;
import com.welsatro.pocketschool.teacher.util.GeneralUtil;
import com.welsatro.pocketschool.teacher.util.SendNotification;
import com.welsatro.pocketschool.teacher.util.SystemSettingUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateService extends Service {
	/**
	 * Tag for the debug logs; onDestroy and desResource both set it to null.
	 */
	String TAG = "UpdateService";
	/**
	 * Registered in onCreate for the update.service action. It is unregistered only in
	 * desResource.
	 */
	private PocketSchoolTeacherReciver m_receiver;
	private IntentFilter m_filter;
	MyApplication m_application;
	
	/**
	 * Helper taken from MyApplication and shared by the login thread, loadMainActivity,
	 * LoadMainItem and UpdateThread. The timers do not use it for requests, only for its URL.
	 * desResource sets it to null, which ends the loop in loadMainActivity.
	 */
	private PocketSchoolHttpUrlUtil m_http_util;
	/**
	 * True: new items are announced through SendNotification. False: a message id is broadcast to
	 * the main screen instead. onStart sets it from the restart setting, the login handler sets it
	 * true, and SERVICE_BACK_RUNNING_MSG copies it from MyApplication.
	 */
	boolean isInBackRunning = false;
	UpdateThread mUpdateThread;
	
	/**
	 * One Timer per polled type, each with its own thread and its own request helper (see
	 * uptateNotify), so a slow request for one type doesn't hold up the others.
	 */
	Timer timer1,timer2,timer3,timer5,timer7,timer8;
	/**
	 * Scratch field for the item the set*Params methods are reading; it is written only while
	 * holding the allNotify lock.
	 */
	NotifyBean notify;
	DetailListBean detailList = null;
	//已经发送过的notify的ID
	private HashMap<Integer, Integer> sendIdMap;
	//记录最近联系人未读消息map
	public HashMap<String, Integer> contactors_unread_letter_map;
	SendNotification sendNotification;

	/**
	 * Set once the no-network notification has been posted, so one outage gives one notification.
	 * Only the handler's SERVICE_CHECK_NET_MSG case clears it, once the thread's isNetOk is true
	 * again.
	 */
	boolean isNotifyNetErr = false;
	SystemSettingUtil m_systemSetting = null;
	SystemSettingInfo m_systemInfo = null;
	

	/**
	 * What the login thread posts to handler, so the login result is handled on the handler's
	 * thread instead of the worker.
	 */
	final int LOGIN_MSG = 8000;
	/**
	 * Each count is copied from the matching list's count by its set*Params method, and only while
	 * in background mode.
	 */
	public int system_notify_num;
	public int school_notify_num;
	public int class_notify_num;
	public int teach_news_num;
	public int info_auditing_num;
	@Override
	public IBinder onBind(Intent arg0) {
		// Started service only; binding is not supported.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		if(MyApplication.isDebug){
			Log.e(TAG,"******************UpdateService  onCreate()****************");
		}
		
		m_application = (MyApplication)getApplication();
		m_http_util = m_application.getTimer_http_util();
		
		m_receiver = new PocketSchoolTeacherReciver();
		m_filter = new IntentFilter();
		m_filter.addAction("com.welsatro.pocketschool.teacher.update.service");
		m_filter.setPriority(1000);
		// Only senders holding the named permission can reach the receiver. Priority 1000 places
		// it early in ordered broadcasts of that action.
		registerReceiver(m_receiver, m_filter, "com.welsatro.pocketschool.teacher.permission.SERVICE", null);
		
		sendNotification = new SendNotification(UpdateService.this);
		// Both maps come from MyApplication rather than being created here. The fids kept in them
		// decide what is announced again.
		sendIdMap = m_application.getSendIdMap();		
		contactors_unread_letter_map = m_application.getContactors_unread_letter_map();
		
		// With no account, the service logs in by itself from the saved settings and only starts
		// polling after a good login. Otherwise polling starts at once.
		if(m_application == null || m_application.account == null){
			isInBackRunning = true;

			try {
		        // The version name is sent with the login. If the package can't be found, an error
		        // notification is posted and onCreate returns without logging in, so no thread or
		        // timer is running.
		        m_application.m_curVersion = getPackageManager().getPackageInfo(UpdateService.this.getPackageName(),0).versionName;
			} catch (PackageManager.NameNotFoundException e1) {
				sendNotification.send("\u51fa\u9519\u5566", "\u83b7\u53d6\u7248\u672c\u4fe1\u606f\u9519\u8bef", "\u7248\u672c\u4fe1\u606f\u83b7\u53d6\u6709\u8bef,\u8bf7\u91cd\u65b0\u767b\u5165!");
				e1.printStackTrace();
				return;	
			}
			TelephonyManager tm = (TelephonyManager) getSystemService(UpdateService.TELEPHONY_SERVICE);
			// The device id is sent with the login and with every later request.
			m_application.imei = tm.getDeviceId();
			
			if(m_systemSetting == null){
				m_systemSetting = new SystemSettingUtil();
			}
			if( m_systemInfo == null){
				m_systemInfo = m_systemSetting.getProperties(UpdateService.this);
			}
			
			// Copies the saved ringing setting onto the application.
			m_application.isOpenSound = m_systemInfo.isRinging;
			
			// Account, password and school must all be saved. If any one is missing, only an error
			// notification is posted.
			if(m_systemInfo.account != null && m_systemInfo.password != null && m_systemInfo.school != null){
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Network calls run off the main thread. The school first resolves to an
						// ip and port, and only code 0 leads on to the login, which sends version,
						// 1 and imei. The result is left on MyApplication for the LOGIN_MSG case.
						m_http_util.setSeverIPParams(m_systemInfo.school);
						m_application.serverIP = m_http_util.getSeverIP();
						 if(m_application.serverIP != null && m_application.serverIP.code == 0){
							 m_http_util.setUrl(m_application.serverIP.ip,m_application.serverIP.port);
							 m_http_util.setLoginParams(m_systemInfo.account, m_systemInfo.password, m_application.m_curVersion, 1,m_application.imei);
							 m_application.loginResult = m_http_util.getLoginResult();
							 handler.sendEmptyMessage(LOGIN_MSG);
						 }else{
							 sendNotification.send("\u51fa\u9519\u5566","\u83b7\u53d6\u4fe1\u606f\u9519\u8bef","\u4fe1\u606f\u83b7\u53d6\u6709\u8bef,\u8bf7\u91cd\u65b0\u767b\u5165!");								 
						 }
					}
				}).start();
			}else{
				sendNotification.send("\u51fa\u9519\u5566", "\u83b7\u53d6\u4fe1\u606f\u9519\u8bef", "\u4fe1\u606f\u83b7\u53d6\u6709\u8bef,\u8bf7\u91cd\u65b0\u767b\u5165!");
			}				
		}else{
			// The thread first runs loadMainActivity once, then enters its 10 second loop.
			mUpdateThread = new UpdateThread();
			mUpdateThread.isRunning = true;
			mUpdateThread.start();
			// 开始定时任务
			 timer1 = new Timer();
			 timer2 = new Timer();
			 timer3 = new Timer();
			 timer5 = new Timer();
			 timer7 = new Timer();
			 timer8 = new Timer();
			 
			// 按timeListBean中配置的类型和间隔(秒)定时拉取
			final List<TimeBean> timeBeans = m_application.timeListBean.getList(); 

			// Each timer has its own thread, so several uptateNotify calls can run at the same
			// time. They meet only inside the allNotify lock.
			timer1.schedule(new TimerTask() {
				@Override
				public void run() {
					uptateNotify(timeBeans.get(0).getPid());
				}
			}, 1000, timeBeans.get(0).getTime() * 1000L);

			timer2.schedule(new TimerTask() {
				@Override
				public void run() {
					uptateNotify(timeBeans.get(1).getPid());
				}
			}, 1000, timeBeans.get(1).getTime() * 1000L);

			timer5.schedule(new TimerTask() {
				@Override
				public void run() {
					uptateNotify(timeBeans.get(3).getPid());
				}
			}, 1000, timeBeans.get(3).getTime() * 1000L);

			timer8.schedule(new TimerTask() {
				@Override
				public void run() {
					uptateNotify(timeBeans.get(5).getPid());
				}
			}, 1000, timeBeans.get(5).getTime() * 1000L);
			
			// Entries 2 and 4 are polled only when role is not 0. timer3 and timer7 are still
			// created, so desResource can cancel them all alike.
			if(m_application != null && m_application.role != 0){
				 timer3.schedule(new TimerTask() {
					 @Override
					 public void run() {
						 uptateNotify(timeBeans.get(2).getPid());
					 }
				 }, 1000,timeBeans.get(2).getTime() * 1000L);
				 timer7.schedule(new TimerTask() {
					 @Override
					 public void run() {
						 uptateNotify(timeBeans.get(4).getPid());
					 }
				 }, 1000, timeBeans.get(4).getTime() * 1000L);
			}
		}
	}

	
	@Override
	public int  onStartCommand(Intent intent, int flags, int startId) {		
	      return super.onStartCommand(intent,Service.START_STICKY, startId);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);	
		if(m_systemSetting == null){
			m_systemSetting = new SystemSettingUtil();
		}
		// The restart flag in the settings chooses the mode on each start command.
		if(m_systemSetting.getIsRestartUpdateService(UpdateService.this)){
			isInBackRunning = true;
		}else{
			isInBackRunning = false;
		}
		// Without an account, onCreate has just told of a missing login, which stays shown.
		if(sendNotification != null && m_application.account != null){
			sendNotification.clearAll();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(MyApplication.isDebug){
			Log.e(TAG,"**************UpdateService   onDestroy()************");	
		}
		TAG =null;
	}

	/**
	 * Releases everything in order. Timers are cancelled first so no new poll starts. Then the
	 * loop flag is cleared, notifications are cleared and closed, and the receiver is
	 * unregistered. Fields are nulled next, so a thread still inside a request sees m_application
	 * null and stops, and the service stops last. unregisterReceiver throws
	 * IllegalArgumentException if called twice, so this must run at most once.
	 */
	public void desResource(){		
		if(timer1 != null){
			timer1.cancel();
		}	
		
		if(timer2 != null){
			timer2.cancel();
		}
		
		if(timer3 != null){
			timer3.cancel();
		}
		
		if(timer5 != null){
			timer5.cancel();
		}
		if(timer7 != null){
			timer7.cancel();
		}		
		if(timer8 != null){
			timer8.cancel();
		}
		
		if(mUpdateThread != null){
			// The flag is volatile; the loop ends after its current pass, so after up to one 10
			// second sleep.
			mUpdateThread.isRunning = false;
		}
		
		if(sendNotification != null){
			sendNotification.clearAll();
			sendNotification.exit();
			sendNotification = null;
		}
		
		unregisterReceiver(m_receiver);
		TAG =null;
		m_application = null;
		m_http_util = null;
		notify = null;
		detailList = null;
		m_systemSetting = null;
		m_systemInfo = null;
		
		stopSelf();
	}
	
	/**
	 * Receivers of the action read the id from the "what" int extra.
	 */
	private void sendMsg(int msgid,String action){
		Intent intent = new Intent(action);
		Bundle bundle = new Bundle();
		bundle.putInt("what", msgid);
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}
	
	/*定时更新数据*/
	private void uptateNotify(int type){		
		// The timers run at once on their own threads: each request has its own helper, and its
		// reply stays local, so no thread's params or reply overwrite another's.
		PocketSchoolHttpUrlUtil http_util = new PocketSchoolHttpUrlUtil();
		// Only the base URL comes from the shared helper, which got it at login.
		http_util.setUrl(m_http_util.getUrl());
		http_util.setAllNotifyParams(m_application.account,m_application.imei,type);
		AllNotifyBean tmpAllNotify = http_util.getAllNotify();		
		// A failed request (null reply) changes nothing. The null checks on m_application come
		// after the request because desResource may have run meanwhile.
		if(m_application == null || m_application.allNotify == null || tmpAllNotify == null){
			return;
		}
		
		synchronized (m_application.allNotify) {	
			// code and msg are overwritten whatever the outcome, so they always reflect the latest
			// reply of any type.
			m_application.allNotify.code = tmpAllNotify.code;
			m_application.allNotify.msg = tmpAllNotify.msg;
			
			 // On code 0 only the list for this type is replaced, and the rest of allNotify is
			 // left as is. Types outside 1, 2, 3, 5, 7 and 8 update nothing.
			 if(m_application.allNotify != null && tmpAllNotify.code == 0){
				 switch(type){
				 case 1:
					 m_application.allNotify.systemNotifyList = tmpAllNotify.systemNotifyList;
					 if(isInBackRunning){
						 setSystemNotifyParams();
					 }else{
						 sendMsg(MyApplication.SERVICE_UPDATE_SYSTEM_NOTIFY_MSG,"com.welsatro.pocketschool.teacher.main");
					 }
					 break;
				 case 2:
					 m_application.allNotify.schoolNotifyList = tmpAllNotify.schoolNotifyList;
					 if(isInBackRunning){
						 setSchoolNotifyParams();
					 }else{
						 sendMsg(MyApplication.SERVICE_UPDATE_SCHOOL_NOTIFY_MSG,"com.welsatro.pocketschool.teacher.main");
					 }
					 break;
				 case 3:
					 m_application.allNotify.classNotifyList = tmpAllNotify.classNotifyList;
					 if(isInBackRunning){
						 setClassNotifyParams();
					 }else{
						 sendMsg(MyApplication.SERVICE_UPDATE_CLASS_NOTIFY_MSG,"com.welsatro.pocketschool.teacher.main");						 
					 }
					 break;
				 case 5:
					 m_application.allNotify.teachNewsList = tmpAllNotify.teachNewsList;
					 if(isInBackRunning){
						 setTeachNewsParams();
					 }else{
						 sendMsg(MyApplication.SERVICE_UPDATE_TEACH_NEWS_MSG,"com.welsatro.pocketschool.teacher.main");
					 }
					 break;
				 case 7:
					 // the lessons already kept (the same fid) are not told again
					 if(tmpAllNotify.todayCurriculum != null && m_application.allNotify.todayCurriculum != null
							 && tmpAllNotify.todayCurriculum.fid == m_application.allNotify.todayCurriculum.fid)
						 tmpAllNotify.todayCurriculum.isRepeat = true;
					 m_application.allNotify.todayCurriculum = tmpAllNotify.todayCurriculum;
					 if(isInBackRunning){
						 setTodayCurriculumParams();
					 }else{
						 sendMsg(MyApplication.SERVICE_UPDATE_TODAY_CURRICULUM_MSG,"com.welsatro.pocketschool.teacher.main");
					 }
					 break;
				 case 8://信息审核
					 m_application.allNotify.infoiAuditingList = tmpAllNotify.infoiAuditingList;
					 // Type 8 becomes a notification only in background mode with role 0. For any
					 // other role it is broadcast, even in background mode.
					 if(isInBackRunning && m_application.role == 0){
						 setInfoAuditingParams();
					 }else{
						 sendMsg(MyApplication.SERVICE_UPDATE_INFO_AUDITING_MSG,"com.welsatro.pocketschool.teacher.main");
					 }
					 break;
				 }
			 }else if(tmpAllNotify.code == -1){
					if(mUpdateThread != null){
					      mUpdateThread.isRunning = false;
					}
					 m_application.returnMsg = tmpAllNotify.msg;
					 if(isInBackRunning){
						 sendNotification.send("\u8d26\u53f7\u5f02\u5730\u767b\u9646\uff0c\u60a8\u88ab\u8feb\u4e0b\u7ebf","","\u8d26\u53f7\u5f02\u5730\u767b\u9646\uff0c\u60a8\u88ab\u8feb\u4e0b\u7ebf");
					 }else{
						 sendMsg(MyApplication.SERVICE_DIFFERENCE_LOGIN_MSG,"com.welsatro.pocketschool.teacher.main");
					 }
			 }			 
		}		
	}
	
	
	//处理最近消息 线程mUpdateThread控制
	public void setContactorsParams() {
		// Compares the latest fetch (tmpRecentlyContactors) with the kept list
		// (recentlyConTactors), using the last letter's fid per account from
		// contactors_unread_letter_map. An account not in the map is appended and announced. A
		// changed fid replaces that account's entry and announces it. An equal fid does nothing.
		// Example: map holds "t1" to 42 and the new last fid is 43, so the entry is replaced, one
		// notification is posted and the map becomes "t1" to 43.
		if(m_application == null || m_application.recentlyConTactors == null){
			return;
		}
		
		synchronized (m_application.recentlyConTactors) {
			if(m_application.recentlyConTactors != null){	
				for(ContactorBean k : m_application.tmpRecentlyContactors.letterList){
					if(k.listterList != null && k.listterList.size() > 0){

						if(m_application == null){
							return;
						}
						
						// The last letter of each contact's list is the one announced and tracked.
						NotifyBean notify = k.listterList.getLast();					
						if(notify != null){	
							if(contactors_unread_letter_map.get(k.account) == null){							
								m_application.recentlyConTactors.letterList.add(k);	
								sendNotification.send(k.senderName, notify.sendTime, notify.content);
								contactors_unread_letter_map.put(k.account, notify.fid);	
							}else{								
								// If the account is in the map but no longer in the kept list, the
								// inner loop finds nothing and nothing is posted.
								if(contactors_unread_letter_map.get(k.account) != notify.fid){
									for(ContactorBean j : m_application.recentlyConTactors.letterList){
										if(k.account.equals(j.account)){
											// The break right after remove and add keeps the
											// for-each from advancing over the changed list, which
											// would throw ConcurrentModificationException.
											m_application.recentlyConTactors.letterList.remove(j);
											m_application.recentlyConTactors.letterList.add(k);										
											sendNotification.send(k.senderName, notify.sendTime, notify.content);
											contactors_unread_letter_map.put(k.account, notify.fid);
											break;
										}
									}
								}
							}
						}				
					}
				}
			}
		}		
	}
	
	//处理系统通知
	public void setSystemNotifyParams() {		
		// Announces only the first entry, and only when count is above 0, status is 0 and its fid
		// differs from the one kept under SYSTEMNOTIFICATION_VIEW_ID. Example: fid 17 with 16 kept
		// stores 17 and notifies; the next poll with 17 posts nothing.
		if(m_application == null || m_application.allNotify == null){
			return;
		}
		
		synchronized (m_application.allNotify) {
			if(m_application.allNotify.systemNotifyList != null){	
				system_notify_num = m_application.allNotify.systemNotifyList.count;
					if(m_application.allNotify.systemNotifyList.infoList != null && m_application.allNotify.systemNotifyList.infoList.size() > 0 && system_notify_num > 0){
						notify = m_application.allNotify.systemNotifyList.infoList.getFirst();
						if( notify != null && notify.status == 0){	
							if(sendIdMap.get(MyApplication.SYSTEMNOTIFICATION_VIEW_ID) == null || sendIdMap.get(MyApplication.SYSTEMNOTIFICATION_VIEW_ID) != notify.fid){
								sendIdMap.put(MyApplication.SYSTEMNOTIFICATION_VIEW_ID, notify.fid);	
								// sendNotification is null after desResource, so it is built again
								// here.
								if(sendNotification == null)
									sendNotification = new SendNotification(UpdateService.this);
								sendNotification.send(getString(R.string.system_notify), notify.title, notify.content);									
							}
						}					
				}				
			}
		}		
	}
	
	//处理机构通知
	public void setSchoolNotifyParams() {	
		// Same rule as the system notices, keyed by SCHOOLNOTIFICATION_VIEW_ID.
		if(m_application == null || m_application.allNotify == null){
			return;
		}
		synchronized (m_application.allNotify) {
			if(m_application.allNotify.schoolNotifyList != null){	
				school_notify_num = m_application.allNotify.schoolNotifyList.count;
					if(m_application.allNotify.schoolNotifyList.infoList != null && m_application.allNotify.schoolNotifyList.infoList.size() > 0 && school_notify_num > 0){
							notify = m_application.allNotify.schoolNotifyList.infoList.getFirst();
							if( notify != null && notify.status == 0){	
								if(sendIdMap.get(MyApplication.SCHOOLNOTIFICATION_VIEW_ID) == null || sendIdMap.get(MyApplication.SCHOOLNOTIFICATION_VIEW_ID) != notify.fid){
									sendIdMap.put(MyApplication.SCHOOLNOTIFICATION_VIEW_ID, notify.fid);
									if(sendNotification == null)
										sendNotification = new SendNotification(UpdateService.this);
									sendNotification.send(getString(R.string.school_notify), notify.title, notify.content);									
								}
							}						
					}					
			}
		}	
	}
	
	//处理班级通知
	public void setClassNotifyParams() {		
		// Same rule, keyed by CLASSNOTIFICATION_VIEW_ID.
		if(m_application == null || m_application.allNotify == null){
			return;
		}
		
		synchronized (m_application.allNotify) {			
			if(m_application.allNotify.classNotifyList != null){
				class_notify_num = m_application.allNotify.classNotifyList.count;
					if(m_application.allNotify.classNotifyList.infoList != null && m_application.allNotify.classNotifyList.infoList.size() > 0 && class_notify_num > 0){
						notify = m_application.allNotify.classNotifyList.infoList.getFirst();
						if( notify != null && notify.status == 0){
							if(sendIdMap.get(MyApplication.CLASSNOTIFICATION_VIEW_ID) == null || sendIdMap.get(MyApplication.CLASSNOTIFICATION_VIEW_ID) != notify.fid){
								sendIdMap.put(MyApplication.CLASSNOTIFICATION_VIEW_ID, notify.fid); 	
								if(sendNotification == null)
									sendNotification = new SendNotification(UpdateService.this);
								sendNotification.send(getString(R.string.class_notify), notify.title, notify.content);									
							}
						}						
					}				
			}
		}		
	}
	
	//处理教学资讯
	public void setTeachNewsParams() {		
		// Same rule, keyed by TECHNEWS_VIEW_ID.
		if(m_application == null || m_application.allNotify == null){
			return;
		}
		
		synchronized (m_application.allNotify) {
			if(m_application.allNotify.teachNewsList != null){
				teach_news_num = m_application.allNotify.teachNewsList.count;
					if(m_application.allNotify.teachNewsList.infoList != null && m_application.allNotify.teachNewsList.infoList.size() > 0 && teach_news_num > 0){
							notify = m_application.allNotify.teachNewsList.infoList.getFirst();
							if( notify != null && notify.status == 0){
								if(sendIdMap.get(MyApplication.TECHNEWS_VIEW_ID) == null || sendIdMap.get(MyApplication.TECHNEWS_VIEW_ID) != notify.fid){
									sendIdMap.put(MyApplication.TECHNEWS_VIEW_ID, notify.fid); 
									if(sendNotification == null)
										sendNotification = new SendNotification(UpdateService.this);
									sendNotification.send(getString(R.string.teach_news), notify.title, notify.content);							
								}
							}						
					}					
			}
		}
	}
	
	//处理每日课程
	public void setTodayCurriculumParams() {	
		// No fid is tracked here. uptateNotify marks isRepeat when the new fid equals the kept
		// one, so an unchanged lesson entry is not announced again.
		if(m_application == null || m_application.allNotify == null){
			return;
		}
		
		synchronized (m_application.allNotify) {
			if(m_application.allNotify.todayCurriculum != null){
				notify = m_application.allNotify.todayCurriculum;
				if(!notify.isRepeat){				
					if(sendNotification == null)
						sendNotification = new SendNotification(UpdateService.this);
					sendNotification.send(getString(R.string.today_curriculum), notify.sendTime, notify.content);
				}
			}
		}
	}
	//处理信息审核
	public void setInfoAuditingParams() {	
		// Same rule, keyed by INFOAUDITING_VIEW_ID.
		if(m_application == null || m_application.allNotify == null){
			return;
		}	
		synchronized (m_application.allNotify) {
			if(m_application.allNotify.infoiAuditingList != null){		
				info_auditing_num = m_application.allNotify.infoiAuditingList.count;
					if(m_application.allNotify.infoiAuditingList.infoList != null && m_application.allNotify.infoiAuditingList.infoList.size() > 0 && info_auditing_num > 0){
						notify = m_application.allNotify.infoiAuditingList.infoList.getFirst();
						if( notify != null && notify.status == 0){
							if(sendIdMap.get(MyApplication.INFOAUDITING_VIEW_ID) == null || sendIdMap.get(MyApplication.INFOAUDITING_VIEW_ID) != notify.fid){
								sendIdMap.put(MyApplication.INFOAUDITING_VIEW_ID, notify.fid); 
								if(sendNotification == null)
									sendNotification = new SendNotification(UpdateService.this);
								sendNotification.send(getString(R.string.info_auditing), notify.title, notify.content);									
							}
						}						
					}					
			}
		}
	}
	
	/********************* 加载数据 **************************/
	
	AllNotifyBean tmpAllNotify = null;	
	/**
	 * 加载主界面数据
	 */
	private void loadMainActivity(){		
		// One pass over steps 1 to 6, which request types 8, 1, 2, 5, 3 and 7 in that order. Role
		// 0 skips steps 5 and 6, and isAuditing 0 skips step 1. A -1 from LoadMainItem ends the
		// whole load. A -2 skips that step's broadcast and also the 100 ms pause, since continue
		// jumps past it.
		int res;
		int resultERR = -1;
		int dataNull = -2;
		
		// m_http_util is null once desResource has run: the loading stops there.
		for(int i =1; i < 7 && m_http_util != null;i++){
			if(m_application != null && m_application.role == 0 && (i == 5 || i == 6)){
					continue;
			}
			if(i == 1 && m_application != null && m_application.loginResult != null && m_application.loginResult.user != null && m_application.loginResult.user.isAuditing == 0){
				//isAuditing为0时不拉取信息审核
				continue;
			}
			
			switch(i){
			case 1:
				res = LoadMainItem(8);
				if(res == resultERR){
					 return;
				}else if(res == dataNull){
					continue;
				}else if(m_application != null){
					sendMsg(MyApplication.SERVICE_UPDATE_INFO_AUDITING_MSG,"com.welsatro.pocketschool.teacher.main");
				}
				break;
			case 2:
				res = LoadMainItem(1);
				if(res == resultERR){
					 return;
				}else if(res == dataNull){
					continue;
				}else if(m_application != null){
					sendMsg(MyApplication.SERVICE_UPDATE_SYSTEM_NOTIFY_MSG,"com.welsatro.pocketschool.teacher.main");
				}				
				break;
			case 3:
				 res = LoadMainItem(2);
				 if(res == resultERR){
					 return;
				 }else if(res == dataNull){
					 continue;
				 }else if(m_application != null){
					 sendMsg(MyApplication.SERVICE_UPDATE_SCHOOL_NOTIFY_MSG,"com.welsatro.pocketschool.teacher.main");
				 }
				break;
			case 4:
				 res = LoadMainItem(5);
				 if(res == resultERR){
					 return;
				 }else if(res == dataNull){
					 continue;
				 }else if(m_application != null){
					 sendMsg(MyApplication.SERVICE_UPDATE_TEACH_NEWS_MSG,"com.welsatro.pocketschool.teacher.main");
				 }	
				break;
			case 5:
				 res = LoadMainItem(3);
				 if(res == resultERR){
					 return;
				 }else if(res == dataNull){
					 continue;
				 }else if(m_application != null){
					 sendMsg(MyApplication.SERVICE_UPDATE_CLASS_NOTIFY_MSG,"com.welsatro.pocketschool.teacher.main");
				 }
				break;
			case 6:
				 res = LoadMainItem(7);
				 if(res == resultERR){
					 return;
				 }else if(res == dataNull){
					 continue;
				 }else if(m_application != null){
					 sendMsg(MyApplication.SERVICE_UPDATE_TODAY_CURRICULUM_MSG,"com.welsatro.pocketschool.teacher.main");
				 }
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}		
	  }
	
	
	/**
	 * Runs on UpdateThread with the shared helper. It returns -2 when the list is missing or its
	 * count is 0 or less, and -1 on code -1 after broadcasting and stopping the loop. Otherwise it
	 * returns 0, which includes a null reply and other codes. Type 7 is stored even when null and
	 * never gives -2.
	 */
	private int LoadMainItem(int type){		
			m_http_util.setAllNotifyParams(m_application.account,m_application.imei,type);
			AllNotifyBean tmpAllNotify = m_http_util.getAllNotify();	
			if(m_application == null){
				m_application = (MyApplication)getApplication();
			}
			
			if(m_application.allNotify == null){
				// Created when missing so there is an object to lock and fill.
				m_application.allNotify = new AllNotifyBean();
			}			

			if(tmpAllNotify != null){	
				synchronized (m_application.allNotify) {
					m_application.allNotify.code = tmpAllNotify.code;		
					m_application.allNotify.msg = tmpAllNotify.msg;		
					
					 if(m_application.allNotify != null && tmpAllNotify.code == 0){
						 switch(type){
							 case 1:
								 if(tmpAllNotify.systemNotifyList == null || tmpAllNotify.systemNotifyList.count <= 0){
									 return -2;
								 }
								 m_application.allNotify.systemNotifyList = tmpAllNotify.systemNotifyList;			
								 break;
							 case 2:
								 if(tmpAllNotify.schoolNotifyList == null || tmpAllNotify.schoolNotifyList.count <= 0){
									 return -2;	
								 }
								 m_application.allNotify.schoolNotifyList = tmpAllNotify.schoolNotifyList;
								 break;
							 case 3:
								 if(tmpAllNotify.classNotifyList == null || tmpAllNotify.classNotifyList.count <= 0){
									 return -2;
								 }
								 m_application.allNotify.classNotifyList = tmpAllNotify.classNotifyList;
								 break;
							 case 5:
								 if(tmpAllNotify.teachNewsList == null || tmpAllNotify.teachNewsList.count <= 0){
									 return -2;
								 }
								 m_application.allNotify.teachNewsList = tmpAllNotify.teachNewsList;
								 break;
							 case 7:
								 m_application.allNotify.todayCurriculum = tmpAllNotify.todayCurriculum;
								 break;
							 case 8:
								 if(tmpAllNotify.infoiAuditingList == null || tmpAllNotify.infoiAuditingList.count <= 0){
									 return -2;
								 }
								 m_application.allNotify.infoiAuditingList = tmpAllNotify.infoiAuditingList;
								 break;
						 }
					 }else if(tmpAllNotify.code == -1){
						 m_application.returnMsg = tmpAllNotify.msg;
						 sendMsg(MyApplication.SERVICE_DIFFERENCE_LOGIN_MSG,"com.welsatro.pocketschool.teacher.main");	
						 if(mUpdateThread != null){
							 mUpdateThread.isRunning = false;
						 }
						 return -1;				
					 }
				 }
			}
			return 0;
	}
	
    /**
     * One pass every intervalTime. Each pass fetches recent contacts, and every 31st pass fetches
     * one contact list in turn. Every 10th pass checks the network.
     */
    class UpdateThread extends Thread{
    	
		boolean isNetOk = true;
		/**
		 * Volatile because desResource and the timer threads clear it from other threads.
		 */
		volatile boolean isRunning = true;
		int checkNetCount = 0;	
		final int intervalTime = 10000;
		int taskCount = 0;
		/**
		 * Flips on each 31st pass. False means fetch type 2 (if role is not 0), then set true;
		 * true means fetch type 1, then set false. Example: pass 31 fetches type 2 and pass 62
		 * fetches type 1, so each runs every 62 passes.
		 */
		boolean isNeedUpDateTeachers = false;
		int halfhour = 0;
		
	      public UpdateThread() {
				super();
			}
	      
		/**
		 * Overrides Thread.destroy with an empty body, so calling it does nothing.
		 */
		public void destroy() {
		}

		public void run(){
			super.run();	
			// The first load runs once before the loop; isRunning is first checked after it.
			loadMainActivity();			
			while(isRunning){
				   if(MyApplication.isDebug){
						Log.e("UpdateService"," ************UpdateService运行中**********");	
				   }
				
				   // Requests are skipped while the last check found no network, until the next
				   // check every 10 passes.
				   if(isNetOk && m_application != null){
						 m_http_util.setRecentlyContactorsParams(m_application.account,m_application.imei);
						 m_application.tmpRecentlyContactors = m_http_util.getRecentlyContactors();
						 if(m_application == null) break;// desResource ran during the request
						 if(m_application != null && m_application.tmpRecentlyContactors != null){
							 if(m_application.tmpRecentlyContactors.code == 0){
								 // Only code 0 with a positive totalCount and a non-empty
								 // letterList leads to a notification or broadcast.
								 if(m_application.tmpRecentlyContactors.totalCount > 0 && m_application.tmpRecentlyContactors.letterList != null && m_application.tmpRecentlyContactors.letterList.size() > 0){
									   if(isInBackRunning){
										   setContactorsParams();
									   }else{
										   sendMsg(MyApplication.SERVICE_UPDATE_RECENTLY_CONTACTORS_MSG,"com.welsatro.pocketschool.teacher.main");	
									   }
								 }
							 }else if(m_application.tmpRecentlyContactors.code == -1){
								 isRunning = false;								 								  
								 m_application.returnMsg = m_application.tmpRecentlyContactors.msg;
								 if(isInBackRunning){
									 sendNotification.send("\u8d26\u53f7\u5f02\u5730\u767b\u9646\uff0c\u60a8\u88ab\u8feb\u4e0b\u7ebf","","\u8d26\u53f7\u5f02\u5730\u767b\u9646\uff0c\u60a8\u88ab\u8feb\u4e0b\u7ebf");		
								 }else{
									 sendMsg(MyApplication.SERVICE_DIFFERENCE_LOGIN_MSG,"com.welsatro.pocketschool.teacher.main");	
								 }								 
							 }
						 }
						 taskCount++;
						 // taskCount starts at 0 and is incremented first, so the first fetch
						 // comes on pass 31, roughly 310 s plus request time.
						 if ((taskCount > 0) && (taskCount % 31 == 0)) {
								if (isNeedUpDateTeachers) {
									isNeedUpDateTeachers = false;											
									m_http_util.setContactorsParams(m_application.account,1,m_application.imei);
									AllContactorsBean allteachers = m_http_util.getAllContactors();
									// desResource ran during the request.
									if(m_application == null) break;
									if (allteachers != null && allteachers.code == 0){										
										m_application.teacherContactors = allteachers;
										if(!isInBackRunning){
											sendMsg(MyApplication.SERVICE_UPDATE_TEACHERS_MSG,"com.welsatro.pocketschool.teacher.contactors");
										}										
									}else if(allteachers != null && allteachers.code == -1){
										isRunning = false;											  
										m_application.returnMsg = allteachers.msg;
										if(isInBackRunning){
											sendNotification.send("\u8d26\u53f7\u5f02\u5730\u767b\u9646\uff0c\u60a8\u88ab\u8feb\u4e0b\u7ebf","","\u8d26\u53f7\u5f02\u5730\u767b\u9646\uff0c\u60a8\u88ab\u8feb\u4e0b\u7ebf");	
										}else{
											sendMsg(MyApplication.SERVICE_DIFFERENCE_LOGIN_MSG,"com.welsatro.pocketschool.teacher.main");
										}
									}
								}else {									
									isNeedUpDateTeachers = true;
									// For role 0 the type 2 fetch is skipped, but the flag still
									// flips, so type 1 still comes every 62 passes.
									if (m_application.role != 0) {
									
										m_http_util.setContactorsParams(m_application.account,2,m_application.imei);
										AllContactorsBean allpatriarches = m_http_util.getAllContactors();
										if(m_application == null) break;
										if (allpatriarches != null && allpatriarches.code == 0) {
											m_application.patriachContactors = allpatriarches;
											if(!isInBackRunning){
												sendMsg(MyApplication.SERVICE_UPDATE_PATRIACHS_MSG,"com.welsatro.pocketschool.teacher.contactors");		
											}
										} else  if(allpatriarches != null && allpatriarches.code == -1){
											 isRunning = false;												
											 m_application.returnMsg = allpatriarches.msg;
											 if(isInBackRunning){
												 sendNotification.send("\u8d26\u53f7\u5f02\u5730\u767b\u9646\uff0c\u60a8\u88ab\u8feb\u4e0b\u7ebf","","\u8d26\u53f7\u5f02\u5730\u767b\u9646\uff0c\u60a8\u88ab\u8feb\u4e0b\u7ebf");	
											 }else{
												 sendMsg(MyApplication.SERVICE_DIFFERENCE_LOGIN_MSG,"com.welsatro.pocketschool.teacher.main");	
											 }
										}
									 }							 
								}								 
						}
				 }
				   
				 // Every 10th pass, about 100 s. In background mode a lost network posts a
				 // notification once per outage. Otherwise the result is stored on MyApplication
				 // and broadcast.
				 if(++checkNetCount == 10){
					     System.gc();
						 checkNetCount = 0;
						 isNetOk = GeneralUtil.CheckNetwork(UpdateService.this);
						 if(isInBackRunning){
							if(!isNetOk && !isNotifyNetErr){
								sendNotification.send("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\uff01","","\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\uff01");
								isNotifyNetErr = true;
							}
						 }else{
							m_application.isNetOk = isNetOk;
							sendMsg(MyApplication.SERVICE_CHECK_NET_MSG,"com.welsatro.pocketschool.teacher.main");
						 }
				 }
				 
				 try {				
					// An interrupt only cuts the sleep short; the loop checks isRunning again next
					// pass.
					Thread.sleep(intervalTime);
				} catch (InterruptedException e) {						
				}
			}
		}		
	}

	/**
	 * Created with the service, so it runs on the thread that constructed it.
	 */
	public Handler handler = new Handler() {		
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			case LOGIN_MSG:				
				// On code 0 the user fields are copied to MyApplication, the saved recent contacts
				// are read and the URL is saved. Background mode is switched on. A new thread then
				// fetches all notices (type 100) and starts UpdateThread; no per-type timers are
				// started on this path.
				if(m_application.loginResult != null && m_application.loginResult.code == 0){
					m_application.account = m_application.loginResult.user.account;
					m_application.classId = m_application.loginResult.user.classId;
					m_application.passWord = m_systemInfo.password;
					m_application.myName = m_application.loginResult.user.name;
					m_application.role = m_application.loginResult.user.roleType;
					// The saved recent contacts, read as the login screen does; new letters are announced
					// only against them.
					m_application.readRecentlyContactors();
										
					if(m_systemSetting == null){
						m_systemSetting = new SystemSettingUtil();
					}
					
					m_systemSetting.setURL(UpdateService.this, m_http_util.getUrl());
					isInBackRunning = true;
					
			    	new Thread(new Runnable() {
						
						@Override
						public void run() {
							m_http_util.setAllNotifyParams(m_application.account,m_application.imei,100);
							// The reply replaces allNotify whole and may be null; LoadMainItem
							// builds a new one in that case.
							m_application.allNotify = m_http_util.getAllNotify();
							
							mUpdateThread = new UpdateThread();
							mUpdateThread.isRunning = true;
							mUpdateThread.start();
						}
					}).start();                
				   
				}else if(m_application.loginResult != null && m_application.loginResult.updateCode == 1){				
					if(sendNotification != null){
							sendNotification.send("\u5347\u7ea7\u63d0\u793a", "\u7248\u672c\u5347\u7ea7", "\u5bb6\u957f\u7248\u7248\u672c\u5347\u7ea7!");			
					}
				}else{
					if(sendNotification != null){
						sendNotification.send("\u51fa\u9519\u5566","\u83b7\u53d6\u4fe1\u606f\u9519\u8bef", "\u4fe1\u606f\u83b7\u53d6\u6709\u8bef,\u8bf7\u91cd\u65b0\u767b\u5165!");								 
					}			
				}
				
				break;
			case MyApplication.SERVICE_CHECK_NET_MSG://网络状态更新
				// Copies the network flag into the thread. When the network is back it clears
				// isNotifyNetErr, so the next outage is announced again.
				if(mUpdateThread != null && m_application != null){
					mUpdateThread.isNetOk = m_application.isNetOk;
					if(mUpdateThread.isNetOk && isNotifyNetErr)
						isNotifyNetErr = false;
				}
				break;
			
			case MyApplication.SERVICE_BACK_RUNNING_MSG://同步前后台运行状态
				if(m_application != null){
					// Copies the mode from MyApplication.
					isInBackRunning = m_application.isInBackRunning;										
				}
				break;
			}
		}
	};
	
}
