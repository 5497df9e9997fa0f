/*
 * Robolectric tests of the contacts tab, group letters and one-to-one chats. Each test logs in
 * through AppTest and drives the screens with clicks, touches and key events. Helpers read what a
 * list shows by asking its adapter for newly built row views, not by looking at laid-out rows. The
 * server side is checked with a separate PocketSchoolHttpUrlUtil, or by posting a parent's chat
 * message over plain HTTP. Timing is driven by setting private counters of the update service's
 * poller and of the chat screen through reflection, so that the next pass does a refresh or a
 * network check.
 */
package com.welsatro.pocketschool.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welsatro.pocketschool.teacher.bean.AllContactorsBean;
import com.welsatro.pocketschool.teacher.bean.ContactorBean;
import com.welsatro.pocketschool.teacher.bean.NotifyBean;
import com.welsatro.pocketschool.teacher.db.PocketSchoolDBSessions;
import com.welsatro.pocketschool.teacher.service.PocketSchoolHttpUrlUtil;
import com.welsatro.pocketschool.teacher.service.UpdateService;
import com.welsatro.pocketschool.teacher.ui.ClassTeacherTalkActivity;
import com.welsatro.pocketschool.teacher.ui.ContactorsActivity;
import com.welsatro.pocketschool.teacher.ui.MainActivity;
import com.welsatro.pocketschool.teacher.ui.MyApplication;
import com.welsatro.pocketschool.teacher.ui.SendGroupLetterActivity;
import com.welsatro.pocketschool.teacher.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * AppTest starts a server from the seed file before each test and stops it afterwards, so every
 * test begins from the same seed data.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends AppTest {

	/** Logs in and opens the contacts tab, waiting for its teacher list. */
	private ContactorsActivity contacts(String account) {
		login(account);
		// login has already waited for the home screen. Tab 1 is then expected to bring the
		// contacts screen to the front.
		host.selectTab(1);
		// Waits for at least one teacher row, which shows the contact list has loaded.
		host.until("the contacts", () -> host.front() instanceof ContactorsActivity
				&& ((ListView) host.front().findViewById(R.id.contactors_lv)).getAdapter().getCount() > 0);
		return (ContactorsActivity) host.front();
	}

	private static List<String> teachers(ContactorsActivity contacts) {
		ListView list = contacts.findViewById(R.id.contactors_lv);
		ListAdapter adapter = list.getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.contactors_item_name_tv)).getText().toString());
		return names;
	}

	private static List<String> parents(ContactorsActivity contacts) {
		ExpandableListView list = contacts.findViewById(R.id.contactors_expandlv);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> groups = new ArrayList<>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			StringBuilder group = new StringBuilder(((TextView) adapter.getGroupView(g, false, null, list)
					.findViewById(R.id.list_tv_name_tv)).getText() + ":");
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				group.append(' ').append(((TextView) adapter.getChildView(g, c, false, null, list)
						.findViewById(R.id.contactors_item_name_tv)).getText());
			groups.add(group.toString());
		}
		return groups;
	}

	/** The head image a teacher row shows. */
	private static int head(ContactorsActivity contacts, int row) {
		ListView list = contacts.findViewById(R.id.contactors_lv);
		View view = list.getAdapter().getView(row, null, list);
		// getCreatedFromResId gives the drawable resource the head image's background was made
		// from, so online and offline heads can be told apart.
		return shadowOf(((ImageView) view.findViewById(R.id.contactors_item_headimage_iv)).getBackground()).getCreatedFromResId();
	}

	private static int parentHead(ContactorsActivity contacts, int group, int child) {
		ExpandableListView list = contacts.findViewById(R.id.contactors_expandlv);
		View view = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		return shadowOf(((ImageView) view.findViewById(R.id.contactors_item_headimage_iv)).getBackground()).getCreatedFromResId();
	}

	/**
	 * Moves the poller's pass count on, so that its next pass (at most 10 s on) is one that
	 * refreshes a contact list, as every 31st pass (about 5 minutes) does.
	 */
	private void refreshContactsNextPass(int passes) {
		// Reaches the private mUpdateThread of the running UpdateService and its taskCount field
		// by name, so these names must match those fields.
		Object poller = ReflectionHelpers.getField(host.service(UpdateService.class), "mUpdateThread");
		ReflectionHelpers.setField(poller, "taskCount", passes);
	}

	@Test
	public void teachersAndParentsShowByClass() {
		ContactorsActivity contacts = contacts("t0003");
		assertEquals(List.of("陈静 (英语)"), teachers(contacts));
		contacts.findViewById(R.id.contactors_patriaches_btn).performClick();
		host.until("the parents", () -> parents(contacts).size() > 0);
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.contactors_expandlv).getVisibility());
		assertEquals(List.of("三年级二班: 孙涛 周敏", "三年级一班: 刘强 赵丽"), parents(contacts));
		// Group 0's two children are expected with the male and the female offline head.
		assertEquals(R.drawable.male_offline, parentHead(contacts, 0, 0)); // 孙涛
		assertEquals(R.drawable.female_offline, parentHead(contacts, 0, 1)); // 周敏

		// the poller's refreshes: parents (50029), then teachers (50028), as the stand-in now holds them
		MyApplication app = (MyApplication) contacts.getApplication();
		AllContactorsBean parentsBefore = app.patriachContactors;
		ExpandableListView parentList = contacts.findViewById(R.id.contactors_expandlv);
		// With 30 passes counted, the next is the 31st, the pass that refreshes a contact list.
		refreshContactsNextPass(30);
		// The wait needs a new bean in the application and also the list showing that bean's first
		// group. Together these prove the adapter was handed the refreshed data, not only the
		// field replaced.
		host.until("the parents' refresh", () -> app.patriachContactors != parentsBefore
				&& parentList.getExpandableListAdapter().getGroup(0) == app.patriachContactors.classContactorList.getFirst());
		assertEquals(List.of("三年级二班: 孙涛 周敏", "三年级一班: 刘强 赵丽"), parents(contacts));

		assertEquals(R.drawable.female_offline, head(contacts, 0));
		// Logging t0004 in from a separate helper makes that teacher online on the server. The
		// next teacher refresh should then turn the row's head from offline to online.
		PocketSchoolHttpUrlUtil other = new PocketSchoolHttpUrlUtil();
		other.setUrl(server.mainUrl());
		other.setLoginParams("t0004", "123456", "1.0", 1, "t0004-phone");
		assertEquals(0, other.getLoginResult().code);
		// With 61 passes counted, the next is the 62nd, the second multiple of 31, which brings
		// the teacher refresh.
		refreshContactsNextPass(61);
		host.until("the teachers' refresh", () -> head(contacts, 0) == R.drawable.female_online);
		assertEquals(List.of("陈静 (英语)"), teachers(contacts));
	}

	@Test
	public void parentsFetchedBeforeTheContactsOpenShowInTheirTab() {
		MyApplication app = (MyApplication) login("t0003").getApplication();
		// Here the parents arrive through the poller before the contacts tab is ever opened,
		// checking that the tab shows a list the application already holds.
		refreshContactsNextPass(30);
		host.until("the parents' refresh", () -> app.patriachContactors != null);
		host.selectTab(1);
		host.until("the contacts", () -> host.front() instanceof ContactorsActivity
				&& ((ListView) host.front().findViewById(R.id.contactors_lv)).getAdapter().getCount() > 0);
		ContactorsActivity contacts = (ContactorsActivity) host.front();
		contacts.findViewById(R.id.contactors_patriaches_btn).performClick();
		host.until("the parents", () -> parents(contacts).size() > 0);
		assertEquals(List.of("三年级二班: 孙涛 周敏", "三年级一班: 刘强 赵丽"), parents(contacts));
	}

	private static void tick(ContactorsActivity contacts, int row) {
		ListView list = contacts.findViewById(R.id.contactors_lv);
		// Clicks the checkbox in a newly built row. The tick is therefore seen later only if the
		// adapter keeps it in its data rather than in the view.
		list.getAdapter().getView(row, null, list).findViewById(R.id.contactors_item_select_checkbox).performClick();
	}

	/**
	 * Rows are rebuilt from the adapter, so a tick counts only if the adapter's data holds it. The
	 * select-all box is checked as well.
	 */
	private static boolean anyTicked(ContactorsActivity contacts) {
		ListView list = contacts.findViewById(R.id.contactors_lv);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.contactors_item_select_checkbox)).isChecked())
				return true;
		return ((CheckBox) contacts.findViewById(R.id.contactors_allselect_checkbox)).isChecked();
	}

	/** Presses the write button of the contacts' title bar. */
	private static void write(ContactorsActivity contacts) {
		contacts.findViewById(R.id.contactors_top_include).findViewById(R.id.top_right_btn).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The newest unread letter from each sender that the stand-in holds for the account. */
	private List<String> lettersTo(String account) {
		// A separate helper asks the server for the account's recent contacts, using the account
		// followed by "-phone" as the device id, so the check reads what was delivered.
		PocketSchoolHttpUrlUtil helper = new PocketSchoolHttpUrlUtil();
		helper.setUrl(server.mainUrl());
		helper.setRecentlyContactorsParams(account, account + "-phone");
		List<String> letters = new ArrayList<>();
		for (ContactorBean sender : helper.getRecentlyContactors().letterList)
			letters.add(sender.senderName + ": " + sender.listterList.getLast().content);
		return letters;
	}

	@Test
	public void aLetterGoesToTheChosenTeachers() {
		ContactorsActivity contacts = contacts("t0001");
		assertEquals(View.GONE, contacts.findViewById(R.id.contactors_btn_ll).getVisibility()); // role 0: no parents
		assertEquals(List.of("李芳 班主任(语文)", "张伟 (数学)", "陈静 (英语)"), teachers(contacts));
		// Ticks rows 0 and 2 and skips row 1, so the letter should name just those two teachers,
		// each followed by a semicolon.
		tick(contacts, 0);
		tick(contacts, 2);
		write(contacts);
		host.until("the letter", () -> host.front() instanceof SendGroupLetterActivity);
		SendGroupLetterActivity letter = (SendGroupLetterActivity) host.front();
		assertEquals("李芳;陈静;", text(letter, R.id.sendgroupletter_name_et));

		((EditText) letter.findViewById(R.id.sendgroupletter_content_et)).setText("周五下午三点开教研会");
		letter.findViewById(R.id.sendgroupletter_send_btn).performClick();
		// The success message counts recipients: two rows ticked gives 共2人.
		host.until("the success dialog", () -> dialog() instanceof AlertDialog
				&& "发送成功，共2人".equals(shadowOf((AlertDialog) dialog()).getMessage().toString()));
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.until("the contacts again", () -> host.front() == contacts);
		// After the send, returning to the contacts leaves no row ticked.
		assertFalse(anyTicked(contacts));

		// t0002 gets the new letter after an earlier one, t0004 gets only the new one, and t0003,
		// which was never ticked, gets none.
		assertEquals(List.of("刘强: 李老师您好，小明今天发烧，明天请假一天。", "王建国: 周五下午三点开教研会"), lettersTo("t0002"));
		assertEquals(List.of("王建国: 周五下午三点开教研会"), lettersTo("t0004"));
		assertEquals(List.of(), lettersTo("t0003"));
	}

	@Test
	public void aLetterNeedsAContactAndAContent() {
		ContactorsActivity contacts = contacts("t0002");
		// With nothing ticked, pressing write only shows a toast.
		write(contacts);
		assertEquals("请您选择联系人", toast());
		// Ticking the same row twice unticks it. The toast is reset before writing, so the second
		// assertion cannot pass on the old toast.
		tick(contacts, 1);
		tick(contacts, 1);
		ShadowToast.reset();
		write(contacts);
		assertEquals("请您选择联系人", toast());
		assertSame(contacts, host.front());

		// Select-all ticks every teacher row, here the two that t0002 sees.
		contacts.findViewById(R.id.contactors_allselect_checkbox).performClick();
		write(contacts);
		host.until("the letter", () -> host.front() instanceof SendGroupLetterActivity);
		SendGroupLetterActivity letter = (SendGroupLetterActivity) host.front();
		assertEquals("张伟;陈静;", text(letter, R.id.sendgroupletter_name_et));
		((EditText) letter.findViewById(R.id.sendgroupletter_content_et)).setText("  ");
		letter.findViewById(R.id.sendgroupletter_send_btn).performClick();
		host.settle();
		assertEquals("请输入内容!", toast());
		assertSame(letter, host.front());

		// Leaving without sending also clears the ticks and delivers nothing.
		host.back();
		host.until("the contacts again", () -> host.front() == contacts);
		assertFalse(anyTicked(contacts));
		assertEquals(List.of(), lettersTo("t0003"));
	}

	// ---- chat ----

	/** The chat's rows: "<" what the contact said, ">" what the user said. */
	private static List<String> bubbles(ClassTeacherTalkActivity chat) {
		ListView list = chat.findViewById(R.id.publiclist_listcontent_lv);
		List<String> rows = new ArrayList<>();
		if (list.getAdapter() == null)
			return rows;
		// Rows start after the list's headers. A row whose left text is visible is the contact's;
		// any other row is the user's.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView left = row.findViewById(R.id.talk_item_left_tv), right = row.findViewById(R.id.talk_item_right_tv);
			rows.add(left.getVisibility() == View.VISIBLE ? "< " + left.getText() : "> " + right.getText());
		}
		return rows;
	}

	private ClassTeacherTalkActivity chat(View opener) {
		opener.performClick();
		// Also waits until no dialog is showing, so any dialog the chat opens has closed before
		// the test goes on.
		host.until("the chat", () -> host.front() instanceof ClassTeacherTalkActivity && dialog() == null);
		return (ClassTeacherTalkActivity) host.front();
	}

	private void say(ClassTeacherTalkActivity chat, String content) {
		((EditText) chat.findViewById(R.id.down_sendcontent_et)).setText(content);
		chat.findViewById(R.id.down_sendmessage_btn).performClick();
	}

	/** A parent's chat message, sent to the stand-in as the parents' app sends it. */
	private void parentSays(String phone, String to, String content) throws IOException {
		// Only Content needs URL encoding, since the phones are digits. The server must answer
		// with HTTP 200.
		URL url = new URL(server.mainUrl() + "ServiceInfoWebservice/p2pChat?SenderPhone=" + phone + "&ReceivePhone=" + to
				+ "&Content=" + URLEncoder.encode(content, StandardCharsets.UTF_8) + "&DeviceToken=x");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		assertEquals(200, connection.getResponseCode());
		connection.getInputStream().close();
	}

	@Test
	public void aChatWithATeacherShowsWhoSaidWhat() {
		ContactorsActivity contacts = contacts("t0002");
		ListView list = contacts.findViewById(R.id.contactors_lv);
		ClassTeacherTalkActivity chat = chat(list.getAdapter().getView(0, null, list).findViewById(R.id.contactors_item_name_tv));
		// The chat title shows the teacher's name with the subject in parentheses.
		assertEquals("张伟(数学)", text(chat.findViewById(R.id.publiclist_top_include), R.id.top_name_tv));
		host.until("the history", () -> bubbles(chat).size() == 2);
		assertEquals(List.of("< 李老师，周四的数学课和您的语文课调换一下可以吗？", "> 可以，没问题。"), bubbles(chat));

		// A single space is refused as empty input.
		say(chat, " ");
		assertEquals("输入内容为空！", toast());
		// The title's right button clears the history. Reopening the chat shows it still empty, so
		// the clear also reaches what the phone stored.
		chat.findViewById(R.id.publiclist_top_include).findViewById(R.id.top_right_btn).performClick(); // clear
		assertEquals(List.of(), bubbles(chat));
		host.back();
		host.until("the contacts again", () -> host.front() == contacts);
		ClassTeacherTalkActivity cleared = chat(list.getAdapter().getView(0, null, list).findViewById(R.id.contactors_item_name_tv));
		assertEquals(List.of(), bubbles(cleared));
		host.back();
		host.until("the contacts again", () -> host.front() == contacts);

		ClassTeacherTalkActivity other = chat(list.getAdapter().getView(1, null, list).findViewById(R.id.contactors_item_name_tv));
		// The teacher in row 1 has no number on record, so the phone button only shows a toast.
		other.findViewById(R.id.down_phone_ib).performClick();
		assertEquals("未获取到对方号码！", toast());
		host.back();
	}

	@Test
	public void aChatWithAParentFromTheContactsAndFromTheHomeRow() throws IOException {
		ClassTeacherTalkActivity chat = parentChat(1);
		assertEquals("刘强", text(chat.findViewById(R.id.publiclist_top_include), R.id.top_name_tv));
		assertEquals(List.of("< 李老师您好，小明今天发烧，明天请假一天。"), bubbles(chat));

		// The parent writes while the chat is open, so the chat's own polling has to pick the
		// message up.
		parentSays("13900000001", "t0002", "谢谢李老师，已经去过医院了");
		host.until("the parent's message", () -> bubbles(chat).size() == 2);
		say(chat, "好的，让小明好好休息");
		host.until("the sent message", () -> bubbles(chat).size() == 3);
		assertEquals(List.of("< 李老师您好，小明今天发烧，明天请假一天。", "< 谢谢李老师，已经去过医院了", "> 好的，让小明好好休息"), bubbles(chat));
		assertEquals("", text(chat, R.id.down_sendcontent_et));
		// The teacher's reply reaches the parent's account on the server.
		assertEquals(List.of("李芳: 好的，让小明好好休息"), lettersTo("13900000001"));

		chat.findViewById(R.id.down_phone_ib).performClick();
		assertEquals("刘强(13900000001)", shadowOf((AlertDialog) dialog()).getMessage().toString());
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// The call intent leaves the app, and the last one recorded is taken.
		Intent call = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000001", call.getDataString());

		// back on the home screen, the parent's row shows the last message
		host.back();
		host.until("the home screen", () -> host.front() instanceof MainActivity);
		View row = homeRow((MainActivity) host.front(), "刘强");
		// The home row marks the user's own last message with the 我： prefix.
		assertEquals("我：好的，让小明好好休息", text(row, R.id.notification_item_messagedetail_tv));

		// from the row: what this phone keeps, and what came since
		assertEquals(List.of("好的，让小明好好休息", "谢谢李老师，已经去过医院了", "李老师您好，小明今天发烧，明天请假一天。"), kept());
		parentSays("13900000001", "t0002", "好的，明天见");
		// A message that arrives while the chat is closed appears after the stored ones when the
		// chat is reopened from the home row.
		ClassTeacherTalkActivity again = chat(row);
		host.until("the history", () -> bubbles(again).size() == 4);
		assertEquals(List.of("< 李老师您好，小明今天发烧，明天请假一天。", "< 谢谢李老师，已经去过医院了", "> 好的，让小明好好休息", "< 好的，明天见"),
				bubbles(again));
		host.back();
	}

	@Test
	public void aLongChatOpensOnItsNewestMessagesAndPagesBackFromItsTop() throws IOException {
		List<String> said = new ArrayList<>(List.of("< 李老师您好，小明今天发烧，明天请假一天。"));
		// i runs from 2 to 12 and adds 11 messages, so with the seeded one the parent has sent 12,
		// and said holds all of them in order.
		for (int i = 2; i <= 12; i++) {
			parentSays("13900000001", "t0002", "第" + i + "条");
			said.add("< 第" + i + "条");
		}
		parentChat(12);
		host.back();
		host.until("the contacts again", () -> host.front() instanceof ContactorsActivity);

		// all kept on this phone now: nothing new, so the ten newest kept
		assertEquals(said.subList(2, 12), bubbles(parentChat(10)));
		host.back();
		host.until("the contacts again", () -> host.front() instanceof ContactorsActivity);

		// one new: the nine kept just before it, the newest in view; scrolling down loads nothing,
		// scrolling up to the top brings the three older
		parentSays("13900000001", "t0002", "第13条");
		said.add("< 第13条");
		ClassTeacherTalkActivity again = parentChat(10);
		// With 13 messages, the view holds the nine kept before the new one plus the new one:
		// subList(3, 13), messages 4 to 13.
		assertEquals(said.subList(3, 13), bubbles(again));
		ListView list = again.findViewById(R.id.publiclist_listcontent_lv);
		// Two upward drags toward newer rows load nothing and leave the last row in view.
		drag(list, -60);
		drag(list, -60);
		assertEquals(10, bubbles(again).size());
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
		// A long downward drag reaches the top of the list, which loads the 3 older messages and
		// makes 13.
		drag(list, 3000);
		host.until("the older messages", () -> bubbles(again).size() == 13);
		assertEquals(said, bubbles(again));
		host.back();
	}

	/** Opens the chat with the parent 刘强 from t0002's contacts and waits for its history. */
	private ClassTeacherTalkActivity parentChat(int history) {
		// Reuses the contacts screen when it is in front; otherwise it logs t0002 in first.
		ContactorsActivity contacts = host.front() instanceof ContactorsActivity ? (ContactorsActivity) host.front() : contacts("t0002");
		contacts.findViewById(R.id.contactors_patriaches_btn).performClick();
		host.until("the parents", () -> parents(contacts).size() > 0);
		ExpandableListView parentList = contacts.findViewById(R.id.contactors_expandlv);
		// Group 0, child 0 is the parent whose chat these tests use.
		ClassTeacherTalkActivity chat = chat(parentList.getExpandableListAdapter().getChildView(0, 0, false, null, parentList)
				.findViewById(R.id.contactors_item_name_tv));
		// history is the number of rows the caller expects the chat to show once its history has
		// loaded.
		host.until("the history", () -> bubbles(chat).size() == history);
		return chat;
	}

	private static void network(Activity activity, boolean on) {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Replaces the active network that the ConnectivityManager shadow reports with a wifi
		// network, connected or not.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, on, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** Moves the chat's poll on, so that its next pass (at most 5 s on) checks the network, as every 20th does. */
	private static void checkNetworkNextPass(ClassTeacherTalkActivity chat) {
		// Set to 19, so the next pass is the 20th, the one that checks the network.
		ReflectionHelpers.setField(chat, "timerCount", 19);
	}

	@Test
	public void aChatPollsAgainWhenTheNetworkIsBack() throws IOException {
		ClassTeacherTalkActivity chat = parentChat(1);
		network(chat, false);
		checkNetworkNextPass(chat);
		host.until("the network message", () -> dialog() instanceof AlertDialog
				&& "抱歉,您的网络有问题，请您检查网络！".equals(shadowOf((AlertDialog) dialog()).getMessage().toString()));
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the dialog, the network comes back and a message is sent. A second network check
		// must resume polling for that message to appear.
		network(chat, true);
		parentSays("13900000001", "t0002", "谢谢李老师，已经去过医院了");
		checkNetworkNextPass(chat);
		host.until("the parent's message", () -> bubbles(chat).size() == 2);
		host.back();
	}

	/** The messages this phone keeps of t0002's chat with 刘强. */
	private List<String> kept() {
		PocketSchoolDBSessions kept = new PocketSchoolDBSessions(host.front());
		ContactorBean parent = new ContactorBean();
		parent.account = "13900000001";
		List<String> stored = new ArrayList<>();
		LinkedList<NotifyBean> messages = kept.queryByAccountBeforeFid("t0002", parent, -1, 10);
		// A null result counts as no stored messages.
		for (NotifyBean message : messages == null ? new LinkedList<NotifyBean>() : messages)
			stored.add(message.content);
		kept.exit();
		return stored;
	}

	@Test
	public void aTurnedChatKeepsEachMessageOnce() throws IOException {
		parentChat(1);
		// host.turn gives back the chat as recreated after the turn, and the later checks run
		// against that instance.
		ClassTeacherTalkActivity turned = (ClassTeacherTalkActivity) host.turn();
		host.until("the turned chat", () -> bubbles(turned).size() == 1 && dialog() == null);
		parentSays("13900000001", "t0002", "谢谢李老师，已经去过医院了");
		host.until("the parent's message", () -> bubbles(turned).size() == 2);
		// Waiting more than six seconds lets at least one further poll run after the message
		// arrived, so a message stored twice would show up in kept.
		long polled = System.currentTimeMillis() + 6000;
		host.until("a further poll", () -> System.currentTimeMillis() > polled);
		assertEquals(List.of("谢谢李老师，已经去过医院了", "李老师您好，小明今天发烧，明天请假一天。"), kept());
		host.back();
	}

	/** Drags the list by dy pixels, as a finger does (upwards, on to newer rows, when negative), and lets it settle. */
	private void drag(ListView list, int dy) {
		long t = SystemClock.uptimeMillis();
		// Drags from the list's centre in 20 moves 50 ms apart, each dy/20 further. For example,
		// dy = -60 moves 3 pixels per step. The finger lifts at 1.5 s.
		int x = list.getWidth() / 2, y = list.getHeight() / 2;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y + dy * i / 20, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x, y + dy, 0));
		host.settle();
	}

	@Test
	public void theChatLeavesOtherKeysToTheSystemAndBackHeldDownClosesIt() {
		ClassTeacherTalkActivity chat = parentChat(1);
		// false means the chat did not consume the key.
		assertFalse(chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))); // to the system's volume

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		chat.dispatchKeyEvent(back);
		// A copy of the down event with repeat count 1, half a second later, stands for back being
		// held down.
		chat.dispatchKeyEvent(KeyEvent.changeTimeRepeat(back, back.getEventTime() + 500, 1));
		host.until("the contacts again", () -> host.front() instanceof ContactorsActivity);
	}

	/**
	 * Returns the home row whose title equals the name, and fails the test if there is none.
	 */
	private static View homeRow(MainActivity main, String name) {
		ViewGroup rows = main.findViewById(R.id.main_scroll_ll);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView title = rows.getChildAt(i).findViewById(R.id.notification_item_messagetype_tv);
			if (title != null && name.equals(title.getText().toString()))
				return rows.getChildAt(i);
		}
		throw new AssertionError("no home row for " + name);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
