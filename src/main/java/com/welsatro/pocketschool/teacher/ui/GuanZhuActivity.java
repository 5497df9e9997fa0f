/*
 * Shows a list of lessons in one of two modes, chosen by the "type" intent extra. In mode 1 it
 * sets request parameters on the application's shared HTTP util and broadcasts a request for
 * today's data. The handler then reads the reply from the application's shared doingNow object and
 * feeds its list to the adapter. In other modes the title changes, the back button is hidden, and
 * the back key notifies the main tab instead of closing the screen. The receiver is registered
 * only between onStart and onStop, and the list is cleared on stop and restored from doingNow on
 * restart.
 */
package com.welsatro.pocketschool.teacher.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsatro.pocketschool.teacher.adapter.CurriculumsAdapter;
import com.welsatro.pocketschool.teacher.service.PocketSchoolHttpUrlUtil;
import com.welsatro.pocketschool.teacher.service.PocketSchoolTeacherReciver;

public class GuanZhuActivity extends Activity {
	private RelativeLayout guanzhu_top_include = null;
	private TextView top_name_tv = null;
	private MyApplication m_application = null;
	
	private ProgressDialog m_pDialog = null;
	private Toast toastinfo = null;
	
	private PocketSchoolHttpUrlUtil m_http_util;
	private IntentFilter m_filter;
    private PocketSchoolTeacherReciver m_receiver;
    
    private ListView guanzhu_listcontent_lv;
    CurriculumsAdapter adapter;

    /**
     * Defaults to 1 when the intent has no extras; when extras exist without "type", Bundle.getInt
     * gives 0, so onCreate treats it as a failure and closes.
     */
    int type = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.guanzhu_layout);
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null)
			type = bundle.getInt("type");
		if(type < 1)
		{
			show_message("加载失败");
			// This runs before init_params, so m_application, the util and the adapter stay null
			// on this path.
			exit();
		}else
		{
			init_params();
			init_view();
			if(type == 1)
			{
				show_prossdialog("加载数据！");
				// The parameters are stored on the shared util before the broadcast below is sent.
				m_http_util.setDoingNowParams(m_application.account, 2, 1, m_application.imei);
				// ask the service to load today's data; the answer arrives as message 50025
				sendMsg("com.welsatro.pocketschool.teacher.service", MyApplication.SERVICE_GETDOINGNOW_MSG);
			}
		}
	}
    /**
     * Must run before init_view, which attaches the adapter created here to the list.
     */
    private void init_params() {
    	m_application = (MyApplication)getApplication();
    	m_http_util = m_application.getM_traffic_http_util();
    	m_receiver = new PocketSchoolTeacherReciver();
    	m_filter = new IntentFilter();
    	m_filter.addAction("com.welsatro.pocketschool.teacher.guanzhu");
    	adapter = new CurriculumsAdapter(this);
	}
    private void init_view() {
    	guanzhu_top_include = (RelativeLayout) findViewById(R.id.guanzhu_top_include);
    	Button back_btn = (Button)guanzhu_top_include.findViewById(R.id.top_back_btn);
    	top_name_tv = (TextView) guanzhu_top_include.findViewById(R.id.top_name_tv);
    	guanzhu_listcontent_lv = (ListView) findViewById(R.id.guanzhu_listcontent_lv);
    	// setPadding takes pixels, so the 10-pixel top gap does not scale with screen density.
    	guanzhu_listcontent_lv.setPadding(0,10,0,0);
    	guanzhu_listcontent_lv.setAdapter(adapter);
    	if(type == 1)
    	{

    		top_name_tv.setText(R.string.today_curriculum);
    		back_btn.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				exit();
    			}
    		});
    	}else
    	{
    		top_name_tv.setText("关注");
    		back_btn.setVisibility(View.GONE);
    	}
    	// The right-hand top button is hidden in every mode.
    	guanzhu_top_include.findViewById(R.id.top_right_btn).setVisibility(View.GONE);
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// In mode 2 the back key only broadcasts to the main tab and leaves this activity
				// open.
				if(type == 2)
				{
					sendMsg("com.welsatro.pocketschool.teacher.maintab", MyApplication.SERVICE_BACK_RUNNING_MSG);
				}else
					exit();
				break;
	
			default:
				return super.onKeyDown(keyCode, event);
		}
		// Back is consumed; other keys go on to the system.
		return true;
	}
    @Override
	protected void onStart() {//界面出现
		super.onStart();
		// Paired with the unregister in onStop, so the receiver listens only while the screen is
		// visible.
		registerReceiver(m_receiver, m_filter);
	}
    @Override
	protected void onStop() {//没有界面刚好是在后台运行的时候
		super.onStop();
		unregisterReceiver(m_receiver);
		// The list is emptied whenever the screen stops; onRestart fills it again.
		if(adapter != null)
    		adapter.setData(null);
	}
    @Override
	protected void onRestart() {
		super.onRestart();
		// back on screen: the last reply's lessons are shown again
		if(type == 1 && adapter != null && m_application.doingNow != null && m_application.doingNow.code == 0)
			adapter.setData(m_application.doingNow.list);
	}
    @Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("onDestroy", "----------GuanZhuActivity onDestroy----------------");
		// Only the filter and receiver are dropped here; views and the adapter are released by
		// destoryRes through exit.
		m_filter = null;
		m_receiver = null;
	}
	private void show_prossdialog(String message) {
		// The dialog is built once and reused; later calls only change its message.
		if (m_pDialog == null) {
			m_pDialog = new ProgressDialog(this);
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_pDialog.setTitle("进度提示");
			m_pDialog.setIndeterminate(false);
			// Cancelable, so the user can dismiss the spinner before any reply arrives.
			m_pDialog.setCancelable(true);
		}
		m_pDialog.setMessage(message);
		if (!m_pDialog.isShowing())
			m_pDialog.show();
	}
	private void cancle_prossdialog() {
		if (m_pDialog != null && m_pDialog.isShowing())
			m_pDialog.cancel();
	}
	public synchronized void show_message(String message) {
		// Null or blank messages are ignored and show no toast.
		if (message != null && message.trim().length() > 0) {
			if (toastinfo == null) {
				toastinfo = Toast.makeText(this, message, Toast.LENGTH_LONG);
				toastinfo.setGravity(Gravity.CENTER, 0, 0);
			} else {
				// The previous toast is cancelled so the new text replaces it instead of queuing
				// behind it.
				toastinfo.cancel();
				toastinfo = Toast.makeText(this, message, Toast.LENGTH_LONG);
				toastinfo.setGravity(Gravity.CENTER, 0, 0);
			}
			toastinfo.show();
		}
	}
	// broadcasts a request to the given receiver; replies come back to this screen's action
	private void sendMsg(String action, int what) {
		Intent intent = new Intent(action);
		Bundle bundle = new Bundle();
		bundle.putInt("what", what);
		bundle.putString("receiver_action", "com.welsatro.pocketschool.teacher.guanzhu");
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}
	
	public void exit() {
		destoryRes();
		finish();
	}
	/**
	 * Calls the adapter's own destoryRes before dropping the reference, then nulls the view and
	 * util fields.
	 */
	public void destoryRes() {
		guanzhu_top_include = null;
		top_name_tv = null;
		m_http_util = null;
		guanzhu_listcontent_lv = null;
		if(adapter != null){
			adapter.destoryRes();
			adapter = null;
		}
	}

	/**
	 * Handles two message codes: SERVICE_OVER_REQUEST closes the screen, and
	 * SERVICE_GETDOINGNOW_MSG hides the spinner and reads the shared reply.
	 */
	public Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MyApplication.SERVICE_OVER_REQUEST:
				exit();
				break;
			case MyApplication.SERVICE_GETDOINGNOW_MSG:
				cancle_prossdialog();
				if(m_application != null && m_application.doingNow != null)
		    	{
		    		if(m_application.doingNow.code == 0)
		    		{
		    			// A successful reply with a null or empty list is reported as an error,
		    			// and the list keeps its old contents.
		    			if(m_application.doingNow.list != null && m_application.doingNow.list.size() > 0)
		    			{
//		    				重新写参数，改变列表数据
		    				adapter.setData(m_application.doingNow.list);
		    			}else
			    			show_message("请求数据错误！");
		    		}
	    			else if(m_application.doingNow.code == -1)
		    		{
	    				// session no longer valid: tell the main tab
	    				sendMsg("com.welsatro.pocketschool.teacher.maintab", MyApplication.SERVICE_DIFFERENCE_LOGIN_MSG);
		    			 // Only mode 1 closes after telling the main tab; other modes stay open.
		    			 if(type == 1)
		    				 exit();
		    		}
	    			else
	    			show_message(m_application.doingNow.msg);
		    	}
		    	else
		    		show_message("请求数据失败！");
				break;
			default:
				break;
			}
		}
		
	};
}
