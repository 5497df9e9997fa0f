/*
 * Shows a one-to-one chat with the contact held in the shared application object, loads its
 * history and keeps it current. onCreate broadcasts a load request to the service, and the handler
 * reads the reply from the application object on the main thread. It tops the list up to ten rows
 * from the local session store, saves new letters there and starts a TimerTask that polls every
 * five seconds for letters newer than relative_last_id. The poll runs on the timer thread and
 * passes its result to the handler through tmpLetterDetail; isRunning gates it. exit writes the
 * newest letter back to the contact as a preview, sets a result code and releases the timer and
 * resources.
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
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsatro.pocketschool.teacher.adapter.TalkWithTeacherAdapter;
import com.welsatro.pocketschool.teacher.bean.NotifyBean;
import com.welsatro.pocketschool.teacher.bean.PersonDetailLettersBean;
import com.welsatro.pocketschool.teacher.db.PocketSchoolDBSessions;
import com.welsatro.pocketschool.teacher.service.PocketSchoolHttpUrlUtil;
import com.welsatro.pocketschool.teacher.service.PocketSchoolTeacherReciver;
import com.welsatro.pocketschool.teacher.util.GeneralUtil;
import com.welsatro.pocketschool.teacher.util.SystemSettingUtil;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/************************************************************************
 * @description 与联系人的聊天界面
 ***********************************************************************/
public class ClassTeacherTalkActivity extends Activity
{
	/**
	 * Shared state this screen reads and writes: the current contact, account, imei, and the
	 * replies of service requests (personLetterDetail, xmlReturn).
	 */
	private MyApplication m_application;
	/**
	 * Shared HTTP helper whose parameters are set just before a request is broadcast to the
	 * service; the timer uses its own instance instead.
	 */
	private PocketSchoolHttpUrlUtil m_http_util;
	private PocketSchoolTeacherReciver m_receiver;
	/**
	 * Matches the same action string that sendMsg passes as receiver_action, so broadcasts sent
	 * back under that action reach m_receiver.
	 */
	private IntentFilter m_filter;
	
	
	private View listLoadMoreView;
	private RelativeLayout publiclist_top_include;
	private Button top_back_btn;
	private TextView top_name_tv;
	private Button top_right_btn;
	
	ListView publiclist_listcontent_lv;
	TalkWithTeacherAdapter talkAdapter;
	
	private RelativeLayout patriarch_down_include;
	private ImageButton down_phone_ib;
	private EditText down_sendcontent_et;
	private Button down_sendmessage_btn;
	
	private Toast toastinfo;
	private ProgressDialog m_pDialog = null;
	
	/**
	 * Chosen by the caller: 1 shows the contact name with its course, 2 the name alone, and any
	 * other value closes the screen at once.
	 */
	private int talkTypeIndex = 0;
	/**
	 * Makes the scroll listener skip its first scroll-state change.
	 */
	boolean isFirstLoadMore = true;	
	
	/**
	 * Fid of the oldest and the newest letter in the shown list, -1 until a load sets them; older
	 * history is asked for before the first, new letters after the last.
	 */
	int relative_first_id = -1;
	int relative_last_id = -1;
	
	PocketSchoolDBSessions sessinosdb = null;
	/**
	 * 网络是否可用
	 */
	private boolean isNetOk = true;
	
	private StringBuilder sb = new StringBuilder();
	/**
	 * Sent by the timer thread once tmpLetterDetail holds a poll result, so the list is changed
	 * only on the main thread.
	 */
	private final int UPDATE_NEW_LETTER_MSG = 3000;
	public final int NO_NET_MSG = 3001;//网络问题
	/**
	 * Set once any poll returns letters; exit then sets result 20 so the caller knows the
	 * conversation changed.
	 */
	boolean isHavingNew = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.teacher_publiclist_layout);
		
		
		// Views must be set up before listeners, which are set on them.
		init_content_params();
		init_content_view();
		init_content_listener();
	
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			talkTypeIndex = bundle.getInt("talkTypeIndex");
		}
		
		// Example: senderName "X" with courseName "Math" gives the title "X(Math)"; an empty or
		// null course gives "X".
		if (talkTypeIndex == 1)
		{
			if (m_application.curContactor != null)
			{
				if (m_application.curContactor.courseName != null
						&& !"".equals(m_application.curContactor.courseName))
				{
					top_name_tv.setText(m_application.curContactor.senderName + "(" + m_application.curContactor.courseName + ")");
				}
				else
				{
					top_name_tv.setText(m_application.curContactor.senderName);
				}
			}

		}
		else if (talkTypeIndex == 2)
		{
			if (m_application.curContactor != null)
			{
				top_name_tv.setText(m_application.curContactor.senderName);
			}

		}
		else
		{
			exit(false);
			return;
		}
		
		
		// The spinner stays until the handler's SERVICE_GETCHATCONTENT_MSG case cancels it.
		show_prossdialog("加载数据...");
		// relative_last_id here comes from the local store, so the first request starts after the
		// newest letter already saved.
		m_http_util.setGetChatContentParams(
				m_application.curContactor.account,
				m_application.account, 
				relative_last_id,
				m_application.imei);
		sendMsg(MyApplication.SERVICE_GETCHATCONTENT_MSG);
	}
	
	private void init_content_params()
	{
		m_application = (MyApplication)getApplication();
		m_http_util = m_application.getM_traffic_http_util();
		
		// A second helper for the timer thread, pointed at the URL from the system settings, so
		// polling does not overwrite the parameters on the shared helper.
		timer_http_util = new PocketSchoolHttpUrlUtil();
		SystemSettingUtil m_systemSetting = new SystemSettingUtil();
		String url = m_systemSetting.getURL(this);
		Log.e("ClassTeacherTalkActivity", "url="+url);
		timer_http_util.setUrl(url);
		
		m_receiver = new PocketSchoolTeacherReciver();
		m_filter = new IntentFilter();
		m_filter.addAction("com.welsatro.pocketschool.teacher.classteachers.talk");
		
		talkAdapter = new TalkWithTeacherAdapter(this);
		// A failure to set up the notification sound is only logged; the chat still works, just
		// without the alert.
		try
		{
			initRing();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("ClassTeacherTalkActivity", "**************初始化通知音失败******************");
		}
		
		sessinosdb = new PocketSchoolDBSessions(this);
		
		// Needs curContactor to be set before this screen opens; the result seeds relative_last_id
		// for the first request.
		relative_last_id = sessinosdb.queryByAccountMaxFid(m_application.account, m_application.curContactor);
	}
	
	/**
	 * 初始化控件
	 */
	private void init_content_view()
	{
		listLoadMoreView = LayoutInflater.from(this).inflate(R.layout.loadmorelayout,null);
		publiclist_top_include = (RelativeLayout)findViewById(R.id.publiclist_top_include);
		top_back_btn = (Button)publiclist_top_include.findViewById(R.id.top_back_btn);
		top_name_tv = (TextView)publiclist_top_include.findViewById(R.id.top_name_tv);
		top_right_btn = (Button)publiclist_top_include.findViewById(R.id.top_right_btn);
		// The top right button is used as the clear-history button.
		top_right_btn.setBackgroundResource(R.drawable.delall_selector);
		
        publiclist_listcontent_lv = (ListView)findViewById(R.id.publiclist_listcontent_lv);
        publiclist_listcontent_lv.setDividerHeight(10);
        publiclist_listcontent_lv.setPadding(0, 10, 0, 0);
        
        patriarch_down_include = (RelativeLayout)findViewById(R.id.patriarch_down_include);
        down_phone_ib = (ImageButton) patriarch_down_include.findViewById(R.id.down_phone_ib);
        down_sendcontent_et = (EditText) patriarch_down_include.findViewById(R.id.down_sendcontent_et);
        down_sendmessage_btn = (Button) patriarch_down_include.findViewById(R.id.down_sendmessage_btn);
		
	}
	
	private void init_content_listener()
	{
		top_back_btn.setOnClickListener(btnClickListener);
		top_right_btn.setOnClickListener(btnClickListener);
		down_phone_ib.setOnClickListener(btnClickListener);
		down_sendmessage_btn.setOnClickListener(btnClickListener);
	}
	
	MediaPlayer player;
	AudioManager audioManager;
	/**
	 * The player is prepared only when the notification stream volume is above zero.
	 */
	private void initRing() throws Exception  
	{  
	     Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);    //获取系统默认通知音  
	     player = new MediaPlayer();    
	     player.setDataSource(this, alert);     

	     audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);  
	       
	     if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {    
	         player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);    
	         player.prepare();    
	     }    
	}    
	
	/**
	 * Releases the MediaPlayer's native resources and drops the references, so a second call does
	 * nothing.
	 */
	private void destoryRing()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		if (audioManager != null)
		{
			audioManager = null;
		}
	}
	
	/**
	 * Called from both exit and onDestroy; each shared member is null-checked and then set to
	 * null, so the second call skips what the first already released.
	 */
	public void destoryResource()
	{
		if(sessinosdb != null)
		{
			sessinosdb.close();
			sessinosdb.exit();
			sessinosdb = null;
		}
		m_application = null;
		m_http_util = null;
		
		publiclist_top_include = null;
		top_back_btn = null;
		top_name_tv = null;
		top_right_btn = null;
		if (publiclist_listcontent_lv != null)
		{
			// Detaches the scroll listener before the list is dropped, so no history load runs
			// after the store is closed.
			publiclist_listcontent_lv.setOnScrollListener(null);
		}
        publiclist_listcontent_lv = null;
        
        patriarch_down_include = null;
        down_phone_ib = null;
        down_sendcontent_et = null;
        down_sendmessage_btn = null;
        
        listLoadMoreView = null;
        btnClickListener = null;
        if(talkAdapter != null)
    	{
        	talkAdapter.exit();
        	talkAdapter = null;
    	}
        if (sb.length() > 0) 
		{
        	sb.delete(0, sb.length());
        	sb = null;
		}
        
        destoryRing();
	}
	
	/**
	 * isRunning goes false first, so a poll still in progress does not post its result.
	 */
	public void exit(boolean isDiffrenceLogin)
	{
		isRunning = false;
		//更新用户会话表
		if(m_application != null && m_application.curContactor != null)
		{
			// Keeps only one letter as the contact's preview: the head is removed and the newest
			// loaded letter appended, or the list is cleared when nothing was loaded.
			if(m_application.curContactor.listterList == null)
			{
				m_application.curContactor.listterList = new LinkedList<NotifyBean>();
			}
			else
			{
				if(m_application.curContactor.listterList.size() > 0)
				{
					m_application.curContactor.listterList.remove();
				}
			}
			if(personLetterDetail != null && personLetterDetail.myLetter != null
					&& personLetterDetail.myLetter.infoList != null
					&& personLetterDetail.myLetter.infoList.size() > 0)
			{
				m_application.curContactor.listterList.add(personLetterDetail.myLetter.infoList.getLast());
			}
			else
			{
				m_application.curContactor.listterList.clear();
			}
			
			// 30 tells the caller the session ended because of a login elsewhere (code -1); 20
			// tells it new letters arrived; otherwise no result is set.
			if(isDiffrenceLogin)
			{
				setResult(30);
			}
			else
			{
				if(isHavingNew)
				{
					setResult(20);
				}
			}
		}
		
		 //销毁定时任务
		destoryUpdateTask();
		
		//销毁资源
		destoryResource();
		//结束当前界面
		this.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				exit(false);
				break;

			default:
				return super.onKeyDown(keyCode, event);
		}
		// Returning true consumes Back, so it always goes through exit and the result and preview
		// get set. Other keys are left to the system.
		return true;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Registered in onStart and unregistered in onStop, so replies are received only while the
		// screen is visible.
		registerReceiver(m_receiver, m_filter);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		unregisterReceiver(m_receiver);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		m_filter = null;
		m_receiver = null;
		// Destroyed without exit (e.g. the screen turned), the poll and resources are released here.
		destoryUpdateTask();
		destoryResource();
	}
	
	/**
	 * 发送消息方法
	 * @param what
	 */
	private void sendMsg(int what)
	{
		Intent intent = new Intent("com.welsatro.pocketschool.teacher.service");
		Bundle bundle = new Bundle();
		bundle.putInt("what", what);
		bundle.putString("receiver_action", "com.welsatro.pocketschool.teacher.classteachers.talk");
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}
	
	/**
	 * The earlier toast is cancelled first, so a new message replaces it instead of queueing
	 * behind it; blank messages are ignored.
	 */
	public synchronized void show_message(String message)
	{
		if(message != null && message.trim().length() > 0)
		{
			if(toastinfo == null)
			{
				toastinfo = Toast.makeText(this, message, Toast.LENGTH_LONG);
				toastinfo.setGravity(Gravity.CENTER, 0, 0);
			}
			else
			{
				toastinfo.cancel();
				toastinfo = Toast.makeText(this, message, Toast.LENGTH_LONG);
				toastinfo.setGravity(Gravity.CENTER, 0, 0);
			}
			toastinfo.show();
		}
	}
	
	public final int PHONE_DIALOG = 4000;
	public final int NO_NET_DILOG = 4002;
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder = null;
		if (PHONE_DIALOG == id)
		{
			builder = new AlertDialog.Builder(this).setMessage(
					m_application.curContactor.senderName + "(" + m_application.curContactor.senderPhone + ")").setPositiveButton("拨打",
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Uri uri = Uri
									.parse("tel:"
											+ m_application.curContactor.senderPhone);
							// ACTION_CALL dials straight away rather than opening the dialer,
							// which needs the CALL_PHONE permission.
							Intent it = new Intent(Intent.ACTION_CALL, uri);
							startActivity(it);

						}
					}).setNegativeButton("取消",
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}).setCancelable(true);
		}
		else if(NO_NET_DILOG == id)
		{
			builder = new AlertDialog.Builder(this).setTitle("友情提示")
			.setMessage("抱歉,您的网络有问题，请您检查网络！")
			.setPositiveButton("确定",new DialogInterface.OnClickListener()
			{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Removing the dialog as well as dismissing it makes the next
							// showDialog build it fresh.
							ClassTeacherTalkActivity.this.dismissDialog(NO_NET_DILOG);
							ClassTeacherTalkActivity.this.removeDialog(NO_NET_DILOG);
							
						}
					}).setCancelable(true);
		}
		return (builder != null) ? builder.create() : null;
	}
	
	/**
	 * One ProgressDialog is reused; later calls only change its text and show it if hidden.
	 */
	private void show_prossdialog(String message)
	{
		if(m_pDialog == null)
		{
			m_pDialog = new ProgressDialog(this);
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_pDialog.setTitle("进度提示");
			m_pDialog.setIndeterminate(false);
			m_pDialog.setCancelable(true);	
		}
		m_pDialog.setMessage(message);
		if(!m_pDialog.isShowing())
		{
			m_pDialog.show();
		}
	}
	
	private void cancle_prossdialog()
	{
		if(m_pDialog != null && m_pDialog.isShowing())
		{
			m_pDialog.cancel();
		}
	}
	
	/**
	 * The list behind the adapter; the timer and the scroll listener lock on this object around
	 * their changes.
	 */
	public PersonDetailLettersBean personLetterDetail;
	private int m_nFirstItem = 0;
	private int m_nLastItem = 0;
	/**
	 * Created with the activity on the main thread, so each case runs there; messages that arrive
	 * after destoryResource are dropped by the m_application check.
	 */
	public Handler handler = new Handler()
	{
		int what = 0;
		@Override
		public void handleMessage(Message msg)
		{
			what = msg.what;
			if(m_application != null)
			{
				switch (what)
				{
					case UPDATE_NEW_LETTER_MSG://处理获取新会话
						// Only a successful poll (code 0) with at least one letter changes the
						// list; code -1 stops polling.
						if(tmpLetterDetail != null && tmpLetterDetail.code == 0
								&& tmpLetterDetail.myLetter != null
								&& tmpLetterDetail.myLetter.count > 0
								&& tmpLetterDetail.myLetter.infoList != null
								&& tmpLetterDetail.myLetter.infoList.size() > 0)
						{
							if(personLetterDetail.myLetter.infoList == null)
							{
								personLetterDetail.myLetter.infoList = new LinkedList<NotifyBean>();
							}
							
							if(tmpLetterDetail.myLetter.infoList != null
									&& tmpLetterDetail.myLetter.infoList.size() >0)
							{
							    //判断如果有对方发送过来的提示一下
								for (NotifyBean infoBean : tmpLetterDetail.myLetter.infoList)
								{
									if (infoBean.isSemder == 0)
									{
										if (player != null)
										{
											player.start();
										}
										break;
									}
								}
							    //保存信息到数据库
								if(sessinosdb != null)
								{
									sessinosdb.insert(m_application.account, 
											          m_application.curContactor,
											          tmpLetterDetail.myLetter.infoList);
								}
								if(!isHavingNew)
								{
									isHavingNew = true;
								}
							}
							personLetterDetail.myLetter.infoList.addAll(tmpLetterDetail.myLetter.infoList);
							// Moving relative_last_id to the newest fid makes the next poll ask
							// only for letters after it.
							relative_last_id = personLetterDetail.myLetter.infoList.getLast().fid;
							if(talkAdapter != null)
							{
								talkAdapter.notifyDataSetChanged();
							}
							// Setting the adapter again and selecting the last row scrolls the
							// view to the newest letter.
							publiclist_listcontent_lv.setAdapter(talkAdapter);
							publiclist_listcontent_lv.setSelection(publiclist_listcontent_lv.getCount() - 1);
						}
						else if(tmpLetterDetail != null && tmpLetterDetail.code == -1)
						{
							isRunning = false;
						}
						break;
					case NO_NET_MSG://网络问题
						showDialog(NO_NET_DILOG);
						break;
					//获取会话详情
					case MyApplication.SERVICE_GETCHATCONTENT_MSG:	
							cancle_prossdialog();
							// The service stores its reply on the application object; this screen
							// keeps its own reference and then grows and shrinks that list.
							personLetterDetail = m_application.personLetterDetail;
							if(personLetterDetail != null
									&& personLetterDetail.code == 0
									&& personLetterDetail.myLetter != null
									)
							{
								int size = 0;
								if(personLetterDetail.myLetter.count > 0)
								{
									if(personLetterDetail.myLetter.infoList != null
											&& personLetterDetail.myLetter.infoList.size() > 0)
									{
										relative_first_id = personLetterDetail.myLetter.infoList.getFirst().fid;
										relative_last_id = personLetterDetail.myLetter.infoList.getLast().fid;
										size = personLetterDetail.myLetter.infoList.size();
										Log.e("保存数据库qian", "relative_last_id="+relative_last_id);
										if(sessinosdb != null)
										{
											sessinosdb.insert(m_application.account, 
													          m_application.curContactor,
													          personLetterDetail.myLetter.infoList);
										}
										if(!isRunning)
										{
											//更新新消息
											isRunning = true;
										}
									}
								}
								else
								{
									if(personLetterDetail.myLetter.infoList == null)
									{
										personLetterDetail.myLetter.infoList = new LinkedList<NotifyBean>();
									}
								}
								
								// Fewer than ten letters from the server are topped up from the
								// local store. Example: 3 received, so up to 7 stored letters
								// before relative_first_id are put in front of them.
								if (size < 10)
								{
									LinkedList<NotifyBean> l = sessinosdb
											.queryByAccountBeforeFid(
													m_application.account,
													m_application.curContactor,
													relative_first_id, 10 - size);
									if (l != null && l.size() > 0)
									{
										// Each addFirst puts the item ahead of the one before it,
										// so l's order is reversed at the head: l = [9, 8, 7]
										// becomes 7, 8, 9 before the existing rows.
										for (NotifyBean infoBean : l)
										{
											personLetterDetail.myLetter.infoList
													.addFirst(infoBean);
										}
										l.clear();
									}
								}

								// The ids are read again after the top-up because the oldest row
								// may now come from the store.
								size = personLetterDetail.myLetter.infoList
										.size();
								if (size > 0)
								{
									relative_first_id = personLetterDetail.myLetter.infoList
											.getFirst().fid;
									relative_last_id = personLetterDetail.myLetter.infoList
											.getLast().fid;
								}

								// The load-more header and its scroll listener are added only with
								// ten or more rows; fewer means the store had nothing older to
								// fill with.
								if (size > 9)
								{
									publiclist_listcontent_lv
											.addHeaderView(listLoadMoreView);
									publiclist_listcontent_lv
											.setOnScrollListener(lvGetOldLetterScrollListener);
								}

								talkAdapter
										.setData(personLetterDetail.myLetter.infoList);
								talkAdapter.notifyDataSetChanged();
								publiclist_listcontent_lv
										.setAdapter(talkAdapter);
								publiclist_listcontent_lv
										.setSelection(publiclist_listcontent_lv
												.getCount() - 1);
								// Polling starts only after this first load succeeds, first after
								// intervalTime and then every intervalTime ms.
								isRunning = true;
								updateTimer.schedule(updateTask, intervalTime,
										intervalTime);
							}
							else if (personLetterDetail != null
									&& personLetterDetail.code == -1)
							{
								// Code -1 ends the screen with result 30; any other failure shows
								// the server's message or a default and closes.
								exit(true);
							}
							else
							{
								if (personLetterDetail != null
										&& personLetterDetail.msg != null)
								{
									show_message(personLetterDetail.msg);
								}
								else
								{
									show_message("加载失败");
								}
								exit(false);
							}
						break;
						//处理发送结果
					case MyApplication.SERVICE_SENDCHATCONTENT_MSG:
						cancle_prossdialog();
						// xmlReturn was set to null before the request, so a null here means no
						// reply came back. Code 0 only clears the input field; the sent text is
						// not appended here, and the list grows only from poll results and stored
						// history.
						if(m_application.xmlReturn != null
								&& m_application.xmlReturn.code == 0)
						{
							down_sendcontent_et.setText(null);
						}
						else if(m_application.xmlReturn != null
								&& m_application.xmlReturn.code == -1)
						{
							exit(true);
						}
						else
						{
							if(m_application.xmlReturn != null)
							{
								show_message(m_application.xmlReturn.msg);
							}
							else
							{
								show_message("发送失败!");
							}
						}
					default:
						break;
				}
			}
		}
	};
	
	
	/**
	 * 主界面中控件点击监听事件
	 */
	View.OnClickListener btnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.top_back_btn:
						exit(false);
					break;
				case R.id.top_right_btn:
					// Clearing does nothing while the list is empty.
					if(talkAdapter != null && talkAdapter.getCount() > 0)
					{
						// The header and listener are removed first, so no older-history load can
						// refill the list during the clear.
						publiclist_listcontent_lv.setOnScrollListener(null);
						publiclist_listcontent_lv.removeHeaderView(listLoadMoreView);
						
						// Local history is removed up to the newest loaded fid. That row is kept blank,
						// so the next opening still asks the server only for what came after it.
						sessinosdb.deleteMinFidSessions(m_application.account, m_application.curContactor.account, relative_last_id);
						sessinosdb.setNullByFid(m_application.account, m_application.curContactor.account, relative_last_id);
						
						// With relative_first_id moved to the kept row, later history queries find
						// nothing older.
						relative_first_id = relative_last_id;
						talkAdapter.clearData();
						if(personLetterDetail != null
								&& personLetterDetail.myLetter != null
								&& personLetterDetail.myLetter.infoList != null)
						{
							personLetterDetail.myLetter.infoList.clear();
						}
						// Polling goes on after a clear, so new letters still appear.
						if(!isRunning)
						{
							//更新新消息
							isRunning = true;
						}
						
					}
					break;
				case R.id.down_phone_ib:
					if(m_application.curContactor != null
							&& m_application.curContactor.senderPhone != null)
					{
						showDialog(PHONE_DIALOG);
					}
					else
					{
						show_message("未获取到对方号码！");
					}
					break;
				case R.id.down_sendmessage_btn:
					// Checked here so that no request is broadcast while the network is down.
					if(GeneralUtil.CheckNetwork(ClassTeacherTalkActivity.this))
					{
						String content = down_sendcontent_et.getText().toString().trim();
						if(content != null && content.length() > 0)
						{
							// Cleared so the result case reads only the reply to this send.
							m_application.xmlReturn = null;
							m_http_util.setChatParams(m_application.account, 
									                  m_application.curContactor.account,
									                  content,
									                  m_application.imei);
							sendMsg(MyApplication.SERVICE_SENDCHATCONTENT_MSG);
							show_message("发送中...");
						}
						else
						{
							show_message("输入内容为空！");
						}
					}
					else
					{
						show_message("检查网络！");
					}
					break;
				default:
					break;
			}
		}
	};
	
	AbsListView.OnScrollListener lvGetOldLetterScrollListener = new AbsListView.OnScrollListener()
	{

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount)
		{
			// Records the visible range for onScrollStateChanged. When the last row is visible
			// polling resumes, e.g. rows 5 to 14 of 15 give 5 + 10 == 15.
			m_nFirstItem = firstVisibleItem; 
			m_nLastItem = firstVisibleItem + visibleItemCount; 
			if(m_nLastItem == totalItemCount && !isRunning)
			{
				isRunning = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// The first scroll-state change is ignored. Older history loads only from the second
			// change onward, and only while the list shows its top row, the load-more header.
			if(isFirstLoadMore)
			{
				isFirstLoadMore = false;
			}
			else if (m_nFirstItem == 0)
			{
				// The history load holds the same lock as the timer, so a poll result cannot be
				// merged while rows are prepended.
				if (personLetterDetail != null)
				{
					synchronized (personLetterDetail)
					{
						// Polling is paused while stored letters are prepended, then switched back
						// on below.
						if (isRunning)
						{
							isRunning = false;
						}

						LinkedList<NotifyBean> l = sessinosdb
								.queryByAccountBeforeFid(
										m_application.account,
										m_application.curContactor,
										relative_first_id, 10);
						int size = 0;
						if (l != null)
						{
							size = l.size();
							if (size > 0)
							{
								for (NotifyBean infoBean : l)
								{
									personLetterDetail.myLetter.infoList
											.addFirst(infoBean);
								}
								l.clear();
								relative_first_id = personLetterDetail.myLetter.infoList
										.getFirst().fid;

								talkAdapter.notifyDataSetChanged();
								// Selecting row 1, just under the header, keeps the view near its
								// place rather than at the top.
								publiclist_listcontent_lv.setSelection(1);
							}
						}
						else
						{
							show_message("已经到最后！");
						}

						// A batch under ten means the store has no older letters left, so the
						// header and listener go away.
						if (size < 10)
						{
							publiclist_listcontent_lv
									.removeHeaderView(listLoadMoreView);
							publiclist_listcontent_lv.setOnScrollListener(null);
						}

						if (!isRunning)
						{
							// 更新新消息
							isRunning = true;
						}
					}
				}
			}
			
		}
	};
	
	
	/******************************循环取新会话信息***************************
	 * 1.更新新会话
	 * 2.每执行20次检查一次网络，网络不可用时提示
	 */
	
	Timer updateTimer = new Timer();
	/**
	 * Turned on by a successful load or a scroll to the bottom, off by exit, code -1 or during a
	 * history load; the timer does nothing while it is off.
	 */
	boolean isRunning = false;
	/**
	 * Period and first delay of the poll, in milliseconds.
	 */
	int intervalTime = 5000;
	public PersonDetailLettersBean tmpLetterDetail;//临时数据
	/**
	 * Built again inside run if it is null when a poll starts.
	 */
	private PocketSchoolHttpUrlUtil timer_http_util;
	/**
	 * Counts timer ticks that run while polling is on and goes back to 0 at 20, so the network is
	 * checked on every twentieth tick, about every 100 s at 5000 ms.
	 */
	int timerCount = 0;
	/**
	 * Runs on the Timer's own thread, so it makes the blocking HTTP call there and leaves the list
	 * and views to the handler.
	 */
	TimerTask updateTask = new TimerTask()
	{
		@Override
		public void run()
		{
			if(isRunning)
			{
				if (MyApplication.isDebug)
				{
					Log.e("updateTask", " ************更新聊天**********");
				}
				// Only the poll waits for the network; the check below runs regardless, so polling
				// resumes once the network is back.
				if (isNetOk && personLetterDetail != null
						&& m_application != null
						&& m_application.curContactor != null)
				{
					synchronized (personLetterDetail)
					{
						if (timer_http_util == null)
						{
							timer_http_util = new PocketSchoolHttpUrlUtil();
							SystemSettingUtil m_systemSetting = new SystemSettingUtil();
							String url = m_systemSetting.getURL(ClassTeacherTalkActivity.this);
							timer_http_util.setUrl(url);
						}

						// Each poll asks for letters after relative_last_id, which the handler
						// moves forward after every merge.
						timer_http_util.setGetChatContentParams(
										m_application.curContactor.account,
										 m_application.account, 
										 relative_last_id, 
										 m_application.imei);
						
						tmpLetterDetail = timer_http_util.getChatContentResult();
						// isRunning is checked again after the network call, so a result that
						// comes back after exit or a pause is not posted.
						if(handler != null && isRunning)
						{
							handler.sendEmptyMessage(UPDATE_NEW_LETTER_MSG);
						}
					}
				}
				
				if (++timerCount % 20 == 0)
				{
					if (20 == timerCount)
					{
						timerCount = 0;
					}
					isNetOk = GeneralUtil.CheckNetwork(ClassTeacherTalkActivity.this);
					if (!isNetOk)
					{
						// Shows the network dialog on the main thread; polling is held back until
						// a later check finds the network working again.
						handler.sendEmptyMessage(NO_NET_MSG);
					}
				}
			}
		
		}
	};
	
	/**
	 * Safe to call twice, as exit and onDestroy both do: the task and timer are cancelled once and
	 * then set to null.
	 */
	public void destoryUpdateTask()
	{
		isRunning = false;
		if(updateTask != null)
		{	
			updateTask.cancel();
			updateTask = null;
		}
		if(updateTimer != null)
		{
			updateTimer.cancel();
			updateTimer = null;
		} 
		tmpLetterDetail = null;
	}
}
