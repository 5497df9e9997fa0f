/*
 * Checks that the app's HTTP helper and its SAX parsers read the stub school server's replies.
 * Each test gets a fresh stub on a free port, built from a seed file. schoolHelper resolves a
 * school code to the stub's own address, and the first two tests log in and read poll intervals
 * through it. The third test packs each XML body the way the server does: indented, gzipped,
 * Base64 text inside a return element. It serves that body from one lazily started loopback server
 * whose handler always sends the current reply field. Both servers are stopped after every test.
 */
package com.welsatro.pocketschool.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import com.welsatro.pocketschool.teacher.bean.ClassContactorsBean;
import com.welsatro.pocketschool.teacher.bean.LoginResultBean;
import com.welsatro.pocketschool.teacher.bean.PersonDetailLettersBean;
import com.welsatro.pocketschool.teacher.bean.SeverIPBean;
import com.welsatro.pocketschool.teacher.bean.TimeBean;
import com.welsatro.pocketschool.teacher.bean.TimeListBean;
import com.welsatro.pocketschool.teacher.service.PocketSchoolHttpUrlUtil;
import com.welsatro.pocketschool.teacher.xml.SAXService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import school.SchoolServer;

/** The school server's replies as the app's own helper fetches and parses them. */
@RunWith(RobolectricTestRunner.class)
public class ServerRepliesTest {

	/**
	 * Port 0 lets the system choose a free port. JUnit 4 builds a new test instance per method, so
	 * no state on the stub carries over between tests.
	 */
	private final SchoolServer server = SchoolServer.start(0, Paths.get("stubs/school/seed.txt"));
	private HttpServer indenting;
	/**
	 * Each indented call overwrites this, so the handler serves only the last packed document. The
	 * parser must fetch it before the next indented call, which holds because the argument is
	 * evaluated just before the parse.
	 */
	private byte[] reply;

	@After
	public void stopServer() {
		server.stop();
		// The loopback server exists only when a test called indented, so it may still be null
		// here.
		if (indenting != null)
			indenting.stop(0);
	}

	private PocketSchoolHttpUrlUtil schoolHelper() {
		// Set before the helper is constructed so the stub's address is already in place when the
		// helper is built.
		System.setProperty("pocketschool.main_url", server.mainUrl());
		PocketSchoolHttpUrlUtil helper = new PocketSchoolHttpUrlUtil();
		helper.setSeverIPParams("shiyan");
		SeverIPBean ip = helper.getSeverIP();
		// Code 0 means the school code resolved. The stub answers with its own host and port,
		// which the first test confirms by comparing getUrl to mainUrl.
		assertEquals(0, ip.code);
		helper.setUrl(ip.ip, ip.port);
		return helper;
	}

	@Test
	public void theSchoolAddressLeadsToALoginWhoseReplyIsRead() {
		PocketSchoolHttpUrlUtil helper = schoolHelper();
		assertEquals(server.mainUrl(), helper.getUrl());

		helper.setLoginParams("t0001", "123456", "1.0", 1, "device");
		LoginResultBean login = helper.getLoginResult();
		assertEquals(0, login.code);
		assertEquals(4, login.updateCode);
		assertEquals("王建国", login.user.name);
		assertEquals(0, login.user.roleType);

		// One digit short of the seeded password, so the reply carries code 2 and a message, and
		// the user is left null.
		helper.setLoginParams("t0001", "12345", "1.0", 1, "device");
		login = helper.getLoginResult();
		assertEquals(2, login.code);
		assertEquals("密码错误，请重新输入", login.msg);
		assertNull(login.user);
	}

	@Test
	public void thePollIntervalsComeInTheOrderThePollerReadsThem() {
		TimeListBean times = schoolHelper().getTime();
		List<TimeBean> list = times.getList();
		// Parallel expected arrays, matched by index: entry 3, for example, is pid 5 every 120
		// seconds. Pids 4 and 6 are absent, so position, not pid, is what the list order fixes.
		int[] types = {1, 2, 3, 5, 7, 8};
		int[] seconds = {60, 30, 30, 120, 300, 30};
		assertEquals(6, list.size());
		for (int i = 0; i < 6; i++) {
			assertEquals(types[i], list.get(i).getPid());
			assertEquals(seconds[i], list.get(i).getTime());
		}
	}

	/** Serves the document with a line break and indent between its tags, packed as the server packs it. */
	private String indented(String xml) throws IOException {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
			// Only "><" between adjacent tags is replaced, so "</Code><Port>" becomes "</Code>",
			// newline, four spaces, "<Port>" and text content is untouched. Closing the gzip
			// stream at the end of the try block writes its trailer before toByteArray.
			gzip.write(xml.replace("><", ">\n    <").getBytes("UTF-8"));
		}
		reply = ("<return>" + Base64.getEncoder().encodeToString(packed.toByteArray()) + "</return>").getBytes("UTF-8");
		if (indenting == null) {
			// Created on the first call only. Later calls only swap reply, which the same handler
			// then sends.
			indenting = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			indenting.createContext("/", exchange -> {
				// The exact byte count is sent as the content length, so the client reads the
				// whole body and stops there.
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			});
			indenting.start();
		}
		return "http://127.0.0.1:" + indenting.getAddress().getPort() + "/";
	}

	@Test
	public void anIndentedReplyIsReadAsACompactOne() throws IOException {
		SAXService sax = new SAXService();
		// Each assertion reaches one field deep in a different reply shape, so whitespace text
		// between nested elements would show up as a wrong or missing value.
		assertEquals("8089", sax.getSeverIPResult(indented("<return><Code>0</Code><IPAddr>127.0.0.1</IPAddr><Port>8089</Port></return>")).port);
		assertEquals(3, sax.getXmlBaseReturn(indented("<return><Code>3</Code><ErrorMsg>参数错误</ErrorMsg></return>")).code);
		assertEquals("4711", sax.getVerificationCodeResult(indented("<return><Code>0</Code><VerificationCode>4711</VerificationCode></return>")).verificationCode);
		assertEquals(1, sax.onGetLoginResultBean(indented("<return><Code>0</Code><CustomerInfo><Name>李芳</Name><Role>1</Role></CustomerInfo></return>")).user.roleType);
		assertEquals(4, sax.getCompareVersionResult(indented("<return><Code>0</Code><UpdateCode>4</UpdateCode></return>")).updateCode);
		assertEquals(2, sax.onGetAllNotify(indented("<return><Code>0</Code><SchoolNotifyList><Count>2</Count><Item><Fid>7</Fid><Content>开会</Content></Item></SchoolNotifyList></return>")).schoolNotifyList.count);
		assertEquals(3, sax.getDoingNowResult(indented("<return><Code>0</Code><Infos><Item><Week>3</Week><Content>语文</Content></Item></Infos></return>")).list.getFirst().weekDay);
		assertEquals(1, sax.getHomeWorkDetail(indented("<return><Code>0</Code><HomeWork><Count>1</Count></HomeWork></return>")).count);
		assertEquals(5, sax.getAuditingInformationsResult(indented("<return><Code>0</Code><AuditInfoList><Item><Messageid>5</Messageid><Fnotice>报名</Fnotice></Item></AuditInfoList></return>")).auditingInfoLists.getFirst().fid);
		ClassContactorsBean parents = sax.getAllContactorsResult(indented("<return><Code>0</Code><ClassInfoList><ItemList><ClassName>三年级一班</ClassName>"
				+ "<Item><Name>刘强</Name><IsOnline>1</IsOnline></Item></ItemList></ClassInfoList></return>")).classContactorList.getFirst();
		// Two fields are joined into one string so one assertion checks the class name and the
		// contact's online flag together.
		assertEquals("三年级一班 1", parents.className + " " + parents.letterList.getFirst().isOnLine);
		assertEquals(2, sax.onGetPersonLetter(indented("<return><Code>0</Code><ClassNotifyList><Item><Count>2</Count></Item></ClassNotifyList></return>")).letterList.getFirst().count);
		assertEquals(2, sax.getRecentlyContactorsResult(indented("<return><Code>0</Code><ItemList><Item><Name>刘强</Name><Count>2</Count></Item></ItemList></return>")).letterList.getFirst().count);
		PersonDetailLettersBean chat = sax.onGetPersonDetailLetter(indented("<return><Code>0</Code><MyLetter><Count>1</Count><MyLetterList>"
				+ "<Letter><Id>9</Id><Content>好的</Content><IsSender>1</IsSender></Letter></MyLetterList></MyLetter></return>"));
		// Joins the letter count, the first letter's id and its sender flag into one checkable
		// string.
		assertEquals("1 9 1", chat.myLetter.count + " " + chat.myLetter.infoList.getFirst().fid + " " + chat.myLetter.infoList.getFirst().isSemder);
	}
}
