/*
 * Lets a teacher write a class notification with a title, content and an optional receipt flag,
 * pick the target classes in a dialog, and send it by broadcast. When Send is tapped, the request
 * parameters are stored on the shared HTTP helper. A broadcast then carries the request type and
 * the reply action that this activity's receiver filters for, and a spinner is shown. The reply
 * reaches the handler, which reads the application's xmlReturn, closes the spinner and either
 * finishes or shows an error. classNum is the shared state: the class dialog builds it, and
 * sending is refused while it is empty.
 */
package com.welsatro.pocketschool.teacher.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsatro.pocketschool.teacher.adapter.ClassListAdapter;
import com.welsatro.pocketschool.teacher.service.PocketSchoolHttpUrlUtil;
import com.welsatro.pocketschool.teacher.service.PocketSchoolTeacherReciver;

public class SendClassNotifyActivity extends Activity {
	private MyApplication m_application = null;

	private PocketSchoolHttpUrlUtil m_http_util = null;
	/**
	 * Used only as the argument to the contacts AsyncTask, whose doInBackground ignores its
	 * parameters.
	 */
	public final int DIFFERENT_LOGIN_DIALOG = 1000;

	/**
	 * Created in init_content_params, registered in onStart and unregistered in onStop, so it
	 * listens only while the activity is started.
	 */
	private PocketSchoolTeacherReciver m_receiver = null;
	private IntentFilter m_filter;
	private RelativeLayout classnotification_top_include = null;
	private TextView top_name_tv = null;
	private Button top_back_ib = null;
	private TextView classnotification_grade_tv = null;
	private EditText classnotification_title_et = null;
	private EditText classnotification_messagecontent_et = null;
	private Button classnotification_send_btn = null;
	private String mTitle = null;
	private String mNotifyContent = null;
	/**
	 * Mirrors the receipt checkbox and is sent as 1 when checked, 0 otherwise.
	 */
	boolean isNeedReceipt = false;
	private Toast toastinfo = null;
	private ProgressDialog m_pDialog = null;

	private Button class_selectView = null;
	private ClassListAdapter classListAdapter = null;
	/**
	 * Created on the main thread, so its messages run there. It reacts only to
	 * SERVICE_SENDCLASSNOTIFY and ignores every other what value.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MyApplication.SERVICE_SENDCLASSNOTIFY:
				// The spinner is closed first, whatever the outcome.
				cancle_prossdialog();
				// A missing xmlReturn, or an application reference already cleared by exit, counts
				// as a failure.
				if (m_application != null && m_application.xmlReturn != null) {
					if (m_application.xmlReturn.code == 0) {
						show_message("发送班级通知成功，1小时后将收到！");
						classNum = "";
						// Result code 20 is set before exit calls finish, so the caller receives
						// it.
						SendClassNotifyActivity.this.setResult(20);
						exit();
					} else {
						String reason = m_application.xmlReturn.msg;
						// A server message that is blank or only whitespace falls back to the
						// generic retry text.
						show_message(reason != null && reason.trim().length() > 0 ? reason : "发送失败，请重试...");
					}
				} else {
					show_message("发送失败，请重试...");
				}
				break;
			}
		}
	};
	/**
	 * Comma-separated class numbers with a trailing comma, for example "3,8,". An empty string
	 * means no class is selected.
	 */
	private String classNum = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sendgroupletter_layout);
		// Order matters: listeners need the views set up first.
		init_content_params();
		init_content_view();
		init_content_listener();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The filter holds only the sendclassnotify action, which sendMsg also passes as
		// receiver_action.
		this.registerReceiver(m_receiver, m_filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.unregisterReceiver(m_receiver);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_filter = null;
		m_receiver = null;
	}

	/**
	 * Must run before onStart, which registers m_receiver and m_filter, and before selectClass,
	 * which uses classListAdapter.
	 */
	private void init_content_params() {
		m_application = (MyApplication) getApplication();
		m_http_util = m_application.getM_traffic_http_util();
		m_receiver = new PocketSchoolTeacherReciver();
		m_filter = new IntentFilter();
		m_filter.addAction("com.welsatro.pocketschool.teacher.sendclassnotify");
		classListAdapter = new ClassListAdapter(this);
	}

	private void init_content_view() {
		classnotification_top_include = (RelativeLayout) this.findViewById(R.id.sendgroupletter_top_include);

		top_back_ib = (Button) classnotification_top_include.findViewById(R.id.top_back_btn);
		top_name_tv = (TextView) classnotification_top_include.findViewById(R.id.top_name_tv);
		top_name_tv.setText("班级新通知");
		classnotification_top_include.findViewById(R.id.top_right_btn).setVisibility(View.GONE);

		classnotification_grade_tv = (TextView) this.findViewById(R.id.sendgroupletter_classname_tv);
		classnotification_grade_tv.setVisibility(View.GONE);
		classnotification_title_et = (EditText) this.findViewById(R.id.sendgroupletter_name_et);
		classnotification_messagecontent_et = (EditText) this.findViewById(R.id.sendgroupletter_content_et);
		classnotification_send_btn = (Button) this.findViewById(R.id.sendgroupletter_send_btn);
		sendgroupletter_isa_checkbox = (CheckBox) this.findViewById(R.id.sendgroupletter_isa_checkbox);
		sendgroupletter_isa_checkbox.setVisibility(View.VISIBLE);

		class_selectView = (Button) this.findViewById(R.id.class_select_btn);
		class_selectView.setVisibility(View.VISIBLE);
		this.findViewById(R.id.top_right_btn).setVisibility(View.GONE);
	}

	private void init_content_listener() {
		top_back_ib.setOnClickListener(listenerManager);
		classnotification_send_btn.setOnClickListener(listenerManager);
		sendgroupletter_isa_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isNeedReceipt = isChecked;
			}
		});
	}

	private View.OnClickListener listenerManager = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.top_back_btn: {
				exit();
			}
				break;
			case R.id.sendgroupletter_send_btn: {
				// The checks run in order (classes, then title, then content), and only the first
				// missing item is reported.
				Log.d("wwq", "-----classNum----"+classNum);
				mTitle = classnotification_title_et.getText().toString();
				mNotifyContent = classnotification_messagecontent_et.getText().toString();
				if(classNum.equals("")){
					show_message("请选择发送班级");
					return;
				}
				if (mTitle != null && mTitle.length() > 0) {
					if (mNotifyContent != null && mNotifyContent.length() > 0) {
						// The helper receives its parameters before the broadcast goes out. The
						// fourth argument is always 1, and the receipt flag becomes 1 or 0.
						m_http_util.setSendClassNotifyParams(m_application.account, mTitle, mNotifyContent, 1, (isNeedReceipt ? 1 : 0), m_application.imei,classNum);
						sendMsg(MyApplication.SERVICE_SENDCLASSNOTIFY);
						// The spinner stays up until the handler's cancle_prossdialog call, or
						// until the user cancels it.
						show_prossdialog("请求数据！");
					} else {
						show_message("请输入内容");
					}
				} else {
					show_message("请输入标题");
				}
			}
				break;
			}
		}
	};
	CheckBox sendgroupletter_isa_checkbox;

	public void selectClass(View v) {
		// Reset first, so reopening the dialog replaces the earlier selection instead of appending
		// to it.
		classNum = "";
		View classView = LayoutInflater.from(this).inflate(R.layout.class_select_layout, null);
		final ListView listView = (ListView) classView.findViewById(R.id.class_select);
		// Contacts are cached on the application. The first call fetches them in the background
		// with type 2 and fills the adapter, then attaches it on the main thread in onPostExecute.
		// If the fetch returns null, the cache stays null and the next opening tries again.
		if (m_application.patriachContactors == null) {
			new AsyncTask<Integer, Integer, String>() {
				@Override
				protected String doInBackground(Integer... arg0) {
					m_http_util.setContactorsParams(m_application.account, 2, m_application.imei);
					m_application.patriachContactors = m_http_util.getAllContactors();
					if (m_application.patriachContactors != null) {
						classListAdapter.setData(m_application.patriachContactors.classContactorList);
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					listView.setAdapter(classListAdapter);
				}
			}.execute(DIFFERENT_LOGIN_DIALOG);
		} else {
			classListAdapter.setData(m_application.patriachContactors.classContactorList);
			listView.setAdapter(classListAdapter);
		}

		contactors_allselect_checkbox = (CheckBox) classView.findViewById(R.id.contactors_allselect_checkbox);
		// Checking it selects every class in the adapter; unchecking it clears all selections.
		contactors_allselect_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					classListAdapter.allSelect();
				} else {
					classListAdapter.clearSelect();
				}
			}
		});
		new AlertDialog.Builder(this).setTitle("请选择要发送的班级").setView(classView).setNeutralButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only positions with a true value in checkMap are appended. For example, checkMap
				// {0:true, 1:false, 2:true} over classNums "3", "5", "8" gives "3,8,". If entries
				// exist but none are true, classNum stays empty and the Send click reports it.
				if (classListAdapter != null && classListAdapter.checkMap != null) {
					if (classListAdapter.checkMap.size() > 0) {
						int sum = classListAdapter.getCount();
						// Collect the checked class numbers as a comma-separated list
						for (int i = 0; i < sum; i++) {
							if (classListAdapter.checkMap.get(i) != null && classListAdapter.checkMap.get(i)) {
								classNum = classNum + classListAdapter.list.get(i).classNum + ",";
							}
						}
					} else {
						show_message("请选择发送班级");
					}
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling leaves no class selected, so Send will refuse until a selection is
				// confirmed.
				classNum = "";
			}
		}).create().show();
	}

	private void sendMsg(int sendmsg_type) {
		// The broadcast goes to the service action and carries the request type under "what" and
		// the action for the reply under "receiver_action".
		Intent intent = new Intent("com.welsatro.pocketschool.teacher.service");
		Bundle bundle = new Bundle();
		bundle.putInt("what", sendmsg_type);
		bundle.putString("receiver_action", "com.welsatro.pocketschool.teacher.sendclassnotify");
		intent.putExtras(bundle);
		this.sendBroadcast(intent);
	}

	public synchronized void show_message(String message) {
		// Null or whitespace-only messages show nothing.
		if (message != null && message.trim().length() > 0) {
			if (toastinfo == null) {
				toastinfo = Toast.makeText(this, message, Toast.LENGTH_LONG);
				toastinfo.setGravity(Gravity.CENTER, 0, 0);
			} else {
				// The previous toast is cancelled so a new message replaces it immediately instead
				// of queuing behind it.
				toastinfo.cancel();
				toastinfo = Toast.makeText(this, message, Toast.LENGTH_LONG);
				toastinfo.setGravity(Gravity.CENTER, 0, 0);
			}
			toastinfo.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back takes the same path as the top back button, so references are cleared before
			// finish.
			exit();
			return true;
		}
		// Only Back is handled here; other keys go on to the system.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clears view and helper references and then finishes. The handler checks m_application for
	 * null because a reply may still arrive afterwards.
	 */
	private void exit() {
		classnotification_top_include = null;
		top_back_ib = null;
		classnotification_grade_tv = null;
		classnotification_title_et = null;
		classnotification_messagecontent_et = null;
		classnotification_send_btn = null;
		m_application = null;
		m_http_util = null;
		finish();
	}

	private void show_prossdialog(String message) {
		// A single dialog is built once and reused. Later calls only update the message, and show
		// is skipped if it is already visible.
		if (m_pDialog == null) {
			m_pDialog = new ProgressDialog(SendClassNotifyActivity.this);
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_pDialog.setTitle("进度提示");
			m_pDialog.setIndeterminate(false);
			// Cancelable, so the user can dismiss it while the send is still pending.
			m_pDialog.setCancelable(true);
		}
		m_pDialog.setMessage(message);
		if (!m_pDialog.isShowing()) {
			m_pDialog.show();
		}
	}

	private void cancle_prossdialog() {
		// Does nothing if the dialog was never created or is already closed.
		if (m_pDialog != null && m_pDialog.isShowing()) {
			m_pDialog.cancel();
		}
	}
	private CheckBox contactors_allselect_checkbox;
}
