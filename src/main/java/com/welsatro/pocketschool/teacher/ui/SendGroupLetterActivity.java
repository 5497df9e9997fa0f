/*
 * Composes one letter to the contacts already selected in the shared application object and hands
 * the send request to a background service by broadcast. onCreate checks the login and selection,
 * fills the read-only recipient field and builds the account list. The send button stores the
 * request parameters on the shared HTTP helper and then broadcasts the request. The reply comes
 * back through the public handler, which reads the outcome from xmlReturn on the application
 * object. Closing the screen goes through exit, which drops the view references before finishing,
 * so nothing may touch the views after it.
 */
package com.welsatro.pocketschool.teacher.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsatro.pocketschool.teacher.bean.ContactorBean;
import com.welsatro.pocketschool.teacher.service.PocketSchoolHttpUrlUtil;
import com.welsatro.pocketschool.teacher.service.PocketSchoolTeacherReciver;

public class SendGroupLetterActivity extends Activity{
	private MyApplication m_application;
	private PocketSchoolHttpUrlUtil m_http_util;
	private PocketSchoolTeacherReciver m_receiver;
	private IntentFilter m_filter;
	private Toast toastinfo;
	private RelativeLayout sendgroupletter_top_include = null;//标题布局
	private Button top_back_btn = null;            //返回按钮
	private Button top_add_btn = null;    	//标题栏添加按钮
	private TextView top_name_tv = null;    //标题栏文本
	private ProgressDialog m_pDialog = null;	//正在处理框
	private EditText send_name_et;      //收件人
	private EditText send_content_et;      //短信内容
	private Button send_btn;      //发送
	/**
	 * Text for the two alert dialogs; the handler sets it just before showDialog because
	 * onCreateDialog reads it only when a dialog is built.
	 */
	String hint_msg;
	
	/**
	 * Display text for the recipient field; built once in onCreate from the selection.
	 */
	StringBuilder name_sb = null;
	/**
	 * Comma-separated account list passed as the recipient argument when sending; it is built only
	 * when the selection is non-empty.
	 */
	StringBuilder tophone_sb = null;
	/**
	 * Ids for showDialog and onCreateDialog; the handler picks one from the reply code.
	 */
	public final int DIFFERENCE_LOGIN_DILOG = 7003;
	public final int SEND_SUCCESS_DILOG= 7004;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this runs ahead of
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);// 选择无title视图
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendgroupletter_layout);
		init_content_params();
		init_content_view();
		// init_content_listener uses the buttons that init_content_view looks up, so these three
		// calls must keep this order.
		init_content_listener();

		// Without a logged-in user or a selected contact there is nothing to send, so the screen
		// shows a toast and finishes at once.
		if(m_application == null || m_application.loginResult == null || m_application.loginResult.user == null || m_application.selectGroup == null || m_application.selectGroup.isEmpty()){
			show_message("加载失败!");
			exit();
			return;
		}
		// Every entry gets a trailing separator, so contacts A and B with accounts a1 and a2 give
		// "A;B;" and "a1,a2,".
		if(m_application != null && m_application.selectGroup != null && m_application.selectGroup.size() > 0){
			name_sb = new StringBuilder();
			tophone_sb = new StringBuilder();
			for(ContactorBean contactor:m_application.selectGroup){
				name_sb.append(contactor.senderName+";");
				tophone_sb.append(contactor.account+",");
			}
			send_name_et.setText(name_sb.toString());
		}
		// Restores a draft kept by the title bar right button on an earlier visit.
		if(m_application != null && m_application.sendGroupContent != null ){
			send_content_et.setText(m_application.sendGroupContent);
		}
	}
	
	private void init_content_params(){
		m_application = (MyApplication)getApplication();
		m_http_util = m_application.getM_traffic_http_util();
		m_receiver = new PocketSchoolTeacherReciver();
		m_filter = new IntentFilter();
		// The same action string goes out as receiver_action in sendMsg, pairing the request with
		// this screen's filter.
		m_filter.addAction("com.welsatro.pocketschool.teacher.sendgroupletter");
	}
	
	private void init_content_view(){
		sendgroupletter_top_include = (RelativeLayout)findViewById(R.id.sendgroupletter_top_include);
		top_back_btn = (Button)sendgroupletter_top_include.findViewById(R.id.top_back_btn);
		top_name_tv = (TextView)sendgroupletter_top_include.findViewById(R.id.top_name_tv);
		top_name_tv.setText("发送群信件");
		top_add_btn = (Button)sendgroupletter_top_include.findViewById(R.id.top_right_btn);
		top_add_btn.setVisibility(View.VISIBLE);
		top_add_btn.setBackgroundResource(R.drawable.addren_selector);
		send_name_et = (EditText)findViewById(R.id.sendgroupletter_name_et);
		send_name_et.setEnabled(false);
		send_content_et = (EditText)findViewById(R.id.sendgroupletter_content_et);
		send_btn = (Button)findViewById(R.id.sendgroupletter_send_btn);
		findViewById(R.id.sendgroupletter_classname_tv).setVisibility(View.GONE);
	}
	
	
	private void init_content_listener(){
		top_back_btn.setOnClickListener(listenerManager);
		top_add_btn.setOnClickListener(listenerManager);
		send_btn.setOnClickListener(listenerManager);
	}
	
	@Override 
	protected Dialog onCreateDialog(int id) { 
		AlertDialog.Builder builder = null; 
		switch (id) { 
		case DIFFERENCE_LOGIN_DILOG: 
			builder = new AlertDialog.Builder(this)
		         .setTitle("友情提示")
		         .setMessage(hint_msg)
		         .setPositiveButton("确定",
		        		 new DialogInterface.OnClickListener() {	
		        			 @Override 
		        			 public void onClick(DialogInterface p1, int p2) { 
		        			     dismissDialog(DIFFERENCE_LOGIN_DILOG);
		        			     removeDialog(DIFFERENCE_LOGIN_DILOG); 
		        			     m_application.sendGroupContent = null;
		        			     // Result 30 sets this case apart from the 20 used on success and
		        			     // on back; the draft is also dropped here.
		        			     setResult(30);
		        			     exit();
		        			     	}
		        			 	})
		         .setCancelable(true);	
			break; 
		case SEND_SUCCESS_DILOG:
			builder = new AlertDialog.Builder(this)
	         .setTitle("友情提示")
	         .setMessage(hint_msg)
	         .setPositiveButton("确定",
	        		 new DialogInterface.OnClickListener() {	
	        			 @Override 
	        			 public void onClick(DialogInterface p1, int p2) { 
	        			     dismissDialog(SEND_SUCCESS_DILOG);
	        			     removeDialog(SEND_SUCCESS_DILOG); 
	        			     setResult(20);
	        			     exit();
	        			   }
	        			 })
	         .setCancelable(true);	
			
			break;
		}  
		return builder != null ? builder.create() : null; 
	} 
	
	/**
	 * Runs the reply to the send request: the progress dialog closes first, then code -1 opens the
	 * DIFFERENCE_LOGIN_DILOG dialog, 0 opens the success dialog, any other code toasts its message
	 * if there is one, and a missing xmlReturn toasts a generic failure.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MyApplication.SERVICE_SEND_CONTACTORS_GROUP_LETTERS_MSG:  //发送群信件结果
					cancle_prossdialog();
					if(m_application != null && m_application.xmlReturn != null){
						if (m_application.xmlReturn.code == -1) {
							hint_msg = m_application.xmlReturn.msg;
							showDialog(DIFFERENCE_LOGIN_DILOG);
						}else if(m_application.xmlReturn.code == 0){
							hint_msg = m_application.xmlReturn.msg;
							showDialog(SEND_SUCCESS_DILOG);
						}else {
							if(m_application.xmlReturn.msg != null)
								show_message(m_application.xmlReturn.msg);
						}
					}else
						show_message("发送失败！");
					break;
			}
		}
	};
	
	//==============发送广播=====================================================================================================
	private void sendMsg(int what){
		// The extras carry the request kind as "what" and this screen's own filter action as
		// "receiver_action".
		Intent intent = new Intent("com.welsatro.pocketschool.teacher.service");
		Bundle bundle = new Bundle();
		bundle.putInt("what", what);
		bundle.putString("receiver_action", "com.welsatro.pocketschool.teacher.sendgroupletter");
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}
	//****************监听*************************************************************************************************************
	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and unregistered in onStop, so this screen's receiver gets nothing while
		// the screen is stopped.
		registerReceiver(m_receiver, m_filter); // 注册广播接收器对象
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(m_receiver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_filter = null;
		m_receiver = null;
	}
	
	//**************功能类**********************************************************************************************
	public synchronized void show_message(String message) {
		if (message == null || message.trim().length() <= 0)
			return;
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
	//============================正在处理框=========================
	
	private void show_prossdialog(String message) {
		// Built once and reused; each call only updates the message and shows it if it is not
		// already visible.
		if(m_pDialog == null){
			m_pDialog = new ProgressDialog(this);
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_pDialog.setTitle("进度提示");
			m_pDialog.setIndeterminate(false);
			m_pDialog.setCancelable(true);
		}
		m_pDialog.setMessage(message);
		if(!m_pDialog.isShowing())
			m_pDialog.show();
	}
	
	private void cancle_prossdialog(){
		if(m_pDialog != null && m_pDialog.isShowing())
			m_pDialog.cancel();
	}
	
	//**********监听**********************************************************************************
	private View.OnClickListener listenerManager = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.top_back_btn:
			 		// Back drops the draft and returns result 20.
			 		m_application.sendGroupContent = null;
			 		setResult(20);
			 		exit();
					break;
				case R.id.top_right_btn:
					// Keeps the trimmed text as a draft for the next onCreate, then leaves without
					// setting a result, so the caller sees the default cancelled result.
					m_application.sendGroupContent = send_content_et.getText().toString().trim();
					exit();
					break;
				case R.id.sendgroupletter_send_btn:
 					// Trimming means text of only spaces counts as empty and gets the prompt
 					// instead of a send.
 					String contnet = send_content_et.getText().toString().trim();
					if(contnet != null && contnet.length() > 0){
						show_prossdialog("请求数据！");
						// The parameters must be on the shared helper before the broadcast that
						// asks for the send.
						m_http_util.setContactChatSendGroupParams(m_application.account, tophone_sb.toString(), contnet,m_application.imei);
						sendMsg(MyApplication.SERVICE_SEND_CONTACTORS_GROUP_LETTERS_MSG);
					} else
						show_message("请输入内容!");
					break;
			}
		}
	};
	//========================================================================================================================
	@SuppressWarnings("null")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key behaves like the title bar back button; other keys get the default
		// handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: // 返回键
				m_application.sendGroupContent = null;
				setResult(20);
				exit();
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	//==============退出====================================================================================================================================
	private void exit(){
		destoryResource();
		finish();
	}
	
	private void destoryResource(){
		sendgroupletter_top_include = null;//标题布局
		top_back_btn = null;            //返回按钮
		top_add_btn = null;    	//标题栏添加按钮
		top_name_tv = null;    //标题栏文本
		send_name_et = null;      //收件人
		send_content_et = null;      //短信内容
		send_btn = null;      //发送
		listenerManager = null;
		hint_msg = null;
		if(name_sb != null ){
			// Clears the text before dropping the reference.
			name_sb.delete(0,name_sb.length());
			name_sb = null;
		}
		if(tophone_sb != null ){
			tophone_sb.delete(0,tophone_sb.length());
			tophone_sb = null;
		}
	}
}
