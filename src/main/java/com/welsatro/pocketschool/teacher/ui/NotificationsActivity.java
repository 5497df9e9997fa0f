/*
 * Shows one category of notices, chosen by the "notifyTypeIndex" extra, and lets the user clear
 * them, send receipts, approve or reject items, and call a number. onCreate reads the type and
 * takes the highest cached fid from the local notice database. It then sets request parameters on
 * the shared HTTP helper and broadcasts to the service action. Replies come back through
 * m_receiver, registered only between onStart and onStop, and are handed to handler by message
 * code. handler reads the result fields that MyApplication holds, saves new items to the database
 * and tops the list up to ten from the cache. Further pages come from the database only, through
 * the scroll listener. exit() reports the type index, plus a cleared flag, as the activity result.
 */
package com.welsatro.pocketschool.teacher.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsatro.pocketschool.teacher.adapter.NotifyListAdapter;
import com.welsatro.pocketschool.teacher.bean.AllNotifyBean;
import com.welsatro.pocketschool.teacher.bean.AuditingInfosBean;
import com.welsatro.pocketschool.teacher.bean.NotifyBean;
import com.welsatro.pocketschool.teacher.bean.NotifyListBean;
import com.welsatro.pocketschool.teacher.db.PocketSchoolDBNotifactions;
import com.welsatro.pocketschool.teacher.service.PocketSchoolHttpUrlUtil;
import com.welsatro.pocketschool.teacher.service.PocketSchoolTeacherReciver;

import java.util.LinkedList;

/**
 * 
 * @notice 消息通知Activity
 */
public class NotificationsActivity extends Activity
{
	
	/**
	 * Application object shared with the service side; handler reads tmpAllNotify, auditingInfos
	 * and xmlReturn from it, and account and imei go into every request.
	 */
	private MyApplication m_application;
	
	private RelativeLayout notifaction_top_include;				//顶部
	private Button top_back_btn;								//返回
	private TextView top_name_tv;								//结果显示名称
	private Button top_right_btn;								//清空按钮
	private ListView notifaction_listcontent_lv;				//消息listview
	/**
	 * One adapter instance for the whole screen; each reply hands it the list for the current type
	 * through setData.
	 */
	private NotifyListAdapter notifyAdapter;					//Adapter
	
	/**
	 * Shown only for class notices (type 4) when the application role is 1 or 2; it stays hidden
	 * otherwise.
	 */
	private RelativeLayout notifaction_sendlassnotify_rl;		//发送班级通知布局
	private Button notifaction_sendlassnotify_btn;				//发送班级通知按钮
	
	/**
	 * Shared request builder taken from the application; each request sets its parameters here
	 * just before the broadcast that triggers it.
	 */
	private PocketSchoolHttpUrlUtil m_http_util;				//网络请求
	/**
	 * Registered in onStart and unregistered in onStop against m_filter, so replies are received
	 * only while the activity is started.
	 */
	private PocketSchoolTeacherReciver m_receiver;				//接收对象
	private IntentFilter m_filter;								//过滤器
	private Toast toastinfo;									//公用提示
	
	/**
	 * The notice that the receipt and auditing dialogs act on; public and cleared after a
	 * successful auditing reply.
	 */
	public NotifyBean cur_select_notify = null;					//当前选中的消息
	
	/**
	 * Makes the first time the list reaches its end be ignored by the scroll listener.
	 */
	boolean isFirstLoadMore = true;								//是否第一次加载更多
	/**
	 * Starts as the highest fid cached for this account and type, and goes as the anchor id in the
	 * first request. The class branch moves it to the newest fid so that a later re-request can
	 * use it.
	 */
	int relative_first_id = -1;									//第一条消息ID
	/**
	 * fid of the last item in the shown list; every database page query takes it as its bound, and
	 * it is reset to -1 when the list is cleared.
	 */
	int relative_last_id = -1;									//最后一条消息ID
	/**
	 * 1 system, 2 school, 3 teaching news, 4 class, 5 auditing, going by the title each case sets;
	 * also the database type key and the activity result code.
	 */
	private int notifyTypeIndex;								//当前进入的消息界面类型
	
	private View listLoadMoreView;
	
	/**
	 * Set from the first system or school reply; those branches skip any later reply once it is
	 * non-null, while the class branch keeps reusing it.
	 */
	private AllNotifyBean allNotify;
	private AuditingInfosBean auditingInfos;
	private PocketSchoolDBNotifactions notifactionDB;
	
	/**
	 * Message codes for handler that open the receipt, auditing and call dialogs; they are public
	 * so other objects can post them.
	 */
	public final int REQ_RECEIRT_MSG = 6000;
	public final int REQ_AUDITING_MSG = 6001;
	public final int REQ_CALLPHONE_MSG = 6002;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestFeature must run before setContentView, otherwise the window raises an exception.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE); //去掉标题栏 
		setContentView(R.layout.notifaction_layout);
		// The type is read before the init methods because the cached-fid query and the
		// send-button visibility test both depend on it.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			notifyTypeIndex = bundle.getInt("notifyTypeIndex");
		}
		// init_content_params runs first because init_content_view reads m_application.role and
		// the listeners need the views.
		init_content_params();
		init_content_view();
		init_content_listener();
		// getInt returns 0 when the extra is missing, so a launch without a type goes straight to
		// exit().
		if (notifyTypeIndex != 0)
		{
			switch (notifyTypeIndex)
			{
				case 1://系统通知
					top_name_tv.setText(R.string.system_notify);
					m_http_util.setSystemNotifyParams(m_application.account, relative_first_id, 1, m_application.imei); 
					sendMsg(MyApplication.SERVICE_GET_SYSTEM_NOTIFY_MSG);
					
					break;

				case 2: //校园通知
					top_name_tv.setText(R.string.school_notify);
					// School notices and teaching news use the same parameter setter, differing
					// only in the third argument (1 or 2), and their replies share one handler
					// branch.
					m_http_util.setSchoolNotifyParams(m_application.account, relative_first_id, 1, m_application.imei); 
					sendMsg(MyApplication.SERVICE_GET_SCHOOL_NOTIFY_MSG);
					break;

				case 3: //教学新闻
					top_name_tv.setText(R.string.teach_news);
					m_http_util.setSchoolNotifyParams(m_application.account, relative_first_id, 2, m_application.imei); 
					sendMsg(MyApplication.SERVICE_GET_TEACH_NEWS_DETAIL_MSG);
					break;

				case 4: //班级通知
					top_name_tv.setText(R.string.class_notify);
					m_http_util.setClassNotifyParams(m_application.account, relative_first_id, m_application.imei); 
					sendMsg(MyApplication.SERVICE_GET_CLASS_NOTIFY_MSG); 
					break;

				case 5: //消息审核
					top_name_tv.setText(R.string.info_auditing);
					m_http_util.setAuditingInformationsParams(m_application.account, relative_first_id, m_application.imei); 
					sendMsg(MyApplication.SERVICE_GET_INFO_AUDITING_MSG); 
					break;

				default:
					break;
			}
			// Whichever handler branch receives the reply cancels this dialog.
			show_prossdialog("加载数据...");
		}
		else 
		{
			exit();
		}
	}
	
	private void init_content_listener()
	{
		top_back_btn.setOnClickListener(btnClickListener);
		top_right_btn.setOnClickListener(btnClickListener);
		notifaction_sendlassnotify_btn.setOnClickListener(btnClickListener);
	}
	
	/**
	 * Asks for confirmation, then empties the adapter and removes the footer and paging listener.
	 * It deletes this account's rows of the current type from the database and resets both anchors
	 * to -1. An empty list makes the confirm button do nothing, so no database rows are deleted in
	 * that case.
	 */
	public void processDelete()
	{
		new AlertDialog.Builder(this)
				.setTitle("确定清空消息？")
				.setNeutralButton("确定", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if(notifyAdapter != null && notifyAdapter.getCount() > 0)
						{
							notifyAdapter.setData(null);
							notifyAdapter.notifyDataSetChanged();
							notifaction_listcontent_lv.setOnScrollListener(null);
							if(listLoadMoreView != null)
							{
								notifaction_listcontent_lv.removeFooterView(listLoadMoreView);
							}
							notifactionDB.deleteAllByAccountType(m_application.account, notifyTypeIndex);
							relative_first_id = -1;
							relative_last_id = -1;
							// Read by exit() so the caller learns that the cached notices were
							// removed.
							isClearData = true;
						}
					}
				})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int which)
							{
							}
						}).create().show();
	}
	
	private void init_content_view()
	{
		// Inflated without a parent so it can be added and removed as the list footer as paging
		// starts and ends.
		listLoadMoreView = LayoutInflater.from(this).inflate(R.layout.loadmorelayout, null);
		notifaction_top_include = (RelativeLayout)findViewById(R.id.notifaction_top_include);
		top_back_btn = (Button)notifaction_top_include.findViewById(R.id.top_back_btn);
		top_name_tv = (TextView)notifaction_top_include.findViewById(R.id.top_name_tv);
		top_right_btn = (Button)notifaction_top_include.findViewById(R.id.top_right_btn);
		top_right_btn.setBackgroundResource(R.drawable.delall_selector);
		notifaction_listcontent_lv = (ListView)findViewById(R.id.notifaction_listcontent_lv);
		notifaction_listcontent_lv.setDividerHeight(10);
		notifaction_listcontent_lv.setPadding(0, 10, 0, 0);
		notifaction_sendlassnotify_rl = (RelativeLayout)findViewById(R.id.notifaction_sendlassnotify_rl);
		notifaction_sendlassnotify_btn = (Button)findViewById(R.id.notifaction_sendlassnotify_btn);
		if(m_application != null && (m_application.role == 1 || m_application.role == 2) && notifyTypeIndex == 4)
		{
			notifaction_sendlassnotify_rl.setVisibility(View.VISIBLE);
		}
		// A single remark field reused by every auditing dialog; the dialog buttons clear it after
		// each answer.
		auditing_remark_et = new EditText(this);
		auditing_remark_et.setTextSize(25);
		auditing_remark_et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	private void init_content_params()
	{
		m_application = (MyApplication)getApplication();
		m_http_util = m_application.getM_traffic_http_util();
		m_receiver = new PocketSchoolTeacherReciver();
		m_filter = new IntentFilter();
		// The same action is sent as receiver_action in sendMsg(int), so the service's replies
		// come back to m_receiver.
		m_filter.addAction("com.welsatro.pocketschool.teacher.notifications");
		
		notifyAdapter = new NotifyListAdapter(this);
		// Cleared here; each successful reply sets it again to the first item of the received
		// list.
		m_application.latestNotify = null;
		
		notifactionDB = new PocketSchoolDBNotifactions(this);
		// Runs after notifyTypeIndex is set in onCreate, so the maximum fid is looked up for the
		// right type.
		relative_first_id = notifactionDB.queryByAccountMaxFid(m_application.account,notifyTypeIndex);
		Log.e("Notify", "relative_first_id="+relative_first_id);
	}
	
	/**
	 * Releases the adapter and database and drops the view references. Because m_application
	 * becomes null, the system, class and auditing branches of handler skip any reply that arrives
	 * afterwards.
	 */
	public void destoryResource()
	{
		m_application = null;
		m_http_util = null;
		allNotify = null; 
		if(notifyAdapter != null)
		{
			notifyAdapter.exit();
			notifyAdapter=null;
		}
		if(notifactionDB != null)
		{
			notifactionDB.exit();
			notifactionDB.close();
			notifactionDB = null;
		}
		notifaction_top_include = null;
		top_back_btn = null;
		top_name_tv = null;
		top_right_btn = null;
		notifaction_listcontent_lv = null;
		notifaction_sendlassnotify_rl = null;
		btnClickListener = null;  
		listLoadMoreView = null;
		allNotify = null;
	}
	
	boolean isClearData = false;

	/**
	 * The result code is always notifyTypeIndex; for example, clearing class notices and leaving
	 * gives result code 4 with the extra isClearData=true. Resources are released before finish().
	 */
	public void exit()
	{
		if (isClearData)
		{
			Intent intent = new Intent();
			intent.putExtra("isClearData", true);
			setResult(notifyTypeIndex,intent);
		}
		else
		{
			setResult(notifyTypeIndex);
		}
		
		destoryResource();
		finish();
	}
	
    /**
     * 响应界面上点击事件，通过id来判断点击哪个控件
     */
	Button.OnClickListener btnClickListener=new Button.OnClickListener(){
		// Dispatches on view id across the three buttons that init_content_listener wires to this
		// single listener.
		public void onClick(View v) {
			Intent it;
            switch (v.getId()){
            case R.id.top_back_btn:// 返回
            	exit();
            	break;
            case R.id.top_right_btn://清空消息
            	processDelete();
            	break;
            case R.id.notifaction_sendlassnotify_btn:// 发送班级通知
            	it = new Intent(NotificationsActivity.this,SendClassNotifyActivity.class);
            	// onActivityResult re-requests class notices when this activity returns result
            	// code 20.
            	startActivityForResult(it,REQUEST_SENDCLASSNOTIFY_CODE);
            	break;
            }
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{		
			case KeyEvent.KEYCODE_BACK:
				exit();
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}
		// Back is consumed and routed through exit() so the result is set; other keys go on to the
		// system.
		return true;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Paired with the unregister in onStop; a reply broadcast while the activity is stopped is
		// not delivered here.
		registerReceiver(m_receiver, m_filter);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		unregisterReceiver(m_receiver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		m_filter = null;
		m_receiver = null;
	}
	
	/**
	 * Broadcasts a service request with the handler code as "what" and this screen's action as the
	 * reply address.
	 */
	private void sendMsg(int what)
	{
		Intent intent = new Intent("com.welsatro.pocketschool.teacher.service");
		Bundle bundle = new Bundle();
		bundle.putInt("what", what);
		bundle.putString("receiver_action", "com.welsatro.pocketschool.teacher.notifications");
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}
	
	/**
	 * Sends to the given action and names the main action as the reply address; used to pass
	 * SERVICE_DIFFERENCE_LOGIN_MSG to the main tab.
	 */
	private void sendMsg(String action, int what)
	{
		Intent intent = new Intent(action);
		Bundle bundle = new Bundle();
		bundle.putInt("what", what);
		bundle.putString("receiver_action", "com.welsatro.pocketschool.teacher.main");
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}
	
	private final int REQUEST_SENDCLASSNOTIFY_CODE = 80;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Re-requests with relative_first_id, which the class branch set to the newest fid; the
		// class branch then adds the new items to the front.
		if(requestCode == REQUEST_SENDCLASSNOTIFY_CODE && resultCode == 20)
		{
			m_http_util.setClassNotifyParams(m_application.account, relative_first_id, m_application.imei); 
			sendMsg(MyApplication.SERVICE_GET_CLASS_NOTIFY_MSG); 
		}
	}
	
	/**
	 * Blank or null messages are ignored; the previous toast is cancelled so only the latest text
	 * stays on screen.
	 */
	public synchronized void show_message(String message)
	{
		if(message != null && message.trim().length() > 0)
		{
			if (toastinfo == null)
			{
				toastinfo = Toast.makeText(this, message, Toast.LENGTH_LONG);
				toastinfo.setGravity(Gravity.CENTER, 0, 0);
			}
			else
			{
				toastinfo.cancel();
				toastinfo = Toast.makeText(this, message,
				Toast.LENGTH_LONG);
				toastinfo.setGravity(Gravity.CENTER, 0, 0);
			}
			toastinfo.show();
		}
	}
	
	private ProgressDialog m_pDialog = null;
	/**
	 * A single dialog is created lazily and reused; a second call while it is showing only
	 * replaces the message.
	 */
	private void show_prossdialog(String message)
	{
		if (m_pDialog == null)
		{
			m_pDialog = new ProgressDialog(this);
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_pDialog.setTitle("进度提示");
			m_pDialog.setIndeterminate(false);
			m_pDialog.setCancelable(true);
		}
		m_pDialog.setMessage(message);
		if (!m_pDialog.isShowing())
		{
			m_pDialog.show();
		}
	}
	
	private void cancle_prossdialog()
	{
		if (m_pDialog != null && m_pDialog.isShowing())
		{
			m_pDialog.cancel();
		}
	}
	
	/**
	 * xmlReturn is cleared first, so the SERVICE_AUDITING_MSG branch reports "请求失败！" unless a new
	 * result was stored.
	 */
	public void auditingMsg(int fid, String content, int status, String account, String imei)
	{
		show_prossdialog("请求数据！");
		m_application.xmlReturn = null;
		m_http_util.setMessageAuditingParams(account, fid, content, status, imei);
		sendMsg(MyApplication.SERVICE_AUDITING_MSG);
	}
	
	/**
	 * Public, set from outside; used as the call dialog's title and as the number in the tel: URI.
	 */
	public String phoneNumber = null;
	
	/**
	 * 2 after "同意" and 3 after "不同意"; copied into fisaudit and the database only when the auditing
	 * reply succeeds.
	 */
	int cur_auditingmsg_state = 0;
	public Handler handler = new Handler(){
		int what = 0;
		
		public void handleMessage(Message msg) {
			what = msg.what;
			switch(what)
			{
				case REQ_RECEIRT_MSG:
				{
					// showDialog goes through onCreateDialog; the button handlers remove the
					// dialog so it is rebuilt on the next request.
					showDialog(RECIPT_INFO_DILOG);
				}
				break;

				case REQ_AUDITING_MSG:
				{
					if(cur_select_notify != null)
					{
						showDialog(AUDITING_REMARK_DILOG);
					}
				}
				break;

				case REQ_CALLPHONE_MSG:
				{
					showDialog(CALL_PHONE_DILOG);
				}
				break;

				// Handles only the first reply, while allNotify is null. When code is 0, new items
				// are saved to the database, and the last item's fid becomes the paging bound. An
				// empty or missing list is replaced by an empty LinkedList so the steps below can
				// use it.
				case MyApplication.SERVICE_GET_SYSTEM_NOTIFY_MSG:
				{
					cancle_prossdialog();
					if(m_application == null)
					{
						break;
					}
					if(allNotify == null)
					{
						allNotify = m_application.tmpAllNotify; 
						if(allNotify != null && allNotify.code == 0)
						{
							if(allNotify.systemNotifyList != null && allNotify.systemNotifyList.count > 0)
							{
								if(notifactionDB != null)
								{
									for(NotifyBean n : allNotify.systemNotifyList.infoList)
									{
										notifactionDB.insert(m_application.account, notifyTypeIndex, n);
									}
								}
								relative_last_id = allNotify.systemNotifyList.infoList.getLast().fid;
								m_application.latestNotify = allNotify.systemNotifyList.infoList.getFirst();
							}
							else
							{
								if(allNotify.systemNotifyList == null)
								{
									allNotify.systemNotifyList = new NotifyListBean();
								}
								if(allNotify.systemNotifyList.infoList == null)
								{
									allNotify.systemNotifyList.infoList = new LinkedList<NotifyBean>();
								}
							}
							
							int size = allNotify.systemNotifyList.infoList.size();
							// Tops the page up to ten from the cache. For example, 3 new items ask
							// the database for 7 rows past relative_last_id; if all 7 come back
							// the size reaches 10 and paging is switched on.
							if(size < 10)
							{
								LinkedList<NotifyBean> tmp = notifactionDB.queryByAccountFidBefore(m_application.account, notifyTypeIndex, relative_last_id, 10 - size);
								if(tmp != null && tmp.size() > 0)
								{
									allNotify.systemNotifyList.infoList.addAll(tmp);
									tmp.clear();
								}
							}
							size = allNotify.systemNotifyList.infoList.size();
							
							if(allNotify.systemNotifyList.infoList != null && size > 0)
							{
								relative_last_id = allNotify.systemNotifyList.infoList.getLast().fid;
							}
							notifyAdapter.setData(allNotify.systemNotifyList.infoList);
							notifyAdapter.notifyDataSetChanged();
							// More than nine items means a full page of ten, so the footer and the
							// scroll listener are added to load further cached pages.
							if(size > 9)
							{
								notifaction_listcontent_lv.addFooterView(listLoadMoreView);
								notifaction_listcontent_lv.setOnScrollListener(lvGetOldLetterScrollListener);
							}
							// setAdapter comes after addFooterView because older Android versions
							// require footers to be added before the adapter is set.
							notifaction_listcontent_lv.setAdapter(notifyAdapter);
						}
						else if(allNotify != null && allNotify.code == -1)
						{
							// Code -1 forwards SERVICE_DIFFERENCE_LOGIN_MSG to the main tab and
							// closes this screen; other codes show the reply message or a generic
							// failure text.
							sendMsg("com.welsatro.pocketschool.teacher.maintab", MyApplication.SERVICE_DIFFERENCE_LOGIN_MSG);
							exit();
						}
						else if(allNotify != null && allNotify.msg != null)
						{
							show_message(allNotify.msg);
						}
						else
						{
							show_message("加载数据失败！");
						}
					}
				}
				break;
				
				// Same steps as the system branch, using schoolNotifyList; it does not test
				// m_application for null.
				case MyApplication.SERVICE_GET_SCHOOL_NOTIFY_MSG:
				case MyApplication.SERVICE_GET_TEACH_NEWS_DETAIL_MSG:
				{
					cancle_prossdialog();
					if(allNotify == null)
					{
						allNotify = m_application.tmpAllNotify; 
						if(allNotify != null && allNotify.code == 0)
						{
							if(allNotify.schoolNotifyList != null && allNotify.schoolNotifyList.count > 0)
							{
								if(notifactionDB != null)
								{
									for(NotifyBean n : allNotify.schoolNotifyList.infoList)
									{
										notifactionDB.insert(m_application.account, notifyTypeIndex, n);
									}
								}
								relative_last_id = allNotify.schoolNotifyList.infoList.getLast().fid;
								m_application.latestNotify = allNotify.schoolNotifyList.infoList.getFirst();
							}
							else
							{
								if(allNotify.schoolNotifyList == null)
								{
									allNotify.schoolNotifyList = new NotifyListBean();
								}
								if(allNotify.schoolNotifyList.infoList == null)
								{
									allNotify.schoolNotifyList.infoList = new LinkedList<NotifyBean>();
								}
							}
							
							int size = allNotify.schoolNotifyList.infoList.size();
							if(size < 10)
							{
								LinkedList<NotifyBean> tmp = notifactionDB.queryByAccountFidBefore(m_application.account, notifyTypeIndex, relative_last_id, 10 - size);
								if(tmp != null && tmp.size() > 0)
								{
									allNotify.schoolNotifyList.infoList.addAll(tmp);
									tmp.clear();
								}
							}
							size = allNotify.schoolNotifyList.infoList.size();
							
							if(allNotify.schoolNotifyList.infoList != null && size > 0)
							{
								relative_last_id = allNotify.schoolNotifyList.infoList.getLast().fid;
							}
							notifyAdapter.setData(allNotify.schoolNotifyList.infoList);
							notifyAdapter.notifyDataSetChanged();
							if(size > 9)
							{
								notifaction_listcontent_lv.addFooterView(listLoadMoreView);
								notifaction_listcontent_lv.setOnScrollListener(lvGetOldLetterScrollListener);
							}
							notifaction_listcontent_lv.setAdapter(notifyAdapter);
						}
						else if(allNotify != null && allNotify.code == -1)
						{
							sendMsg("com.welsatro.pocketschool.teacher.maintab", MyApplication.SERVICE_DIFFERENCE_LOGIN_MSG);
							exit();
						}
						else if(allNotify != null && allNotify.msg != null)
						{
							show_message(allNotify.msg);
						}
						else
						{
							show_message("加载数据失败！");
						}
					}
				}
				break;

				// Unlike the other list branches, this one handles every reply. It builds
				// allNotify and empty lists as needed and merges new items in front of those
				// already shown, which lets a re-request after a class notice is sent extend the
				// list.
				case MyApplication.SERVICE_GET_CLASS_NOTIFY_MSG:
				{
					cancle_prossdialog();
					if(m_application != null)
					{ 
						if(allNotify == null)
						{
							allNotify = new AllNotifyBean();
						}
						if(allNotify.classNotifyList == null)
						{
							allNotify.classNotifyList = new NotifyListBean();
						}
						if(allNotify.classNotifyList.infoList == null)
						{
							allNotify.classNotifyList.infoList = new LinkedList<NotifyBean>();
						}
						if(m_application.tmpAllNotify != null && m_application.tmpAllNotify.code == 0 && m_application.tmpAllNotify.classNotifyList != null)
						{
							if(m_application.tmpAllNotify.classNotifyList.infoList != null && m_application.tmpAllNotify.classNotifyList.count > 0)
							{
								
								int size = m_application.tmpAllNotify.classNotifyList.infoList.size();
								if(size > 0)
								{
									if(notifactionDB != null)
									{
										for(NotifyBean n : m_application.tmpAllNotify.classNotifyList.infoList)
										{
											notifactionDB.insert(m_application.account, notifyTypeIndex, n);
										}
									}
									if(allNotify.classNotifyList.infoList.size() == 0)
									{
										allNotify.classNotifyList.infoList.addAll(m_application.tmpAllNotify.classNotifyList.infoList);
									}
									else
									{
										// Adds from the back with addFirst so the new items keep
										// their order at the front: with [20,19] shown and
										// [23,22,21] received, the result is [23,22,21,20,19].
										for(int i = (size - 1); i > -1; i--)
										{
											NotifyBean n = m_application.tmpAllNotify.classNotifyList.infoList.get(i);
											allNotify.classNotifyList.infoList.addFirst(n);
										}				
									}
									relative_last_id = allNotify.classNotifyList.infoList.getLast().fid;
									// Becomes the anchor for the next re-request from
									// onActivityResult.
									relative_first_id = allNotify.classNotifyList.infoList.getFirst().fid;
								}
								
								m_application.latestNotify = allNotify.classNotifyList.infoList.getFirst();
							}
							
							int size = allNotify.classNotifyList.infoList.size();
							if(size < 10)
							{
								// After a merge the list often already holds ten or more, so the
								// cache top-up usually runs only on the first reply.
								LinkedList<NotifyBean> tmp = notifactionDB.queryByAccountFidBefore(m_application.account, notifyTypeIndex, relative_last_id, 10 - size);
								if(tmp != null && tmp.size() > 0)
								{
									allNotify.classNotifyList.infoList.addAll(tmp);
									tmp.clear();
								}
							}

							size = allNotify.classNotifyList.infoList.size();
							if(size > 0)
							{
								relative_last_id = allNotify.classNotifyList.infoList.getLast().fid;
							}
							
							// A later reply (after a class notice is sent) finds the footer there already.
							if(size > 9 && notifaction_listcontent_lv.getFooterViewsCount() == 0)
							{
								notifaction_listcontent_lv.addFooterView(listLoadMoreView);
								notifaction_listcontent_lv.setOnScrollListener(lvGetOldLetterScrollListener);
							}
							
							// The list is handed to the adapter and set again on every reply,
							// including replies that only added items to the front.
							notifyAdapter.setData(allNotify.classNotifyList.infoList);
							notifyAdapter.notifyDataSetChanged();
							notifaction_listcontent_lv.setAdapter(notifyAdapter);
						}
						else if(m_application.tmpAllNotify != null && m_application.tmpAllNotify.code == -1)
						{
							sendMsg("com.welsatro.pocketschool.teacher.maintab", MyApplication.SERVICE_DIFFERENCE_LOGIN_MSG);
							exit();
						}
						else if(m_application.tmpAllNotify != null && m_application.tmpAllNotify.msg != null)
						{ 
							show_message(m_application.tmpAllNotify.msg);
						}
						else
						{
							show_message("加载数据失败！");
						}
					}
				}
				break;
				
				// Uses m_application.auditingInfos and replaces the local copy on every reply. A
				// null list becomes empty, and the steps after that match the system branch:
				// saving, topping up to ten and paging.
				case MyApplication.SERVICE_GET_INFO_AUDITING_MSG:
				{
					cancle_prossdialog();
					if(m_application != null && m_application.auditingInfos != null)
					{
						auditingInfos = m_application.auditingInfos;
						if(auditingInfos.code == 0)
						{
							if(auditingInfos.auditingInfoLists != null)
							{
								if(auditingInfos.auditingInfoLists.size() > 0)
								{
									if(notifactionDB != null)
									{
										for(NotifyBean n : auditingInfos.auditingInfoLists)
										{
											notifactionDB.insert(m_application.account, notifyTypeIndex, n);
										}
									}
									relative_last_id = auditingInfos.auditingInfoLists.getLast().fid;
									m_application.latestNotify = auditingInfos.auditingInfoLists.getFirst();
								}
							}
							else
							{
								auditingInfos.auditingInfoLists = new LinkedList<NotifyBean>();
							}
							
							int size = auditingInfos.auditingInfoLists.size();
							if(size < 10)
							{
								LinkedList<NotifyBean> tmp = notifactionDB.queryByAccountFidBefore(m_application.account, notifyTypeIndex, relative_last_id, 10 - size);
								if(tmp != null && tmp.size() > 0)
								{
									auditingInfos.auditingInfoLists.addAll(tmp);
									tmp.clear();
								}
							}
							size = auditingInfos.auditingInfoLists.size();
							if(size > 0)
							{
								relative_last_id = auditingInfos.auditingInfoLists.getLast().fid;
							}
							
							if(size > 9)
							{
								notifaction_listcontent_lv.addFooterView(listLoadMoreView);
								notifaction_listcontent_lv.setOnScrollListener(lvGetOldLetterScrollListener);
							}

							notifyAdapter.setData(auditingInfos.auditingInfoLists);
							notifyAdapter.notifyDataSetChanged();
							notifaction_listcontent_lv.setAdapter(notifyAdapter);
						}
						else if(m_application.auditingInfos.code == -1){
							sendMsg("com.welsatro.pocketschool.teacher.maintab", MyApplication.SERVICE_DIFFERENCE_LOGIN_MSG);
							exit();
						}
						else{ 
							Log.d("wwq", "333333333333"+m_application.auditingInfos.msg);
							show_message(m_application.auditingInfos.msg);
						}
					}
					else
					{
						show_message("请求失败！");
					}
				}
				break;
				// Codes 0 and 4 both count as success. The selected item takes the chosen state in
				// memory and in the database (looked up by fid), and the selection is cleared. The
				// reply message is shown whether or not the request succeeded.
				case MyApplication.SERVICE_AUDITING_MSG:
				{
					cancle_prossdialog();
					if(m_application.xmlReturn != null)
					{
						if(m_application.xmlReturn.code == 0 || m_application.xmlReturn.code == 4)
						{
							// cur_select_notify was set before the auditing dialog was shown; the
							// REQ_AUDITING_MSG case opens the dialog only when it is non-null.
							cur_select_notify.fisaudit = cur_auditingmsg_state;
							notifyAdapter.notifyDataSetChanged();

							if(auditingInfos.auditingInfoLists.size() > 0)
							{
								m_application.latestNotify = auditingInfos.auditingInfoLists.getFirst();
							}

							if(notifactionDB != null)
							{
								notifactionDB.updateAuditingMsgByAccountType(m_application.account, notifyTypeIndex, 
																			 cur_select_notify.fid, cur_auditingmsg_state);
							}
							
							cur_select_notify = null;
						}
						show_message(m_application.xmlReturn.msg);
					}
					else
					{
						show_message("请求失败！");
					}		
				}
				break;

				case MyApplication.SERVICE_REQ_RECEIPT_MSG:
				{
					cancle_prossdialog();
					if(m_application.xmlReturn != null)
					{
						if(m_application.xmlReturn.code == 0)
						{
							// Finds the local row for the selected fid; memory and database are
							// marked with receipt status 2 only when a row exists, but the success
							// text is shown either way.
							int id = notifactionDB.queryDBIdByFid(m_application.account, notifyTypeIndex, cur_select_notify.fid);
							if(id > 0)
							{
								cur_select_notify.receiptStatus = 2;
								notifyAdapter.notifyDataSetChanged();
								notifactionDB.updateReciptStatus(m_application.account, notifyTypeIndex, id, 2);
							}
							show_message("回执成功！");
						}
						else if(m_application.xmlReturn.code == -1){
							sendMsg("com.welsatro.pocketschool.teacher.maintab", MyApplication.SERVICE_DIFFERENCE_LOGIN_MSG);
							exit();
						}
						else
						{ 
							show_message(m_application.xmlReturn.msg);
						} 
					}
					else
					{
						show_message("请求失败！");
					}		
				}
				break;
			}
		}
	};

	/**
	 * One past the last visible position, counting the footer, recomputed on each scroll callback.
	 */
	private int m_nLastItem = 0;
	AbsListView.OnScrollListener lvGetOldLetterScrollListener
						= new AbsListView.OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount)
		{
			// The end is reached when first + visible equals total; for example, first 5, visible
			// 6 and total 11 (ten items plus the footer) matches.
			m_nLastItem = firstVisibleItem + visibleItemCount;
			if (m_nLastItem == totalItemCount)
			{
				//在第一次进入页面的时候回进入自动,防止自动加载会进行两次数据请求
				if(isFirstLoadMore)
				{
					isFirstLoadMore = false;
					return;
				}
				else if(notifactionDB != null)
				{
					// Further pages of up to ten come only from the local database, bounded by
					// relative_last_id; the server is not asked again.
					LinkedList<NotifyBean> tmp = notifactionDB.queryByAccountFidBefore(m_application.account, notifyTypeIndex, relative_last_id, 10);
					if(tmp != null && tmp.size() > 0)
					{
						relative_last_id = tmp.getLast().fid;
						// Adds the rows to the same list object that was passed to
						// notifyAdapter.setData for this type, then refreshes the adapter.
						switch (notifyTypeIndex)
						{
							case 1:
							{	
								allNotify.systemNotifyList.infoList.addAll(tmp);
								break;
							}
							case 2:
							case 3:
							{
								allNotify.schoolNotifyList.infoList.addAll(tmp);
								break;
							}
							case 4:
							{
								allNotify.classNotifyList.infoList.addAll(tmp);
								break;
							}
							case 5:
							{
								auditingInfos.auditingInfoLists.addAll(tmp);
								break;
							}
						}
						notifyAdapter.notifyDataSetChanged();
						tmp.clear();
					}
					else
					{
						// An empty page ends paging: the footer and listener are removed, so this
						// message appears once.
						show_message("已到最后！");
						notifaction_listcontent_lv.removeFooterView(listLoadMoreView);
						notifaction_listcontent_lv.setOnScrollListener(null);
					}
				}
			}
		}
	};
	
	/**
	 * Dialog ids handled by onCreateDialog and opened from the REQ_* cases of handler.
	 */
	public final int RECIPT_INFO_DILOG = 3000;
	public final int AUDITING_REMARK_DILOG = 3001;
	public final int CALL_PHONE_DILOG = 3002;
	EditText auditing_remark_et;
	String hint_msg;
	/**
	 * Builds one of the three dialogs by id; any other id gives null.
	 */
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder ab = null;
		
		if(RECIPT_INFO_DILOG == id)
		{
			ab = new AlertDialog.Builder(this)
			.setTitle("友情提示")
			.setMessage("确定回执？")
			.setPositiveButton("确定",
					  new DialogInterface.OnClickListener()
					  {
						  public void onClick(DialogInterface dialog,
								  	int which)
						  {
							  	// Besides dismissing, the dialog is removed because showDialog
							  	// would otherwise reuse the cached instance for the next notice.
							  	dismissDialog(RECIPT_INFO_DILOG);
								removeDialog(RECIPT_INFO_DILOG);
								if(cur_select_notify != null)
								{
									show_prossdialog("请求数据！");
									m_application.xmlReturn = null;
									// Receipts are sent only for school notices (type 1) and class
									// notices (type 2); any other type returns without sending a
									// request.
									int type = 0;
									if(notifyTypeIndex == 2)
									{
										type = 1;
									}
									else if(notifyTypeIndex == 4)
									{
										type = 2;
									}
									else
									{
										return;
									}
									m_http_util.setInfomationReceipt(m_application.account, cur_select_notify.fid, type, m_application.imei);
									sendMsg(MyApplication.SERVICE_REQ_RECEIPT_MSG);
								}
						  }
					  })
			.setNegativeButton("取消",
					  	new DialogInterface.OnClickListener()
					  	{
					  		public void onClick(DialogInterface dialog,
					  				int which)
					  		{
					  			dismissDialog(RECIPT_INFO_DILOG);
					  			removeDialog(RECIPT_INFO_DILOG);
					  		}
					  	})
             .setCancelable(true);
		}
		else if(AUDITING_REMARK_DILOG == id)
		{
			
			ab = new AlertDialog.Builder(this)
			.setTitle("审批回复")
			.setView(auditing_remark_et)
			.setPositiveButton("同意",
					  new DialogInterface.OnClickListener()
					  {
						  public void onClick(DialogInterface dialog,
								  	int which)
						  {
							  // Approval accepts a blank remark and sends a single space in its
							  // place, with status 1.
							  String content = auditing_remark_et.getText().toString().trim();
							  if(content == null || content.length() == 0)
							  {
								  content = " ";
							  }
							  auditingMsg(cur_select_notify.fid, content, 
								  						1, m_application.account, m_application.imei);
							  show_prossdialog("请求数据");
							  auditing_remark_et.setText("");
							  cur_auditingmsg_state = 2;
						  }
					  })
			.setNegativeButton("不同意",
					  	new DialogInterface.OnClickListener()
					  	{
				  			public void onClick(DialogInterface dialog,
				  					int which)
			  				{
				  				// Rejection needs a non-blank remark and sends status 0; the field
				  				// is cleared whether or not the request was sent.
				  				String content = auditing_remark_et.getText().toString().trim();
								if(content != null && content.length() > 0)
								{
									auditingMsg(cur_select_notify.fid, content, 
											0, m_application.account, m_application.imei);
									show_prossdialog("请求数据");
									cur_auditingmsg_state = 3;
								}
								else
								{
									show_message("请输入备注信息！");
								}
			  					auditing_remark_et.setText("");
				  			}
					  	})
			 .setCancelable(true);
		} 
		else if(CALL_PHONE_DILOG == id)
		{
			
			ab = new AlertDialog.Builder(this)
			.setTitle(phoneNumber) 
			.setPositiveButton("呼叫",
					  new DialogInterface.OnClickListener()
					  {
						  public void onClick(DialogInterface dialog,
								  	int which)
						  {
							  // ACTION_CALL dials directly rather than opening the dialer, which
							  // Android allows only with the CALL_PHONE permission.
							  Uri uri = Uri.parse("tel:" + phoneNumber);
							  Intent it = new Intent(Intent.ACTION_CALL,uri);
							  startActivity(it);
							  dismissDialog(CALL_PHONE_DILOG);
							  removeDialog(CALL_PHONE_DILOG);
						  }
					  })
			.setNegativeButton("取消",
					  	new DialogInterface.OnClickListener()
					  	{
				  			public void onClick(DialogInterface dialog,
				  					int which)
			  				{ 
				  				dismissDialog(CALL_PHONE_DILOG);
				  				removeDialog(CALL_PHONE_DILOG);
				  			}
					  	})
			 .setCancelable(true);
		}
		return ab != null ? ab.create() : null;
	}
}
