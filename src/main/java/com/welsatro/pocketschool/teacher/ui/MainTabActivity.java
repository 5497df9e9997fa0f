/*
 * Hosts the teacher app's three tabs (home, contacts, settings) and coordinates session life with
 * background services over broadcasts. On creation it starts the service, registers a receiver,
 * and then either sends the user to login, offers an app update, or builds the tabs. The update
 * path downloads the APK on a worker thread; progress, success and failure travel to the UI thread
 * through downLoadHandler. Exit paths (logout, kicked off by another login, back/home key) send
 * stop broadcasts to the services and tab activities, save state to local databases and finish.
 */
package com.welsatro.pocketschool.teacher.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.welsatro.pocketschool.teacher.db.PocketSchoolDBContactors;
import com.welsatro.pocketschool.teacher.db.PocketSchoolDBMainNotifactions;
import com.welsatro.pocketschool.teacher.service.PocketSchoolHttpUrlUtil;
import com.welsatro.pocketschool.teacher.service.PocketSchoolTeacherReciver;
import com.welsatro.pocketschool.teacher.util.FileUtils;
import com.welsatro.pocketschool.teacher.util.SystemSettingUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainTabActivity extends TabActivity {
			
	TabHost main_tabhost;
	TabWidget tabWidget;
	
	View tab_home_view;//首页
	View tab_lianxi_view;//联系人列表
	View tab_set_view; //设置中心
	
	//fields
	private PocketSchoolTeacherReciver m_receiver;
	private IntentFilter m_filter; 
	
	private PocketSchoolHttpUrlUtil m_http_util;
	private MyApplication m_application;
	private ProgressDialog m_pDialog = null;
	//消息提示toast
	private Toast toastinfo;
	/**
	 * Ids passed to showDialog; onCreateDialog switches on them to pick which alert to build.
	 */
	public final int NEED_UPDATE_DIALOG = 3000;
	public final int DownloadFailDialog = 3001;
	public final int DIFFERENCE_LOGIN_DILOG = 3002;
	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tabhost_layout);
        
        //start the service
		Intent myIntent = new Intent();
		// init_params sends this same start action again right after.
		myIntent.setAction("com.welsatro.pocketschool.teacher.service.start");
		startService(myIntent);	
		
        // Must run before registerReceiver: it creates m_receiver and m_filter, which are null
        // until then.
        init_params();
		//注册广播接收器		
		registerReceiver(m_receiver, m_filter);     
		// No logged-in account: go to login with auto-login on and close; exit's notification save
		// is skipped because account is null.
		if(m_application!=null&&m_application.account == null){
        	Intent autoLoginIntent=new Intent(MainTabActivity.this,LoginActivity.class);
        	autoLoginIntent.putExtra("isNeedAutoLogin", true);
        	startActivity(autoLoginIntent);
        	exit();
        }
        // 如果有更新则弹出更新提示
        else 
        if(m_application!=null&&m_application.loginResult!=null&&m_application.loginResult.updateCode!=4)  {
		   	if(FileUtils.isSDExist()){
		   	   showDialog(NEED_UPDATE_DIALOG);
		   	}else{
		   	   show_message("程序升级需要SD卡！");
		   	   init_view();
		   	} 
        }
        else {
        	init_view();
        } 
        
    }

	@Override
	protected void onDestroy() {	
		super.onDestroy();		
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(m_receiver);
		if(MyApplication.isDebug) Log.e("onDestroy", "----------MainTabActivity onDestroy----------------");
		m_filter = null;
		m_receiver = null;
	}
	
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isconsumed=false;
    	// Back and home both send the app to the background and report the key as consumed; any
    	// other key returns false and is not handled here.
    	switch (keyCode) {  
        case KeyEvent.KEYCODE_BACK: 
        case KeyEvent.KEYCODE_HOME: 
        	backRunning();
            isconsumed=true;
        	break; 
        }
        return isconsumed;
     }

	
	//init fields
	public void init_params(){
		m_application = (MyApplication)getApplication();
		m_http_util   = m_application.getM_traffic_http_util();	
		
		Intent myIntent = new Intent();
		myIntent.setAction("com.welsatro.pocketschool.teacher.service.start");
		startService(myIntent);	
		m_receiver = new PocketSchoolTeacherReciver();
		m_filter = new IntentFilter();
		// The receiver listens only for the maintab action, which is the reply action that
		// send2UpdateService puts in its broadcasts.
		m_filter.addAction("com.welsatro.pocketschool.teacher.maintab");	
	}
	
	private void init_view(){
        getResources();
     // 创建TabHost对象
        main_tabhost = getTabHost();
        main_tabhost.setup();
        //创建TabWidget对象
        tabWidget = getTabWidget();
        
        //setWidget
        getTabView();   
       
        // Tab order matters: index 0 is home, which the handler's SERVICE_TALK_BACK2_HOME_MSG case
        // selects with setCurrentTab(0).
        TabHost.TabSpec tabSpec = main_tabhost.newTabSpec("首页").setIndicator(tab_home_view).setContent(new Intent(this,MainActivity.class));
        main_tabhost.addTab(tabSpec);
        
        tabSpec = main_tabhost.newTabSpec("通讯录").setIndicator(tab_lianxi_view).setContent(new Intent(this,ContactorsActivity.class));
        main_tabhost.addTab(tabSpec);
        
        tabSpec = main_tabhost.newTabSpec("设置").setIndicator(tab_set_view).setContent(new Intent(this,SetCenterActivity.class));
        main_tabhost.addTab(tabSpec);
       
	}
	
	private void getTabView(){
		Display display = getWindowManager().getDefaultDisplay(); 
		// Each indicator gets a third of the screen width; the height comes from tabWidget's
		// layout params, so tabWidget must already be set.
		int tab_width = display.getWidth()/3;
		int tab_height = tabWidget.getLayoutParams().height;
		
		//获得tab的实例对象
		tab_home_view = getTabViewById(R.drawable.tab_home_selector,tab_width,tab_height);
		tab_lianxi_view = getTabViewById(R.drawable.tab_lianxi_selector,tab_width,tab_height);
		tab_set_view = getTabViewById(R.drawable.tab_set_selector,tab_width,tab_height);
		
	}
	
	/**
	 * Builds a bare View whose background is the given selector drawable, so the image itself
	 * shows the tab's selected state.
	 */
	public View getTabViewById(int id,int tab_widght,int tab_height){
				View tabview = new View(this);
				tabview.setLayoutParams(new ViewGroup.LayoutParams(tab_widght,tab_height));
				// 设置 tab 的背景图片
		 		tabview.setBackgroundResource(id);
				return tabview;	
	}
	
	
	public synchronized void show_message(String _message){
		// Null or blank messages are ignored. Any earlier toast is cancelled first, so a new
		// message replaces it instead of queuing behind it.
		if(_message!=null && _message.trim().length()>0){
			if(toastinfo==null){
				toastinfo=Toast.makeText(this,_message,Toast.LENGTH_LONG);  
				toastinfo.setGravity(Gravity.CENTER, 0, 0);  
			} else{
				toastinfo.cancel();
				toastinfo=Toast.makeText(this,_message,Toast.LENGTH_LONG);  
				toastinfo.setGravity(Gravity.CENTER, 0, 0);  
			}
			
			toastinfo.show();
		}
		
	}
	
	/**
	 * Resets the stored restart-update-service flag and URL through SystemSettingUtil.
	 */
	public void clearRestartUpdateServiceFlagAndUrl(){
		SystemSettingUtil m_systemSetting=new SystemSettingUtil();
		m_systemSetting.setIsRestartUpdateService(this, false);
		m_systemSetting.setURL(this, null);
	}
		
	/**
	 * 程序更新、下载失败及异地登录提示框
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each case's buttons call dismissDialog and removeDialog, so the next showDialog rebuilds
		// the alert with the current downloadadd or hint_msg.
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		switch (id) {
		case NEED_UPDATE_DIALOG:
			// downloadadd is refreshed from the login result only when a non-empty URL is present.
			if(m_application!=null&&m_application.loginResult!=null&&m_application.loginResult.updateUrl!=null&&m_application.loginResult.updateUrl.length()>0){
				downloadadd = m_application.loginResult.updateUrl;
	        }
			builder = new AlertDialog.Builder(this).setTitle("程序更新:").setMessage("您好,检查到您的程序需要版本更新,下载地址:"+downloadadd)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog(NEED_UPDATE_DIALOG);
						removeDialog(NEED_UPDATE_DIALOG);
						startDownLoad();
			       }
			    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(NEED_UPDATE_DIALOG);
					removeDialog(NEED_UPDATE_DIALOG);
					// 不更新则照常进入主界面
					init_view();
			    }
			}).setCancelable(false);
			break;
		case DownloadFailDialog:
			builder = new AlertDialog.Builder(MainTabActivity.this);
			builder.setTitle("抱歉，下载失败 ");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Deletes the partial APK, tells both services to stop, then closes the
					// activity.
					if (m_application != null && downLoadFile == null) {
						downLoadFile = FileUtils.createSDFile(m_application.apk_name);
						downLoadFile.delete();
					}
					sendMsg(MyApplication.SERVICE_OVER_REQUEST);
					send2UpdateService(MyApplication.SERVICE_OVER_REQUEST);
					exit();
				}
			});
			break;
		case DIFFERENCE_LOGIN_DILOG:
			// hint_msg is set by the handler just before this dialog is shown.
			builder = new AlertDialog.Builder(this).setTitle("友情提示").setMessage(hint_msg)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					    dismissDialog(DIFFERENCE_LOGIN_DILOG);
					    removeDialog(DIFFERENCE_LOGIN_DILOG);
					    send2UpdateService(MyApplication.SERVICE_OVER_REQUEST);
						Intent intent = new Intent(MainTabActivity.this,LoginActivity.class);
						intent.putExtra("isNeedAutoLogin", false);
						startActivity(intent);
						exit();
			       }
			}).setCancelable(true);
			break;
		default:
			break;

		}
		if(builder != null) {
			dialog = builder.create();
		}
		return dialog;
	}
	
	/**
	 * 向后台 Service 发送广播包<br>
	 * @param what
	 */
	private void sendMsg(int what) {

		// Each sendMsg puts the command code in "what" and the action to reply to in
		// "receiver_action". This form targets the main service and asks for replies on the main
		// action.
		Intent intent = new Intent(
				"com.welsatro.pocketschool.teacher.service");
			Bundle bundle = new Bundle();
			bundle.putInt("what", what);
			bundle.putString("receiver_action", "com.welsatro.pocketschool.teacher.main");
			intent.putExtras(bundle);
			sendBroadcast(intent);

		}
	
	
	/**
	 * Same message shape sent to any action, replies still going to the main action.
	 */
	private void sendMsg(String action, int what) {
		// 获得Intent
		Intent intent = new Intent(action);
		Bundle bundle = new Bundle();
		bundle.putInt("what", what);
		bundle.putString("receiver_action", "com.welsatro.pocketschool.teacher.main");
		intent.putExtras(bundle);
		sendBroadcast(intent);

	}
	
    /**
     * Lets the caller choose the reply action as well.
     */
    private void sendMsg(String action, int what,String receiveAction) {
		// 获得Intent
		Intent intent = new Intent(action);
		Bundle bundle = new Bundle();
		bundle.putInt("what", what);
		bundle.putString("receiver_action", receiveAction);
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}
	
	
	/**
	 * 显示进程窗口.<br>
	 * @param message
	 */
	private void show_prossdialog(String message){
		
		// A single ProgressDialog is created lazily and reused; later calls only change its
		// message.
		if(m_pDialog == null){
			
			m_pDialog = new ProgressDialog(this);
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_pDialog.setTitle("进度提示");
			m_pDialog.setIndeterminate(false);
			m_pDialog.setCancelable(true);
			
		}
		// 显示进程对话框.
		m_pDialog.setMessage(message);
		if(!m_pDialog.isShowing()){
			m_pDialog.show();
		}
		
	}
	
	private void cancle_prossdialog(){
		
		// 取消进程对话框.
		if((m_pDialog != null)&&(m_pDialog.isShowing())){
			m_pDialog.cancel();
		}
		
	}

	private File downLoadFile;
	private boolean isdownload_state;
	/**
	 * Streams urlStr into file in 10 KB chunks and returns the number of bytes written. It throws
	 * on a 404 or any I/O error, after the finally block disconnects and closes both streams.
	 */
	public long downloadFile(String urlStr, File file) throws Exception {
		long updateTotalSize = 0;
		HttpURLConnection urlConfection = null;
		InputStream instream = null;
		FileOutputStream outstream = null;
		try {
			URL url = new URL(urlStr);
			urlConfection = (HttpURLConnection) url.openConnection();
			urlConfection.setRequestProperty("User-Agent", "PacificHttpClient");
			if (updateTotalSize > 0) {
				urlConfection.setRequestProperty("RANGE", "bytes="
						+ updateTotalSize + "-");
			}
			urlConfection.setConnectTimeout(10000);
			urlConfection.setReadTimeout(20000);
			int updateSizes = urlConfection.getContentLength();
			Log.e("download", "updateTotalSize=" + updateSizes);
			if (urlConfection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new Exception("conection net 404！");
			}
			instream = urlConfection.getInputStream();
			outstream = new FileOutputStream(file);
			byte[] buffer = new byte[1024 * 10];
			int offset = 0;
			int downloadCount = 0;
			// read runs before the flag check, so after a cancel the last chunk read is dropped
			// and the loop ends.
			while ((offset = instream.read(buffer)) != -1 && isdownload_state) {
				outstream.write(buffer, 0, offset);
				updateTotalSize += offset;

				// Progress is posted in steps of 10. Example: with a 1000-byte body, the first
				// chunk posts 10. downloadCount is then 10, so the next post (20) waits until the
				// percent exceeds 20, for example 21.
				int downloadPercent = (int) (updateTotalSize * 100 / updateSizes);
				// 判断下是否是第一次和大于10%
				if (downloadCount == 0 || downloadPercent - 10 > downloadCount) {
					Log.e("ddownload", "downloadCount=" + downloadCount);
					downloadCount += 10;
					Message msg = new Message();
					msg.what = DOWNLOAD_PROGRESS;
					msg.arg1 = downloadCount;
					downLoadHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (urlConfection != null) {
				urlConfection.disconnect();
			}
			if (instream != null) {
				instream.close();
			}
			if (outstream != null) {
				outstream.close();
			}
		}
		return updateTotalSize;
	}

	/**
	 * What codes for downLoadHandler; the worker thread reports through them and never touches the
	 * dialog itself.
	 */
	private final int DOWNLOAD_SUCCESS = 10000;
	private final int DOWNLOAD_PROGRESS = 10001;
	private final int DOWNLOAD_FALL = 10002;
	private ProgressDialog downloadpd;
	/**
	 * Created on the activity's thread, so handleMessage runs there and can update downloadpd and
	 * start activities.
	 */
	private Handler downLoadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DOWNLOAD_PROGRESS:
				downloadpd.setProgress(msg.arg1);
				break;
			case DOWNLOAD_SUCCESS:
				downloadpd.dismiss();
				if (m_application != null && downLoadFile == null) {
					downLoadFile = FileUtils.createSDFile(m_application.apk_name);
				}
				// Launches the system installer with the APK MIME type, stops the service and
				// closes this activity.
				Uri uri = Uri.fromFile(downLoadFile);
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(uri,
						"application/vnd.android.package-archive");
				startActivity(install);
				sendMsg(MyApplication.SERVICE_OVER_REQUEST);
				exit();
				break;
			case DOWNLOAD_FALL:
				downloadpd.dismiss();
				showDialog(DownloadFailDialog);
				break;
			}
		}
	};
	DownLoadResourceThread downLoadResourceThread;
	/**
	 * 下载应用
	 */
	public void startDownLoad() {
		// A new horizontal dialog with max 100 is built for each download, matching the percent
		// steps posted by downloadFile.
		downloadpd = new ProgressDialog(this);
		downloadpd.setMax(100);
		downloadpd.setTitle("下载安装包");
		downloadpd.setIndeterminate(false);
		downloadpd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadpd.setCancelable(false);
		downloadpd.setButton("取消", new DialogInterface.OnClickListener() {
			// Cancelling clears isdownload_state, which stops the copy loop and keeps run from
			// reporting success, then deletes the partial file.
			public void onClick(DialogInterface dialog, int which) {
				if (downLoadResourceThread != null) {
					isdownload_state = false;
					downLoadResourceThread.interrupt();
					downLoadResourceThread = null;
					if (m_application != null && downLoadFile == null) {
						downLoadFile = FileUtils
								.createSDFile(m_application.apk_name);
					}
					downLoadFile.delete();
				}
				isdownload_state = false;
				dialog.cancel();
			}
		});
		downloadpd.show();
		// Set before the thread starts; otherwise the copy loop in downloadFile would exit at
		// once.
		isdownload_state = true;
		downLoadResourceThread = new DownLoadResourceThread();
		downLoadResourceThread.start();
	}
	/**
	 * Fetches downloadadd into the SD file named by apk_name. Success is posted only if bytes
	 * arrived and the user did not cancel; any exception posts DOWNLOAD_FALL.
	 */
	class DownLoadResourceThread extends Thread {
		Message msg = downLoadHandler.obtainMessage();

		public void run() {
			super.run();
			try {
				if (m_application != null && downLoadFile == null) {
					downLoadFile = FileUtils
							.createSDFile(m_application.apk_name);
				}
				long downloadSize = downloadFile(downloadadd, downLoadFile);
				if (downloadSize > 0 && isdownload_state) {
					downLoadHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
				}
			} catch (Exception e) {
				e.printStackTrace();
				downLoadHandler.sendEmptyMessage(DOWNLOAD_FALL);
			}
		}
	}
	/**
	 * Update URL taken from loginResult when the update dialog is built.
	 */
	String downloadadd;
	/**
	 * 向更新 Service 发送广播包
	 * 
	 */
	public void send2UpdateService(int what) {
		// Re-fetches the application if init_params has not run.
		if (m_application == null)
			m_application = (MyApplication) getApplication();
		// 获得Intent
		Intent intent = new Intent("com.welsatro.pocketschool.teacher.update.service");
		Bundle bundle = new Bundle();
		bundle.putInt("what", what);
		// Replies come back on the maintab action that m_receiver is registered for.
		bundle.putString("receiver_action", "com.welsatro.pocketschool.teacher.maintab");
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}
	
	/**
	 * Marks the app as running in the background, notifies the update service, tells every tab and
	 * the main service to stop, then closes.
	 */
	public void backRunning(){
		m_application.isInBackRunning=true;
		send2UpdateService(MyApplication.SERVICE_BACK_RUNNING_MSG);
		sendMsgOver2TabActivity();
		sendMsg(MyApplication.SERVICE_OVER_REQUEST);
		exit();
	}
	
	public void logOut(){
		// Logout runs only with a known account: the HTTP helper gets account and IMEI, then the
		// service is asked to send the request.
		if( m_application!=null&&m_application.account!=null){
			m_http_util.setLogoutParams(m_application.account, m_application.imei);
			sendMsg(MyApplication.SERVICE_LOGOUT_REQUEST);
		}
	}
	
	
	/**
	 * Stop broadcast for each of the three tab activities, one per tab action.
	 */
	public void sendMsgOver2TabActivity(){
		sendMsg("com.welsatro.pocketschool.teacher.main", MyApplication.SERVICE_OVER_REQUEST);
		sendMsg("com.welsatro.pocketschool.teacher.contactors", MyApplication.SERVICE_OVER_REQUEST);
		sendMsg("com.welsatro.pocketschool.teacher.set", MyApplication.SERVICE_OVER_REQUEST);
	} 
	/**
	 * Order: unread notifications are saved while m_application is still in use, the tabs are told
	 * to stop, view references are dropped, then finish.
	 */
	private void exit()
	{
		
		//写未读消息到数据库
		savMainNotify();
		sendMsgOver2TabActivity();
		destoryRes();
		finish();
	}
	public void destoryRes()
	{		
		main_tabhost=null;
		tabWidget=null;
		
	    tab_home_view=null;
		tab_lianxi_view=null;
		
		tab_set_view=null;	
	}
	
	

	/**
	 * 保存最近联系人到本地数据库
	 */
	public  void saveRecentlyContactors(){
		// Replaces the stored recent contacts for this account with at most the first 20 in
		// memory.
		if(m_application!=null&&m_application.recentlyConTactors!=null&&m_application.recentlyConTactors.letterList!=null&&m_application.recentlyConTactors.letterList.size()>0){
			 if(m_application!=null&&m_application.account!=null){
				        PocketSchoolDBContactors contactorsDB=new PocketSchoolDBContactors(MainTabActivity.this);
				        contactorsDB.deleteAllByLoginPhone(m_application.account);
				        int size=m_application.recentlyConTactors.letterList.size();				       
				        size=(size>20?20:size);
				        // Inserts in reverse. Example: 25 entries gives size 20, so indices 19
				        // down to 0 are inserted, with index 0 written last.
				        for(int i=size-1;i>-1;i--){
				           contactorsDB.insert(m_application.recentlyConTactors.letterList.get(i), m_application.account);
				        }
				        contactorsDB.exit();
				        contactorsDB.close();
			 }
     	
		}
	}
	
	/**
	 * 保存程序内通知条数
	 * */
	public void savMainNotify() {
		// Skipped when there is no account or no notification data.
		if (m_application != null && m_application.account != null&&m_application.allNotify!=null) {
			PocketSchoolDBMainNotifactions mainitemdb = new PocketSchoolDBMainNotifactions(MainTabActivity.this);
			mainitemdb.saveMainAllNotify(m_application.account, m_application.allNotify);
			mainitemdb.exit();
		}
		
	}

	 /**
	  * Handles commands delivered to the activity: full logout to the login screen, a forced
	  * logout after a login elsewhere, background running, and a jump back to the home tab.
	  */
	 public Handler handler = new Handler(){
			public void handleMessage(Message msg) {
		       super.handleMessage(msg);
		       switch (msg.what) {
		       case MyApplication.SERVICE_OVER_REQUEST://退出
		    	   // Logout is queued before the update service is stopped and contacts are saved;
		    	   // exit comes last because it finishes the activity.
		    	   logOut();
			       clearRestartUpdateServiceFlagAndUrl();
				   send2UpdateService(MyApplication.SERVICE_OVER_REQUEST);
				   saveRecentlyContactors();
				   Intent intent=new Intent(MainTabActivity.this,LoginActivity.class);
				   intent.putExtra("isNeedAutoLogin", false);
				   startActivity(intent);
				   exit();
				break;
		       case MyApplication.SERVICE_DIFFERENCE_LOGIN_MSG://异地登录
		    	   // The update service is stopped at once; the user only confirms the notice, and
		    	   // that dialog then goes to login with auto-login off.
		    	   send2UpdateService(MyApplication.SERVICE_OVER_REQUEST);
		    	   hint_msg = "您的账号已在其他地方登入，被迫下线，请重新登入！";
		    	   showDialog(DIFFERENCE_LOGIN_DILOG);
		    	   break;
		       case MyApplication.SERVICE_BACK_RUNNING_MSG://后台运行
		    	   backRunning();
		    	   break;
		       case MyApplication.SERVICE_TALK_BACK2_HOME_MSG://转发给首页并切换到首页
		    	   sendMsg("com.welsatro.pocketschool.teacher.main", MyApplication.SERVICE_TALK_BACK2_HOME_MSG);
		    	   main_tabhost.setCurrentTab(0);
		    	   break;
		       default:
			       break;
		       }
			}
	};
	 
	
	/**
	 * Message shown in the DIFFERENCE_LOGIN_DILOG alert.
	 */
	String hint_msg;
	
}
