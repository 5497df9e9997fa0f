/*
 * Checks the login screen and what a login leaves behind: the session fields on the application,
 * the account row in the local database, and the saved settings and URL. It also covers the
 * saved-account picker, the forgotten-password request, and the automatic login the main tab makes
 * from saved settings.
 */
package com.welsatro.pocketschool.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.welsatro.pocketschool.teacher.bean.AccountBean;
import com.welsatro.pocketschool.teacher.bean.SystemSettingInfo;
import com.welsatro.pocketschool.teacher.db.PocketSchoolDBAccount;
import com.welsatro.pocketschool.teacher.ui.LoginActivity;
import com.welsatro.pocketschool.teacher.ui.MainTabActivity;
import com.welsatro.pocketschool.teacher.ui.MyApplication;
import com.welsatro.pocketschool.teacher.ui.R;
import com.welsatro.pocketschool.teacher.util.SystemSettingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

	/**
	 * The application cast to the app's own class; its public session fields are asserted after
	 * login.
	 */
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	@Test
	public void loginOpensTheMainTabWithTheSessionSaved() {
		login("t0002");
		assertEquals("t0002", app.account);
		assertEquals("123456", app.passWord);
		assertEquals("李芳", app.myName);
		assertEquals(301, app.classId);
		assertEquals(1, app.role);
		assertEquals("1.0", app.m_curVersion);
		assertEquals(0, app.loginResult.code);
		// After login the time list holds six entries for this account.
		assertEquals(6, app.timeListBean.getList().size());
		assertNotNull(app.recentlyConTactors);
		assertNull(host.find(LoginActivity.class));

		PocketSchoolDBAccount accounts = new PocketSchoolDBAccount(app);
		assertEquals("实验小学", accounts.readAll().getFirst().school);
		accounts.exit();
		SystemSettingInfo settings = new SystemSettingUtil().getProperties(app);
		assertEquals("t0002", settings.account);
		// The URL saved in the settings equals the one the app's HTTP helper uses.
		assertEquals(app.getM_traffic_http_util().getUrl(), new SystemSettingUtil().getURL(app));
	}

	@Test
	public void anEmptyFieldOrAWrongPasswordStaysWithAMessage() {
		host.launch();
		typeLogin("实验小学", "t0002", "");
		// An empty password is caught after one settle, while the wrong password below is waited
		// for with untilToast.
		host.settle();
		assertEquals("请输入密码！", toast());

		typeLogin("实验小学", "t0002", "654321");
		untilToast("密码错误，请重新输入");
		assertTrue(host.front() instanceof LoginActivity);
		// A failed login sets no session, so app.account stays null.
		assertNull(app.account);
	}

	@Test
	public void aSavedAccountIsPickedAndAnotherDeleted() {
		PocketSchoolDBAccount accounts = new PocketSchoolDBAccount(app);
		// The picker lists the accounts in insertion order, so row 1 is the second account
		// inserted.
		accounts.insert("t0003", "123456", "实验小学");
		accounts.insert("t0004", "654321", "shiyan");
		accounts.exit();
		LoginActivity login = (LoginActivity) host.launch();

		login.findViewById(R.id.login_more_account_ib).performClick();
		ListView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.accountchange_account_lv);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.account_item_name_tv).performClick();
		host.settle();
		assertEquals("t0004", ((EditText) login.findViewById(R.id.login_account_et)).getText().toString());
		assertEquals("shiyan", ((EditText) login.findViewById(R.id.main_login_school_et)).getText().toString());

		login.findViewById(R.id.login_more_account_ib).performClick();
		// The delete button on row 0 removes the first account from both the database and the
		// picker.
		list.getAdapter().getView(0, null, list).findViewById(R.id.account_item_del_ib).performClick();
		host.settle();
		accounts = new PocketSchoolDBAccount(app);
		LinkedList<AccountBean> left = accounts.readAll();
		accounts.exit();
		assertEquals(1, left.size());
		assertEquals("t0004", left.getFirst().account);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void aForgottenPasswordIsSentToTheBoundPhone() {
		LoginActivity login = (LoginActivity) host.launch();
		((EditText) login.findViewById(R.id.main_login_school_et)).setText("实验小学");
		((EditText) login.findViewById(R.id.login_account_et)).setText("t0002");
		login.findViewById(R.id.login_forgetpassword_btn).performClick();
		untilToast("密码已通过短信发送到138****0002");
	}

	@Test
	public void theMainTabWithoutAnAccountLogsInAgainFromTheSettings() {
		SystemSettingInfo settings = new SystemSettingInfo();
		settings.school = "实验小学";
		settings.account = "t0003";
		settings.password = "123456";
		// Only the settings are written; the application holds no session.
		new SystemSettingUtil().setProperties(app, settings);

		host.start(new Intent(app, MainTabActivity.class));
		// Started with app.account unset, the main tab logs in with the saved account; the wait
		// needs both the tab and the account.
		host.until("the automatic login", () -> host.find(MainTabActivity.class) != null && "t0003".equals(app.account));
		assertEquals("张伟", app.myName);
	}
}
