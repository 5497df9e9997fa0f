/*
 * Keeps app-wide state for the teacher client in one Application object that other components read
 * and write through its public fields. It defines integer message and request codes, view IDs and
 * intent action strings. It also holds session values such as account and password along with
 * cached result beans, and it builds two HTTP helper instances and two lookup maps only when they
 * are first asked for. getM_traffic_http_util also loads the server URL from SystemSettingUtil the
 * first time it finds none set. onRelogin empties the maps and drops notification and contact data
 * between sessions, while onTerminate drops most cached references and throws the maps away.
 */
package com.welsatro.pocketschool.teacher.ui;

import android.app.Application;
import android.content.res.Configuration;

import com.welsatro.pocketschool.teacher.bean.AllContactorsBean;
import com.welsatro.pocketschool.teacher.bean.AllNotifyBean;
import com.welsatro.pocketschool.teacher.bean.AuditingInfosBean;
import com.welsatro.pocketschool.teacher.bean.ClassContactorsBean;
import com.welsatro.pocketschool.teacher.bean.CompareVersionResutltBean;
import com.welsatro.pocketschool.teacher.bean.ContactorBean;
import com.welsatro.pocketschool.teacher.bean.CurriculumListBean;
import com.welsatro.pocketschool.teacher.bean.LoginResultBean;
import com.welsatro.pocketschool.teacher.bean.NotifyBean;
import com.welsatro.pocketschool.teacher.bean.PersonDetailLettersBean;
import com.welsatro.pocketschool.teacher.bean.PersonLettersBean;
import com.welsatro.pocketschool.teacher.bean.SeverIPBean;
import com.welsatro.pocketschool.teacher.bean.TimeListBean;
import com.welsatro.pocketschool.teacher.bean.VerificationCodeBean;
import com.welsatro.pocketschool.teacher.bean.XmlReturnBean;
import com.welsatro.pocketschool.teacher.db.PocketSchoolDBContactors;
import com.welsatro.pocketschool.teacher.service.PocketSchoolHttpUrlUtil;
import com.welsatro.pocketschool.teacher.util.SystemSettingUtil;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * One instance exists per process as the Application, so every field below is shared by all
 * activities and services that reach it.
 */
public class MyApplication extends Application {

	/**
	 * Message codes are all distinct. Most lie in 50000–50045, but 50001, 50016 and 50018 are not
	 * assigned, and the three request codes at the end use a separate 40000 range.
	 */
	public static final int SERVICE_GET_VERIFICATION_CODE_MSG = 50030;
	public static final int SERVICE_GET_IP_MSG = 50031;
	public static final int SERVICE_PHONE_BINDING_MSG = 50032;
	public static final int SERVICE_FORGET_PASSWORD_MSG = 50033;
	public static final int SERVICE_UPDATE_SYSTEM_NOTIFY_MSG = 50034;
	public static final int SERVICE_UPDATE_SCHOOL_NOTIFY_MSG = 50035;
	public static final int SERVICE_UPDATE_TEACH_NEWS_MSG = 50036;
	public static final int SERVICE_UPDATE_CLASS_NOTIFY_MSG = 50037;
	public static final int SERVICE_UPDATE_TODAY_CURRICULUM_MSG = 50038;

	public static final int SERVICE_UPDATE_INFO_AUDITING_MSG = 50039;
	public static final int SERVICE_TALK_BACK2_HOME_MSG = 50040;
	public static final int SERVICE_SEND_CONTACTORS_GROUP_LETTERS_MSG = 50041;
	public static final int SERVICE_SENDCLASSNOTIFY = 50042;

	public static final int SERVICE_GETCHATCONTENT_MSG = 50043;
	public static final int SERVICE_SENDCHATCONTENT_MSG = 50044;
	public static final int SERVICE_AUDITING_MSG = 50045;
	public static final int SERVICE_LOGIN_MSG = 50000;
	public static final int SERVICE_GET_SYSTEM_NOTIFY_MSG = 50002;
	public static final int SERVICE_GET_SCHOOL_NOTIFY_MSG = 50003;
	public static final int SERVICE_GET_CLASS_NOTIFY_MSG = 50004;
	public static final int SERVICE_GET_PERSON_LETTER_MSG = 50005;
	public static final int SERVICE_GET_PERSON_LETTER_DETAIL_MSG = 50006;
	public static final int SERVICE_UPDATE_READ_MSG_STATE_MSG = 50007;
	public static final int SERVICE_MODIFY_USER_INFO_MSG = 50008;
	public static final int SERVICE_MODIFY_PWD_MSG = 50009;
	public static final int SERVICE_SEND_LETTER_MSG = 50010;
	public static final int SERVICE_GET_TEACH_NEWS_DETAIL_MSG = 50011;
	public static final int SERVICE_GET_TODAYCURRICULUM_DETAIL_MSG = 50012;
	public static final int SERVICE_GET_INFO_AUDITING_MSG = 50013;
	public static final int SERVICE_GET_PERSON_LETTER_DETAIL_OLD_MSG = 50014;
	public static final int SERVICE_GET_COMPARE_VERSION_MSG = 50015;
	public static final int SERVICE_UPDATE_NOTIFY_VIEW_MSG = 50017;
	public static final int SERVICE_CHECK_NET_MSG = 50019;
	public static final int SERVICE_GET_TEACHERS_MSG = 50023;
	public static final int SERVICE_GET_PATRIACH_MSG = 50024;
	public static final int SERVICE_GETDOINGNOW_MSG = 50025;
	public static final int SERVICE_GETRECENTLYCONTACTORS_MSG = 50026;
	public static final int SERVICE_UPDATE_RECENTLY_CONTACTORS_MSG = 50027;
	public static final int SERVICE_UPDATE_TEACHERS_MSG = 50028;
	public static final int SERVICE_UPDATE_PATRIACHS_MSG = 50029;
	public static final int SERVICE_DIFFERENCE_LOGIN_MSG = 50020;
	public static final int SERVICE_BACK_RUNNING_MSG = 50021;
	public static final int SERVICE_REQ_RECEIPT_MSG = 50022;
	public static final int SERVICE_OVER_REQUEST = 40000;
	public static final int SERVICE_LOGOUT_REQUEST = 40001;
	public static final int SERVICE_EXIT_REQUEST = 40002;
	

	
	/**
	 * View IDs run consecutively from 9000 to 9005, apart from the 50000 and 40000 code ranges
	 * above.
	 */
	public static final int SYSTEMNOTIFICATION_VIEW_ID =9000;
	public static final int SCHOOLNOTIFICATION_VIEW_ID =9001;
	public static final int TECHNEWS_VIEW_ID =9002;
	public static final int CLASSNOTIFICATION_VIEW_ID =9003;
	public static final int TODAYCURRICULUM_VIEW_ID =9004;
	public static final int INFOAUDITING_VIEW_ID =9005;
	public String sendGroupContent;
	/**
	 * Static, unlike the other fields, so it is read through the class, and it stays false unless
	 * some code sets it.
	 */
	public static boolean isDebug = false;

	public int classId =0;
	public boolean isOpenSound =false;
	public String passWord;
	public String account;
	public String imei;
	public boolean isInBackRunning =false ;
	public String m_curVersion;
	/**
	 * File name used as a default and kept as a plain instance field, so any code holding the
	 * application can change it.
	 */
	public String apk_name = "teacher.apk"; 
	public boolean isNetOk;
	public int role;
	public String myName;
	public ContactorBean curContactor;
	public String returnMsg; 
	public AllContactorsBean teacherContactors;
	public AllContactorsBean patriachContactors;
	/**
	 * Stays null until assigned elsewhere; nothing here creates the list.
	 */
	public LinkedList<ContactorBean> selectGroup; 
	public NotifyBean latestNotify;
	public PersonLettersBean tmpRecentlyContactors;
	public PersonLettersBean recentlyConTactors;
	public PersonDetailLettersBean tmpLetterDetail;
	
	public AuditingInfosBean auditingInfos;
	public TimeListBean timeListBean;
	public LoginResultBean loginResult;
	/**
	 * Two notification holders share one line; onTerminate clears both, but onRelogin clears only
	 * allNotify and leaves tmpAllNotify set.
	 */
	public AllNotifyBean allNotify;public AllNotifyBean tmpAllNotify;
	
	/**
	 * Both helpers start as null and are created by their getters, so read them through
	 * getM_traffic_http_util and getTimer_http_util rather than directly.
	 */
	private PocketSchoolHttpUrlUtil m_http_util;
	private PocketSchoolHttpUrlUtil timer_http_util;
	public ClassContactorsBean personLetter;
	public PersonDetailLettersBean personLetterDetail;
	public CompareVersionResutltBean compareVersionResult;
	public VerificationCodeBean verificationCode;
	public SeverIPBean serverIP;
	public CurriculumListBean doingNow;
	public XmlReturnBean xmlReturn;

	/**
	 * Private and created lazily, so getSendIdMap is the only way in; it is null again after
	 * onTerminate.
	 */
	private HashMap<Integer, Integer> sendIdMap = null;

	/**
	 * Returns the same map on every call until onTerminate discards it, and makes a new empty one
	 * when the field is null.
	 */
	public HashMap<Integer, Integer> getSendIdMap(){
		if(sendIdMap==null)
			sendIdMap = new HashMap<Integer, Integer>();
		return sendIdMap;
	}
	/**
	 * Public, unlike sendIdMap, so direct reads can see null before the first getter call or after
	 * onTerminate; use the getter to be sure of a map.
	 */
	public HashMap<String,Integer> contactors_unread_letter_map = null;
	
	public HashMap<String,Integer> getContactors_unread_letter_map(){
		if(contactors_unread_letter_map==null)
			contactors_unread_letter_map = new HashMap<String,Integer>();
		return contactors_unread_letter_map;
	}
	
	public void onCreate() {
		super.onCreate();
	}

	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Clears password, version, name, login result, the notification and letter beans and both
	 * HTTP helpers. account, imei, role and the contact lists keep their values.
	 */
	public void onTerminate() {
		super.onTerminate();
		this.passWord = null;
		this.m_curVersion=null;
		this.myName = null;
		this.loginResult=null;
		this.allNotify = null;
		this.tmpAllNotify = null;
		this.m_http_util = null;
		this.timer_http_util = null;
		this.personLetter = null;
		this.personLetterDetail  = null;
		this.xmlReturn = null;
		this.curContactor = null;
		this.tmpLetterDetail = null;
		this.compareVersionResult=null;
		// The map is emptied before the reference is dropped, so any holder of the old map sees it
		// empty, and the next getter call builds a new one.
		if(sendIdMap!=null){
			sendIdMap.clear();
			sendIdMap= null;
		}
		if(contactors_unread_letter_map!=null){
			contactors_unread_letter_map.clear();
			contactors_unread_letter_map= null;
		}
	}

	/**
	 * Creates the helper on first use, then fills in its URL from SystemSettingUtil whenever
	 * getUrl() is null. For example, on the first call the URL is read from settings, and on later
	 * calls it is reused as long as it stays non-null.
	 */
	public PocketSchoolHttpUrlUtil getM_traffic_http_util() {

		if (m_http_util == null) {
			m_http_util = new PocketSchoolHttpUrlUtil();
		}
		if(m_http_util.getUrl()==null)
		{
			SystemSettingUtil m_systemSetting = new SystemSettingUtil();
			m_http_util.setUrl(m_systemSetting.getURL(this));
		}
		return m_http_util;
	}
	/**
	 * The maps are cleared but kept, so references other code already holds stay valid and simply
	 * become empty, unlike in onTerminate. Notification and both contact lists become null, while
	 * account, password and recentlyConTactors are left as they are.
	 */
	public void onRelogin() {
		if(sendIdMap!=null){
			sendIdMap.clear();
		}
		if(contactors_unread_letter_map!=null){
			contactors_unread_letter_map.clear();
		}
		
		allNotify=null;
		teacherContactors=null;
		patriachContactors=null;
	}
	/**
	 * Reads the recent contacts saved for the account into recentlyConTactors, as a login does.
	 */
	public void readRecentlyContactors() {
		// account is the lookup key, so it must be set before this call. A new bean replaces any
		// earlier recentlyConTactors instead of merging with it, and exit() and close() are both
		// called on the database once reading is done.
		PocketSchoolDBContactors contactorsDB = new PocketSchoolDBContactors(this);
		recentlyConTactors = new PersonLettersBean();
		recentlyConTactors.letterList = contactorsDB.readAllByPhone(account);
		contactorsDB.exit();
		contactorsDB.close();
	}

	/**
	 * Unlike getM_traffic_http_util, this only creates the helper and never sets its URL.
	 */
	public PocketSchoolHttpUrlUtil getTimer_http_util() {

		if (timer_http_util == null) {
			timer_http_util = new PocketSchoolHttpUrlUtil();
		}
		return timer_http_util;
	}

	/**
	 * These are instance finals rather than statics, so they can only be read through an
	 * application instance. They all share the same package prefix, and each one ends in a screen
	 * or service suffix.
	 */
	public final String SERVICE_ACTION = "com.welsatro.pocketschool.teacher.service";
	public final String LOGIN_ACTION = "com.welsatro.pocketschool.teacher.login";
	public final String MAIN_ACTION = "com.welsatro.pocketschool.teacher.main";
	public final String NOTIFICATIONS_ACTION = "com.welsatro.pocketschool.teacher.notifications";
	public final String CLASSTEACHERS_ACTION = "com.welsatro.pocketschool.teacher.classteachers";
	public final String CLASSTEACHERS_TALK_ACTION = "com.welsatro.pocketschool.teacher.classteachers.talk";
	public final String MODIFYPERSONINFO_ACTION = "com.welsatro.pocketschool.teacher.modifypersoninfo";
	public final String MODIFYMODIFYPWD_ACTION = "com.welsatro.pocketschool.teacher.modifypwd";
	public final String ABOUT_ACTION = "com.welsatro.pocketschool.teacher.about";
	public final String UPDATESERVICE_ACTION = "com.welsatro.pocketschool.teacher.update.service";
	public final String MAINTAB_ACTION = "com.welsatro.pocketschool.teacher.maintab";
	public final String CONTACTORS_ACTION = "com.welsatro.pocketschool.teacher.contactors";
	public final String SET_ACTION = "com.welsatro.pocketschool.teacher.set";
	public final String GUANZHU_ACTION = "com.welsatro.pocketschool.teacher.guanzhu";
	public final String PHONEBINDING_ACTION = "com.welsatro.pocketschool.teacher.phonebinding";
	public final String SENDGROUPLETTER_ACTION = "com.welsatro.pocketschool.teacher.sendgroupletter";
	public final String SENDCLASSNOTIFY_ACTION = "com.welsatro.pocketschool.teacher.sendclassnotify";
}
