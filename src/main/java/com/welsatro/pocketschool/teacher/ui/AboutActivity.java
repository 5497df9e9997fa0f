/*
 * Shows the app version on an about screen and runs the update flow. The update button sends a
 * version-check request by broadcast through sendMsg and shows a spinner; handler then reads the
 * shared compareVersionResult on MyApplication and either shows a toast, closes with a result
 * code, or opens the update dialog. Accepting that dialog calls startDownLoad, which starts
 * DownLoadResourceThread to stream the APK to the SD card through downloadFile and post progress
 * to downLoadHandler on the main thread. The volatile isdownload_state flag is shared by the
 * cancel button and the copy loop. On success the installer opens and exit clears fields before
 * finish.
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsatro.pocketschool.teacher.service.PocketSchoolHttpUrlUtil;
import com.welsatro.pocketschool.teacher.service.PocketSchoolTeacherReciver;
import com.welsatro.pocketschool.teacher.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 关于界面，显示版本并检查、下载程序更新
 */
public class AboutActivity extends Activity {
	private RelativeLayout about_top_include = null;
	private Button top_back_btn = null;
	private TextView top_name_tv = null;

	private Button about_update_btn = null;
	private TextView about_version_tv = null;

	public final int NEED_UPDATE_DIALOG = 7000;// 需要升级对话框
	public final int DownloadFailDialog = 7001;// 升级失败对话框
	private MyApplication m_application;// 全局类
	private PocketSchoolHttpUrlUtil m_http_util = null;// 掌校通数据类
	private IntentFilter m_filter;// 界面广播过滤器
	private PocketSchoolTeacherReciver m_receiver;// 界面广播接受器
	private Toast toastinfo;// 提示信息
	private ProgressDialog m_pDialog = null;// 进度信息
	/**
	 * Copied from updateUrl only when the update dialog is built; the worker thread reads it, so
	 * the dialog must exist before startDownLoad runs.
	 */
	String downloadadd = null;// 下载地址
	String hint_msg;
	/**
	 * APK target on the SD card, created from apk_name by whichever of the thread, the cancel
	 * button or the handlers needs it first, then reused so all of them touch the same file.
	 */
	private File downLoadFile;

	/**
	 * Runs on the main thread and reacts only to the version-check code, closing the spinner that
	 * the update button opened.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			if (msg.what == MyApplication.SERVICE_GET_COMPARE_VERSION_MSG) {
				// 关闭对话框。
				cancle_prossdialog();
				if (m_application != null
						&& m_application.compareVersionResult != null) {
					// Example: code 0 with updateCode 4 shows the up-to-date toast, and -1 returns
					// result 30 and closes; any other value, 1 included, opens the update dialog.
					// A non-zero code shows the server's msg instead.
					if (m_application.compareVersionResult.code == 0) {
						if (m_application.compareVersionResult.updateCode == 4) {
							show_message("您已经是最新版本了！");
						} else if (m_application.compareVersionResult.updateCode == -1) {
							setResult(30);
							exit();
						} else {
							showDialog(NEED_UPDATE_DIALOG);// 显示需要升级的对话框
						}
					} else {
						show_message(m_application.compareVersionResult.msg);
					}

				} else {
					show_message("请求数据失败");
				}
			}

		};
	};

	private View.OnClickListener listenerManager = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.top_back_btn:
				setResult(RESULT_CANCELED);
				exit();
				break;
			case R.id.about_update_btn:
				// The download writes to the SD card, so the request is refused up front when no
				// card is present.
				if (FileUtils.isSDExist()) {
					if (m_application != null) {
						// 发送检测更新服务，显示提示消息
						m_http_util.setCompareVersionParams(
								m_application.m_curVersion,
								1,
								m_application.imei);
						// The broadcast carries only the message code and the reply action, so the
						// version, the literal 1 and the IMEI reach the service through
						// m_http_util, set just above.
						sendMsg(MyApplication.SERVICE_GET_COMPARE_VERSION_MSG);
						show_prossdialog("请求数据中！");
					}
				} else {
					show_message("更新需要SD卡！");
				}

				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无标题栏
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before the content view is set, which is why the
		// no-title request comes first.
		setContentView(R.layout.teacher_about_layout);
		// Order matters: params first so m_application exists when the version text is written,
		// and views before listeners so the buttons are not null.
		init_content_params();
		init_content_view();
		init_content_listener();

	}

	/**
	 * 内容按钮监听
	 */
	private void init_content_listener() {
		top_back_btn.setOnClickListener(listenerManager);
		about_update_btn.setOnClickListener(listenerManager);
	}

	private void init_content_view() {
		about_top_include = (RelativeLayout) findViewById(R.id.about_top_include);
		top_back_btn = (Button) about_top_include
				.findViewById(R.id.top_back_btn);
		top_name_tv = (TextView) about_top_include
				.findViewById(R.id.top_name_tv);
		top_name_tv.setText("关于掌校通");
		about_top_include.findViewById(R.id.top_right_btn).setVisibility(
				View.GONE);
		about_update_btn = (Button) findViewById(R.id.about_update_btn);
		about_version_tv = (TextView) findViewById(R.id.about_version_tv);

		if (m_application != null) {
			about_version_tv.setText("教师版"+m_application.m_curVersion);
		}
	}

	/**
	 * 初始化参数
	 */
	private void init_content_params() {
		m_application = (MyApplication) getApplication();
		m_http_util = m_application.getM_traffic_http_util();
		m_receiver = new PocketSchoolTeacherReciver();
		m_filter = new IntentFilter();
		// This is the action that sendMsg passes as receiver_action, so replies addressed to this
		// screen match the filter.
		m_filter.addAction("com.welsatro.pocketschool.teacher.about");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onStop so the receiver lives only while the screen is visible; unregistering
		// a receiver that is not registered throws, so the two calls must stay balanced.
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

	/**
	 * showDialog calls this once per id and then caches the dialog, which is why the update
	 * dialog's buttons call removeDialog: the next check then builds a fresh message and URL.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder ab = null;
		switch (id) {
		// 下载请求处理
		case NEED_UPDATE_DIALOG:
			String dialogmsg = null;
			if (m_application != null
					&& m_application.compareVersionResult != null
					&& m_application.compareVersionResult.updateUrl != null
					&& m_application.compareVersionResult.updateUrl.length() > 0) {
				downloadadd = m_application.compareVersionResult.updateUrl;
				// 1 需要强制升级的版本
				if (m_application.compareVersionResult.updateCode == 1) {
					dialogmsg = "您好，程序必须升级后才可继续使用\n"
							+ "您好,检查到您的程序需要版本更新,下载地址:" + downloadadd;
				} else {
					dialogmsg = "您好,检查到您的程序需要版本更新,下载地址:" + downloadadd;
				}
			}
			// Not cancelable, so the user must pick a button; cancelling a forced upgrade returns
			// 20 and exits, while cancelling an optional one only closes the dialog.
			ab = new AlertDialog.Builder(AboutActivity.this).setTitle("程序更新:")
					.setMessage(dialogmsg)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dismissDialog(NEED_UPDATE_DIALOG);
							removeDialog(NEED_UPDATE_DIALOG);
							// 下载新增内容
							startDownLoad();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dismissDialog(NEED_UPDATE_DIALOG);
							removeDialog(NEED_UPDATE_DIALOG);
							if (m_application != null
									&& m_application.compareVersionResult != null
									&& m_application.compareVersionResult.updateCode == 1) {// 强制升级时取消则退出
								setResult(20);
								exit();
							}
						}
					}).setCancelable(false);
			break;

		case DownloadFailDialog:// 下载失败对话框
			ab = new AlertDialog.Builder(this);
			ab.setTitle("抱歉，下载失败 ");
			ab.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Deletes the partial APK, first creating the File handle from
							// apk_name if no download set it; a forced upgrade then also returns
							// 20 and exits.
							if (m_application != null) {
								if(downLoadFile==null){
									downLoadFile = FileUtils
											.createSDFile(m_application.apk_name);
								}
								downLoadFile.delete();
								

							}
							if (m_application.compareVersionResult.updateCode == 1) {// 强制升级
								setResult(20);
								exit();// 退出
							}
						}
					});
			break;
		default:
			break;
		}
		return ab != null ? ab.create() : null;
	};

	/**
	 * 发送广播消息到后台service
	 * 
	 * @param what
	 *            消息对象
	 */
	private void sendMsg(int what) {
		// The what code selects the request, and receiver_action names the action that this
		// activity's receiver listens for.
		Intent intent = new Intent("com.welsatro.pocketschool.teacher.service");
		Bundle bundle = new Bundle();
		bundle.putInt("what",
				what);
		bundle.putString("receiver_action",
				"com.welsatro.pocketschool.teacher.about");
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}

	/**
	 * 
	 * @Title: show_message
	 * @Description: 显示提示消息
	 * @param message
	 *            消息
	 * @return void
	 */
	public synchronized void show_message(String message) {
		// Null or blank text is ignored; any earlier toast is cancelled first, so the new message
		// replaces it rather than queuing behind it.
		if (message != null && message.trim().length() > 0) {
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
	}

	private void show_prossdialog(String message) {
		// One ProgressDialog is reused for every request; only its text changes, and show is
		// skipped when it is already visible.
		if (m_pDialog == null) {
			// 初始化进度条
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

	private void cancle_prossdialog() {
		if (m_pDialog != null && m_pDialog.isShowing()) {
			m_pDialog.cancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// Finishes through exit without setting a result, so the caller gets the last result set,
		// RESULT_CANCELED by default.
		case KeyEvent.KEYCODE_BACK:
			exit();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Drops this screen's references before finish; code that tests m_application for null then
	 * skips its work.
	 */
	public void exit() {

		about_top_include = null;
		top_back_btn = null;
		top_name_tv = null;

		about_update_btn = null;

		listenerManager = null;

		m_http_util = null;
		m_application = null;

		toastinfo = null;
		m_pDialog = null;
		downloadadd = null;
		hint_msg = null;
		about_version_tv = null;
		finish();
	}

	/** 下载资源常量 */
	private final int DOWNLOAD_SUCCESS = 10000;
	/**
	 * What codes that the worker thread posts to downLoadHandler.
	 */
	private final int DOWNLOAD_PROGRESS = 10001;
	private final int DOWNLOAD_FALL = 10002;

	/** 资源下载线程 */
	DownLoadResourceThread downLoadResourceThread;

	/** 资源下载进度条 */
	private ProgressDialog downloadpd;

	// 下载开关状态
	private volatile boolean isdownload_state;

	/**
	 * 程序更新下载
	 */
	public void startDownLoad() {

		// 显示下载进度条
		downloadpd = new ProgressDialog(this);
		// The bar runs from 0 to 100 because downloadFile reports whole percentages in steps of
		// 10.
		downloadpd.setMax(100);
		downloadpd.setTitle("下载安装包");

		downloadpd.setIndeterminate(false);
		downloadpd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadpd.setCancelable(false);
		// Clears the flag before interrupting, since a blocking read may not react to interrupt
		// and the copy loop checks the flag after each chunk; it then deletes the partial file.
		downloadpd.setButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (downLoadResourceThread != null) {
					isdownload_state = false;
					downLoadResourceThread.interrupt();
					downLoadResourceThread = null;
					// 删除文件
					if (m_application != null) {
						if(downLoadFile==null){
							downLoadFile = FileUtils
									.createSDFile(m_application.apk_name);
						}
						

					}
					downLoadFile.delete();
				}
				
				isdownload_state = false;
				dialog.cancel();
			}
		});
		downloadpd.show();
		// Set before the thread starts so that the first chunk is written; it is volatile because
		// the main thread writes it while the worker reads it.
		isdownload_state = true;
		downLoadResourceThread = new DownLoadResourceThread();
		downLoadResourceThread.start();
	}

	/**
	 * Created on the main thread, so its messages run there and may touch the dialogs; the worker
	 * thread only posts to it.
	 */
	private Handler downLoadHandler = new Handler() {
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case DOWNLOAD_SUCCESS:
				downloadpd.dismiss();

				if (m_application != null) {
					if(downLoadFile==null){
						downLoadFile = FileUtils.createSDFile(m_application.apk_name);
					}
					

				}
				// Opens the package installer on the downloaded file with the APK MIME type, then
				// returns 40 and exits.
				Uri uri = Uri.fromFile(downLoadFile);
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				startActivity(installIntent);
				setResult(40);
				exit();
				break;
			// 下载进度提示
			case DOWNLOAD_PROGRESS:
				downloadpd.setProgress(msg.arg1);
				break;
			// 下载错误提示
			case DOWNLOAD_FALL:
				downloadpd.dismiss();
				showDialog(DownloadFailDialog);
				break;
			}
		}
	};

	/**
	 * Runs one download off the main thread: a positive byte count with the flag still set means
	 * success, and any exception becomes DOWNLOAD_FALL.
	 */
	class DownLoadResourceThread extends Thread {
		Message msg = downLoadHandler.obtainMessage();

		@Override
		public void run() {
			super.run();
			try {
				if (m_application != null) {
					if(downLoadFile==null){
						downLoadFile = FileUtils.createSDFile(m_application.apk_name);
					}
					

				}
				
				// 下载服务器指定的文件
				if (downloadFile(downloadadd, downLoadFile) > 0) {
					// A cancel during the copy makes downloadFile return early with a positive
					// count, and this check keeps that partial file from being installed.
					if (isdownload_state) {// 开关为开的情况下
						downLoadHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
				downLoadHandler.sendEmptyMessage(DOWNLOAD_FALL);
			}
		}
	}

	/**
	 * 
	 * @Title: downloadFile
	 * @Description: 下载单个文件
	 * @param downloadUrl
	 *            文件url
	 * @param saveFile
	 *            保存的文件
	 * @return long 已写入的字节数
	 */
	public long downloadFile(String downloadUrl, File saveFile)
			throws Exception {

		HttpURLConnection httpConnection = null;
		InputStream input = null;
		FileOutputStream output = null;

		long writeSize = 0;

		try {

			URL url = new URL(downloadUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent",
					"PacificHttpClient");
			if (writeSize > 0) {
				httpConnection.setRequestProperty("RANGE", "bytes="
						+ writeSize + "-");
			}
			// 10 seconds to connect and 20 seconds between reads; a timeout surfaces as an
			// exception and so as a failed download.
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			int updateTotalSize = httpConnection.getContentLength();
			Log.e("download", "updateTotalSize=" + updateTotalSize);
			// Only 404 is turned into an explicit error here; for other HTTP error codes
			// getInputStream throws.
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new Exception("conection net 404！");
			}

			input = httpConnection.getInputStream();
			output = new FileOutputStream(saveFile);

			byte[] buffer = new byte[10240];
			int p = 0;
			int length = 0;
			Message msg = null;
			while ((p = input.read(buffer)) != -1) {
				if (isdownload_state) {// 开关为开的情况下
					output.write(buffer, 0, p);// 写文件
					writeSize += p;
					int percent = (int) (writeSize * 100 / updateTotalSize);
					// Throttles progress posts: the first chunk posts 10, and after that a post
					// happens only when percent exceeds the last value by more than 10, each post
					// adding exactly 10. Example: total 1,000,000 bytes and 215,040 written give
					// percent 21; with length 10, 21 - 10 > 10, so 20 is posted.
					if (length == 0 || percent - 10 > length) {// 过滤掉更新频繁的进度条；
						Log.e("ddownload", "downloadCount=" + length);
						length = length + 10;
						msg = new Message();
						msg.what = DOWNLOAD_PROGRESS;
						msg.arg1 = length;
						downLoadHandler.sendMessage(msg);
					}
				} else {
					// Cancelled: stops copying and returns the bytes written so far, while the
					// finally block still closes everything.
					return writeSize;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after logging so the thread reports DOWNLOAD_FALL.
			throw e;
		} finally {
			// Runs on success, early return or exception, releasing the connection and both
			// streams.
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}

		}
		return writeSize;
	}
}
