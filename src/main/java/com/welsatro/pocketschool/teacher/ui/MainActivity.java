/*
 * Drives the teacher's home screen: six notification tiles (system, school, teaching news, class,
 * today's curriculum, info auditing) plus one row per recent contact, all built in code inside
 * main_scroll_ll. The data lives in the shared MyApplication object (allNotify,
 * recentlyConTactors, sendIdMap and the unread-letter map). The activity loads that data from the
 * local database when it is missing, refreshes it on a worker thread on demand, and redraws a tile
 * whenever its Handler receives that tile's update message id. Most tile taps and every contact
 * tap open a detail screen for a result, and onActivityResult folds the outcome back into the
 * shared data and the rows. Long presses hide a tile or drop a contact after a confirmation
 * dialog, and onCreate's order matters because later steps read fields that earlier ones set.
 */
package com.welsatro.pocketschool.teacher.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsatro.pocketschool.teacher.bean.AllNotifyBean;
import com.welsatro.pocketschool.teacher.bean.ContactorBean;
import com.welsatro.pocketschool.teacher.bean.DetailListBean;
import com.welsatro.pocketschool.teacher.bean.NotifyBean;
import com.welsatro.pocketschool.teacher.db.PocketSchoolDBMainNotifactions;
import com.welsatro.pocketschool.teacher.service.PocketSchoolHttpUrlUtil;
import com.welsatro.pocketschool.teacher.service.PocketSchoolTeacherReciver;
import com.welsatro.pocketschool.teacher.service.UpdateService;
import com.welsatro.pocketschool.teacher.util.GeneralUtil;
import com.welsatro.pocketschool.teacher.util.SystemSettingUtil;

import java.util.HashMap;
import java.util.LinkedList;

public class MainActivity extends Activity {
	/**
	 * Shared application object holding allNotify, recentlyConTactors, role, account and the flags
	 * nearly every method reads. It is set in init_content_params before any view is built, nulled
	 * by destoryResource, and fetched again by send2UpdateService if it is found null.
	 */
	private MyApplication m_application = null;
	private String TAG = "MainActivity";
	/**
	 * Title text for the confirmation dialogs. Each long-press handler writes it just before
	 * showDialog, and onCreateDialog reads it while building the dialog, so the write must come
	 * first.
	 */
	public String msg = null;
	private PocketSchoolHttpUrlUtil m_http_util;
	DetailListBean detailList = null;
	private IntentFilter m_filter;
	private PocketSchoolTeacherReciver m_receiver;
	/**
	 * Last connectivity result. Each check copies it into m_application.isNetOk, and the warning
	 * bar's visibility follows it.
	 */
	private boolean isNetOk = true;
	/**
	 * Progress dialog created on first use by show_prossdialog and reused afterwards; only its
	 * message changes between calls.
	 */
	private ProgressDialog m_pDialog = null;

	/**
	 * Handler message id for a local network check. It shares one switch with MyApplication's
	 * message ids, so it must differ from all of them or the duplicate case label will not
	 * compile.
	 */
	final int CHECK_NET_MSG = 8000;
	/**
	 * Ids handed to showDialog and removeDialog. onCreateDialog switches on them, and it returns a
	 * null dialog for any other id.
	 */
	public final int DELETE_NOTIFACTION_DIALOG = 3000;
	public final int DELETE_RECENTLYCONTACTORS_DIALOG = 3001;

	// 得到返回结果
	private final int REQUEST_NOTIFICATIONSACTIVITY_CODE = 90001;
	// 得到返回结果
	private final int REQUEST_CONTACT_ACTIVITY_CODE = 90002;

	/**
	 * Notification-sound player, set up in initRing and released by destoryRing. It is started
	 * when a school, class or auditing tile or a contact row gets a new item and sound is on. It
	 * may be null, or it may be left unprepared when the notification volume was zero at setup.
	 */
	MediaPlayer player;
	AudioManager audioManager;

	/**
	 * Current toast, kept so that show_message can cancel it before showing the next one.
	 */
	private Toast toastinfo;
	private RelativeLayout main_top_include;
	private Button top_back_btn;
	private TextView top_name_tv;
	private Button top_right_btn;
	private ImageView refresh_btn;

	private RelativeLayout main_net_warning_rl;
	private Button main_checknet_btn;

	// 中间内容部分
	private TextView main_school_name_tv;
	private TextView main_user_name_tv;
	// 中间滚动的大布局

	LinearLayout main_scroll_ll;

	/**
	 * Each of the six tiles below is its own inflated copy of teacher_notification_item_layout.
	 * The five subview fields in each group are therefore looked up inside that tile's view, not
	 * in the activity layout.
	 */
	private View main_systemnotification_view;
	private ImageView main_systemnotification_headimage_iv;
	private TextView main_systemnotification_messagenum_tv;
	private TextView main_systemnotification_messagetype_tv;
	private TextView main_systemnotification_messagedetail_tv;
	private TextView main_systemnotification_messagetime_tv;

	private View main_schoolnotification_view;
	private ImageView main_schoolnotification_headimage_iv;
	private TextView main_schoolnotification_messagenum_tv;
	private TextView main_schoolnotification_messagetype_tv;
	private TextView main_schoolnotification_messagedetail_tv;
	private TextView main_schoolnotification_messagetime_tv;

	private View main_teachnews_view;
	private ImageView main_teachnews_headimage_iv;
	private TextView main_teachnews_messagenum_tv;
	private TextView main_teachnews_messagetype_tv;
	private TextView main_teachnews_messagedetail_tv;
	private TextView main_teachnews_messagetime_tv;

	private View main_classnotification_view;
	private ImageView main_classnotification_headimage_iv;
	private TextView main_classnotification_messagenum_tv;
	private TextView main_classnotification_messagetype_tv;
	private TextView main_classnotification_messagedetail_tv;
	private TextView main_classnotification_messagetime_tv;

	private View main_todaycurriculum_view;
	private ImageView main_todaycurriculum_headimage_iv;
	private TextView main_todaycurriculum_messagenum_tv;
	private TextView main_todaycurriculum_messagetype_tv;
	private TextView main_todaycurriculum_messagedetail_tv;
	private TextView main_todaycurriculum_messagetime_tv;

	// 信息审核
	private View main_infoauditing_view;
	private ImageView main_infoauditing_headimage_iv;
	private TextView main_infoauditing_messagenum_tv;
	private TextView main_infoauditing_messagetype_tv;
	private TextView main_infoauditing_messagedetail_tv;
	private TextView main_infoauditing_messagetime_tv;

	// 点击的view
	public View cur_select_view;

	/**
	 * Maps a contact account to its row in main_scroll_ll, so that a later update moves and
	 * refills the existing row instead of inflating a second one. Unlike the two maps taken from
	 * the application, this one is created fresh for each activity.
	 */
	private HashMap<String, View> recentlyContactorsViewMap;
	/**
	 * Maps a tile view id to the fid of the newest item already announced for that tile. It comes
	 * from the application, so it outlives this activity, and an item whose fid matches is never
	 * treated as new a second time.
	 */
	private HashMap<Integer, Integer> sendIdMap;
	/**
	 * Maps a contact account to the fid of the first letter last taken into the list.
	 * setUpdateContactorsParams compares incoming letters against it to tell new, changed and
	 * unchanged contacts apart.
	 */
	public HashMap<String, Integer> contactors_unread_letter_map;

	/**
	 * Badge counts last read from each list. The set*ViewParams methods refresh them, and
	 * onActivityResult zeroes one when its detail screen returns.
	 */
	int system_notify_num = 0;
	int school_notify_num = 0;
	int class_notify_num = 0;
	int teach_news_num = 0;
	int info_auditing_num = 0;
	/**
	 * Scratch reference that many methods reuse for the item currently being shown; its value
	 * carries no meaning between calls.
	 */
	NotifyBean notify;

	/**
	 * When true, uptateNotify passes fresh lists to updateService's setters directly instead of
	 * broadcasting an update message.
	 */
	boolean isInBackRunning = false;

	/**
	 * Created with new in init_content_params, separate from the service that startUpdateService
	 * starts. Only uptateNotify calls it, and only while isInBackRunning is true.
	 */
	UpdateService updateService = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Window.requestFeature must run before setContentView, which is why the title bar is
		// removed first.
		setContentView(R.layout.teacher_main_layout);

		// Order matters here. init_content_params fills m_application and the shared maps that
		// init_content_view reads, including m_application.role without a null check. The views
		// must also exist before listeners are attached to them.
		init_content_params();
		init_content_view();

		// This only queues the message. The handler runs the first network check on the main
		// looper after onCreate returns, when the warning bar already exists.
		handler.sendEmptyMessage(CHECK_NET_MSG);

		init_content_listener();

		// Tiles and contact rows are filled at once only when notifications are already cached in
		// memory or in the database. Otherwise the tiles keep the "暂无消息" placeholder until an
		// update message arrives.
		if (m_application.allNotify != null) {
			setViewParams();
		}

		startUpdateService();

	}

	private void init_content_listener() {
		// One click listener serves all six tiles, the retry button and the refresh icon, telling
		// them apart by view id. This is why init_content_view gives each tile a fixed id from
		// MyApplication.
		this.main_checknet_btn.setOnClickListener(mainBtnClickListener);
		this.main_systemnotification_view.setOnClickListener(mainBtnClickListener);
		this.main_schoolnotification_view.setOnClickListener(mainBtnClickListener);
		this.main_teachnews_view.setOnClickListener(mainBtnClickListener);
		this.main_classnotification_view.setOnClickListener(mainBtnClickListener);
		this.main_todaycurriculum_view.setOnClickListener(mainBtnClickListener);
		this.main_infoauditing_view.setOnClickListener(mainBtnClickListener);

		// The long-press listener covers only the six tiles; contact rows get their own listeners
		// in addRecentlyContactorsView.
		this.main_systemnotification_view.setOnLongClickListener(btnLongClickListener);
		this.main_schoolnotification_view.setOnLongClickListener(btnLongClickListener);
		this.main_teachnews_view.setOnLongClickListener(btnLongClickListener);
		this.main_classnotification_view.setOnLongClickListener(btnLongClickListener);
		this.main_todaycurriculum_view.setOnLongClickListener(btnLongClickListener);
		this.main_infoauditing_view.setOnLongClickListener(btnLongClickListener);
	}

	/**
	 * Fetches one notification type and stores the result in the shared allNotify. The numbers
	 * passed to setAllNotifyParams are 1 system, 2 school, 3 class, 5 teaching news, 7 today's
	 * curriculum and 8 info auditing. These differ from the notifyTypeIndex numbers the click
	 * listener uses. The method runs on the refresh worker thread and never touches views; redraws
	 * follow later through a broadcast or the update service.
	 */
	private void uptateNotify(int notifyType) {
		if (m_application == null || m_http_util == null) {
			return;
		}
		this.m_http_util.setAllNotifyParams(this.m_application.account, this.m_application.imei, notifyType);
		AllNotifyBean tmpAllNotify = this.m_http_util.getAllNotify();
		// Checked again after the fetch because the UI thread may have run destoryResource and
		// nulled m_application while the worker waited. A null result also ends the method here,
		// leaving the old lists in place.
		if (m_application == null || m_application.allNotify == null || tmpAllNotify == null) {
			return;
		}
		synchronized (m_application.allNotify) {
			// code and msg are copied even when the fetch failed, while the lists themselves are
			// replaced only when code is 0.
			m_application.allNotify.code = tmpAllNotify.code;
			m_application.allNotify.msg = tmpAllNotify.msg;
			if (m_application.allNotify != null && tmpAllNotify.code == 0) {
				switch (notifyType) {
				case 1:
					m_application.allNotify.systemNotifyList = tmpAllNotify.systemNotifyList;
					// In background mode the service setter takes over, and break skips the
					// broadcast below, so exactly one of the two paths runs for each type.
					if (isInBackRunning) {
						updateService.setSystemNotifyParams();
						break;
					}
					// Broadcasts the message id on the action that m_filter registers m_receiver
					// for. The handler has a matching case that redraws this tile.
					this.sendMsg(MyApplication.SERVICE_UPDATE_SYSTEM_NOTIFY_MSG, "com.welsatro.pocketschool.teacher.main");
					break;
				case 2:
					m_application.allNotify.schoolNotifyList = tmpAllNotify.schoolNotifyList;
					if (isInBackRunning) {
						updateService.setSchoolNotifyParams();
						break;
					}
					this.sendMsg(MyApplication.SERVICE_UPDATE_SCHOOL_NOTIFY_MSG, "com.welsatro.pocketschool.teacher.main");
					break;
				case 3:
					m_application.allNotify.classNotifyList = tmpAllNotify.classNotifyList;
					if (isInBackRunning) {
						updateService.setClassNotifyParams();
						break;
					}
					this.sendMsg(MyApplication.SERVICE_UPDATE_CLASS_NOTIFY_MSG, "com.welsatro.pocketschool.teacher.main");
					break;
				case 5:
					m_application.allNotify.teachNewsList = tmpAllNotify.teachNewsList;
					if (isInBackRunning) {
						updateService.setTeachNewsParams();
						break;
					}
					this.sendMsg(MyApplication.SERVICE_UPDATE_TEACH_NEWS_MSG, "com.welsatro.pocketschool.teacher.main");
					break;
				case 7:
					m_application.allNotify.todayCurriculum = tmpAllNotify.todayCurriculum;
					if (isInBackRunning) {
						updateService.setTodayCurriculumParams();
						break;
					}
					this.sendMsg(MyApplication.SERVICE_UPDATE_TODAY_CURRICULUM_MSG, "com.welsatro.pocketschool.teacher.main");
					break;
				case 8:
					m_application.allNotify.infoiAuditingList = tmpAllNotify.infoiAuditingList;
					if (isInBackRunning) {
						updateService.setInfoAuditingParams();
						break;
					}
					this.sendMsg(MyApplication.SERVICE_UPDATE_INFO_AUDITING_MSG, "com.welsatro.pocketschool.teacher.main");
					break;

				// Any other type number, such as 4 or 6, changes nothing beyond code and msg.
				default:
					break;
				}

			}
		}
	}

	/**
	 * Builds the header and the six tiles in code. Tiles are appended to main_scroll_ll in a fixed
	 * order: info auditing, system, school, teaching news, class, today's curriculum. Each starts
	 * with the placeholder text and is hidden at once if its hide flag in allNotify is set, so a
	 * tile deleted by long press stays hidden the next time the screen is created.
	 */
	private void init_content_view() {
		this.main_top_include = (RelativeLayout) this.findViewById(R.id.main_top_include);
		this.top_back_btn = (Button) this.main_top_include.findViewById(R.id.top_back_btn);
		this.top_name_tv = (TextView) this.main_top_include.findViewById(R.id.top_name_tv);
		this.top_right_btn = (Button) this.main_top_include.findViewById(R.id.top_right_btn);
		this.refresh_btn = (ImageView) this.main_top_include.findViewById(R.id.refresh_btn);
		// Of the header's controls, only the refresh icon is shown here; the back button and the
		// right button are hidden.
		this.refresh_btn.setVisibility(View.VISIBLE);
		this.refresh_btn.setOnClickListener(mainBtnClickListener);
		this.top_back_btn.setVisibility(View.GONE);
		this.top_name_tv.setText(this.getString(R.string.app_name) + "（教师）");
		this.top_right_btn.setVisibility(View.GONE);

		this.main_school_name_tv = (TextView) this.findViewById(R.id.main_school_name_tv);
		this.main_user_name_tv = (TextView) this.findViewById(R.id.main_user_name_tv);
		// School and teacher names come from the login result. If any link in that chain is null,
		// the two labels keep the layout's text.
		if (this.m_application != null && this.m_application.loginResult != null && this.m_application.loginResult.user != null) {
			this.main_school_name_tv.setText(this.m_application.loginResult.user.schoolName);
			this.main_user_name_tv.setText("教师：" + this.m_application.loginResult.user.name);
		}
		this.main_net_warning_rl = (RelativeLayout) this.findViewById(R.id.main_net_warning_rl);
		this.main_checknet_btn = (Button) this.findViewById(R.id.main_checknet_btn);

		// The warning bar starts hidden and isNetOk starts true; the queued CHECK_NET_MSG corrects
		// both.
		this.main_net_warning_rl.setVisibility(View.GONE);
		isNetOk = true;

		// 中间
		// 中间滚动的大布局
		this.main_scroll_ll = (LinearLayout) this.findViewById(R.id.main_scroll_ll);

		LayoutInflater inflater = LayoutInflater.from(this);
		this.main_infoauditing_view = inflater.inflate(R.layout.teacher_notification_item_layout, null);
		// The fixed id lets the shared click and long-click listeners, onCreateDialog and
		// sendIdMap all identify this tile.
		this.main_infoauditing_view.setId(MyApplication.INFOAUDITING_VIEW_ID);

		this.main_infoauditing_headimage_iv = (ImageView) this.main_infoauditing_view
				.findViewById(R.id.notification_item_headimage_iv);
		this.main_infoauditing_messagenum_tv = (TextView) this.main_infoauditing_view
				.findViewById(R.id.notification_item_messagenum_tv);
		this.main_infoauditing_messagetype_tv = (TextView) this.main_infoauditing_view
				.findViewById(R.id.notification_item_messagetype_tv);
		this.main_infoauditing_messagedetail_tv = (TextView) this.main_infoauditing_view
				.findViewById(R.id.notification_item_messagedetail_tv);
		this.main_infoauditing_messagetime_tv = (TextView) this.main_infoauditing_view
				.findViewById(R.id.notification_item_messagetime_tv);

		this.main_infoauditing_headimage_iv.setBackgroundResource(R.drawable.auditing_tag);
		this.main_infoauditing_messagetype_tv.setText(R.string.info_auditing);
		this.main_infoauditing_messagedetail_tv.setText("暂无消息");
		this.main_scroll_ll.addView(this.main_infoauditing_view);
		Log.d("wwq", "------eeeeeee-------" + m_application.role);

		// The auditing tile is hidden only when its flag is set and role is not 0; for role 0 it
		// stays visible. This matches the handler and setNotifyViewParams, which refresh this tile
		// only for role 0.
		if (m_application.allNotify != null && m_application.allNotify.isInfoiAuditingHide
				&& m_application.role != 0) {
			Log.d("wwq", "xxxxxxxxxxxxxxxx");
			this.main_infoauditing_view.setVisibility(View.GONE);
		}

		// 系统通知
		this.main_systemnotification_view = inflater.inflate(R.layout.teacher_notification_item_layout, null);

		this.main_systemnotification_view.setId(MyApplication.SYSTEMNOTIFICATION_VIEW_ID);

		this.main_systemnotification_headimage_iv = (ImageView) this.main_systemnotification_view
				.findViewById(R.id.notification_item_headimage_iv);
		this.main_systemnotification_messagenum_tv = (TextView) this.main_systemnotification_view
				.findViewById(R.id.notification_item_messagenum_tv);
		this.main_systemnotification_messagetype_tv = (TextView) this.main_systemnotification_view
				.findViewById(R.id.notification_item_messagetype_tv);
		this.main_systemnotification_messagedetail_tv = (TextView) this.main_systemnotification_view
				.findViewById(R.id.notification_item_messagedetail_tv);
		this.main_systemnotification_messagetime_tv = (TextView) this.main_systemnotification_view
				.findViewById(R.id.notification_item_messagetime_tv);

		this.main_systemnotification_headimage_iv.setBackgroundResource(R.drawable.systeml_notify_tag);
		this.main_systemnotification_messagetype_tv.setText(R.string.system_notify);

		this.main_systemnotification_messagedetail_tv.setText("暂无消息");
		this.main_scroll_ll.addView(this.main_systemnotification_view);
		if (m_application.allNotify != null && m_application.allNotify.isSystemHide) {
			this.main_systemnotification_view.setVisibility(View.GONE);
		}

		// 学校通知
		this.main_schoolnotification_view = inflater.inflate(R.layout.teacher_notification_item_layout, null);

		this.main_schoolnotification_view.setId(MyApplication.SCHOOLNOTIFICATION_VIEW_ID);

		this.main_schoolnotification_headimage_iv = (ImageView) this.main_schoolnotification_view
				.findViewById(R.id.notification_item_headimage_iv);
		this.main_schoolnotification_messagenum_tv = (TextView) this.main_schoolnotification_view
				.findViewById(R.id.notification_item_messagenum_tv);
		this.main_schoolnotification_messagetype_tv = (TextView) this.main_schoolnotification_view
				.findViewById(R.id.notification_item_messagetype_tv);
		this.main_schoolnotification_messagedetail_tv = (TextView) this.main_schoolnotification_view
				.findViewById(R.id.notification_item_messagedetail_tv);
		this.main_schoolnotification_messagetime_tv = (TextView) this.main_schoolnotification_view
				.findViewById(R.id.notification_item_messagetime_tv);

		this.main_schoolnotification_headimage_iv.setBackgroundResource(R.drawable.school_notify_tag);
		this.main_schoolnotification_messagetype_tv.setText(R.string.school_notify);
		this.main_schoolnotification_messagedetail_tv.setText("暂无消息");
		this.main_scroll_ll.addView(this.main_schoolnotification_view);

		if (m_application.allNotify != null && m_application.allNotify.isSchoolHide) {
			this.main_schoolnotification_view.setVisibility(View.GONE);
		}

		// 教学新闻
		this.main_teachnews_view = inflater.inflate(R.layout.teacher_notification_item_layout, null);

		this.main_teachnews_view.setId(MyApplication.TECHNEWS_VIEW_ID);

		this.main_teachnews_headimage_iv = (ImageView) this.main_teachnews_view
				.findViewById(R.id.notification_item_headimage_iv);
		this.main_teachnews_messagenum_tv = (TextView) this.main_teachnews_view
				.findViewById(R.id.notification_item_messagenum_tv);
		this.main_teachnews_messagetype_tv = (TextView) this.main_teachnews_view
				.findViewById(R.id.notification_item_messagetype_tv);
		this.main_teachnews_messagedetail_tv = (TextView) this.main_teachnews_view
				.findViewById(R.id.notification_item_messagedetail_tv);
		this.main_teachnews_messagetime_tv = (TextView) this.main_teachnews_view
				.findViewById(R.id.notification_item_messagetime_tv);

		this.main_teachnews_headimage_iv.setBackgroundResource(R.drawable.teach_news);
		this.main_teachnews_messagetype_tv.setText(R.string.teach_news);
		this.main_teachnews_messagedetail_tv.setText("暂无消息");
		this.main_scroll_ll.addView(this.main_teachnews_view);

		if (m_application.allNotify != null && m_application.allNotify.isTeachNewsHide) {
			this.main_teachnews_view.setVisibility(View.GONE);
		}

		// 班级公告
		this.main_classnotification_view = inflater.inflate(R.layout.teacher_notification_item_layout, null);

		this.main_classnotification_view.setId(MyApplication.CLASSNOTIFICATION_VIEW_ID);

		this.main_classnotification_headimage_iv = (ImageView) this.main_classnotification_view
				.findViewById(R.id.notification_item_headimage_iv);
		this.main_classnotification_messagenum_tv = (TextView) this.main_classnotification_view
				.findViewById(R.id.notification_item_messagenum_tv);
		this.main_classnotification_messagetype_tv = (TextView) this.main_classnotification_view
				.findViewById(R.id.notification_item_messagetype_tv);
		this.main_classnotification_messagedetail_tv = (TextView) this.main_classnotification_view
				.findViewById(R.id.notification_item_messagedetail_tv);
		this.main_classnotification_messagetime_tv = (TextView) this.main_classnotification_view
				.findViewById(R.id.notification_item_messagetime_tv);

		this.main_classnotification_headimage_iv.setBackgroundResource(R.drawable.class_notify_tag);
		this.main_classnotification_messagetype_tv.setText(R.string.class_notify);
		// The class and curriculum tiles start with their badge hidden. setClassViewParams shows
		// the class badge again when its count is above zero, while the curriculum badge is never
		// shown.
		this.main_classnotification_messagenum_tv.setVisibility(View.GONE);
		this.main_classnotification_messagedetail_tv.setText("暂无消息");
		this.main_scroll_ll.addView(this.main_classnotification_view);
		if (m_application.allNotify != null && m_application.allNotify.isClassHide) {
			this.main_classnotification_view.setVisibility(View.GONE);
		}

		// 今日课程
		this.main_todaycurriculum_view = inflater.inflate(R.layout.teacher_notification_item_layout, null);

		this.main_todaycurriculum_view.setId(MyApplication.TODAYCURRICULUM_VIEW_ID);

		this.main_todaycurriculum_headimage_iv = (ImageView) this.main_todaycurriculum_view
				.findViewById(R.id.notification_item_headimage_iv);
		this.main_todaycurriculum_messagenum_tv = (TextView) this.main_todaycurriculum_view
				.findViewById(R.id.notification_item_messagenum_tv);
		this.main_todaycurriculum_messagetype_tv = (TextView) this.main_todaycurriculum_view
				.findViewById(R.id.notification_item_messagetype_tv);
		this.main_todaycurriculum_messagedetail_tv = (TextView) this.main_todaycurriculum_view
				.findViewById(R.id.notification_item_messagedetail_tv);
		this.main_todaycurriculum_messagetime_tv = (TextView) this.main_todaycurriculum_view
				.findViewById(R.id.notification_item_messagetime_tv);

		this.main_todaycurriculum_headimage_iv.setBackgroundResource(R.drawable.todaycurriculum_tag);
		this.main_todaycurriculum_messagetype_tv.setText(R.string.today_curriculum);
		this.main_todaycurriculum_messagedetail_tv.setText("暂无消息");
		this.main_todaycurriculum_messagenum_tv.setVisibility(View.GONE);
		this.main_scroll_ll.addView(this.main_todaycurriculum_view);

		if (m_application.allNotify != null && m_application.allNotify.isTodayCurriculumHide) {
			this.main_todaycurriculum_view.setVisibility(View.GONE);
		}
	}

	/**
	 * Prepares the state that is not views: the application handles, the broadcast receiver and
	 * filter, the notification sound, the shared maps and allNotify. It must run before
	 * init_content_view, which relies on m_application and on the hide flags settled here.
	 */
	private void init_content_params() {
		this.updateService = new UpdateService();
		this.m_application = (MyApplication) this.getApplication();
		this.m_http_util = this.m_application.getM_traffic_http_util();

		// The receiver and filter are created once, registered in onStart and unregistered in
		// onDestroy.
		if (this.m_receiver == null) {
			this.m_receiver = new PocketSchoolTeacherReciver();
		}
		if (this.m_filter == null) {
			this.m_filter = new IntentFilter();
			this.m_filter.addAction("com.welsatro.pocketschool.teacher.main");
		}
		// A failure while setting up the sound is only logged, so the screen still opens. player
		// may then be non-null but unprepared, or null if the failure came before it was created.
		try {
			initRing();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "***********initRing************");
		}

		// Both of these maps come from the application and survive this activity.
		// recentlyContactorsViewMap holds views, so it is made fresh.
		this.sendIdMap = this.m_application.getSendIdMap();
		this.recentlyContactorsViewMap = new HashMap<String, View>();
		this.contactors_unread_letter_map = this.m_application.getContactors_unread_letter_map();
		// When nothing is cached in memory, the last saved notifications for this account are read
		// from the local database, and the helper is closed right after.
		if (this.m_application.allNotify == null) {
			PocketSchoolDBMainNotifactions mainitemdb = new PocketSchoolDBMainNotifactions(this);
			this.m_application.allNotify = mainitemdb.getAllNotify(this.m_application.account);
			mainitemdb.exit();
		}

		// 班级和今日课程
		if (this.m_application.role == 0 && this.m_application.allNotify != null) {
			// For role 0 the class and curriculum tiles are forced hidden here, before
			// init_content_view reads these flags.
			this.m_application.allNotify.isClassHide = true;
			this.m_application.allNotify.isTodayCurriculumHide = true;
		}

		if (this.m_application != null && this.m_application.loginResult != null && this.m_application.loginResult.user != null) {
			// A nonzero isAuditing on the logged-in user shows the auditing tile, and 0 hides it.
			// This runs on every creation, so it overrides any earlier long-press deletion of that
			// tile.
			if (this.m_application.loginResult.user.isAuditing != 0) {
				this.m_application.allNotify.isInfoiAuditingHide = false;
			} else {
				this.m_application.allNotify.isInfoiAuditingHide = true;
			}
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so every case runs on the UI
	 * thread and may touch views. CHECK_NET_MSG comes from onCreate; the MyApplication ids mostly
	 * redraw one tile or the contact rows.
	 */
	public Handler handler = new Handler() {
		int what = 0;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			what = msg.what;
			switch (what) {
			// Checks connectivity itself, shows or hides the warning bar, stores the result in the
			// application and reports it to the update service.
			case CHECK_NET_MSG:
				isNetOk = GeneralUtil.CheckNetwork(MainActivity.this);
				if (isNetOk) {
					main_net_warning_rl.setVisibility(View.GONE);
				} else {
					main_net_warning_rl.setVisibility(View.VISIBLE);
				}
				if (m_application != null) {
					m_application.isNetOk = isNetOk;
				}
				send2UpdateService(MyApplication.SERVICE_CHECK_NET_MSG);
				break;
			// Closes the screen: exit releases the views and the sound player before calling
			// finish.
			case MyApplication.SERVICE_OVER_REQUEST:
				exit();
				break;
			// Here the result is read from the application instead of being checked again, so only
			// the bar is updated and nothing is sent back.
			case MyApplication.SERVICE_CHECK_NET_MSG:
				isNetOk = m_application.isNetOk;
				if (isNetOk) {
					main_net_warning_rl.setVisibility(View.GONE);
				} else {
					main_net_warning_rl.setVisibility(View.VISIBLE);
				}
				break;
			// Passes the message on to the maintab action; this activity does nothing else with
			// it.
			case MyApplication.SERVICE_DIFFERENCE_LOGIN_MSG:
				sendMsg("com.welsatro.pocketschool.teacher.maintab", MyApplication.SERVICE_DIFFERENCE_LOGIN_MSG);
				break;
			case MyApplication.SERVICE_UPDATE_RECENTLY_CONTACTORS_MSG:
				setUpdateContactorsParams();
				break;
			case MyApplication.SERVICE_UPDATE_SYSTEM_NOTIFY_MSG:
				setSystemViewParams();
				break;
			case MyApplication.SERVICE_UPDATE_SCHOOL_NOTIFY_MSG:
				setSchoolViewParams();
				break;
			case MyApplication.SERVICE_UPDATE_TEACH_NEWS_MSG:
				setTeachNewsViewParams();
				break;
			case MyApplication.SERVICE_UPDATE_CLASS_NOTIFY_MSG:
				setClassViewParams();
				break;
			case MyApplication.SERVICE_UPDATE_TODAY_CURRICULUM_MSG:
				setTodayCurriculumViewParams();
				break;
			// Auditing updates are redrawn only for role 0; for other roles the tile keeps its
			// current text.
			case MyApplication.SERVICE_UPDATE_INFO_AUDITING_MSG:
				if (m_application.role == 0) {
					setInfoAuditingViewParams();
				}
				break;
			// Puts the contact currently held in m_application.curContactor back at the top; see
			// talkBack2HomeContactorsSet.
			case MyApplication.SERVICE_TALK_BACK2_HOME_MSG:
				talkBack2HomeContactorsSet();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Draws everything from the cached data: all tiles first, then one row per recent contact.
	 */
	private void setViewParams() {
		setNotifyViewParams();
		setContactorsParams();
	}

	View.OnClickListener mainBtnClickListener = new View.OnClickListener() {
		// This Intent and notifytype live as long as the listener, so both keep their values
		// between clicks. Extras added by one click are still on the Intent for the next one, and
		// notifytype is only meaningful right after a tile case sets it.
		Intent intent = new Intent();
		int notifytype = -1;

		public void onClick(View v) {
			switch (v.getId()) {

			// Tile ids map to the notifyTypeIndex that NotificationsActivity receives: 1 system, 2
			// school, 3 teaching news, 4 class, 5 info auditing. onActivityResult's cases use the
			// same numbers.
			case MyApplication.SYSTEMNOTIFICATION_VIEW_ID:
				notifytype = 1;
				break;
			case MyApplication.SCHOOLNOTIFICATION_VIEW_ID:
				notifytype = 2;
				break;
			case MyApplication.TECHNEWS_VIEW_ID:
				notifytype = 3;
				break;
			case MyApplication.CLASSNOTIFICATION_VIEW_ID:
				notifytype = 4;
				break;
			// The curriculum tile opens a different screen and expects no result, so it returns
			// before the network check below.
			case MyApplication.TODAYCURRICULUM_VIEW_ID:
				intent.setClass(MainActivity.this, GuanZhuActivity.class);
				intent.putExtra("type", 1);
				MainActivity.this.startActivity(intent);
				return;
			case MyApplication.INFOAUDITING_VIEW_ID:
				notifytype = 5;
				break;
			// The retry button checks the network again. On success it hides the bar; on failure
			// it only shows a toast. Either way, setNetWorkState then syncs the bar, the
			// application flag and the update service.
			case R.id.main_checknet_btn:
				isNetOk = GeneralUtil.CheckNetwork(MainActivity.this);
				if (isNetOk) {
					main_net_warning_rl.setVisibility(View.GONE);
				} else {
					show_message("网络不可用！");
				}
				setNetWorkState();
				return;
			case R.id.refresh_btn:
				// The fetches run on a new thread so the UI thread does not wait on each
				// uptateNotify result. They run one after another, and each redraw comes later
				// through its own message.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Role 0 skips types 3 and 7, the class and curriculum lists, whose tiles
						// init_content_params hides for that role.
						if (m_application.role == 0) {
							uptateNotify(1);
							uptateNotify(2);
							uptateNotify(5);
							uptateNotify(8);
						} else {
							uptateNotify(1);
							uptateNotify(2);
							uptateNotify(3);
							uptateNotify(5);
							uptateNotify(7);
							uptateNotify(8);
						}
					}
				}).start();
				return;
			}

			// Opening a list screen needs the network. Without it a toast is shown instead, and
			// the bar is synced in both cases.
			if (notifytype > 0) {
				isNetOk = GeneralUtil.CheckNetwork(MainActivity.this);
				if (isNetOk) {
					intent.setClass(MainActivity.this, NotificationsActivity.class);
					intent.putExtra("notifyTypeIndex", notifytype);
					// Started for a result so that onActivityResult can clear the badge and take
					// over the newest item when the screen returns.
					startActivityForResult(intent, REQUEST_NOTIFICATIONSACTIVITY_CODE);
				} else {
					show_message("检查网络！");
				}
				setNetWorkState();
			}
		}
	};

	/**
	 * A long press on a tile only chooses the dialog title and the target view; the deletion
	 * itself happens in the dialog's positive button.
	 */
	View.OnLongClickListener btnLongClickListener = new View.OnLongClickListener() {

		public boolean onLongClick(View arg0) {
			switch (arg0.getId()) {
			case MyApplication.SYSTEMNOTIFICATION_VIEW_ID:
				msg = "是否删除系统通知？";
				cur_select_view = main_systemnotification_view;
				break;
			case MyApplication.SCHOOLNOTIFICATION_VIEW_ID:
				msg = "是否删除学校通知？";
				cur_select_view = main_schoolnotification_view;
				break;
			case MyApplication.TECHNEWS_VIEW_ID:
				msg = "是否删除教学新闻？";
				cur_select_view = main_teachnews_view;
				break;
			case MyApplication.CLASSNOTIFICATION_VIEW_ID:
				msg = "是否删除班级公告？";
				cur_select_view = main_classnotification_view;
				break;
			case MyApplication.TODAYCURRICULUM_VIEW_ID:
				msg = "是否删除今日课程？";
				cur_select_view = main_todaycurriculum_view;
				break;
			case MyApplication.INFOAUDITING_VIEW_ID:
				msg = "是否删除信息审核？";
				cur_select_view = main_infoauditing_view;
				break;

			}
			// removeDialog first discards any cached dialog, so showDialog calls onCreateDialog
			// again with the msg just set.
			removeDialog(DELETE_NOTIFACTION_DIALOG);
			showDialog(DELETE_NOTIFACTION_DIALOG);
			// Returning true consumes the long press, so the tile's click listener does not fire
			// as well.
			return true;
		}
	};

	/**
	 * Broadcast carrying only the message id. The other overload, with its parameters swapped,
	 * also names this activity's action as receiver_action.
	 */
	private void sendMsg(int what, String action) {
		Intent intent = new Intent(action);
		Bundle bundle = new Bundle();
		bundle.putInt("what", what);
		intent.putExtras(bundle);
		this.sendBroadcast(intent);
	}

	/**
	 * Redraws the system tile from allNotify.systemNotifyList while holding that list's lock. The
	 * badge shows count. The detail line shows the first item's title, else its content, else the
	 * placeholder, and the time line shows its send time. If that item is unread, counted and has
	 * an fid not yet in sendIdMap, the tile is un-hidden and its hide flag cleared, so a deleted
	 * tile comes back when something new arrives.
	 */
	private void setSystemViewParams() {
		if (m_application != null && m_application.allNotify != null && m_application.allNotify.systemNotifyList != null) {
			synchronized (m_application.allNotify.systemNotifyList) {
				system_notify_num = m_application.allNotify.systemNotifyList.count;

				// The badge is only shown here. Hiding it for a zero count happens at the end of
				// the method, after the lock is released.
				if (system_notify_num > 0) {
					if (main_systemnotification_messagenum_tv.getVisibility() != View.VISIBLE) {
						main_systemnotification_messagenum_tv.setVisibility(View.VISIBLE);
					}
					main_systemnotification_messagenum_tv.setText("" + system_notify_num);
				}

				if (m_application.allNotify.systemNotifyList.infoList != null && m_application.allNotify.systemNotifyList.infoList.size() > 0) {
					if (m_application.allNotify.systemNotifyList.infoList.getFirst().title != null
							&& m_application.allNotify.systemNotifyList.infoList.getFirst().title.length() > 0) {

						main_systemnotification_messagedetail_tv.setText(m_application.allNotify.systemNotifyList.infoList.getFirst().title);
					} else if (m_application.allNotify.systemNotifyList.infoList.getFirst().content != null
							&& m_application.allNotify.systemNotifyList.infoList.getFirst().content.length() > 0) {
						main_systemnotification_messagedetail_tv.setText(m_application.allNotify.systemNotifyList.infoList.getFirst().content);
					} else {
						main_systemnotification_messagedetail_tv.setText("暂无消息");
					}

					// A missing or empty time leaves the previous time text in place. Every space
					// becomes a line break, so "A B" shows as A above B.
					if (m_application.allNotify.systemNotifyList.infoList.getFirst().sendTime != null
							&& m_application.allNotify.systemNotifyList.infoList.getFirst().sendTime.length() > 0) {
						main_systemnotification_messagetime_tv.setText(m_application.allNotify.systemNotifyList.infoList.getFirst().sendTime.replace(
								" ", "\n"));
					}
					if (system_notify_num > 0) {
						notify = m_application.allNotify.systemNotifyList.infoList.getFirst();
						if (notify != null) {
							// Only status 0 can make the item count as new; any other status
							// leaves the tile's visibility alone.
							if (notify.status == 0) {
								boolean is_show_is_new = false;
								// Example: sendIdMap holds 41 for this tile and the first item has
								// fid 42, so 42 is stored and the tile is shown. The next redraw
								// sees 42 and does nothing more.
								if (sendIdMap.get(MyApplication.SYSTEMNOTIFICATION_VIEW_ID) == null
										|| sendIdMap.get(MyApplication.SYSTEMNOTIFICATION_VIEW_ID).intValue() != notify.fid) {
									sendIdMap.put(MyApplication.SYSTEMNOTIFICATION_VIEW_ID, notify.fid);
									is_show_is_new = true;
								}
								if (is_show_is_new) {
									if (main_systemnotification_view.getVisibility() != View.VISIBLE) {
										main_systemnotification_view.setVisibility(View.VISIBLE);
									}
									if (m_application.allNotify.isSystemHide) {
										m_application.allNotify.isSystemHide = false;
									}
								}
							}
						}
					}
				} else {
					main_systemnotification_messagedetail_tv.setText("暂无消息");
				}
			}
		}

		// This runs even when the list was missing. In that case system_notify_num still holds its
		// previous value, so the badge is hidden only if that value is below 1.
		if (main_systemnotification_messagenum_tv != null) {
			if (system_notify_num < 1) {
				main_systemnotification_messagenum_tv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Same steps as setSystemViewParams, applied to the school list, except that a new unread item
	 * also plays the notification sound when sound is on and the player exists.
	 */
	private void setSchoolViewParams() {
		if (m_application != null && m_application.allNotify != null && m_application.allNotify.schoolNotifyList != null) {
			synchronized (m_application.allNotify.schoolNotifyList) {
				school_notify_num = m_application.allNotify.schoolNotifyList.count;

				if (school_notify_num > 0) {
					if (main_schoolnotification_messagenum_tv.getVisibility() != View.VISIBLE) {
						main_schoolnotification_messagenum_tv.setVisibility(View.VISIBLE);
					}
					main_schoolnotification_messagenum_tv.setText("" + school_notify_num);
				}

				if (m_application.allNotify.schoolNotifyList.infoList != null && m_application.allNotify.schoolNotifyList.infoList.size() > 0) {
					if (m_application.allNotify.schoolNotifyList.infoList.getFirst().title != null
							&& m_application.allNotify.schoolNotifyList.infoList.getFirst().title.length() > 0) {
						main_schoolnotification_messagedetail_tv.setText(m_application.allNotify.schoolNotifyList.infoList.getFirst().title);
					} else if (m_application.allNotify.schoolNotifyList.infoList.getFirst().content != null
							&& m_application.allNotify.schoolNotifyList.infoList.getFirst().content.length() > 0) {
						main_schoolnotification_messagedetail_tv.setText(m_application.allNotify.schoolNotifyList.infoList.getFirst().content);
					} else {
						main_schoolnotification_messagedetail_tv.setText("暂无消息");
					}

					if (m_application.allNotify.schoolNotifyList.infoList.getFirst().sendTime != null
							&& m_application.allNotify.schoolNotifyList.infoList.getFirst().sendTime.length() > 0) {
						main_schoolnotification_messagetime_tv.setText(m_application.allNotify.schoolNotifyList.infoList.getFirst().sendTime.replace(
								" ", "\n"));
					}
					if (school_notify_num > 0) {
						notify = m_application.allNotify.schoolNotifyList.infoList.getFirst();
						if (notify != null) {
							if (notify.status == 0) {
								boolean is_show_is_new = false;
								if (sendIdMap.get(MyApplication.SCHOOLNOTIFICATION_VIEW_ID) == null
										|| sendIdMap.get(MyApplication.SCHOOLNOTIFICATION_VIEW_ID).intValue() != notify.fid) {
									sendIdMap.put(MyApplication.SCHOOLNOTIFICATION_VIEW_ID, notify.fid);
									is_show_is_new = true;
								}
								if (is_show_is_new) {
									if (m_application.isOpenSound && player != null) {
										Log.d("wwq", "3333333333");
										player.start();
									}
									if (main_schoolnotification_view.getVisibility() != View.VISIBLE) {
										main_schoolnotification_view.setVisibility(View.VISIBLE);
									}
									if (m_application.allNotify.isSchoolHide) {
										m_application.allNotify.isSchoolHide = false;
									}
								}
							}
						}
					}
				} else {
					main_schoolnotification_messagedetail_tv.setText("暂无消息");
				}
			}
		}

		if (main_schoolnotification_messagenum_tv != null) {
			if (school_notify_num < 1) {
				main_schoolnotification_messagenum_tv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Same steps as setSystemViewParams, applied to teaching news, with no sound.
	 */
	private void setTeachNewsViewParams() {
		if (m_application != null && m_application.allNotify != null && m_application.allNotify.teachNewsList != null) {
			synchronized (m_application.allNotify.teachNewsList) {
				teach_news_num = m_application.allNotify.teachNewsList.count;

				if (teach_news_num > 0) {
					if (main_teachnews_messagenum_tv.getVisibility() != View.VISIBLE) {
						main_teachnews_messagenum_tv.setVisibility(View.VISIBLE);
					}
					main_teachnews_messagenum_tv.setText("" + teach_news_num);
				}

				if (m_application.allNotify.teachNewsList.infoList != null && m_application.allNotify.teachNewsList.infoList.size() > 0) {
					if (m_application.allNotify.teachNewsList.infoList.getFirst().title != null
							&& m_application.allNotify.teachNewsList.infoList.getFirst().title.length() > 0) {
						main_teachnews_messagedetail_tv.setText(m_application.allNotify.teachNewsList.infoList.getFirst().title);
					} else if (m_application.allNotify.teachNewsList.infoList.getFirst().content != null
							&& m_application.allNotify.teachNewsList.infoList.getFirst().content.length() > 0) {
						main_teachnews_messagedetail_tv.setText(m_application.allNotify.teachNewsList.infoList.getFirst().content);
					} else {
						main_teachnews_messagedetail_tv.setText("暂无消息");
					}

					if (m_application.allNotify.teachNewsList.infoList.getFirst().sendTime != null
							&& m_application.allNotify.teachNewsList.infoList.getFirst().sendTime.length() > 0) {
						main_teachnews_messagetime_tv.setText(m_application.allNotify.teachNewsList.infoList.getFirst().sendTime.replace(" ", "\n"));
					}
					if (teach_news_num > 0) {
						notify = m_application.allNotify.teachNewsList.infoList.getFirst();
						if (notify != null) {
							if (notify.status == 0) {
								boolean is_show_is_new = false;
								if (sendIdMap.get(MyApplication.TECHNEWS_VIEW_ID) == null
										|| sendIdMap.get(MyApplication.TECHNEWS_VIEW_ID).intValue() != notify.fid) {
									sendIdMap.put(MyApplication.TECHNEWS_VIEW_ID, notify.fid);
									is_show_is_new = true;
								}
								if (is_show_is_new) {
									if (main_teachnews_view.getVisibility() != View.VISIBLE) {
										main_teachnews_view.setVisibility(View.VISIBLE);
									}
									if (m_application.allNotify.isTeachNewsHide) {
										m_application.allNotify.isTeachNewsHide = false;
									}
								}
							}
						}
					}
				} else {
					main_teachnews_messagedetail_tv.setText("暂无消息");
				}
			}
		}

		if (main_teachnews_messagenum_tv != null) {
			if (teach_news_num < 1) {
				main_teachnews_messagenum_tv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Same steps as setSchoolViewParams, applied to the class list, sound included.
	 */
	private void setClassViewParams() {
		if (m_application != null && m_application.allNotify != null && m_application.allNotify.classNotifyList != null) {
			synchronized (m_application.allNotify.classNotifyList) {
				class_notify_num = m_application.allNotify.classNotifyList.count;

				if (class_notify_num > 0) {
					if (main_classnotification_messagenum_tv.getVisibility() != View.VISIBLE) {
						main_classnotification_messagenum_tv.setVisibility(View.VISIBLE);
					}
					main_classnotification_messagenum_tv.setText("" + class_notify_num);
				}

				if (m_application.allNotify.classNotifyList.infoList != null && m_application.allNotify.classNotifyList.infoList.size() > 0) {
					if (m_application.allNotify.classNotifyList.infoList.getFirst().title != null
							&& m_application.allNotify.classNotifyList.infoList.getFirst().title.length() > 0) {
						main_classnotification_messagedetail_tv.setText(m_application.allNotify.classNotifyList.infoList.getFirst().title);
					} else if (m_application.allNotify.classNotifyList.infoList.getFirst().content != null
							&& m_application.allNotify.classNotifyList.infoList.getFirst().content.length() > 0) {
						main_classnotification_messagedetail_tv.setText(m_application.allNotify.classNotifyList.infoList.getFirst().content);
					} else {
						main_classnotification_messagedetail_tv.setText("暂无消息");
					}

					if (m_application.allNotify.classNotifyList.infoList.getFirst().sendTime != null
							&& m_application.allNotify.classNotifyList.infoList.getFirst().sendTime.length() > 0) {
						main_classnotification_messagetime_tv.setText(m_application.allNotify.classNotifyList.infoList.getFirst().sendTime.replace(" ",
								"\n"));
					}
					if (class_notify_num > 0) {
						notify = m_application.allNotify.classNotifyList.infoList.getFirst();
						if (notify != null) {
							if (notify.status == 0) {
								boolean is_show_is_new = false;
								if (sendIdMap.get(MyApplication.CLASSNOTIFICATION_VIEW_ID) == null
										|| sendIdMap.get(MyApplication.CLASSNOTIFICATION_VIEW_ID).intValue() != notify.fid) {
									sendIdMap.put(MyApplication.CLASSNOTIFICATION_VIEW_ID, notify.fid);
									is_show_is_new = true;
								}
								if (is_show_is_new) {
									if (m_application.isOpenSound && player != null) {
										Log.d("wwq", "0000000000000");
										player.start();
									}
									if (main_classnotification_view.getVisibility() != View.VISIBLE) {
										main_classnotification_view.setVisibility(View.VISIBLE);
									}
									if (m_application.allNotify.isClassHide) {
										m_application.allNotify.isClassHide = false;
									}
								}
							}
						}
					}
				} else {
					main_classnotification_messagedetail_tv.setText("暂无消息");
				}
			}
		}

		if (main_classnotification_messagenum_tv != null) {
			if (class_notify_num < 1) {
				main_classnotification_messagenum_tv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Today's curriculum has no count or unread check. Whenever it exists the tile is made
	 * visible, even after a long-press delete, and its title (or empty text) and its time are
	 * shown.
	 */
	private void setTodayCurriculumViewParams() {
		if (m_application != null && m_application.allNotify != null && m_application.allNotify.todayCurriculum != null) {
			synchronized (m_application.allNotify.todayCurriculum) {
				if (main_todaycurriculum_view.getVisibility() != View.VISIBLE) {
					main_todaycurriculum_view.setVisibility(View.VISIBLE);
				}
				if (m_application.allNotify.todayCurriculum.title != null) {
					main_todaycurriculum_messagedetail_tv.setText(m_application.allNotify.todayCurriculum.title);
				} else {
					main_todaycurriculum_messagedetail_tv.setText("");
				}
				if (m_application.allNotify.todayCurriculum.sendTime != null && m_application.allNotify.todayCurriculum.sendTime.length() > 0) {
					main_todaycurriculum_messagetime_tv.setText(m_application.allNotify.todayCurriculum.sendTime.replace(" ", "\n"));
				}
			}
		}
	}

	/**
	 * Same steps as setSchoolViewParams, applied to the auditing list; callers run it only for
	 * role 0.
	 */
	private void setInfoAuditingViewParams() {
		if (m_application != null && m_application.allNotify != null && m_application.allNotify.infoiAuditingList != null) {
			synchronized (m_application.allNotify.infoiAuditingList) {
				info_auditing_num = m_application.allNotify.infoiAuditingList.count;

				if (info_auditing_num > 0) {
					if (main_infoauditing_messagenum_tv.getVisibility() != View.VISIBLE) {
						main_infoauditing_messagenum_tv.setVisibility(View.VISIBLE);
					}
					main_infoauditing_messagenum_tv.setText("" + info_auditing_num);
				}

				if (m_application.allNotify.infoiAuditingList.infoList != null && m_application.allNotify.infoiAuditingList.infoList.size() > 0) {
					if (m_application.allNotify.infoiAuditingList.infoList.getFirst().title != null
							&& m_application.allNotify.infoiAuditingList.infoList.getFirst().title.length() > 0) {
						main_infoauditing_messagedetail_tv.setText(m_application.allNotify.infoiAuditingList.infoList.getFirst().title);
					} else if (m_application.allNotify.infoiAuditingList.infoList.getFirst().content != null
							&& m_application.allNotify.infoiAuditingList.infoList.getFirst().content.length() > 0) {
						main_infoauditing_messagedetail_tv.setText(m_application.allNotify.infoiAuditingList.infoList.getFirst().content);
					} else {
						main_infoauditing_messagedetail_tv.setText("暂无消息");
					}

					if (m_application.allNotify.infoiAuditingList.infoList.getFirst().sendTime != null
							&& m_application.allNotify.infoiAuditingList.infoList.getFirst().sendTime.length() > 0) {
						main_infoauditing_messagetime_tv.setText(m_application.allNotify.infoiAuditingList.infoList.getFirst().sendTime.replace(" ",
								"\n"));
					}
					if (info_auditing_num > 0) {
						notify = m_application.allNotify.infoiAuditingList.infoList.getFirst();
						if (notify != null) {
							if (notify.status == 0) {
								boolean is_show_is_new = false;
								if (sendIdMap.get(MyApplication.INFOAUDITING_VIEW_ID) == null
										|| sendIdMap.get(MyApplication.INFOAUDITING_VIEW_ID).intValue() != notify.fid) {
									sendIdMap.put(MyApplication.INFOAUDITING_VIEW_ID, notify.fid);
									is_show_is_new = true;
								}
								if (is_show_is_new) {
									if (m_application.isOpenSound && player != null) {
										Log.d("wwq", "222222222222");
										player.start();
									}
									if (main_infoauditing_view.getVisibility() != View.VISIBLE) {
										main_infoauditing_view.setVisibility(View.VISIBLE);
									}
									if (m_application.allNotify.isInfoiAuditingHide) {
										m_application.allNotify.isInfoiAuditingHide = false;
									}
								}
							}
						}
					}
				} else {
					main_infoauditing_messagedetail_tv.setText("暂无消息");
				}
			}
		}

		if (main_infoauditing_messagenum_tv != null) {
			if (info_auditing_num < 1) {
				main_infoauditing_messagenum_tv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each tile method reads only its own list, so their order here does not affect the result.
	 * The auditing tile is refreshed only for role 0.
	 */
	private void setNotifyViewParams() {
		setSystemViewParams();
		setSchoolViewParams();
		setTeachNewsViewParams();
		setClassViewParams();
		setTodayCurriculumViewParams();
		if (this.m_application.role == 0) {
			setInfoAuditingViewParams();
		}
	}

	/**
	 * Builds one row for each contact in recentlyConTactors.letterList, and returns at once when
	 * the list is missing or empty. Every row goes in at the same index, so later entries end up
	 * above earlier ones: for [A, B, C] the rows read C, B, A.
	 */
	public void setContactorsParams() {
		if (m_application == null || m_application.recentlyConTactors == null || m_application.recentlyConTactors.letterList == null
				|| m_application.recentlyConTactors.letterList.size() <= 0) {
			return;
		}
		synchronized (m_application.recentlyConTactors) {

			boolean isAdd2contactors_unread_letter_map = false;
			// The unread map is seeded only if it was empty on entry. Because it lives in the
			// application, a second activity instance keeps the fids recorded earlier instead of
			// resetting them to the current ones.
			if (contactors_unread_letter_map.size() == 0) {
				isAdd2contactors_unread_letter_map = true;
			}
			for (ContactorBean i : m_application.recentlyConTactors.letterList) {
				if (m_application == null) {
					return;
				}

				if (i.listterList != null && i.listterList.size() > 0) {
					// A contact's row shows its first letter; a contact with no letters gets a row
					// with only the name and badge.
					notify = i.listterList.getFirst();
					if (isAdd2contactors_unread_letter_map) {
						contactors_unread_letter_map.put(i.account, notify.fid);
					}
				} else {
					notify = null;
				}
				addRecentlyContactorsView(i, notify);
			}
		}
	}

	/**
	 * Merges the latest contacts in tmpRecentlyContactors into recentlyConTactors, considering
	 * only contacts with at least one letter. An account missing from the unread map is appended
	 * and drawn. A known account whose first-letter fid changed replaces its old entry, and its
	 * row moves to the top. An unchanged fid is skipped. Example: the map holds A→10; an incoming
	 * A whose first fid is 12 is redrawn and recorded as 12, while one with 10 is ignored. New and
	 * changed contacts also play the sound when it is on.
	 */
	public void setUpdateContactorsParams() {
		if (m_application == null || m_application.recentlyConTactors == null || m_application.tmpRecentlyContactors == null
				|| m_application.tmpRecentlyContactors.letterList == null) {
			return;
		}
		synchronized (m_application.recentlyConTactors) {
			if (m_application.recentlyConTactors == null) {
				return;
			}
			for (ContactorBean k : m_application.tmpRecentlyContactors.letterList) {
				if (k.listterList != null && k.listterList.size() > 0) {

					if (m_application == null) {
						return;
					}
					notify = k.listterList.getFirst();
					if (notify != null) {
						if (contactors_unread_letter_map.get(k.account) == null) {
							m_application.recentlyConTactors.letterList.add(k);
							contactors_unread_letter_map.put(k.account, notify.fid);

							addRecentlyContactorsView(k, notify);

							if (m_application.isOpenSound && player != null) {
								Log.d("wwq", "4444444444");
								player.start();
							}
						} else {
							if (contactors_unread_letter_map.get(k.account) != notify.fid) {
								for (ContactorBean j : m_application.recentlyConTactors.letterList) {
									if (k.account.equals(j.account)) {
										// The entry is removed and the loop is left at once with
										// break, so the for-each iterator is never advanced after
										// the list changed. k is appended, so the newest contact
										// sits at the end of the list, matching the top row.
										m_application.recentlyConTactors.letterList.remove(j);
										m_application.recentlyConTactors.letterList.add(k);
										contactors_unread_letter_map.put(j.account, notify.fid);

										addRecentlyContactorsView(k, notify);

										if (m_application.isOpenSound && player != null) {
											player.start();
										}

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

	/**
	 * Creates or reuses the row for con.account and fills it in. A new row is inflated and
	 * registered in recentlyContactorsViewMap. An existing row is taken out and put back, which
	 * moves it to the top of the contact rows. A non-null notify supplies the time and detail
	 * text; with null those lines keep what they showed before.
	 */
	public void addRecentlyContactorsView(ContactorBean con, NotifyBean notify) {

		// Rows always go in at this index rather than at the end, so the contact touched last
		// shows first. init_content_view appends six tiles, so when the layout has no other
		// children, index 6 is the slot right below them.
		int indexId = 6;
		View contactor_view = recentlyContactorsViewMap.get(con.account);
		if (contactor_view == null) {
			contactor_view = LayoutInflater.from(this).inflate(R.layout.teacher_notification_item_layout, null);
			if (this.main_scroll_ll != null) {
				this.main_scroll_ll.addView(contactor_view, indexId);
			}
			recentlyContactorsViewMap.put(con.account, contactor_view);
		} else {
			if (this.main_scroll_ll != null) {
				this.main_scroll_ll.removeView(contactor_view);
				this.main_scroll_ll.addView(contactor_view, indexId);
			}
		}
		ImageView main_contactor_headimage_iv = (ImageView) contactor_view.findViewById(R.id.notification_item_headimage_iv);
		TextView main_contactor_messagenum_tv = (TextView) contactor_view.findViewById(R.id.notification_item_messagenum_tv);
		TextView main_contactor_messagetype_tv = (TextView) contactor_view.findViewById(R.id.notification_item_messagetype_tv);
		TextView main_contactor_messagedetail_tv = (TextView) contactor_view.findViewById(R.id.notification_item_messagedetail_tv);
		TextView main_contactor_messagetime_tv = (TextView) contactor_view.findViewById(R.id.notification_item_messagetime_tv);
		// sex 0 picks the female icon; every other value picks the male one.
		if (con.sex == 0) {
			main_contactor_headimage_iv.setBackgroundResource(R.drawable.female_online);
		} else {
			main_contactor_headimage_iv.setBackgroundResource(R.drawable.male_online);
		}
		// The head image carries the account for the delete dialog, while the row itself carries
		// the whole ContactorBean for the click and long-click handlers.
		main_contactor_headimage_iv.setTag(con.account);
		main_contactor_messagetype_tv.setText(con.senderName);

		// A count of 0 or less hides the badge.
		if (con.count > 0) {
			if (main_contactor_messagenum_tv.getVisibility() != View.VISIBLE) {
				main_contactor_messagenum_tv.setVisibility(View.VISIBLE);
			}
			main_contactor_messagenum_tv.setText(con.count + "");
		} else {
			main_contactor_messagenum_tv.setVisibility(View.GONE);
		}

		if (notify != null) {
			if (notify.sendTime != null && notify.sendTime.length() > 0) {
				main_contactor_messagetime_tv.setText(notify.sendTime.replace(" ", "\n"));
			}
			// Messages sent by the user get a "我：" prefix unless the text already contains one, so
			// a prefixed text stored back later is not prefixed twice. Example: content "好的" from
			// myName shows as "我：好的", and drawing "我：好的" again leaves it unchanged.
			if (m_application.myName != null && notify.fromUser != null && notify.fromUser.equals(m_application.myName)
					&& notify.content != null && notify.content.length() > 0 && notify.content.indexOf("我：") < 0) {
				main_contactor_messagedetail_tv.setText("我：" + notify.content);
			} else {
				main_contactor_messagedetail_tv.setText(notify.content);
			}
		}

		contactor_view.setTag(con);
		// Listeners are set on every call. Setting them again replaces the old ones, so a reused
		// row holds only one of each.
		contactor_view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cur_select_view = v;
				// The tapped row's bean becomes the shared curContactor, which the talk screen and
				// onActivityResult both read. cur_select_view remembers which row to update on
				// return.
				m_application.curContactor = (ContactorBean) v.getTag();
				Intent intent = new Intent(MainActivity.this, ClassTeacherTalkActivity.class);
				intent.putExtra("talkTypeIndex", 2);
				startActivityForResult(intent, REQUEST_CONTACT_ACTIVITY_CODE);
			}
		});

		// A long press picks the row and builds the title. The delete dialog's handler reads
		// cur_select_view when clicked, so it acts on this row.
		contactor_view.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {

				cur_select_view = v;
				ContactorBean con = (ContactorBean) v.getTag();
				msg = "是否删除联系人：" + con.senderName + "?";

				removeDialog(DELETE_RECENTLYCONTACTORS_DIALOG);
				showDialog(DELETE_RECENTLYCONTACTORS_DIALOG);
				return true;
			}
		});

	}

	/**
	 * Moves curContactor to the end of the contact list and its row to the top, replacing any
	 * entry with the same account. It also records the contact's first-letter fid in the unread
	 * map, so the next merge in setUpdateContactorsParams does not treat that letter as new.
	 */
	private void talkBack2HomeContactorsSet() {
		if (m_application != null && m_application.curContactor != null) {
			// Removing and then breaking at once keeps the for-each iterator from being advanced
			// after the list changed.
			for (ContactorBean j : m_application.recentlyConTactors.letterList) {
				if (m_application.curContactor.account.equals(j.account)) {
					m_application.recentlyConTactors.letterList.remove(j);
					break;
				}
			}
			m_application.recentlyConTactors.letterList.add(m_application.curContactor);
			if (m_application.curContactor.listterList != null && m_application.curContactor.listterList.size() > 0) {
				notify = m_application.curContactor.listterList.getFirst();
				contactors_unread_letter_map.put(m_application.curContactor.account, notify.fid);
			} else {
				notify = null;
			}

			addRecentlyContactorsView(m_application.curContactor, notify);
		}
	}

	/**
	 * Removes all child views and nulls the view fields, listeners and maps. exit calls it right
	 * before finish.
	 */
	public void destoryResource() {
		if (this.main_scroll_ll != null) {
			this.main_scroll_ll.removeAllViews();
			this.main_scroll_ll = null;
		}

		this.main_top_include = null;
		this.top_back_btn = null;
		this.top_name_tv = null;
		this.top_right_btn = null;

		this.main_net_warning_rl = null;
		this.main_checknet_btn = null;

		this.main_school_name_tv = null;
		this.main_user_name_tv = null;

		// 系统通知
		this.main_systemnotification_view = null;

		this.main_systemnotification_headimage_iv = null;

		this.main_systemnotification_messagenum_tv = null;
		this.main_systemnotification_messagetype_tv = null;
		this.main_systemnotification_messagedetail_tv = null;
		this.main_systemnotification_messagetime_tv = null;

		// 学校通知
		this.main_schoolnotification_view = null;

		this.main_schoolnotification_headimage_iv = null;

		this.main_schoolnotification_messagenum_tv = null;
		this.main_schoolnotification_messagetype_tv = null;
		this.main_schoolnotification_messagedetail_tv = null;
		this.main_schoolnotification_messagetime_tv = null;

		// 教学新闻
		this.main_teachnews_view = null;

		this.main_teachnews_headimage_iv = null;

		this.main_teachnews_messagenum_tv = null;
		this.main_teachnews_messagetype_tv = null;
		this.main_teachnews_messagedetail_tv = null;
		this.main_teachnews_messagetime_tv = null;

		// 班级公告
		this.main_classnotification_view = null;

		this.main_classnotification_headimage_iv = null;

		this.main_classnotification_messagenum_tv = null;
		this.main_classnotification_messagetype_tv = null;
		this.main_classnotification_messagedetail_tv = null;
		this.main_classnotification_messagetime_tv = null;

		// 今日课程
		this.main_todaycurriculum_view = null;

		this.main_todaycurriculum_headimage_iv = null;

		this.main_todaycurriculum_messagenum_tv = null;
		this.main_todaycurriculum_messagetype_tv = null;
		this.main_todaycurriculum_messagedetail_tv = null;
		this.main_todaycurriculum_messagetime_tv = null;

		// 信息审核
		this.main_infoauditing_view = null;

		this.main_infoauditing_headimage_iv = null;

		this.main_infoauditing_messagenum_tv = null;
		this.main_infoauditing_messagetype_tv = null;
		this.main_infoauditing_messagedetail_tv = null;
		this.main_infoauditing_messagetime_tv = null;

		// The listeners are nulled too; the views that held them were already removed from
		// main_scroll_ll above.
		this.mainBtnClickListener = null;
		this.btnLongClickListener = null;

		this.m_application = null;
		this.m_http_util = null;
		this.detailList = null;
		this.toastinfo = null;
		this.m_pDialog = null;

		this.TAG = null;
		this.notify = null;
		this.msg = null;

		if (this.recentlyContactorsViewMap != null) {
			this.recentlyContactorsViewMap.clear();
			this.recentlyContactorsViewMap = null;
		}

	}

	/**
	 * Tears down in this order: views and fields, then the sound player, then the activity.
	 * onDestroy later calls destoryRing again, which does nothing then because player is already
	 * null.
	 */
	public void exit() {
		destoryResource();
		destoryRing();
		this.finish();
	}

	@Override
	public void onAttachedToWindow() {
		// The window type is set before the superclass call. With a keyguard-type window, older
		// platform versions delivered KEYCODE_HOME to onKeyDown, which checks for it.
		this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
		super.onAttachedToWindow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and home do not finish the activity; instead they broadcast
		// SERVICE_BACK_RUNNING_MSG to the maintab action.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			if (m_application != null) {
				sendMsg("com.welsatro.pocketschool.teacher.maintab", MyApplication.SERVICE_BACK_RUNNING_MSG);
			}
		}
		// Every key is reported as handled, so the default back handling, which would finish the
		// activity, never runs.
		return true;

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and unregistered only in onDestroy, using the m_receiver and m_filter
		// built in init_content_params.
		this.registerReceiver(m_receiver, m_filter);
		Log.e(TAG, "**************onStart********************");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistered before the receiver and filter references are dropped. If exit already
		// released the player, destoryRing does nothing this time.
		this.unregisterReceiver(m_receiver);
		m_filter = null;
		m_receiver = null;
		destoryRing();
		Log.e("onDestroy", "----------MainActivity onDestroy----------------");
	}

	/**
	 * Loads the default notification sound into a new player. Playback is prepared only when the
	 * notification stream volume is above zero at this moment; with volume 0 the player keeps its
	 * data source but is never prepared. Errors propagate to init_content_params, which logs them.
	 */
	private void initRing() throws Exception {
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		player = new MediaPlayer();
		player.setDataSource(this, alert);

		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
			player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			player.prepare();
		}
	}

	/**
	 * Releases the player's native resources and clears both references, so a second call does
	 * nothing.
	 */
	private void destoryRing() {
		if (player != null) {
			player.release();
			player = null;
		}
		if (audioManager != null) {
			audioManager = null;
		}
	}

	/**
	 * Builds the two confirmation dialogs on demand for showDialog. Both titles come from msg,
	 * which the long-press handlers set just before calling showDialog.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		switch (id) {
		case DELETE_NOTIFACTION_DIALOG:
			if (msg != null) {
				// showDialog caches dialogs by id, and this one bakes msg into its title. Both
				// buttons therefore remove it after use, and the long press removes one left
				// with Back, so each long press builds a new dialog with the new text. When msg
				// is null, no builder is made and null is returned.
				builder = new AlertDialog.Builder(this)
						.setTitle(msg)

						.setPositiveButton("删除", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// Deleting a tile only hides it and sets its hide flag in the
								// shared allNotify; the data itself stays. init_content_view reads
								// the flag to keep the tile hidden on the next creation, until a
								// set*ViewParams method sees a new unread item and clears it.
								cur_select_view.setVisibility(View.GONE);
								switch (cur_select_view.getId()) {
								case MyApplication.SYSTEMNOTIFICATION_VIEW_ID:
									m_application.allNotify.isSystemHide = true;
									break;
								case MyApplication.SCHOOLNOTIFICATION_VIEW_ID:
									m_application.allNotify.isSchoolHide = true;
									break;
								case MyApplication.TECHNEWS_VIEW_ID:
									m_application.allNotify.isTeachNewsHide = true;
									break;
								case MyApplication.CLASSNOTIFICATION_VIEW_ID:
									m_application.allNotify.isClassHide = true;
									break;
								case MyApplication.TODAYCURRICULUM_VIEW_ID:
									m_application.allNotify.isTodayCurriculumHide = true;
									break;
								case MyApplication.INFOAUDITING_VIEW_ID:
									m_application.allNotify.isInfoiAuditingHide = true;
									break;
								}

								dismissDialog(DELETE_NOTIFACTION_DIALOG);
								removeDialog(DELETE_NOTIFACTION_DIALOG);
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dismissDialog(DELETE_NOTIFACTION_DIALOG);
								removeDialog(DELETE_NOTIFACTION_DIALOG);
							}
						}).setCancelable(true);
			}
			break;
		case DELETE_RECENTLYCONTACTORS_DIALOG:

			// The long press removes the previous dialog, so each one is built with the row's
			// msg. Its handler reads cur_select_view at click time, so it acts on the row just
			// long-pressed.
			builder = new AlertDialog.Builder(this).setTitle(msg)

			.setPositiveButton("删除", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					// The account is read from the head image's tag, set in
					// addRecentlyContactorsView. With a null tag the maps and list are left alone,
					// but the row is still removed below.
					ImageView main_contactor_headimage_iv = (ImageView) cur_select_view.findViewById(R.id.notification_item_headimage_iv);
					String account = (String) main_contactor_headimage_iv.getTag();
					if (account != null) {
						recentlyContactorsViewMap.remove(account);
						// Dropping the unread-map entry means the next merge treats this account
						// as a new contact again if its letters arrive.
						contactors_unread_letter_map.remove(account);

						if (m_application != null && m_application.recentlyConTactors != null
								&& m_application.recentlyConTactors.letterList != null) {
							for (ContactorBean j : m_application.recentlyConTactors.letterList) {
								if (account.equals(j.account)) {
									m_application.recentlyConTactors.letterList.remove(j);
									break;
								}
							}

						}

					}
					// cur_select_view is cleared afterwards, so onActivityResult's null check
					// returns early for this row.
					if (main_scroll_ll != null) {
						main_scroll_ll.removeView(cur_select_view);
					}
					cur_select_view = null;

				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

				// Cancel needs no action, because AlertDialog dismisses itself after any button.
				public void onClick(DialogInterface dialog, int which) {

				}
			}).setCancelable(true);

			break;
		}

		// builder stays null when msg was null for the tile dialog or when the id is unknown, and
		// null is then returned.
		if (builder != null) {
			dialog = builder.create();
		}
		return dialog;
	}

	/**
	 * Clears the stored restart flag through SystemSettingUtil, then starts the update service by
	 * its intent action.
	 */
	public void startUpdateService() {
		SystemSettingUtil settingUtil = new SystemSettingUtil();
		settingUtil.setIsRestartUpdateService(this, false);
		this.startService(new Intent("com.welsatro.pocketschool.teacher.updateservice.start"));
	}

	/**
	 * Like sendMsg(int, String), but it also puts this activity's action in receiver_action, so
	 * the message names the action this activity listens on.
	 */
	private void sendMsg(String action, int what) {
		Intent intent = new Intent(action);
		Bundle bundle = new Bundle();
		bundle.putInt("what", what);
		bundle.putString("receiver_action", "com.welsatro.pocketschool.teacher.main");
		intent.putExtras(bundle);
		this.sendBroadcast(intent);

	}

	/**
	 * Reports to the update service's broadcast action, naming this activity's action as
	 * receiver_action.
	 */
	public void send2UpdateService(int what) {
		if (this.m_application == null) {
			this.m_application = (MyApplication) this.getApplication();
		}
		Intent intent = new Intent("com.welsatro.pocketschool.teacher.update.service");
		Bundle bundle = new Bundle();
		bundle.putInt("what", what);
		bundle.putString("receiver_action", "com.welsatro.pocketschool.teacher.main");
		intent.putExtras(bundle);
		this.sendBroadcast(intent);
	}

	/**
	 * Shows a centred long toast, cancelling the previous one first so that repeated messages
	 * replace each other instead of queueing. Null, empty or whitespace-only text is ignored.
	 */
	public synchronized void show_message(String message) {
		if (message == null || message.trim().length() <= 0) {
			return;
		}
		if (toastinfo == null) {
			toastinfo = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toastinfo.setGravity(Gravity.CENTER, 0, 0);
		} else {
			toastinfo.cancel();
			toastinfo = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toastinfo.setGravity(Gravity.CENTER, 0, 0);
		}
		toastinfo.show();
	}

	/**
	 * Applies the current isNetOk to the warning bar and the application flag, then reports it to
	 * the update service; it does not check the network itself.
	 */
	public void setNetWorkState() {
		if (isNetOk) {
			main_net_warning_rl.setVisibility(View.GONE);
		} else {
			main_net_warning_rl.setVisibility(View.VISIBLE);
		}
		if (m_application != null) {
			m_application.isNetOk = isNetOk;
		}
		send2UpdateService(MyApplication.SERVICE_CHECK_NET_MSG);
	}

	/**
	 * Handles the return from the two detail screens. For the list screen, resultCode names the
	 * tile using the click listener's numbers 1 to 5. Each case zeroes that tile's count and
	 * badge. With isClearData it deletes the stored rows and blanks the first item; otherwise it
	 * takes m_application.latestNotify as the newest item if its fid is new. For the talk screen,
	 * code 30 forwards a different-login message, and other codes reset the row's badge, with 20
	 * also refreshing the row.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (REQUEST_NOTIFICATIONSACTIVITY_CODE == requestCode) {
			boolean isClearData = false;
			if (data != null) {
				// A null data Intent counts as no clear request.
				isClearData = data.getBooleanExtra("isClearData", false);
			}
			switch (resultCode) {
			case 1:
				system_notify_num = 0;
				if (m_application != null && m_application.allNotify != null && m_application.allNotify.systemNotifyList != null) {
					m_application.allNotify.systemNotifyList.count = 0;
				}
				this.main_systemnotification_messagenum_tv.setVisibility(View.GONE);
				if (isClearData) {
					PocketSchoolDBMainNotifactions mainitemdb = new PocketSchoolDBMainNotifactions(MainActivity.this);
					// The stored type number is 1 here, 2, 3 and 4 in the next three cases, and 6
					// in the auditing case, whose result code is 5.
					mainitemdb.deleteNotifactionByAccountType(m_application.account, 1);
					mainitemdb.exit();

					if (m_application != null && m_application.allNotify != null && m_application.allNotify.systemNotifyList != null
							&& m_application.allNotify.systemNotifyList.infoList != null && m_application.allNotify.systemNotifyList.infoList.size() > 0) {
						// The first item is kept but emptied, so the next setSystemViewParams
						// finds a null title and content and shows the placeholder.
						NotifyBean notify = m_application.allNotify.systemNotifyList.infoList.getFirst();
						if (notify != null) {
							notify.title = null;
							notify.content = null;
							notify.sendTime = null;
						}
					}
					// The time text is cleared here because the emptied item has no sendTime that
					// a later redraw could write over it.
					this.main_systemnotification_messagetime_tv.setText("");
					this.main_systemnotification_messagedetail_tv.setText("暂无消息");
				} else {
					if (m_application != null && m_application.latestNotify != null) {
						boolean is_show_is_new = false;
						// Example: sendIdMap holds 7 and latestNotify.fid is 9, so 9 is recorded
						// and the tile and list take the new item. If the fid were 7, nothing
						// would change.
						if (sendIdMap.get(MyApplication.SYSTEMNOTIFICATION_VIEW_ID) == null
								|| sendIdMap.get(MyApplication.SYSTEMNOTIFICATION_VIEW_ID).intValue() != m_application.latestNotify.fid) {
							sendIdMap.put(MyApplication.SYSTEMNOTIFICATION_VIEW_ID, m_application.latestNotify.fid);
							is_show_is_new = true;
						}
						if (is_show_is_new) {
							// An empty title leaves the old detail text; unlike
							// setSystemViewParams, content is not used as a fallback here.
							if (m_application.latestNotify.title != null && m_application.latestNotify.title.length() > 0) {
								this.main_systemnotification_messagedetail_tv.setText(m_application.latestNotify.title);
							}
							if (m_application.latestNotify.sendTime != null && m_application.latestNotify.sendTime.length() > 0) {
								this.main_systemnotification_messagetime_tv.setText(m_application.latestNotify.sendTime.replace(" ", "\n"));
							}
							// The head item is replaced rather than a new one being added, so a
							// non-empty list keeps its length.
							if (m_application.allNotify.systemNotifyList != null) {
								if (m_application.allNotify.systemNotifyList.infoList != null && m_application.allNotify.systemNotifyList.infoList.size() > 0) {
									// remove() drops the head of the LinkedList and addFirst() puts
									// the latest item in its place, where the tiles read it. A
									// null list is replaced by an empty one first.
									m_application.allNotify.systemNotifyList.infoList.remove();
								} else {
									m_application.allNotify.systemNotifyList.infoList = new LinkedList<NotifyBean>();
								}
								m_application.allNotify.systemNotifyList.infoList.addFirst(m_application.latestNotify);
							}

						}
					}
				}

				break;
			// Cases 2 to 5 repeat case 1 for the school, teaching news, class and auditing tiles.
			case 2:
				school_notify_num = 0;
				if (m_application != null && m_application.allNotify != null && m_application.allNotify.schoolNotifyList != null) {
					m_application.allNotify.schoolNotifyList.count = 0;
				}
				this.main_schoolnotification_messagenum_tv.setVisibility(View.GONE);
				if (isClearData) {
					PocketSchoolDBMainNotifactions mainitemdb = new PocketSchoolDBMainNotifactions(MainActivity.this);
					mainitemdb.deleteNotifactionByAccountType(m_application.account, 2);
					mainitemdb.exit();
					if (m_application != null && m_application.allNotify != null && m_application.allNotify.schoolNotifyList != null
							&& m_application.allNotify.schoolNotifyList.infoList != null && m_application.allNotify.schoolNotifyList.infoList.size() > 0) {
						NotifyBean notify = m_application.allNotify.schoolNotifyList.infoList.getFirst();
						if (notify != null) {
							notify.title = null;
							notify.content = null;
							notify.sendTime = null;
						}
					}
					this.main_schoolnotification_messagetime_tv.setText("");
					this.main_schoolnotification_messagedetail_tv.setText("暂无消息");
				} else {
					if (m_application != null && m_application.latestNotify != null) {
						boolean is_show_is_new = false;

						if (sendIdMap.get(MyApplication.SCHOOLNOTIFICATION_VIEW_ID) == null
								|| sendIdMap.get(MyApplication.SCHOOLNOTIFICATION_VIEW_ID).intValue() != m_application.latestNotify.fid) {
							sendIdMap.put(MyApplication.SCHOOLNOTIFICATION_VIEW_ID, m_application.latestNotify.fid);
							is_show_is_new = true;
						}

						if (is_show_is_new) {
							if (m_application.latestNotify.title != null && m_application.latestNotify.title.length() > 0) {
								this.main_schoolnotification_messagedetail_tv.setText(m_application.latestNotify.title);
							}
							if (m_application.latestNotify.sendTime != null && m_application.latestNotify.sendTime.length() > 0) {
								this.main_schoolnotification_messagetime_tv.setText(m_application.latestNotify.sendTime.replace(" ", "\n"));
							}
							if (m_application.allNotify.schoolNotifyList != null) {
								if (m_application.allNotify.schoolNotifyList.infoList != null && m_application.allNotify.schoolNotifyList.infoList.size() > 0) {
									m_application.allNotify.schoolNotifyList.infoList.remove();
								} else {
									m_application.allNotify.schoolNotifyList.infoList = new LinkedList<NotifyBean>();
								}
								m_application.allNotify.schoolNotifyList.infoList.addFirst(m_application.latestNotify);
							}

						}
					}

				}
				break;
			case 3:
				teach_news_num = 0;
				if (m_application != null && m_application.allNotify != null && m_application.allNotify.teachNewsList != null) {
					m_application.allNotify.teachNewsList.count = 0;
				}
				this.main_teachnews_messagenum_tv.setVisibility(View.GONE);
				if (isClearData) {
					PocketSchoolDBMainNotifactions mainitemdb = new PocketSchoolDBMainNotifactions(MainActivity.this);
					mainitemdb.deleteNotifactionByAccountType(m_application.account, 3);
					mainitemdb.exit();
					if (m_application != null && m_application.allNotify != null && m_application.allNotify.teachNewsList != null
							&& m_application.allNotify.teachNewsList.infoList != null && m_application.allNotify.teachNewsList.infoList.size() > 0) {
						NotifyBean notify = m_application.allNotify.teachNewsList.infoList.getFirst();
						if (notify != null) {
							notify.title = null;
							notify.content = null;
							notify.sendTime = null;
						}
					}
					this.main_teachnews_messagetime_tv.setText("");
					this.main_teachnews_messagedetail_tv.setText("暂无消息");
				} else {
					if (m_application != null && m_application.latestNotify != null) {
						boolean is_show_is_new = false;
						if (sendIdMap.get(MyApplication.TECHNEWS_VIEW_ID) == null
								|| sendIdMap.get(MyApplication.TECHNEWS_VIEW_ID).intValue() != m_application.latestNotify.fid) {
							sendIdMap.put(MyApplication.TECHNEWS_VIEW_ID, m_application.latestNotify.fid);
							is_show_is_new = true;
						}
						if (is_show_is_new) {
							if (m_application.latestNotify.title != null && m_application.latestNotify.title.length() > 0) {
								this.main_teachnews_messagedetail_tv.setText(m_application.latestNotify.title);
							}
							if (m_application.latestNotify.sendTime != null && m_application.latestNotify.sendTime.length() > 0) {
								this.main_teachnews_messagetime_tv.setText(m_application.latestNotify.sendTime.replace(" ", "\n"));
							}
							if (m_application.allNotify.teachNewsList != null) {
								if (m_application.allNotify.teachNewsList.infoList != null && m_application.allNotify.teachNewsList.infoList.size() > 0) {
									m_application.allNotify.teachNewsList.infoList.remove();
								} else {
									m_application.allNotify.teachNewsList.infoList = new LinkedList<NotifyBean>();
								}
								m_application.allNotify.teachNewsList.infoList.addFirst(m_application.latestNotify);
							}

						}
					}
				}

				break;
			case 4:
				class_notify_num = 0;
				if (m_application != null && m_application.allNotify != null && m_application.allNotify.classNotifyList != null) {
					m_application.allNotify.classNotifyList.count = 0;
				}
				this.main_classnotification_messagenum_tv.setVisibility(View.GONE);
				if (isClearData) {
					PocketSchoolDBMainNotifactions mainitemdb = new PocketSchoolDBMainNotifactions(MainActivity.this);
					mainitemdb.deleteNotifactionByAccountType(m_application.account, 4);
					mainitemdb.exit();
					if (m_application != null && m_application.allNotify != null && m_application.allNotify.classNotifyList != null
							&& m_application.allNotify.classNotifyList.infoList != null && m_application.allNotify.classNotifyList.infoList.size() > 0) {
						NotifyBean notify = m_application.allNotify.classNotifyList.infoList.getFirst();
						if (notify != null) {
							notify.title = null;
							notify.content = null;
							notify.sendTime = null;
						}
					}
					this.main_classnotification_messagetime_tv.setText("");
					this.main_classnotification_messagedetail_tv.setText("暂无消息");
				} else {
					if (m_application != null && m_application.latestNotify != null) {
						boolean is_show_is_new = false;

						if (sendIdMap.get(MyApplication.CLASSNOTIFICATION_VIEW_ID) == null
								|| sendIdMap.get(MyApplication.CLASSNOTIFICATION_VIEW_ID).intValue() != m_application.latestNotify.fid) {
							sendIdMap.put(MyApplication.CLASSNOTIFICATION_VIEW_ID, m_application.latestNotify.fid);
							is_show_is_new = true;
						}

						if (is_show_is_new) {
							if (m_application.latestNotify.title != null && m_application.latestNotify.title.length() > 0) {
								this.main_classnotification_messagedetail_tv.setText(m_application.latestNotify.title);
							}
							if (m_application.latestNotify.sendTime != null && m_application.latestNotify.sendTime.length() > 0) {
								this.main_classnotification_messagetime_tv.setText(m_application.latestNotify.sendTime.replace(" ", "\n"));
							}
							if (m_application.allNotify.classNotifyList != null) {
								if (m_application.allNotify.classNotifyList.infoList != null && m_application.allNotify.classNotifyList.infoList.size() > 0) {
									m_application.allNotify.classNotifyList.infoList.remove();
								} else {
									m_application.allNotify.classNotifyList.infoList = new LinkedList<NotifyBean>();
								}
								m_application.allNotify.classNotifyList.infoList.addFirst(m_application.latestNotify);
							}
						}
					}
				}

				break;
			case 5:
				info_auditing_num = 0;
				if (m_application != null && m_application.allNotify != null && m_application.allNotify.infoiAuditingList != null) {
					m_application.allNotify.infoiAuditingList.count = 0;
				}
				this.main_infoauditing_messagenum_tv.setVisibility(View.GONE);
				if (isClearData) {
					PocketSchoolDBMainNotifactions mainitemdb = new PocketSchoolDBMainNotifactions(MainActivity.this);
					mainitemdb.deleteNotifactionByAccountType(m_application.account, 6);
					mainitemdb.exit();
					if (m_application != null && m_application.allNotify != null && m_application.allNotify.infoiAuditingList != null
							&& m_application.allNotify.infoiAuditingList.infoList != null && m_application.allNotify.infoiAuditingList.infoList.size() > 0) {
						NotifyBean notify = m_application.allNotify.infoiAuditingList.infoList.getFirst();
						if (notify != null) {
							notify.title = null;
							notify.content = null;
							notify.sendTime = null;
						}
					}
					this.main_infoauditing_messagetime_tv.setText("");
					this.main_infoauditing_messagedetail_tv.setText("暂无消息");
				} else {
					if (m_application != null && m_application.latestNotify != null) {
						boolean is_show_is_new = false;
						if (sendIdMap.get(MyApplication.INFOAUDITING_VIEW_ID) == null
								|| sendIdMap.get(MyApplication.INFOAUDITING_VIEW_ID).intValue() != m_application.latestNotify.fid) {
							sendIdMap.put(MyApplication.INFOAUDITING_VIEW_ID, m_application.latestNotify.fid);
							is_show_is_new = true;
						}
						if (is_show_is_new) {
							if (m_application.latestNotify.title != null && m_application.latestNotify.title.length() > 0) {
								this.main_infoauditing_messagedetail_tv.setText(m_application.latestNotify.title);
							}
							if (m_application.latestNotify.sendTime != null && m_application.latestNotify.sendTime.length() > 0) {
								this.main_infoauditing_messagetime_tv.setText(m_application.latestNotify.sendTime.replace(" ", "\n"));
							}
							if (m_application.allNotify.infoiAuditingList != null) {
								if (m_application.allNotify.infoiAuditingList.infoList != null && m_application.allNotify.infoiAuditingList.infoList.size() > 0) {
									m_application.allNotify.infoiAuditingList.infoList.remove();
								} else {
									m_application.allNotify.infoiAuditingList.infoList = new LinkedList<NotifyBean>();
								}
								m_application.allNotify.infoiAuditingList.infoList.addFirst(m_application.latestNotify);
							}
						}
					}
				}
				break;
			}
		} else if (REQUEST_CONTACT_ACTIVITY_CODE == requestCode) {

			// Code 30 is passed on to the maintab action as a different-login message without
			// touching the row.
			if (resultCode == 30) {
				this.sendMsg("com.welsatro.pocketschool.teacher.maintab", MyApplication.SERVICE_DIFFERENCE_LOGIN_MSG);
			} else if (cur_select_view == null || m_application.curContactor == null) {
				return;
			} else {
				// Any other code marks the contact as read: its count becomes 0 and the row's
				// badge is hidden.
				m_application.curContactor.count = 0;

				((TextView) cur_select_view.findViewById(R.id.notification_item_messagenum_tv)).setVisibility(View.GONE);
				// Code 20 also refreshes the row text from the contact's first letter, moves the
				// row to the top and moves the contact to the end of the list.
				if (resultCode == 20) {
					if (m_application == null || m_application.curContactor == null) {
						return;
					}
					TextView main_contactor_messagedetail_tv = (TextView) cur_select_view.findViewById(R.id.notification_item_messagedetail_tv);
					TextView main_contactor_messagetime_tv = (TextView) cur_select_view.findViewById(R.id.notification_item_messagetime_tv);
					if (m_application.curContactor.listterList != null && m_application.curContactor.listterList.size() > 0) {
						notify = m_application.curContactor.listterList.getFirst();
						if (m_application.myName != null && notify.fromUser != null && notify.fromUser.equals(m_application.myName)
								&& notify.content != null && notify.content.length() > 0 && notify.content.indexOf("我：") < 0) {
							main_contactor_messagedetail_tv.setText("我：" + notify.content);
						} else {
							main_contactor_messagedetail_tv.setText(notify.content);
						}
						if (notify.sendTime != null && notify.sendTime.length() > 0) {
							main_contactor_messagetime_tv.setText(notify.sendTime.replace(" ", "\n"));
						}

					} else {
						main_contactor_messagedetail_tv.setText("");
						main_contactor_messagetime_tv.setText("");
					}

					if (main_scroll_ll != null) {
						main_scroll_ll.removeView(cur_select_view);
						main_scroll_ll.addView(cur_select_view, 6);
					}
					for (ContactorBean j : m_application.recentlyConTactors.letterList) {
						if (m_application.curContactor.account.equals(j.account)) {
							if (j.listterList != null && j.listterList.size() > 0) {
								// The displayed text, including any "我：" prefix, is written into
								// the list entry's first letter before that entry is swapped for
								// curContactor. When both are the same object, this stored prefix
								// is what addRecentlyContactorsView's indexOf check keeps from
								// doubling.
								j.listterList.getFirst().content = main_contactor_messagedetail_tv.getText().toString();
							}
							m_application.recentlyConTactors.letterList.remove(j);
							break;
						}
					}
					// Appending keeps the list order in step with the rows: last in the list,
					// first on screen.
					m_application.recentlyConTactors.letterList.add(m_application.curContactor);
				}

			}
		}

	}

	/**
	 * Shows a spinner dialog with the given message. The dialog is created once; when it is
	 * already showing, only its message is updated.
	 */
	private void show_prossdialog(String message) {
		if (m_pDialog == null) {
			m_pDialog = new ProgressDialog(this);
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_pDialog.setTitle("进度提示");
			m_pDialog.setIndeterminate(false);
			m_pDialog.setCancelable(true);
		}

		m_pDialog.setMessage(message);
		if (!m_pDialog.isShowing()) {
			m_pDialog.show();
		}
	}

	/**
	 * Cancels the progress dialog only if it exists and is showing; otherwise it does nothing.
	 */
	private void cancle_prossdialog() {
		if (m_pDialog != null && m_pDialog.isShowing()) {
			m_pDialog.cancel();
		}
	}
}
