/*
 * Runs a two-step screen where a teacher binds or unbinds a phone number by SMS verification code
 * and can then set a new password. onCreate reads the mode from the launching intent ("req_type":
 * 0 binds, 1 unbinds), then fills step one and hides step two. Each request clears its result
 * field on the shared application object, sets parameters on the HTTP helper, then broadcasts a
 * message code with this screen's reply action. The handler treats each code as the outcome of the
 * matching request and reads the result from those application fields, so the parameters must be
 * set before the broadcast.
 */
package com.welsatro.pocketschool.teacher.ui;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsatro.pocketschool.teacher.service.PocketSchoolHttpUrlUtil;
import com.welsatro.pocketschool.teacher.service.PocketSchoolTeacherReciver;

public class PhoneBindingActivity extends Activity {
	
	/**
	 * Shared application state: account, imei and passWord feed the requests, and xmlReturn and
	 * verificationCode hold the results the handler reads.
	 */
	private MyApplication m_application;
	private PocketSchoolHttpUrlUtil				m_http_util;
	/**
	 * Registered in onStart with m_filter and unregistered in onStop, so it only listens while the
	 * screen is visible.
	 */
	private PocketSchoolTeacherReciver 			m_receiver;  
	/**
	 * Matches the same action string that sendMsg passes as "receiver_action".
	 */
	private IntentFilter 						m_filter;   
	
	private ProgressDialog 						m_pDialog = null;
	private Toast                               toastinfo;
	
	LinearLayout       phone_binding_step_one_ll       ;
	TextView           phone_binding_student_info_tv   ;
	EditText           phone_binding_phone_et          ;
	EditText           phone_binding_identificationcode_et;
	Button             phone_binding_send_btn          ;
	Button             phone_binding_pre_btn           ;
	
	Button             phone_binding_next_btn          ;
	TextView           phone_binding_binding_hint_tv   ;
	TextView           phone_binding_binding_tv        ;
	LinearLayout       phone_binding_step_two_ll       ;
	EditText           phone_binding_password_et       ;
	EditText           phone_binding_password_again_et ;
	Button             phone_binding_modify_password_btn;
	
	/**
	 * 0 while step one shows; set to 1 when step two is made visible.
	 */
	int               layout_state = 0;
	/**
	 * -1 means the extra was absent; 1 is unbind, 0 is bind, and any other value leaves the titles
	 * at their layout defaults.
	 */
	int               req_type = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        /** 不显示标题栏 **/
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        /** 加載主畫面 **/
        setContentView(R.layout.phone_bingding_layhout);
		// Runs before init_view because init_view reads m_application for the user details.
		init_params();
		Intent intent = getIntent();
		if(intent!=null){
			req_type = intent.getIntExtra("req_type", -1);
		}
		if(req_type == -1){
			show_message("加载失败！");
			exit();
		}
		init_view();
		init_listener();
	}
	
	/**
	 * All four buttons share one listener that dispatches on the view id.
	 */
	private void init_listener() {
		phone_binding_send_btn.setOnClickListener(btnClickListener);
		phone_binding_pre_btn.setOnClickListener(btnClickListener);
		phone_binding_next_btn.setOnClickListener(btnClickListener);
		phone_binding_modify_password_btn.setOnClickListener(btnClickListener);
	}

	private void init_view() {
		
		/** 第一步 **/
		phone_binding_step_one_ll       = (LinearLayout)findViewById(R.id.phone_binding_step_one_ll       );
		phone_binding_binding_hint_tv   = (TextView)findViewById(R.id.phone_binding_binding_hint_tv   );
		phone_binding_binding_tv        = (TextView)findViewById(R.id.phone_binding_binding_tv        );
		phone_binding_student_info_tv   = (TextView)findViewById(R.id.phone_binding_student_info_tv   );
		phone_binding_phone_et          = (EditText)findViewById(R.id.phone_binding_phone_et          );
		phone_binding_identificationcode_et = (EditText)findViewById(R.id.phone_binding_identificationcode_et);
		phone_binding_send_btn          = (Button)findViewById(R.id.phone_binding_send_btn          );
		phone_binding_pre_btn           = (Button)findViewById(R.id.phone_binding_pre_btn           );
		phone_binding_next_btn          = (Button)findViewById(R.id.phone_binding_next_btn          );

		// Step one starts visible, and step two is hidden at the end of this method, so only one
		// step shows at a time.
		phone_binding_step_one_ll.setVisibility(View.VISIBLE);
		
		if(m_application != null && m_application.loginResult != null && m_application.loginResult.user != null){
			phone_binding_student_info_tv.setText("学校："+m_application.loginResult.user.schoolName+
					"\n部门："+m_application.loginResult.user.depart+
					"\n姓名："+m_application.loginResult.user.name+
					"\n编号："+m_application.loginResult.user.account);
		}
		
		// For unbinding, the field is prefilled with the logged-in user's number and disabled, so
		// the code and the request use the already bound number.
		if(req_type == 1){
			/** 说明是解绑 **/
			phone_binding_binding_hint_tv.setText(R.string.debinding_phone_prompt);
			phone_binding_binding_tv.setText("手机号码解绑");
			if(m_application != null && m_application.loginResult != null && m_application.loginResult.user != null)
				phone_binding_phone_et.setText(m_application.loginResult.user.phoneNumber);
			phone_binding_phone_et.setEnabled(false);
		}else if(req_type == 0){
			phone_binding_binding_tv.setText("手机号码绑定");
			phone_binding_binding_hint_tv.setText(R.string.binding_phone_prompt);
		}
		
		/** 第二步 **/
		
		phone_binding_step_two_ll       = (LinearLayout)findViewById(R.id.phone_binding_step_two_ll);
		phone_binding_password_et       = (EditText)findViewById(R.id.phone_binding_password_et); 
		phone_binding_password_again_et = (EditText)findViewById(R.id.phone_binding_password_again_et );  
		phone_binding_modify_password_btn = (Button)findViewById(R.id.phone_binding_modify_password_btn );  
		
		phone_binding_step_two_ll.setVisibility(View.GONE);
	}
	
	private void init_params() {
		m_application = (MyApplication) getApplication();
		m_http_util   = m_application.getM_traffic_http_util();
		
		m_receiver = new PocketSchoolTeacherReciver();  
        m_filter = new IntentFilter();  
        m_filter.addAction("com.welsatro.pocketschool.teacher.phonebinding");   
	}
	
    public Handler handler = new Handler(){
    	
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		
    		// Every case first closes the progress dialog opened by the matching request.
    		switch(msg.what){
    		// A null xmlReturn means no reply was stored after modifyPassword cleared it. Code 0
    		// is success, and any other code shows the server's msg text.
    		case MyApplication.SERVICE_MODIFY_PWD_MSG: // 修改密码结果
    			cancle_prossdialog();
				if(m_application.xmlReturn!=null){
					if(m_application.xmlReturn.code == 0){
						if(req_type == 1){
							show_message("请求解绑成功!");
							setResult(20);
							exit();
						}else if(req_type == 0){
							layout_state = 1;
							phone_binding_step_one_ll.setVisibility(View.GONE);
							phone_binding_step_two_ll.setVisibility(View.VISIBLE);
							show_message("请求绑定成功!");
							setResult(20);
							exit();
						}
					}else{
						show_message(m_application.xmlReturn.msg);
					}
				}else{
					show_message("请求失败");
				}
    			break;
    		// On success this hides step one and shows step two, so the user can set a password
    		// next.
    		case MyApplication.SERVICE_PHONE_BINDING_MSG: // 绑定/解绑结果
    			cancle_prossdialog();
				if(m_application.xmlReturn!=null){
					if(m_application.xmlReturn.code == 0){
						layout_state = 1;
						phone_binding_step_one_ll.setVisibility(View.GONE);
						phone_binding_step_two_ll.setVisibility(View.VISIBLE);
						show_message(req_type == 1 ? "解绑成功!" : "请求绑定成功!");
					}else{
						show_message(m_application.xmlReturn.msg);
					}
				}else{
					show_message("请求失败!");
				}
    	    	break;
    		// The stored verificationCode result is what goNext later compares the typed code
    		// against.
    		case MyApplication.SERVICE_GET_VERIFICATION_CODE_MSG: // 验证码结果
    			cancle_prossdialog();
				if(m_application.verificationCode != null){
					if(m_application.verificationCode.code == 0){
						show_message("获取验证码成功");
					}else{
						show_message(m_application.verificationCode.msg);
					}
				}else{
					show_message("请求数据失败！");
				} 
    			break;
    		}
    	}
    };
    
    /** 获取验证码 **/
    public void getVerificationCode(){
    	
    	// trim comes before the length test, so padded spaces do not count toward the 11
    	// characters.
    	String phone = phone_binding_phone_et.getText().toString().trim();
    	
    	// Only the length is checked: any 11-character string passes, digits or not.
    	if(phone != null && phone.length()==11){
    		m_http_util.setVerificationCodeParams(m_application.account, phone, m_application.imei);
    		// Clearing the old result means a missing reply shows "request data failed" and an
    		// earlier code cannot be matched in goNext.
    		m_application.verificationCode = null;
    		sendMsg(MyApplication.SERVICE_GET_VERIFICATION_CODE_MSG);
			show_prossdialog("请求验证码！");
    	}else{
    		show_message("请您输入正确的手机号！");
    	}
    	
    }
    
    public View.OnClickListener btnClickListener = new View.OnClickListener(){

		public void onClick(View v) {
			switch(v.getId()){
			case R.id.phone_binding_send_btn:
				getVerificationCode();
				break;
			case R.id.phone_binding_pre_btn:
				exit();
				break;
			case R.id.phone_binding_next_btn:
				goNext();
				break;
			case R.id.phone_binding_modify_password_btn:
				modifyPassword();
				break;
			}
		}
    };
    
    /** 进入下一歩 **/
    public void goNext(){
    	String phone = phone_binding_phone_et.getText().toString().trim();
    	
    	if(phone != null && phone.length()==11){
    		String identifycode = phone_binding_identificationcode_et.getText().toString().trim();
    		if(identifycode != null && identifycode.length() > 0){
    			// The code is checked locally against the last fetched result, so this step fails
    			// until getVerificationCode has succeeded.
    			if(m_application.verificationCode != null && identifycode.equals(m_application.verificationCode.verificationCode)){
    				//请求绑定号码 
    				m_application.xmlReturn = null;
    				if(req_type == 1){//解绑
    					// The operation flag is 2 for unbinding and 1 for binding. With any other
    					// req_type no parameters are set before the broadcast.
    					m_http_util.setPhoneBindingParams(m_application.account, phone, 2);
    				}else if(req_type == 0){//绑定
    					m_http_util.setPhoneBindingParams(m_application.account, phone, 1);
    				}
    				
    				sendMsg(MyApplication.SERVICE_PHONE_BINDING_MSG);
    				show_prossdialog("请求数据...");
    			}else{
    				show_message("请您输入正确的验证码！");
    			}
    			
    		}else{
    			show_message("请您输入短信验证码！");
    		}
    		
    	}else{
    		show_message("请您输入正确的手机号！");
    	}
    }
    
    /** 修改密码 **/
    public void modifyPassword(){
    	String password            = phone_binding_password_et.getText().toString().trim();
    	String password_again      = phone_binding_password_again_et.getText().toString().trim();
    	// Both fields must be non-empty after trimming and equal. For example, "abc" and "abc "
    	// pass, while "abc" and "abd" fail.
    	if(password != null && password.length()>0 && password_again != null && password_again.length()>0 && password.equals(password_again)){
    		m_application.xmlReturn = null;
    		// Sends the stored current password as the old one along with the new one and the
    		// device imei.
    		m_http_util.setModifyPwdParams(m_application.account, m_application.passWord, password, m_application.imei);
    		sendMsg(MyApplication.SERVICE_MODIFY_PWD_MSG);
    		show_prossdialog("请求数据...");
    	}else{
    		show_message("请输入正确的！");
    	}
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with unregisterReceiver in onStop; each registration must be matched by exactly
		// one unregister.
		registerReceiver(m_receiver, m_filter);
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
	
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch(keyCode){
    		// Back behaves like the previous-step button, and returning true stops the default
    		// back handling.
    		case KeyEvent.KEYCODE_BACK:
    			exit();
    			break;
    		default:
    			return super.onKeyDown(keyCode, event);
    	}
    	return true;
    }
    
    public void exit(){
    	// Drops view and helper references before finish.
    	destoryRes();
    	finish();
    }
    
    public void destoryRes(){
    	phone_binding_step_one_ll       =null;
    	phone_binding_student_info_tv   =null;
    	phone_binding_phone_et          =null;
    	phone_binding_identificationcode_et = null;
    	phone_binding_send_btn          =null;
    	phone_binding_pre_btn           =null;

    	phone_binding_next_btn          =null;
    	phone_binding_binding_hint_tv   =null;
    	phone_binding_binding_tv        =null;
    	phone_binding_step_two_ll       =null;
    	phone_binding_password_et       =null;
    	phone_binding_password_again_et =null;
    	phone_binding_modify_password_btn=null;
    	btnClickListener=null;
    	m_application =null;
    	m_http_util=null;
    	
    }
    
    /**
     * Blank or null messages are ignored. The previous toast is cancelled first, so a new message
     * replaces it instead of queueing behind it.
     */
    public synchronized void show_message(String message){
		if(message != null && message.trim().length() > 0){
			if(toastinfo == null){
				toastinfo = Toast.makeText(PhoneBindingActivity.this, message, Toast.LENGTH_LONG);
				toastinfo.setGravity(Gravity.CENTER, 0, 0);
			}else{
				toastinfo.cancel();
				toastinfo = Toast.makeText(PhoneBindingActivity.this, message, Toast.LENGTH_LONG);
				toastinfo.setGravity(Gravity.CENTER, 0, 0);
			}
			toastinfo.show();
		}
	}
    
	private void show_prossdialog(String message){
		// Created lazily on first use and reused afterwards; only the message text changes between
		// requests.
		if(m_pDialog == null){
		    m_pDialog = new ProgressDialog(this);
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_pDialog.setTitle("进度提示");
			m_pDialog.setIndeterminate(false);
			m_pDialog.setCancelable(true);
		}
		m_pDialog.setMessage(message);
		// A dialog that is already showing just gets its new message, without a second show call.
		if(!m_pDialog.isShowing())
			m_pDialog.show();
	}
	
	private void cancle_prossdialog(){
		if(m_pDialog != null && m_pDialog.isShowing()){
			m_pDialog.cancel();
		}
	}
	
	/**
	 * The "what" code tells the service which request to run, and "receiver_action" names the
	 * action its reply should use.
	 */
	private void sendMsg(int what){
		/** 启动请求数据 **/
    	Intent intent = new Intent("com.welsatro.pocketschool.teacher.service"); 
        
    	Bundle bundle = new Bundle(); 
        bundle.putInt("what", what);
        bundle.putString("receiver_action", "com.welsatro.pocketschool.teacher.phonebinding");
        intent.putExtras(bundle); 
        sendBroadcast(intent);
	}
}
