package com.welsatro.pocketschool.teacher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.welsatro.pocketschool.teacher.ui.MainActivity;
import com.welsatro.pocketschool.teacher.ui.MainTabActivity;
import com.welsatro.pocketschool.teacher.ui.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

import host.AppHost;
import school.SchoolServer;

/**
 * The app run from its launcher in the host, against the school server's stand-in loaded with
 * its seed data. At the end the app's services are told to stop, as its exit does.
 */
public abstract class AppTest {

	protected SchoolServer server;
	protected AppHost host;

	@Before
	public void startApp() {
		server = SchoolServer.start(0, Paths.get("stubs/school/seed.txt"));
		host = new AppHost(server.mainUrl());
	}

	@After
	public void stopApp() {
		over("com.welsatro.pocketschool.teacher.service");
		over("com.welsatro.pocketschool.teacher.update.service");
		server.stop();
	}

	private void over(String action) {
		Bundle bundle = new Bundle();
		bundle.putInt("what", 40000);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtras(bundle));
		host.settle();
	}

	/** Fills in the login screen in front and presses its login button. */
	protected void typeLogin(String school, String account, String password) {
		Activity login = host.front();
		((EditText) login.findViewById(R.id.main_login_school_et)).setText(school);
		((EditText) login.findViewById(R.id.login_account_et)).setText(account);
		((EditText) login.findViewById(R.id.login_password_et)).setText(password);
		login.findViewById(R.id.login_login_btn).performClick();
	}

	/** Logs in from the launcher and waits for the home screen's first load. */
	protected MainActivity login(String account) {
		host.launch();
		typeLogin("实验小学", account, "123456");
		host.until("the home screen", () -> host.find(MainTabActivity.class) != null
				&& host.find(MainActivity.class) != null);
		host.settle();
		return host.find(MainActivity.class);
	}

	/** Waits for a toast with the text. */
	protected void untilToast(String text) {
		host.until("the message " + text, () -> text.equals(toast()));
	}

	protected static String toast() {
		return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
	}

	protected static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}
}
