/*
 * Runs the app's HTTP requests on one worker thread and reports each completion by broadcast.
 * Components broadcast an integer code and a reply action on the service's action, and the
 * registered receiver turns that into a queued request on the worker. The worker takes one request
 * per loop pass and calls the matching method of the shared HTTP helper. It stores the result in a
 * field of the application object, then broadcasts the same code on the request's reply action so
 * the requester can read that field. The receiver is registered in onStart, and desResource or
 * exit stop the worker, unregister the receiver and stop the service.
 */
package com.welsatro.pocketschool.teacher.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;

import com.welsatro.pocketschool.teacher.ui.MyApplication;
import com.welsatro.pocketschool.teacher.util.SystemSettingUtil;

public class PocketSchoolTeacherService extends Service {
	
	private String TAG = PocketSchoolTeacherService.class.getSimpleName();
	/**
	 * Results land in fields of this shared application object; the reply broadcast only carries
	 * the code, so requesters read the data from here.
	 */
	MyApplication m_application;
	private PocketSchoolTeacherReciver m_receiver;
	/**
	 * Taken from the application rather than built here, so its settings, including the URL, are
	 * shared with the rest of the app.
	 */
	private PocketSchoolHttpUrlUtil m_http_util;
	private IntentFilter m_filter;
	/**
	 * Public so the receiver can queue requests on it directly.
	 */
	public PocketSchoolHttpThread m_http_thread;
		
	@Override
	public IBinder onBind(Intent intent) {
		
		// Binding is not supported; components reach the service only through broadcasts.
		return null;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		if(MyApplication.isDebug){
			Log.e(TAG,"******************service  onCreate()****************");
		}	
		m_application = (MyApplication)getApplication();
		m_http_util = m_application.getM_traffic_http_util();
		// The URL is filled in only when none is set yet, so an existing URL on the shared helper
		// is kept.
		if(m_http_util.getUrl() == null){
			m_http_util.setUrl(new SystemSettingUtil().getURL(this));
		}
		m_http_thread = new PocketSchoolHttpThread();
		// The flag starts false and the loop checks it first, so it must be set before start or
		// run would return at once.
		m_http_thread.setIsRunning(true);
		m_http_thread.start();
		// Created here but registered only in onStart, so no request can arrive before the service
		// has been started.
		m_receiver = new PocketSchoolTeacherReciver();
		m_filter = new IntentFilter();
		m_filter.addAction("com.welsatro.pocketschool.teacher.service");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Only senders holding this permission reach the receiver; broadcasts sent without it are
		// not delivered to it.
		registerReceiver(m_receiver,m_filter,"com.welsatro.pocketschool.teacher.permission.SERVICE",null);
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(MyApplication.isDebug){
			Log.e(TAG,"******************service onDestroy()****************");
		}
		// Only clears the loop flag without interrupting, so an HTTP call in progress finishes and
		// the thread exits at its next flag check.
		if(m_http_thread != null) m_http_thread.overThread();
		System.gc();
		System.runFinalization();
	}
	
	/**
	 * Handles the release code from the receiver. unregisterReceiver throws if the receiver was
	 * never registered, so this depends on onStart having run; the later onDestroy clears the
	 * thread flag a second time with no further effect.
	 */
	public void desResource(){
		if(m_http_thread != null) m_http_thread.overThread();
				
		unregisterReceiver(m_receiver);
		stopSelf();
		if(MyApplication.isDebug){
			Log.e(TAG,"**************service   desResource()************");
		}
	}
	
	/**
	 * Releases the thread, receiver and service first, then kills the whole app process, which
	 * ends every component running in it.
	 */
	public void exit(){
		desResource();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	

	/**
	 * Builds the reply: the intent's action is the requester's reply action and its only extra is
	 * the code under "what", the same key the receiver reads.
	 */
	private void sendMsg(int what,String action){
		
			Intent intent = new Intent(action);
			Bundle bundle = new Bundle();
			bundle.putInt("what", what);
			intent.putExtras(bundle);
			sendBroadcast(intent);
	}
	

	class PocketSchoolHttpThread extends Thread{
		
		private volatile boolean isRunning = false;//运行线程标志位
		private int GET_State = 0;//请求状态变量,只由本线程读写
		private String action = "";
		private String nextAction = "";//下一个请求的回复action,由收广播的主线程设置
		//待处理的请求{状态, action}:快速相继的请求依次处理,不丢失也不互相覆盖
		private final LinkedList<Object[]> requests = new LinkedList<Object[]>();
		
		public void setIsRunning(boolean isRunning){
			this.isRunning = isRunning;
		}
		
		/**
		 * Only stages the reply action; nothing is queued until setGET_State pairs it with a code.
		 */
		public void setAction(String action){
			this.nextAction = action;
		}
		
		public void setGET_State(int GET_State){
			// Additions here and removals in run use the same lock, so broadcasts on the main
			// thread and the worker never touch the list at once, and requests run first in, first
			// out.
			synchronized(requests){
				requests.add(new Object[]{GET_State, nextAction});
			}
		}
		public void overThread(){
			isRunning = false;
		}
		int threadcount = 0;//为方便log.e控制信息显示频率
		@Override
		public void run() {
			
			while(isRunning){
				synchronized(requests){
					// At most one request is taken per pass. With an empty queue GET_State keeps
					// its last value, which is 0 after any handled case, so the pass falls into
					// the idle sleep.
					if(!requests.isEmpty()){
						Object[] request = requests.removeFirst();
						GET_State = (Integer)request[0];
						action = (String)request[1];
					}
				}
				// Every handled case resets GET_State to 0 before its HTTP call, so each request
				// runs once. The default branch does not reset it, so an unrecognised code just
				// idles until the next request replaces it.
				switch(GET_State){
				// The only case that sends no reply broadcast.
				case MyApplication.SERVICE_LOGOUT_REQUEST:
					GET_State = 0;
					m_http_util.getLogout();
					if(MyApplication.isDebug){
						Log.e(TAG,"**************SERVICE_LOGOUT_REQUEST************");
					}
					break;
				case MyApplication.SERVICE_LOGIN_MSG:
					GET_State = 0;
					m_application.loginResult = 
						m_http_util.getLoginResult();
					sendMsg(MyApplication.SERVICE_LOGIN_MSG,action);
					break;
				// The system, school and class notify cases and the teaching-news detail case all
				// write tmpAllNotify; the reply code tells the requester which request filled it.
				case MyApplication.SERVICE_GET_SYSTEM_NOTIFY_MSG:						
					GET_State = 0;
					m_application.tmpAllNotify = 
						m_http_util.getSystemNotify();
					
					sendMsg(MyApplication.SERVICE_GET_SYSTEM_NOTIFY_MSG, action);
					
					if(MyApplication.isDebug){
						Log.e(TAG,"**************SERVICE_GET_SYSTEM_NOTIFY_MSG************");
					}
					break;
				case MyApplication.SERVICE_GET_SCHOOL_NOTIFY_MSG:						
					GET_State = 0;
					m_application.tmpAllNotify = 
						m_http_util.getSchoolNotify();
					
					sendMsg(MyApplication.SERVICE_GET_SCHOOL_NOTIFY_MSG, action);
					
					if(MyApplication.isDebug){
						Log.e(TAG,"**************SERVICE_GET_SCHOOL_NOTIFY_MSG************");
					}
					break;
				case MyApplication.SERVICE_GET_CLASS_NOTIFY_MSG:						
					GET_State = 0;
					m_application.tmpAllNotify = 
						m_http_util.getClassNotify();
					
					sendMsg(MyApplication.SERVICE_GET_CLASS_NOTIFY_MSG, action);
					
					if(MyApplication.isDebug){
						Log.e(TAG,"**************SERVICE_GET_CLASS_NOTIFY_MSG************");
					}
					break;
				case MyApplication.SERVICE_GET_PERSON_LETTER_MSG:						
					GET_State = 0;
					m_application.personLetter = 
						m_http_util.getPersonLetter();

					sendMsg(MyApplication.SERVICE_GET_PERSON_LETTER_MSG, action);
					
					if(MyApplication.isDebug){
						Log.e(TAG,"**************SERVICE_GET_PERSON_LETTER_MSG************");
					}
					break;
				case MyApplication.SERVICE_GET_PERSON_LETTER_DETAIL_MSG:						
					GET_State = 0;
					m_application.personLetterDetail = 
						m_http_util.getPersonDetailLetter();

					sendMsg(MyApplication.SERVICE_GET_PERSON_LETTER_DETAIL_MSG, action);
										
					if(MyApplication.isDebug){
						Log.e(TAG,"**************SERVICE_GET_PERSON_LETTER_DETAIL_MSG************");
					}
					break;
				// The modify, send, receipt, binding, password, group-letter, class-notify,
				// chat-send and auditing cases all write xmlReturn, told apart only by the reply
				// code.
				case MyApplication.SERVICE_MODIFY_USER_INFO_MSG:
					GET_State = 0;
					m_application.xmlReturn = 
						m_http_util.getModifyUserInfo();
					
					sendMsg(MyApplication.SERVICE_MODIFY_USER_INFO_MSG, action);
					
					if(MyApplication.isDebug){
						Log.e(TAG,"**************SERVICE_MODIFY_USER_INFO_MSG************");
					}
					break;
				case MyApplication.SERVICE_MODIFY_PWD_MSG:
					GET_State = 0;
					m_application.xmlReturn =
						m_http_util.getModifyPassword();
					sendMsg(MyApplication.SERVICE_MODIFY_PWD_MSG, action);
					if(MyApplication.isDebug){
						Log.e(TAG,"**************SERVICE_MODIFY_PWD_MSG************");
					}
					break;
				case MyApplication.SERVICE_SEND_LETTER_MSG:
					GET_State = 0;
					m_application.xmlReturn =
						m_http_util.getSendLetter();
					sendMsg(MyApplication.SERVICE_SEND_LETTER_MSG, action);
					if(MyApplication.isDebug){
						Log.e(TAG,"**************SERVICE_SEND_LETTER_MSG************");
					}
					break;
				// Makes the same helper call as the school notify case; only the reply code
				// differs.
				case MyApplication.SERVICE_GET_TEACH_NEWS_DETAIL_MSG:
					GET_State = 0;
					m_application.tmpAllNotify = 
						m_http_util.getSchoolNotify();
					
					sendMsg(MyApplication.SERVICE_GET_TEACH_NEWS_DETAIL_MSG, action);
					
					if(MyApplication.isDebug){
						Log.e(TAG,"**************SERVICE_GET_TEACH_NEWS_DETAIL_MSG************");
					}
					break;
				case MyApplication.SERVICE_GET_INFO_AUDITING_MSG:
					GET_State = 0;
					m_application.auditingInfos = 
						m_http_util.getAuditingInformations();
					sendMsg(MyApplication.SERVICE_GET_INFO_AUDITING_MSG, action);
					if(MyApplication.isDebug){
						Log.e(TAG,"**************SERVICE_GET_INFO_AUDITING_MSG************");
					}
					break;
				case MyApplication.SERVICE_GET_COMPARE_VERSION_MSG:
					GET_State = 0;
					m_application.compareVersionResult = 
						m_http_util.getCompareVersion();
					sendMsg(MyApplication.SERVICE_GET_COMPARE_VERSION_MSG, action);
					if(MyApplication.isDebug){
						Log.e(TAG,"**************SERVICE_GET_COMPARE_VERSION_MSG************");
					}
					break;
				case MyApplication.SERVICE_REQ_RECEIPT_MSG:
					GET_State = 0;
					m_application.xmlReturn = 
						m_http_util.getInfomationReceipt();
					sendMsg(MyApplication.SERVICE_REQ_RECEIPT_MSG, action);
					if(MyApplication.isDebug){
						Log.e(TAG,"**************SERVICE_REQ_RECEIPT_MSG************");
					}
					break;
				// The teacher and parent contact cases make the same helper call and differ only
				// in the application field written and the reply code.
				case MyApplication.SERVICE_GET_TEACHERS_MSG:
					GET_State = 0;
					m_application.teacherContactors = 
						m_http_util.getAllContactors();
					sendMsg(MyApplication.SERVICE_GET_TEACHERS_MSG,action);
					if(MyApplication.isDebug){
						Log.e(TAG,"**************SERVICE_GETTEACHERS_MSG************");
					}
					break;
				case MyApplication.SERVICE_GET_PATRIACH_MSG:
					GET_State = 0;
					m_application.patriachContactors = 
						m_http_util.getAllContactors();
					sendMsg(MyApplication.SERVICE_GET_PATRIACH_MSG,action);
					if(MyApplication.isDebug){
						Log.e(TAG,"**************SERVICE_GETPATRIACH_MSG************");
					}
					break;
				case MyApplication.SERVICE_GETDOINGNOW_MSG:
					GET_State = 0;
					m_application.doingNow = 
						m_http_util.getDoingNow();
					sendMsg(MyApplication.SERVICE_GETDOINGNOW_MSG,action);
					if(MyApplication.isDebug){
						Log.e(TAG,"**************SERVICE_GETDOINGNOW_MSG************");
					}
					break;
				case MyApplication.SERVICE_GET_VERIFICATION_CODE_MSG:
					GET_State = 0;
					m_application.verificationCode = 
						m_http_util.getVerificationCode();
					sendMsg(MyApplication.SERVICE_GET_VERIFICATION_CODE_MSG,action);
					if(MyApplication.isDebug){
						Log.e(TAG,"**************SERVICE_GET_VERIFICATION_CODE_MSG************");
					}
					break;
				case MyApplication.SERVICE_GET_IP_MSG:
					GET_State = 0;
					m_application.serverIP = 
						m_http_util.getSeverIP();
					sendMsg(MyApplication.SERVICE_GET_IP_MSG,action);
					if(MyApplication.isDebug){
						Log.e(TAG,"**************SERVICE_GET_IP_MSG************");
					}
					break;
				case MyApplication.SERVICE_PHONE_BINDING_MSG:
					GET_State = 0;
					m_application.xmlReturn = 
						m_http_util.getPhoneBinding();
					sendMsg(MyApplication.SERVICE_PHONE_BINDING_MSG,action);
					if(MyApplication.isDebug){
						Log.e(TAG,"**************SERVICE_PHONE_BINDING_MSG************");
					}
					break;
				case MyApplication.SERVICE_FORGET_PASSWORD_MSG:
					GET_State = 0;
					m_application.xmlReturn = 
						m_http_util.getForgetPassword();
					sendMsg(MyApplication.SERVICE_FORGET_PASSWORD_MSG,action);
					if(MyApplication.isDebug){
						Log.e(TAG,"**************SERVICE_FORGET_PASSWORD_MSG************");
					}
					break;
				case MyApplication.SERVICE_SEND_CONTACTORS_GROUP_LETTERS_MSG:
					GET_State = 0;
					m_application.xmlReturn =
						m_http_util.getContactChatSendGroup();
					sendMsg(MyApplication.SERVICE_SEND_CONTACTORS_GROUP_LETTERS_MSG,action);
					break;
				case MyApplication.SERVICE_SENDCLASSNOTIFY:
					GET_State = 0;
					m_application.xmlReturn =
						m_http_util.getSendClassNotify();
					sendMsg(MyApplication.SERVICE_SENDCLASSNOTIFY, action);
					break;
					
				// Writes personLetterDetail, the same field the letter-detail case fills.
				case MyApplication.SERVICE_GETCHATCONTENT_MSG:
					GET_State = 0;
					m_application.personLetterDetail = 
						m_http_util.getChatContentResult();
						sendMsg(MyApplication.SERVICE_GETCHATCONTENT_MSG,action);
						if(MyApplication.isDebug){
							Log.e(TAG,"**************SERVICE_GETCHATCONTENT_MSG************");
						}
						break;
				case MyApplication.SERVICE_SENDCHATCONTENT_MSG:
					GET_State = 0;
					m_application.xmlReturn = 
						m_http_util.getChatResult();
						sendMsg(MyApplication.SERVICE_SENDCHATCONTENT_MSG,action);
						if(MyApplication.isDebug){
							Log.e(TAG,"**************SERVICE_SENDCHATCONTENT_MSG************");
						}
						break;
				case MyApplication.SERVICE_AUDITING_MSG:
					GET_State = 0;
					m_application.xmlReturn = 
						m_http_util.getMessageAuditing();
						sendMsg(MyApplication.SERVICE_AUDITING_MSG,action);
						if(MyApplication.isDebug){
							Log.e(TAG,"**************SERVICE_AUDITING_MSG************");
						}
						
						break;
				// Reached when no request is pending (code 0) or the code is unrecognised; the 100
				// ms sleep keeps the idle loop from spinning.
				default:		
					try {
						Thread.sleep(100);
						if(MyApplication.isDebug){
							// The counter passes 60 on the 61st idle pass, so with 100 ms sleeps
							// the idle log appears roughly every 6.1 s, and only when isDebug is
							// set.
							if(++threadcount > 60){
								threadcount = 0;
								Log.e(TAG,"**************SERVICE_SLEEP************");
							}
						}
					} catch (Exception e) {
						// An exception during the sleep is printed and the loop carries on; only
						// the flag ends the thread.
						e.printStackTrace();
						}
				}
				
			}
			
		}
	
	}
}
