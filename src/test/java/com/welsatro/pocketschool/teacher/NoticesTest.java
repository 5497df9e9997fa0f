/*
 * Exercises the notice lists the home tiles open, the approval and receipt buttons on their rows,
 * the class-notice sender and the lessons screen, against the seeded school server. Tests open a
 * list from a tile, read titles from its adapter, and act on row views built fresh from it.
 * Results are checked three ways: on screen, in the local notice database through storedFids, and
 * on the server queried with a separate PocketSchoolHttpUrlUtil.
 */
package com.welsatro.pocketschool.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welsatro.pocketschool.teacher.bean.AuditingInfosBean;
import com.welsatro.pocketschool.teacher.bean.ContactorBean;
import com.welsatro.pocketschool.teacher.bean.NotifyBean;
import com.welsatro.pocketschool.teacher.db.PocketSchoolDBNotifactions;
import com.welsatro.pocketschool.teacher.service.PocketSchoolHttpUrlUtil;
import com.welsatro.pocketschool.teacher.ui.ContactorsActivity;
import com.welsatro.pocketschool.teacher.ui.GuanZhuActivity;
import com.welsatro.pocketschool.teacher.ui.MainActivity;
import com.welsatro.pocketschool.teacher.ui.MyApplication;
import com.welsatro.pocketschool.teacher.ui.NotificationsActivity;
import com.welsatro.pocketschool.teacher.ui.R;
import com.welsatro.pocketschool.teacher.ui.SendClassNotifyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import host.AppHost;
import school.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest extends AppTest {

	/**
	 * The same view ids as HomeTest's tile constants.
	 */
	private static final int SYSTEM = 9000, SCHOOL = 9001, NEWS = 9002, CLASS = 9003, LESSONS = 9004, AUDIT = 9005;

	/**
	 * The application cast to the app's own class; its imei is passed in the server queries.
	 */
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	@Test
	public void eachTileOpensItsListNewestFirstAndKeepsIt() {
		server.addNotice("news", null, "教务处", null, false, "教研活动安排", "周三下午教研活动。");
		// The account's class is 301, so only the first of these two class notices appears in its
		// list.
		server.addNotice("class", "301", "张伟", "13800000003", false, "数学测验", "周五数学测验。");
		server.addNotice("class", "302", "张伟", "13800000003", false, "二班通知", "只发给二班。");
		MainActivity main = login("t0002");

		assertEquals(List.of("系统维护通知", "欢迎使用教师端"), titles(open(main, SYSTEM)));
		back();
		assertEquals(List.of("教师例会", "开学典礼"), titles(open(main, SCHOOL)));
		back();
		assertEquals(List.of("教研活动安排", "区教育局发布秋季学期安全提示"), titles(open(main, NEWS)));
		back();
		NotificationsActivity list = open(main, CLASS);
		assertEquals(List.of("数学测验", "家长会通知"), titles(list));
		// The class list has a row for sending a class notice.
		assertEquals(View.VISIBLE, list.findViewById(R.id.notifaction_sendlassnotify_rl).getVisibility());
		// The notices shown are also stored: fids 9 and 6 under type 4 for the class list, and
		// fids 4 and 3 under type 2 for the school list, newest first.
		assertEquals(List.of(9, 6), storedFids("t0002", 4));
		assertEquals(List.of(4, 3), storedFids("t0002", 2));
	}

	/** Newer only from the server, older pages from the database, for both list handlers. */
	@Test
	public void aListOpenedAgainAsksForNewerOnesPagesStoredOnesAndIsCleared() {
		// Ten of each kind on top of the seed's two give the 12 stored notices that
		// pageThroughAgain expects.
		for (int i = 1; i <= 10; i++) {
			server.addNotice("system", null, "系统管理员", null, false, "系统" + i, "系统内容" + i);
			server.addNotice("school", null, "王建国", "13800000001", false, "学校" + i, "学校内容" + i);
		}
		MainActivity main = login("t0002");
		pageThroughAgain(main, SYSTEM, "system", "系统");
		pageThroughAgain(main, SCHOOL, "school", "学校");

		NotificationsActivity list = open(main, SYSTEM);
		list.findViewById(R.id.top_right_btn).performClick();
		AlertDialog confirm = (AlertDialog) dialog();
		// The neutral button confirms the clear, which empties the list, the stored type 1 rows
		// and the home tile's detail.
		confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.settle();
		assertEquals(List.of(), titles(list));
		assertEquals(List.of(), storedFids("t0002", 1));
		back();
		assertEquals("暂无消息", ((TextView) main.findViewById(SYSTEM)
				.findViewById(R.id.notification_item_messagedetail_tv)).getText().toString());
	}

	/** 12 stored: the list shows them; one more, opened again: it and 9 stored, then 3, then the end. */
	private void pageThroughAgain(MainActivity main, int tile, String kind, String title) {
		// The first open lists all 12 notices, newest first, so index 0 holds the tenth one added.
		List<String> first = titles(open(main, tile));
		assertEquals(12, first.size());
		assertEquals(title + "10", first.get(0));
		back();
		server.addNotice(kind, null, "王建国", null, false, title + "新", "新内容");

		// Reopened, the list shows the newer notice from the server and fills up to 10 with stored
		// ones: the new one, then first[0] to first[8].
		NotificationsActivity list = open(main, tile);
		List<String> page = titles(list);
		assertEquals(10, page.size());
		assertEquals(List.of(title + "新", title + "10"), page.subList(0, 2));
		scrollToEnd(list);
		// Scrolling to the end loads the next stored page, first[9] to first[11], which brings the
		// list to 13.
		host.until("the older stored page", () -> titles(list).size() == 13);
		assertEquals(first.subList(9, 12), titles(list).subList(10, 13));
		scrollToEnd(list);
		// A second scroll finds nothing older and shows the end toast.
		untilToast("已到最后！");
		back();
	}

	/** A school notice's receipt goes as type 1, a class notice's as type 2. */
	@Test
	public void receiptsOfSchoolAndClassNoticesAreSentAndKept() {
		MainActivity main = login("t0003");
		sendReceipt(open(main, SCHOOL), "教师例会");
		back();
		sendReceipt(open(main, CLASS), "家长会通知");

		// Queried as this account, the server records receipt status 2 for school fid 4 and class
		// fid 6.
		PocketSchoolHttpUrlUtil school = schoolHelper();
		school.setSchoolNotifyParams("t0003", -1, 1, app.imei);
		assertEquals(2, notice(school.getSchoolNotify().schoolNotifyList.infoList, 4).receiptStatus);
		school.setClassNotifyParams("t0003", -1, app.imei);
		assertEquals(2, notice(school.getClassNotify().classNotifyList.infoList, 6).receiptStatus);
	}

	private void sendReceipt(NotificationsActivity list, String title) {
		// The row is found by its title, because its position depends on the list order.
		int row = titles(list).indexOf(title);
		assertEquals("此通知需要进行回执", hint(list, row));
		button(list, row, R.id.notificationdetail_item_receipt_confirm_btn).performClick();
		host.settle();
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		untilToast("回执成功！");
		assertEquals("此通知已回执", hint(list, row));
		assertEquals(View.GONE, button(list, row, R.id.notificationdetail_item_receipt_confirm_btn).getVisibility());
		// Both calls wait for the same toast text; resetting makes the second wait see only its
		// own toast.
		ShadowToast.reset();
	}

	@Test
	public void anApproverAgreesRefusesWithARemarkAndCallsTheSender() {
		MainActivity main = login("t0001");
		NotificationsActivity list = open(main, AUDIT);
		assertEquals(List.of("数学竞赛报名", "春游通知"), titles(list));
		assertEquals("发送人：张伟  需审核", hint(list, 0));

		button(list, 0, R.id.notificationdetail_item_receipt_call_btn).performClick();
		host.settle();
		AlertDialog call = (AlertDialog) dialog();
		// The call dialog's title is the sender's phone, and its positive button sends ACTION_CALL
		// for that number.
		assertEquals("13800000003", shadowOf(call).getTitle().toString());
		call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent dial = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:13800000003", dial.getDataString());
		assertFalse(call.isShowing());

		button(list, 0, R.id.notificationdetail_item_receipt_confirm_btn).performClick();
		host.settle();
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		untilToast("审核通过，已发布");
		assertEquals("此消息通过审核", hint(list, 0));

		button(list, 1, R.id.notificationdetail_item_receipt_confirm_btn).performClick();
		host.settle();
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Refusing without a remark only raises a toast; the row keeps its pending hint.
		host.settle();
		assertEquals("请输入备注信息！", toast());
		assertEquals("发送人：李芳  需审核", hint(list, 1));
		button(list, 1, R.id.notificationdetail_item_receipt_confirm_btn).performClick();
		host.settle();
		AlertDialog remark = (AlertDialog) dialog();
		// The remark goes into the first EditText found in the dialog's view tree.
		editText(remark.getWindow().getDecorView()).setText("时间不合适");
		remark.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		untilToast("审核未通过，已退回");
		assertEquals("此消息未通过审核", hint(list, 1));

		PocketSchoolHttpUrlUtil school = schoolHelper();
		school.setAuditingInformationsParams("t0001", -1, app.imei);
		AuditingInfosBean pending = school.getAuditingInformations();
		// After both decisions, no approvals are pending on the server, and the approved notice
		// heads the school list.
		assertTrue(pending.auditingInfoLists.isEmpty());
		school.setSchoolNotifyParams("t0001", 4, 1, app.imei);
		assertEquals("数学竞赛报名", school.getSchoolNotify().schoolNotifyList.infoList.getFirst().title);
		school.setClassNotifyParams("13900000001", 7, app.imei);
		// No class notice comes back for that parent in this query.
		assertTrue(school.getClassNotify().classNotifyList.infoList.isEmpty());
	}

	/** With more than nine listed, the list reloaded after the send keeps one footer. */
	@Test
	public void aClassNoticeGoesToTheChosenClassAndTheListReloads() {
		// Eight notices for class 302, which this account's list shows, bring the reloaded list to
		// 11.
		for (int i = 1; i <= 8; i++)
			server.addNotice("class", "302", "张伟", "13800000003", false, "二班" + i, "内容" + i);
		MainActivity main = login("t0003");
		NotificationsActivity list = open(main, CLASS);
		list.findViewById(R.id.notifaction_sendlassnotify_btn).performClick();
		host.until("the class notice screen", () -> host.front() instanceof SendClassNotifyActivity);
		SendClassNotifyActivity send = (SendClassNotifyActivity) host.front();
		((EditText) send.findViewById(R.id.sendgroupletter_name_et)).setText("运动会");
		((EditText) send.findViewById(R.id.sendgroupletter_content_et)).setText("下周一举行运动会。");
		send.findViewById(R.id.sendgroupletter_send_btn).performClick();
		// The missing class is reported right away, without waiting for the server.
		assertEquals("请选择发送班级", toast());

		send.findViewById(R.id.class_select_btn).performClick();
		AlertDialog classes = (AlertDialog) dialog();
		ListView rows = classes.findViewById(R.id.class_select);
		// The class list in the dialog fills asynchronously, so the test waits for its two rows.
		host.until("the class list", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("三年级二班", ((TextView) row.findViewById(R.id.contactors_item_name_tv)).getText().toString());
		((CheckBox) row.findViewById(R.id.contactors_item_select_checkbox)).setChecked(true);
		// The neutral button confirms the chosen class.
		classes.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.settle();
		((EditText) send.findViewById(R.id.sendgroupletter_name_et)).setText("");
		send.findViewById(R.id.sendgroupletter_send_btn).performClick();
		assertEquals("请输入标题", toast());
		// a title of spaces: the server refuses it, and says why
		((EditText) send.findViewById(R.id.sendgroupletter_name_et)).setText("  ");
		send.findViewById(R.id.sendgroupletter_send_btn).performClick();
		untilToast("标题和内容不能为空");
		// The refused send leaves the send screen in front.
		assertTrue(host.front() == send);

		((EditText) send.findViewById(R.id.sendgroupletter_name_et)).setText("运动会");
		send.findViewById(R.id.sendgroupletter_send_btn).performClick();
		untilToast("发送班级通知成功，1小时后将收到！");
		// A successful send returns to the same list, reloaded with the new notice first.
		host.until("the class notices again", () -> host.front() == list && titles(list).size() == 11);
		assertEquals("运动会", titles(list).get(0));
		assertEquals(1, ((ListView) list.findViewById(R.id.notifaction_listcontent_lv)).getFooterViewsCount());

		PocketSchoolHttpUrlUtil school = schoolHelper();
		// On the server, a parent in the chosen class gets the new notice first, while a parent
		// elsewhere still gets the older one.
		school.setClassNotifyParams("13900000003", -1, app.imei);
		assertEquals("运动会", school.getClassNotify().classNotifyList.infoList.getFirst().title);
		school.setClassNotifyParams("13900000001", -1, app.imei);
		assertEquals("家长会通知", school.getClassNotify().classNotifyList.infoList.getFirst().title);

		// the parents' class list is not taken for the contacts' teachers
		back();
		host.selectTab(1);
		host.until("the teachers", () -> host.find(ContactorsActivity.class) != null
				&& ((ListView) host.find(ContactorsActivity.class).findViewById(R.id.contactors_lv)).getAdapter().getCount() > 0);
		ListAdapter teachers = ((ListView) host.find(ContactorsActivity.class).findViewById(R.id.contactors_lv)).getAdapter();
		// The teachers tab lists one teacher, not the classes loaded for the send screen.
		assertEquals(1, teachers.getCount());
		assertEquals("陈静", ((ContactorBean) teachers.getItem(0)).senderName);
	}

	/** Asked for after a login elsewhere, the class notices end the session as the other lists do. */
	@Test
	public void theClassNoticesAfterALoginElsewhereEndTheSession() {
		MainActivity main = login("t0003");
		PocketSchoolHttpUrlUtil other = schoolHelper();
		// A second login as this account makes the app's next request fail with the forced-offline
		// message.
		other.setLoginParams("t0003", "123456", "1.0", 1, "other");
		assertEquals(0, other.getLoginResult().code);
		main.findViewById(CLASS).performClick();
		host.until("the dialog", () -> dialog() instanceof AlertDialog && "您的账号已在其他地方登入，被迫下线，请重新登入！"
				.equals(String.valueOf(shadowOf((AlertDialog) dialog()).getMessage())));
		// The notice list never opens.
		assertNull(host.find(NotificationsActivity.class));
	}

	/** Listed, and still listed after the user went home and came back. */
	@Test
	public void theLessonsTileListsTodaysLessons() {
		MainActivity main = login("t0003");
		GuanZhuActivity lessons = openLessons(main);
		ListView rows = lessons.findViewById(R.id.guanzhu_listcontent_lv);
		assertEquals(3, rows.getAdapter().getCount());
		String[][] want = { { "08:00-08:40", "第1节", "数学 三年级二班" }, { "08:50-09:30", "第2节", "数学 三年级一班" },
				{ "14:00-14:40", "第3节", "数学 三年级二班" } };
		for (int i = 0; i < 3; i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			assertEquals(want[i][0], text(row, R.id.curriculum_item_time_tv));
			assertEquals(want[i][1], text(row, R.id.curriculum_item_title_et));
			assertEquals(want[i][2], text(row, R.id.curriculum_item_detail_et));
		}
		// home and back: the screen is stopped and started again
		Instrumentation device = ShadowInstrumentation.getInstrumentation();
		device.callActivityOnPause(lessons);
		device.callActivityOnStop(lessons);
		device.callActivityOnRestart(lessons);
		device.callActivityOnStart(lessons);
		device.callActivityOnResume(lessons);
		assertEquals(3, rows.getAdapter().getCount());
	}

	@Test
	public void aDayWithoutLessonsSaysSo() throws Exception {
		Path seed = Files.createTempFile("seed", ".txt");
		// The seed's day setting is changed so that the login day has no lessons; then the server
		// and host restart on it.
		Files.write(seed, Files.readString(Paths.get("stubs/school/seed.txt"), StandardCharsets.UTF_8)
				.replace("weekday | 3", "weekday | 7").getBytes(StandardCharsets.UTF_8));
		server.stop();
		server = SchoolServer.start(0, seed);
		host = new AppHost(server.mainUrl());
		MainActivity main = login("t0003");
		main.findViewById(LESSONS).performClick();
		untilToast("请求数据错误！");
		// The lessons screen still opens, with an empty list.
		GuanZhuActivity lessons = (GuanZhuActivity) host.front();
		assertEquals(0, ((ListView) lessons.findViewById(R.id.guanzhu_listcontent_lv)).getAdapter().getCount());
	}

	// ---- helpers ----

	private NotificationsActivity open(MainActivity main, int tile) {
		main.findViewById(tile).performClick();
		// Waits until the list screen is in front and its adapter is set, then settles pending
		// work.
		host.until("the notice list", () -> host.front() instanceof NotificationsActivity
				&& ((ListView) host.front().findViewById(R.id.notifaction_listcontent_lv)).getAdapter() != null);
		host.settle();
		return (NotificationsActivity) host.front();
	}

	private GuanZhuActivity openLessons(MainActivity main) {
		main.findViewById(LESSONS).performClick();
		// Waits until at least one lesson row has loaded.
		host.until("today's lessons", () -> host.front() instanceof GuanZhuActivity
				&& ((ListView) host.front().findViewById(R.id.guanzhu_listcontent_lv)).getAdapter().getCount() > 0);
		return (GuanZhuActivity) host.front();
	}

	/** The list's top left button. */
	private void back() {
		host.front().findViewById(R.id.top_back_btn).performClick();
		host.settle();
	}

	private static List<String> titles(NotificationsActivity list) {
		ListAdapter adapter = ((ListView) list.findViewById(R.id.notifaction_listcontent_lv)).getAdapter();
		List<String> titles = new ArrayList<>();
		// With footers, getAdapter returns a wrapping adapter whose footer items are not
		// NotifyBean, so the instanceof check keeps only notices.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof NotifyBean)
				titles.add(((NotifyBean) adapter.getItem(i)).title);
		return titles;
	}

	private void scrollToEnd(NotificationsActivity list) {
		ListView view = list.findViewById(R.id.notifaction_listcontent_lv);
		// getCount includes footers, so the last position is the footer.
		view.setSelection(view.getCount() - 1);
		host.settle();
	}

	private static View rowView(NotificationsActivity list, int row) {
		ListView view = list.findViewById(R.id.notifaction_listcontent_lv);
		// A new view with no convertView reflects the adapter's current data each time it is
		// built.
		return view.getAdapter().getView(row, null, view);
	}

	private static String hint(NotificationsActivity list, int row) {
		return text(rowView(list, row), R.id.notificationdetail_item_receipt_hint_tv);
	}

	private static View button(NotificationsActivity list, int row, int id) {
		return rowView(list, row).findViewById(id);
	}

	private static EditText editText(View view) {
		// Depth-first search; it returns the first EditText in child order, or null when there is
		// none.
		if (view instanceof EditText)
			return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private List<Integer> storedFids(String account, int type) {
		PocketSchoolDBNotifactions db = new PocketSchoolDBNotifactions(app);
		// A null result gives an empty list.
		LinkedList<NotifyBean> rows = db.queryByAccountFidBefore(account, type, -1, 100);
		db.exit();
		List<Integer> fids = new ArrayList<>();
		if (rows != null)
			rows.forEach(n -> fids.add(n.fid));
		return fids;
	}

	/** The app's own request helper, pointed at the stand-in, for what the stand-in keeps. */
	private PocketSchoolHttpUrlUtil schoolHelper() {
		PocketSchoolHttpUrlUtil helper = new PocketSchoolHttpUrlUtil();
		helper.setUrl(server.mainUrl());
		return helper;
	}

	private static NotifyBean notice(List<NotifyBean> notices, int fid) {
		for (NotifyBean n : notices)
			if (n.fid == fid)
				return n;
		// Fails the test with the missing fid.
		throw new AssertionError("no notice " + fid);
	}
}
