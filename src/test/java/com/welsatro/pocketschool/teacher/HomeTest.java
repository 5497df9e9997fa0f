/*
 * Drives the home screen, the main tab around it and the update service under Robolectric, against
 * a school server started from a seed text. Each test logs in or launches through the host from
 * AppTest, acts on views it finds by id, and waits with host.until or host.settle for timers and
 * server replies. The server and host fields are shared with the base class, and seed replaces
 * both, so seed must run before any login. The helpers read tile and row texts, switch the shadow
 * network, act as another client of the server, and poll the notification posted under id 0.
 */
package com.welsatro.pocketschool.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welsatro.pocketschool.teacher.bean.SystemSettingInfo;
import com.welsatro.pocketschool.teacher.db.PocketSchoolDBContactors;
import com.welsatro.pocketschool.teacher.db.PocketSchoolDBMainNotifactions;
import com.welsatro.pocketschool.teacher.service.PocketSchoolHttpUrlUtil;
import com.welsatro.pocketschool.teacher.service.PocketSchoolTeacherService;
import com.welsatro.pocketschool.teacher.service.UpdateService;
import com.welsatro.pocketschool.teacher.ui.ClassTeacherTalkActivity;
import com.welsatro.pocketschool.teacher.ui.LoginActivity;
import com.welsatro.pocketschool.teacher.ui.MainActivity;
import com.welsatro.pocketschool.teacher.ui.MainTabActivity;
import com.welsatro.pocketschool.teacher.ui.MyApplication;
import com.welsatro.pocketschool.teacher.ui.R;
import com.welsatro.pocketschool.teacher.util.SystemSettingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import host.AppHost;
import school.SchoolServer;

/** The home screen, the main tab around it and the update service behind them (jobs 5, 6, 15, 16). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

	/**
	 * View ids the tests use to find the home tiles; NoticesTest uses the same six numbers and
	 * names the last one AUDIT.
	 */
	static final int APPROVALS = 9005, SYSTEM = 9000, SCHOOL = 9001, NEWS = 9002, CLASS = 9003, LESSONS = 9004;

	/**
	 * The Robolectric application cast to the app's own class, whose public fields hold the
	 * session that later assertions read.
	 */
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	@Test
	public void theTilesFillFromTheServerAndANewNoticeComesByTimedPollOrRefresh() throws IOException {
		// no lessons today; the school notices polled every 3 s instead of 30
		seed("weekday | 3", "weekday | 7", "poll | 2 | 30", "poll | 2 | 3");
		MainActivity home = login("t0002");
		assertEquals("实验小学", text(home, R.id.main_school_name_tv));
		assertEquals("教师：李芳", text(home, R.id.main_user_name_tv));
		// Each tile shows a count, the latest title, and a time split over two lines; the count
		// rises by one with each notice added further down, from 2 to 3.
		assertTile(home, SYSTEM, "2", "系统维护通知", "2024-09-05\n20:00:00");
		assertTile(home, SCHOOL, "2", "教师例会", "2024-09-06\n16:30:00");
		assertTile(home, NEWS, "1", "区教育局发布秋季学期安全提示", "2024-09-04\n10:00:00");
		assertTile(home, CLASS, "1", "家长会通知", "2024-09-03\n15:00:00");
		// With no lessons on the seeded day, the lessons tile shows its empty placeholder rather
		// than a lesson line.
		assertEquals("暂无消息", detail(home, LESSONS));
		// For this account the approvals tile stays gone, while t0001 in the next test sees it.
		assertEquals(View.GONE, home.findViewById(APPROVALS).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.main_net_warning_rl).getVisibility());

		server.addNotice("school", null, "王建国", "13800000001", false, "运动会", "下周五举行秋季运动会。");
		// Nothing is clicked here, so only the timed poll can bring the new school notice in; the
		// shortened 3 s interval keeps the wait short.
		host.until("the timed poll", () -> "运动会".equals(detail(home, SCHOOL)));
		assertEquals("3", text(home.findViewById(SCHOOL), R.id.notification_item_messagenum_tv));

		server.addNotice("system", null, "系统管理员", null, false, "新功能上线", "教师端可发送班级通知。");
		// For the system notices, the refresh button is what brings the new one in within this
		// test.
		home.findViewById(R.id.refresh_btn).performClick();
		host.until("the refresh", () -> "新功能上线".equals(detail(home, SYSTEM)));
		assertEquals("3", text(home.findViewById(SYSTEM), R.id.notification_item_messagenum_tv));
	}

	@Test
	public void thePrincipalSeesTheApprovalsAndNoClassTiles() {
		MainActivity home = login("t0001");
		assertTile(home, APPROVALS, "2", "数学竞赛报名", "2024-09-06\n09:20:00");
		// For this account the class and lessons tiles are hidden and the approvals tile is shown.
		assertEquals(View.GONE, home.findViewById(CLASS).getVisibility());
		assertEquals(View.GONE, home.findViewById(LESSONS).getVisibility());
		assertEquals("教师例会", detail(home, SCHOOL));
	}

	@Test
	public void theBannerShowsWithoutANetworkAndItsButtonChecksAgain() {
		MainActivity home = login("t0002");
		View banner = home.findViewById(R.id.main_net_warning_rl);
		network(false);
		// With no network, a tile click stays on the home screen, raises the toast and shows the
		// banner instead of opening a list.
		home.findViewById(SYSTEM).performClick();
		host.settle();
		assertEquals("检查网络！", toast());
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(host.front() instanceof MainActivity);

		// The banner's button checks the network again; while it is still off, the banner stays
		// and a second toast appears.
		home.findViewById(R.id.main_checknet_btn).performClick();
		host.settle();
		assertEquals("网络不可用！", toast());
		assertEquals(View.VISIBLE, banner.getVisibility());

		network(true);
		home.findViewById(R.id.main_checknet_btn).performClick();
		host.settle();
		assertEquals(View.GONE, banner.getVisibility());

		// untouched, the update service checks the network every tenth pass of 10 s and tells the screen
		network(false);
		// The limit is 110 s of wall time: ten passes of 10 s take 100 s, plus 10 s to spare.
		// Settling inside the loop lets the service's timer run.
		long end = System.currentTimeMillis() + 110000;
		while (banner.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
			host.settle();
		}
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void aLongPressHidesATileWhichStaysHiddenUntilANewNotice() {
		MainActivity home = login("t0002");
		// a dialog left with Back does not come back with its title for another tile
		assertTrue(home.findViewById(SYSTEM).performLongClick());
		// Back dismisses the first dialog without a choice, so the next long press must show a new
		// dialog titled for the school tile.
		dialog().onBackPressed();
		assertTrue(home.findViewById(SCHOOL).performLongClick());
		AlertDialog dialog = (AlertDialog) dialog();
		assertEquals("是否删除学校通知？", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(View.GONE, home.findViewById(SCHOOL).getVisibility());

		// The hidden flag is read from the database only after the home screen has been left with
		// back and settle.
		host.back();
		host.settle();
		PocketSchoolDBMainNotifactions saved = new PocketSchoolDBMainNotifactions(app);
		assertTrue(saved.getAllNotify("t0002").isSchoolHide);
		saved.exit();

		// Restarting the main tab rebuilds the home screen, which still hides the school tile and
		// shows the others.
		host.start(new Intent(app, MainTabActivity.class));
		home = host.find(MainActivity.class);
		assertEquals(View.GONE, home.findViewById(SCHOOL).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(SYSTEM).getVisibility());

		server.addNotice("school", null, "王建国", "13800000001", false, "运动会", "下周五举行秋季运动会。");
		home.findViewById(R.id.refresh_btn).performClick();
		// home was reassigned above, so the lambda needs this effectively final copy.
		MainActivity shown = home;
		// A new school notice brought in by the refresh makes the hidden tile visible again.
		host.until("the school tile back", () -> shown.findViewById(SCHOOL).getVisibility() == View.VISIBLE);
		assertEquals("运动会", detail(home, SCHOOL));
	}

	@Test
	public void newLettersAddAndMoveRowsWhichAreSavedAtExitAndOpenTheChat() {
		MainActivity home = login("t0002");
		// Waits for the single recent contact row the account has after login.
		host.until("the recent contact", () -> rows(home).size() == 1);
		View row = row(home, "刘强");
		assertEquals("刘强", text(row, R.id.notification_item_messagetype_tv));
		assertEquals("李老师您好，小明今天发烧，明天请假一天。", text(row, R.id.notification_item_messagedetail_tv));
		assertEquals("1", text(row, R.id.notification_item_messagenum_tv));

		// A letter from a phone that has no row yet adds a row at the top, named by the server for
		// that phone.
		parentWrites("13900000002", "李老师，赵小雨的作业本忘带了。");
		host.until("a row for the new letter", () -> rows(home).equals(List.of("赵丽", "刘强")));
		// A letter from a contact that already has a row moves that row to the top, replaces its
		// text and raises its count from 1 to 2.
		parentWrites("13900000001", "小明明天可以上学了。");
		host.until("the row moved up", () -> rows(home).equals(List.of("刘强", "赵丽")));
		row = row(home, "刘强");
		assertEquals("小明明天可以上学了。", text(row, R.id.notification_item_messagedetail_tv));
		assertEquals("2", text(row, R.id.notification_item_messagenum_tv));

		// Long press and the positive button remove that contact's row.
		assertTrue(row(home, "赵丽").performLongClick());
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(List.of("刘强"), rows(home));

		// the exit of the settings tab saves the rows; the next login shows them
		host.selectTab(2);
		// Item 2 of the settings list is the exit entry, confirmed with the dialog's positive
		// button.
		host.settle();
		((ListView) host.front().findViewById(R.id.set_lv)).performItemClick(null, 2, 0);
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.until("the login screen", () -> host.front() instanceof LoginActivity);
		// The saved contacts are read back for the account with a separate database helper, which
		// is then closed.
		PocketSchoolDBContactors saved = new PocketSchoolDBContactors(app);
		assertEquals("刘强", saved.readAllByPhone("t0002").getFirst().senderName);
		saved.exit();
		typeLogin("实验小学", "t0002", "123456");
		host.until("the home screen again", () -> host.find(MainActivity.class) != null);
		MainActivity again = host.find(MainActivity.class);
		assertEquals("小明明天可以上学了。", text(row(again, "刘强"), R.id.notification_item_messagedetail_tv));

		// Tapping a row opens the chat screen and sets app.curContactor to that row's phone.
		row(again, "刘强").performClick();
		host.settle();
		assertTrue(host.front() instanceof ClassTeacherTalkActivity);
		assertEquals("13900000001", app.curContactor.account);
	}

	@Test
	public void anUpdateOfferedAtLoginIsDownloadedAndHandedToTheInstaller() throws IOException {
		// The app reports version 1.0 at login, as LoginTest checks, so 1.1 on the server makes
		// the login offer an update.
		server.setLatestVersion("1.1");
		host.launch();
		typeLogin("实验小学", "t0002", "123456");
		AlertDialog offer = untilUpdateOffer();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// host.outside collects intents that leave the app; the installer intent is the first one.
		host.until("the installer", () -> !host.outside.isEmpty());
		Intent install = host.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file is read from the intent's path to prove the server's package was
		// saved.
		String apk = Files.readString(new File(install.getData().getPath()).toPath());
		assertTrue(apk, apk.startsWith("PocketSchool teacher 1.1"));
		host.settle();
		// Once the package is handed to the installer, the main tab is not running.
		assertNull(host.find(MainTabActivity.class));
	}

	@Test
	public void anUpdateThatCannotBeDownloadedSaysSo() {
		server.setLatestVersion("1.1");
		host.launch();
		typeLogin("实验小学", "t0002", "123456");
		AlertDialog offer = untilUpdateOffer();
		server.stop(); // the server out of reach for the download
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The title must match exactly, including its trailing space.
		host.until("the failure", () -> dialog() != null && "抱歉，下载失败 ".equals(title(dialog())));
		assertTrue(host.outside.isEmpty());
	}

	@Test
	public void anUpdateTurnedDownLeadsToTheHomeScreen() {
		server.setLatestVersion("1.1");
		host.launch();
		typeLogin("实验小学", "t0002", "123456");
		// The negative button declines the update, and the login goes on to the home screen.
		untilUpdateOffer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.until("the home screen", () -> host.find(MainActivity.class) != null);
		MainActivity home = host.find(MainActivity.class);
		// The seed is unchanged here, so the lessons tile lists today's one lesson.
		host.until("the tiles", () -> "今天共1节课，第一节 08:00-08:40 语文 三年级一班".equals(detail(home, LESSONS)));
		assertTrue(host.outside.isEmpty());
	}

	@Test
	public void aLoginElsewhereEndsTheSessionWithADialogBackToTheLoginScreen() {
		login("t0002");
		PocketSchoolHttpUrlUtil other = elsewhere();
		// A second client logs in as the same account; code 0 means the server accepted that
		// login.
		other.setLoginParams("t0002", "123456", "1.0", 1, "other");
		assertEquals(0, other.getLoginResult().code);

		host.until("the dialog", () -> dialog() != null && "友情提示".equals(title(dialog())));
		AlertDialog dialog = (AlertDialog) dialog();
		assertEquals("您的账号已在其他地方登入，被迫下线，请重新登入！", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(host.front() instanceof LoginActivity);
		// Confirming the dialog ends the session: the main tab is gone and the update service has
		// stopped.
		assertNull(host.find(MainTabActivity.class));
		assertNull(host.service(UpdateService.class));
	}

	@Test
	public void inTheBackgroundNewNoticesAndLettersRaiseNotifications() throws IOException {
		// the school notices and today's lessons polled every 3 s; no lessons on the day of the login
		seed("poll | 2 | 30", "poll | 2 | 3", "poll | 7 | 300", "poll | 7 | 3", "weekday | 3", "weekday | 2");
		login("t0002");
		host.back();
		host.settle();
		assertNull(host.front());
		// After back, only the update service is running, so the notifications awaited below come
		// while the app has no screen.
		assertNull(host.service(PocketSchoolTeacherService.class));
		assertNotNull(host.service(UpdateService.class));

		server.addNotice("school", null, "王建国", "13800000001", false, "运动会", "下周五举行秋季运动会。");
		Notification notice = untilNotification("学校通知", "下周五举行秋季运动会。");
		assertEquals("运动会", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Tapping the notification opens the main tab.
		assertEquals(MainTabActivity.class.getName(),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

		parentWrites("13900000002", "李老师，赵小雨的作业本忘带了。");
		untilNotification("赵丽", "李老师，赵小雨的作业本忘带了。");

		// lessons today now: told once, not again at the next polls
		server.setWeekday(3);
		untilNotification("今日课程", "08:00-08:40 语文 三年级一班");
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing every notification means that whatever id 0 holds after the wait was posted by
		// the later polls.
		manager.cancelAll();
		// 7 s covers two polls at the 3 s interval, with 1 s to spare.
		long polled = System.currentTimeMillis() + 7000;
		host.until("two more polls", () -> System.currentTimeMillis() > polled);
		Notification again = shadowOf(manager).getNotification(0);
		// Either nothing was posted again, or id 0 carries a different ticker.
		assertTrue(again == null || !"今日课程".equals(String.valueOf(again.tickerText)));
	}

	@Test
	public void theServiceStartedWithoutAnAccountLogsInFromTheSettingsAndPolls() {
		// restarted with nothing saved, it tells so; then as a head teacher's, from the saved login
		Intent restart = new Intent("com.welsatro.pocketschool.teacher.updateservice.start");
		// Started by its action with no session in the app and no saved settings, the service
		// posts an error notification.
		app.startService(restart);
		untilNotification("出错啦", "信息获取有误,请重新登入!");
		// The first service is torn down through desResource and settled before the settings are
		// written and the service is started again.
		host.service(UpdateService.class).desResource();
		host.settle();
		SystemSettingInfo settings = new SystemSettingInfo();
		settings.school = "实验小学";
		settings.account = "t0002";
		settings.password = "123456";
		settings.isRinging = true;
		new SystemSettingUtil().setProperties(app, settings);

		app.startService(restart);
		// The service logs in with the saved settings and fills the application's session fields.
		host.until("the login of the service", () -> "t0002".equals(app.account));
		assertEquals("李芳", app.myName);
		assertEquals(1, app.role);
		untilNotification("刘强", "李老师您好，小明今天发烧，明天请假一天。");
		host.start(new Intent(app, MainTabActivity.class));
		// The home screen opened after the service's login still hides approvals for this account.
		assertEquals(View.GONE, host.find(MainActivity.class).findViewById(APPROVALS).getVisibility());
	}

	// ---- helpers ----

	/** Restarts the stand-in, before the app starts, on the seed with some of its text replaced (pairs). */
	private void seed(String... replacements) throws IOException {
		// The path is relative to the working directory of the test run.
		String seed = Files.readString(Paths.get("stubs/school/seed.txt"));
		// replacements must hold pairs; an odd count makes replacements[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < replacements.length; i += 2) {
			seed = seed.replace(replacements[i], replacements[i + 1]);
		}
		Path file = Files.createTempFile("seed", ".txt");
		// The temporary seed file is deleted when the JVM exits.
		file.toFile().deleteOnExit();
		Files.writeString(file, seed);
		server.stop();
		// The old server is stopped first, and the host is rebuilt on the new server's main URL.
		server = SchoolServer.start(0, file);
		host = new AppHost(server.mainUrl());
	}

	private static String text(View view, int id) {
		// The view with that id must be a TextView, or the cast throws.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(MainActivity home, int id) {
		// The search covers the whole window's view tree from the decor view.
		return text(home.getWindow().getDecorView(), id);
	}

	private static String detail(MainActivity home, int tile) {
		return text(home.findViewById(tile), R.id.notification_item_messagedetail_tv);
	}

	/**
	 * Checks that the tile is visible, then its count, detail and time texts.
	 */
	private static void assertTile(MainActivity home, int tile, String count, String detail, String time) {
		View view = home.findViewById(tile);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(count, text(view, R.id.notification_item_messagenum_tv));
		assertEquals(detail, text(view, R.id.notification_item_messagedetail_tv));
		assertEquals(time, text(view, R.id.notification_item_messagetime_tv));
	}

	/** The names on the recent contacts' rows, below the six tiles, top first. */
	private static List<String> rows(MainActivity home) {
		LinearLayout scroll = home.findViewById(R.id.main_scroll_ll);
		List<String> names = new ArrayList<>();
		// Children 0 to 5 are the tiles, so with eight children the names come from children 6 and
		// 7.
		for (int i = 6; i < scroll.getChildCount(); i++) {
			names.add(text(scroll.getChildAt(i), R.id.notification_item_messagetype_tv));
		}
		return names;
	}

	private static View row(MainActivity home, String name) {
		// Adds the six tiles back to the name's position in rows; for example, the second row is
		// child 7.
		return ((LinearLayout) home.findViewById(R.id.main_scroll_ll)).getChildAt(6 + rows(home).indexOf(name));
	}

	private static String title(android.app.Dialog dialog) {
		CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
		// Returns null when the dialog has no title, so callers can compare it with equals.
		return title == null ? null : title.toString();
	}

	private AlertDialog untilUpdateOffer() {
		host.until("the update offer", () -> dialog() != null && "程序更新:".equals(title(dialog())));
		AlertDialog offer = (AlertDialog) dialog();
		// The offered download address is built from the server's main URL.
		assertEquals("您好,检查到您的程序需要版本更新,下载地址:" + server.mainUrl() + "update/PocketSchoolTeacher.apk",
				shadowOf(offer).getMessage().toString());
		return offer;
	}

	/** The school server as another device or a parent's app reaches it. */
	private PocketSchoolHttpUrlUtil elsewhere() {
		// A new helper with no session of the app's own, pointed at the same server.
		PocketSchoolHttpUrlUtil http = new PocketSchoolHttpUrlUtil();
		http.setUrl(server.mainUrl());
		return http;
	}

	private void parentWrites(String phone, String content) {
		PocketSchoolHttpUrlUtil parent = elsewhere();
		parent.setChatParams(phone, "t0002", content, "parent");
		// A nonzero code fails the test here instead of leaving a later until to time out.
		assertEquals(0, parent.getChatResult().code);
	}

	private void network(boolean on) {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The same flag drives the detailed state, availability and state, so the Wi-Fi network is
		// either fully connected or fully disconnected.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, on, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** Waits for the system notification with the ticker and text; returns it. */
	private Notification untilNotification(String ticker, String text) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.until("the notification " + ticker + ": " + text, () -> {
			// Only the notification posted under id 0 is watched, and a later post under the same
			// id replaces it.
			Notification n = shadowOf(manager).getNotification(0);
			return n != null && ticker.equals(String.valueOf(n.tickerText))
					&& text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		});
		return shadowOf(manager).getNotification(0);
	}
}
