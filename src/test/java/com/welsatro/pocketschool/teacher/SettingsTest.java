/*
 * Drives the settings screens of the running app against the stub server. The flows covered are
 * the sound switch and exit, profile edits, password change, phone unbinding, a forced re-login
 * and the update download. Each test logs in a seeded account and opens screens by clicking list
 * rows through row. It waits on host.until for screens, dialogs or server state, then checks the
 * on-screen result, the stub's stored data and app-wide fields. settings selects tab 2. profileRow
 * and about go through rows 0 and 1 of the settings list, and row 2 is used for exit.
 */
package com.welsatro.pocketschool.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welsatro.pocketschool.teacher.db.PocketSchoolDBContactors;
import com.welsatro.pocketschool.teacher.ui.AboutActivity;
import com.welsatro.pocketschool.teacher.ui.LoginActivity;
import com.welsatro.pocketschool.teacher.ui.MainTabActivity;
import com.welsatro.pocketschool.teacher.ui.ModifyPasswordActivity;
import com.welsatro.pocketschool.teacher.ui.ModifyPersonInfoActivity;
import com.welsatro.pocketschool.teacher.ui.MyApplication;
import com.welsatro.pocketschool.teacher.ui.PersonInfoListActivity;
import com.welsatro.pocketschool.teacher.ui.PhoneBindingActivity;
import com.welsatro.pocketschool.teacher.ui.R;
import com.welsatro.pocketschool.teacher.ui.SetCenterActivity;
import com.welsatro.pocketschool.teacher.util.FileUtils;
import com.welsatro.pocketschool.teacher.util.SystemSettingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

	/**
	 * The application object holds the login reply, the sound flag, the received verification code
	 * and cached contacts that the tests read directly.
	 */
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	@Test
	public void theSoundIsKeptAndExitLogsOutToTheLoginScreen() {
		login("t0002");
		SetCenterActivity set = settings();
		CheckBox sound = set.findViewById(R.id.set_scoundset_cb);
		assertTrue(sound.isChecked());
		assertEquals("打开", sound.getText().toString());

		// One click flips the label, the in-memory flag and the stored setting, which is read back
		// through a new SystemSettingUtil rather than from memory.
		sound.performClick();
		assertEquals("关闭", sound.getText().toString());
		assertFalse(app.isOpenSound);
		assertFalse(new SystemSettingUtil().getProperties(app).isRinging);

		// Row 2 of the settings list asks to exit, and the positive button confirms it.
		row(set, R.id.set_lv, 2);
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for both conditions: the login screen on top and no main tab left behind it.
		host.until("the login screen", () -> host.front() instanceof LoginActivity && host.find(MainTabActivity.class) == null);
		// The stub must also see the session end, so the exit reaches the server and is not only
		// local.
		host.until("the logout", () -> !server.loggedIn("t0002"));
		host.settle();
		assertTrue(host.front() instanceof LoginActivity);
		// After logout the stored URL is cleared and the restart flag for the update service is
		// off.
		assertNull(new SystemSettingUtil().getURL(app));
		assertFalse(new SystemSettingUtil().getIsRestartUpdateService(app));
		PocketSchoolDBContactors contacts = new PocketSchoolDBContactors(app);
		// The recent contacts are kept in the database under the account, with as many rows as the
		// in-memory list. The non-empty check keeps this from passing with zero on both sides.
		assertEquals(app.recentlyConTactors.letterList.size(), contacts.readAllByPhone("t0002").size());
		assertFalse(contacts.readAllByPhone("t0002").isEmpty());
		// Closes the database handle opened for the check.
		contacts.exit();

		typeLogin("实验小学", "t0002", "123456");
		host.until("the home screen", () -> host.find(MainTabActivity.class) != null);
		// The sound setting survives logging out and back in: the box stays unchecked.
		assertFalse(((CheckBox) settings().findViewById(R.id.set_scoundset_cb)).isChecked());
	}

	@Test
	public void theProfileChangesPhoneAndAddressThenLogsInAgain() {
		login("t0002");
		ModifyPersonInfoActivity info = (ModifyPersonInfoActivity) profileRow(0);
		EditText phone = info.findViewById(R.id.personinfo_phone_tv);
		EditText address = info.findViewById(R.id.personinfo_address_tv);
		assertEquals("13800000002", phone.getText().toString());
		assertEquals("北京市海淀区知春路3号", address.getText().toString());

		// This number belongs to another seeded account, so the change is refused with a toast and
		// the stub keeps the old number.
		phone.setText("13800000003");
		info.findViewById(R.id.personinfo_modify_btn).performClick();
		untilToast("该手机号已被其他账号使用");
		assertEquals("13800000002", server.phone("t0002"));

		phone.setText("13800000022");
		address.setText("北京市海淀区知春路5号");
		info.findViewById(R.id.personinfo_modify_btn).performClick();
		// A successful edit ends the session; confirming the dialog leads to the login screen.
		host.until("the success dialog", () -> dialog() instanceof AlertDialog && host.texts().contains("修改用户信息成功，请重新登入！"));
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.until("the login screen", () -> host.front() instanceof LoginActivity && host.find(MainTabActivity.class) == null);
		assertEquals("13800000022", server.phone("t0002"));

		typeLogin("实验小学", "t0002", "123456");
		host.until("the home screen", () -> host.find(MainTabActivity.class) != null);
		// The next login reply carries the edited phone and address, so the change was stored on
		// the server.
		assertEquals("13800000022", app.loginResult.user.phoneNumber);
		assertEquals("北京市海淀区知春路5号", app.loginResult.user.address);
	}

	@Test
	public void thePasswordIsCheckedThenChanged() {
		login("t0003");
		ModifyPasswordActivity modify = (ModifyPasswordActivity) profileRow(1);
		// The three client-side checks fire in order: incomplete fields, wrong current password,
		// then mismatched new passwords. Each leaves the user on the same screen.
		password(modify, "123456", "", "654321");
		assertEquals("请输入完整信息", toast());
		password(modify, "123457", "654321", "654321");
		assertEquals("当前密码输入有误", toast());
		password(modify, "123456", "654321", "654320");
		assertEquals("两次输入密码不一致", toast());

		// a new password with a space, an ampersand and a hash, which the queries carry encoded
		password(modify, "123456", "65 43&21#", "65 43&21#");
		// A valid change logs the user out.
		host.until("the login screen", () -> host.front() instanceof LoginActivity && host.find(MainTabActivity.class) == null);
		// The stub stores the exact characters, so the space, ampersand and hash survive the round
		// trip through the query.
		assertEquals("65 43&21#", server.password("t0003"));
		// The old password is then refused and only the new one logs in.
		typeLogin("实验小学", "t0003", "123456");
		untilToast("密码错误，请重新输入");
		typeLogin("实验小学", "t0003", "65 43&21#");
		host.until("the home screen", () -> host.find(MainTabActivity.class) != null);
		assertEquals("张伟", app.myName);
	}

	@Test
	public void thePhoneIsUnboundWithTheTextedCodeAndANewPassword() {
		login("t0002");
		PhoneBindingActivity binding = (PhoneBindingActivity) profileRow(2);
		EditText phone = binding.findViewById(R.id.phone_binding_phone_et);
		assertEquals("13800000002", phone.getText().toString());
		assertFalse(phone.isEnabled());

		binding.findViewById(R.id.phone_binding_send_btn).performClick();
		untilToast("获取验证码成功");
		// The code the stub sent is read from app state to type it exactly.
		String code = app.verificationCode.verificationCode;
		assertEquals(6, code.length());
		EditText entered = binding.findViewById(R.id.phone_binding_identificationcode_et);
		// Picks a six-digit value that cannot match: "111111" if the real code is "000000",
		// otherwise "000000".
		entered.setText(code.equals("000000") ? "111111" : "000000");
		binding.findViewById(R.id.phone_binding_next_btn).performClick();
		assertEquals("请您输入正确的验证码！", toast());
		// A wrong code leaves the binding on the server untouched.
		assertEquals("13800000002", server.phone("t0002"));

		entered.setText(code);
		binding.findViewById(R.id.phone_binding_next_btn).performClick();
		// The correct code reveals the second step, and by then the stub has already cleared the
		// phone to an empty string.
		host.until("the new password", () -> binding.findViewById(R.id.phone_binding_step_two_ll).getVisibility() == View.VISIBLE);
		assertEquals("", server.phone("t0002"));
		((EditText) binding.findViewById(R.id.phone_binding_password_et)).setText("111222");
		((EditText) binding.findViewById(R.id.phone_binding_password_again_et)).setText("111222");
		// Setting the new password finishes the binding screen and returns to the profile list.
		binding.findViewById(R.id.phone_binding_modify_password_btn).performClick();
		untilToast("请求解绑成功!");
		host.until("the profile", () -> host.front() instanceof PersonInfoListActivity);
		assertNull(host.find(PhoneBindingActivity.class));

		// With the phone unbound, row 0 of the profile list can now bind a new number.
		ModifyPersonInfoActivity info = (ModifyPersonInfoActivity) row(host.front(), R.id.publiclist_listcontent_lv, 0);
		((EditText) info.findViewById(R.id.personinfo_phone_tv)).setText("13800000088");
		info.findViewById(R.id.personinfo_modify_btn).performClick();
		host.until("the success dialog", () -> host.texts().contains("修改用户信息成功，请重新登入！"));
		assertEquals("13800000088", server.phone("t0002"));
	}

	@Test
	public void aCheckAfterALoginElsewhereOpensTheReLoginWindow() throws Exception {
		login("t0002");
		// A second login for the same account with a different device token, sent straight to the
		// stub as if from another device.
		HttpURLConnection elsewhere = (HttpURLConnection) new URL(server.mainUrl()
				+ "LoginWebservice/teacherLogin?Account=t0002&Password=123456&CurrVersion=1.0&Type=1&DeviceToken=another").openConnection();
		assertEquals(200, elsewhere.getResponseCode());
		elsewhere.disconnect();

		// The update check is the request that reveals the displacement. About closes and the
		// forced-logout dialog appears.
		about().findViewById(R.id.about_update_btn).performClick();
		host.until("the check", () -> host.find(AboutActivity.class) == null);
		host.settle();
		assertTrue(host.texts().contains("您的账号已在其他地方登入，被迫下线，请重新登入！"));
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.until("the login screen", () -> host.front() instanceof LoginActivity && host.find(MainTabActivity.class) == null);
	}

	@Test
	public void aboutSaysLatestThenDownloadsTheNewerVersionForTheInstaller() throws Exception {
		login("t0002");
		AboutActivity about = about();
		assertEquals("教师版1.0", ((TextView) about.findViewById(R.id.about_version_tv)).getText().toString());
		about.findViewById(R.id.about_update_btn).performClick();
		untilToast("您已经是最新版本了！");

		// Removes any earlier download so the content check below reads only this run's file.
		File apk = new File(FileUtils.SDPATH, app.apk_name);
		apk.delete();
		// Advertising a version above the installed 1.0 makes the next check offer an update.
		server.setLatestVersion("1.1");
		about.findViewById(R.id.about_update_btn).performClick();
		host.until("the update dialog", () -> dialog() instanceof AlertDialog && host.texts().contains("程序更新:"));
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The first intent in host.outside is the install request for the downloaded file.
		host.until("the installer", () -> !host.outside.isEmpty());
		Intent install = host.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file starts with the text served for version 1.1, so the newer build was written to
		// disk.
		assertTrue(new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8).startsWith("PocketSchool teacher 1.1"));
		host.settle();
		// After handing off to the installer, the settings tab is in front again.
		assertTrue(host.front() instanceof SetCenterActivity);
	}

	@Test
	public void aDownloadThatCannotReachTheServerSaysItFailed() {
		login("t0002");
		AboutActivity about = about();
		server.setLatestVersion("1.1");
		about.findViewById(R.id.about_update_btn).performClick();
		host.until("the update dialog", () -> dialog() instanceof AlertDialog && host.texts().contains("程序更新:"));
		// Stopped after the dialog opens but before confirming, so only the download request
		// fails.
		server.stop(); // the network is gone
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.until("the failure", () -> host.texts().contains("抱歉，下载失败"));
		// No installer intent is sent after a failed download.
		assertTrue(host.outside.isEmpty());
	}

	/** Opens the settings tab of the main tab. */
	private SetCenterActivity settings() {
		host.selectTab(2);
		host.settle();
		return (SetCenterActivity) host.front();
	}

	/** Touches a row of a list on the screen. */
	private Activity row(Activity screen, int listId, int position) {
		ListView list = screen.findViewById(listId);
		// Builds the row view through the adapter because performItemClick needs a view. The
		// position is passed as the id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		host.settle();
		return host.front();
	}

	/** Opens a row of the profile (个人中心) from the settings. */
	private Activity profileRow(int position) {
		// Row 0 of the settings list opens the profile list; position then picks a row inside it.
		Activity profile = row(settings(), R.id.set_lv, 0);
		return row(profile, R.id.publiclist_listcontent_lv, position);
	}

	private AboutActivity about() {
		return (AboutActivity) row(settings(), R.id.set_lv, 1);
	}

	/**
	 * Fills current, new and confirmation fields in that order, then submits. Each call overwrites
	 * all three fields.
	 */
	private static void password(Activity modify, String old, String fresh, String again) {
		((EditText) modify.findViewById(R.id.modifypassword_oldpwd_et)).setText(old);
		((EditText) modify.findViewById(R.id.modifypassword_newpwd_et)).setText(fresh);
		((EditText) modify.findViewById(R.id.modifypassword_confirmpwd_et)).setText(again);
		modify.findViewById(R.id.modifypassword_modifypwd_btn).performClick();
	}
}
