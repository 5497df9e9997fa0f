/*
 * A stand-in for the school's server, for running and testing the teacher app here (the real
 * server cannot be had on this machine). It answers the app's HTTP requests from a state held in
 * memory: loaded from a seed file (stubs/school/seed.txt, whose top describes its format) and
 * changed by the requests. Nothing is written to disk.
 *
 *   java stubs/school/SchoolServer.java [port] [seedfile]     (8089, stubs/school/seed.txt)
 *   SchoolServer s = SchoolServer.start(0, seed); ... s.mainUrl() ... s.stop();
 *
 * Replies are built the way the app's xml/SAXService reads them: the body is <return>BASE64</return>,
 * the Base64 of the gzipped inner document; that document's root is <return> holding Code,
 * ErrorMsg and the fields the request's handler reads, with no whitespace between tags.
 * ServiceITimePushService/loadFindTimePush answers plain XML.
 *
 * Codes: 0 success, -1 the account has logged in on another device (the request carried the
 * DeviceToken of an earlier login), 1 unknown account, person or school, 2 wrong password,
 * 3 bad or missing parameter, 4 already audited (the app counts it as done), 5 not allowed,
 * 6 nothing found (notice, item), 7 phone number or verification code refused.
 * versionCompare tells of a login elsewhere as Code 0 with UpdateCode -1, as the app reads it.
 */
package school;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class SchoolServer {

	static final int OK = 0, ELSEWHERE = -1, NO_USER = 1, BAD_PASSWORD = 2, BAD_PARAM = 3, DONE = 4, DENIED = 5,
			NOT_FOUND = 6, PHONE = 7;

	// Messages, in Chinese as the app shows them
	static final String M_OK = "\u64cd\u4f5c\u6210\u529f"; // done
	static final String M_LOGIN = "\u767b\u5f55\u6210\u529f"; // logged in
	static final String M_LOGOUT = "\u5df2\u9000\u51fa\u767b\u5f55"; // logged out
	static final String M_NO_SCHOOL = "\u5b66\u6821\u4e0d\u5b58\u5728"; // no such school
	static final String M_NO_ACCOUNT = "\u8d26\u53f7\u4e0d\u5b58\u5728"; // no such account
	static final String M_NO_USER = "\u7528\u6237\u4e0d\u5b58\u5728\uff1a"; // no such person:
	static final String M_BAD_PASSWORD = "\u5bc6\u7801\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165"; // wrong password
	static final String M_ELSEWHERE = "\u60a8\u7684\u8d26\u53f7\u5df2\u5728\u5176\u4ed6\u8bbe\u5907\u767b\u5f55\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55"; // logged in on another device
	static final String M_BAD_PARAM = "\u53c2\u6570\u9519\u8bef\uff1a"; // bad parameter:
	static final String M_LATEST = "\u5df2\u662f\u6700\u65b0\u7248\u672c"; // already the latest version
	static final String M_NEWER = "\u53d1\u73b0\u65b0\u7248\u672c%s\uff0c\u8bf7\u4e0b\u8f7d\u66f4\u65b0"; // version %s is out
	static final String M_EMPTY = "\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a"; // content is empty
	static final String M_EMPTY_NOTICE = "\u6807\u9898\u548c\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a"; // title and content needed
	static final String M_SENT = "\u53d1\u9001\u6210\u529f"; // sent
	static final String M_SENT_N = "\u53d1\u9001\u6210\u529f\uff0c\u5171%d\u4eba"; // sent to %d people
	static final String M_GROUP_TITLE = "\u7fa4\u53d1\u4fe1\u4ef6"; // group letter
	static final String M_NO_CLASS = "\u8bf7\u9009\u62e9\u53d1\u9001\u73ed\u7ea7"; // choose a class
	static final String M_UNKNOWN_CLASS = "\u73ed\u7ea7\u4e0d\u5b58\u5728\uff1a"; // no such class:
	static final String M_NOT_YOUR_CLASS = "\u60a8\u4e0d\u662f\u8be5\u73ed\u7ea7\u7684\u8001\u5e08\uff1a"; // not a teacher of class:
	static final String M_NO_NOTICE = "\u901a\u77e5\u4e0d\u5b58\u5728"; // no such notice
	static final String M_NO_RECEIPT = "\u8be5\u901a\u77e5\u4e0d\u9700\u8981\u56de\u6267"; // this notice wants no receipt
	static final String M_RECEIPT = "\u56de\u6267\u6210\u529f"; // receipt sent
	static final String M_NO_AUDIT_RIGHT = "\u60a8\u6ca1\u6709\u5ba1\u6838\u6743\u9650"; // not an approver
	static final String M_NO_ITEM = "\u4fe1\u606f\u4e0d\u5b58\u5728"; // no such item
	static final String M_AUDITED = "\u8be5\u4fe1\u606f\u5df2\u5ba1\u6838\u8fc7"; // already audited
	static final String M_NEED_REASON = "\u8bf7\u586b\u5199\u4e0d\u540c\u610f\u7684\u7406\u7531"; // a refusal needs a reason
	static final String M_AGREED = "\u5ba1\u6838\u901a\u8fc7\uff0c\u5df2\u53d1\u5e03"; // approved and published
	static final String M_REFUSED = "\u5ba1\u6838\u672a\u901a\u8fc7\uff0c\u5df2\u9000\u56de"; // refused
	static final String M_TODAY = "\u4eca\u5929\u5171%d\u8282\u8bfe\uff0c\u7b2c\u4e00\u8282 %s"; // %d lessons today, first: %s
	static final String M_MODIFIED = "\u4fee\u6539\u6210\u529f"; // changed
	static final String M_OLD_PASSWORD = "\u539f\u5bc6\u7801\u9519\u8bef"; // old password wrong
	static final String M_NEW_PASSWORD = "\u65b0\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a"; // new password empty
	static final String M_PASSWORD_CHANGED = "\u5bc6\u7801\u4fee\u6539\u6210\u529f"; // password changed
	static final String M_BAD_PHONE = "\u624b\u673a\u53f7\u7801\u683c\u5f0f\u4e0d\u6b63\u786e"; // not a mobile number
	static final String M_PHONE_TAKEN = "\u8be5\u624b\u673a\u53f7\u5df2\u88ab\u5176\u4ed6\u8d26\u53f7\u4f7f\u7528"; // number used by another account
	static final String M_CODE_SENT = "\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001"; // code sent
	static final String M_CODE_FIRST = "\u8bf7\u5148\u83b7\u53d6\u9a8c\u8bc1\u7801"; // get a code first
	static final String M_BOUND = "\u7ed1\u5b9a\u6210\u529f"; // bound
	static final String M_UNBOUND = "\u89e3\u7ed1\u6210\u529f"; // unbound
	static final String M_NOT_BOUND = "\u8be5\u624b\u673a\u53f7\u672a\u7ed1\u5b9a\u6b64\u8d26\u53f7"; // number not bound to this account
	static final String M_NO_PHONE = "\u8be5\u8d26\u53f7\u672a\u7ed1\u5b9a\u624b\u673a\uff0c\u65e0\u6cd5\u627e\u56de\u5bc6\u7801"; // no bound phone to send to
	static final String M_PASSWORD_SENT = "\u5bc6\u7801\u5df2\u901a\u8fc7\u77ed\u4fe1\u53d1\u9001\u5230%s"; // password texted to %s
	static final String SMS_CODE = "\u60a8\u7684\u9a8c\u8bc1\u7801\u662f%s"; // your code is %s
	static final String SMS_PASSWORD = "\u60a8\u7684\u767b\u5f55\u5bc6\u7801\u662f%s"; // your password is %s
	static final String PRINCIPAL = "\u6821\u957f", HEAD = "\u73ed\u4e3b\u4efb", SUBJECT = "\u4efb\u8bfe\u8001\u5e08", PARENT = "\u5bb6\u957f", LEADERS = "\u5b66\u6821\u9886\u5bfc";
	static final String MALE = "\u7537";

	/** The four kinds of notice: name in the seed, OptionFlg of getAllNotify, list element, TypeStatus. */
	enum Kind {
		SYSTEM(1, "SystemNotifyList", 0), SCHOOL(2, "SchoolNotifyList", 1), NEWS(5, "EducationNewsNotifyList", 2),
		CLASS(3, "ClassNotifyList", 3);

		final int flag, typeStatus;
		final String tag;

		Kind(int flag, String tag, int typeStatus) {
			this.flag = flag;
			this.tag = tag;
			this.typeStatus = typeStatus;
		}

		static Kind of(String name) {
			return valueOf(name.trim().toUpperCase());
		}
	}

	/** A teacher (role 0 principal, 1 head teacher of the first class listed, 2 subject teacher) or a parent (role -1). */
	static final class Person {
		String account, password = "", name, sex, phone, depart = "", course = "", address = "", student = "";
		int role = -1;
		boolean audit;
		final List<Integer> classes = new ArrayList<>();
		String token, session; // the DeviceToken and session of the current login, null when logged out
		final Set<String> oldTokens = new HashSet<>(); // DeviceTokens of logins since replaced: answered -1
		final Map<Kind, Integer> seen = new EnumMap<>(Kind.class); // highest notice id fetched, per kind
		final Map<String, String> codes = new HashMap<>(); // verification code issued, per phone

		boolean teacher() {
			return role >= 0;
		}
	}

	record Klass(int id, String grade, String name) {
	}

	static final class Notice {
		int id;
		Kind kind;
		Set<Integer> classes = new LinkedHashSet<>(); // class notices only
		String time, senderName, senderPhone, senderAccount = "", title, content;
		boolean receipt;
		final Set<String> receipted = new HashSet<>(); // accounts that sent the receipt
	}

	record Lesson(int klass, String teacher, int weekday, String time, String course) {
	}

	/** An item awaiting approval: a notice someone wants published (to the school or to a class). */
	static final class Audit {
		int id, state = 1; // 1 pending, 2 approved, 3 refused
		String time, senderName, senderPhone, target, title, content, remark;
	}

	/** A chat (p2pChat) or letter (p2gChat) from one person to another. */
	static final class Msg {
		int id;
		String time, title, content;
		Person from, to;
		boolean read; // fetched by the receiver in getP2PChat
	}

	static final class Fail extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code, String msg) {
			super(msg, null, false, false);
			this.code = code;
		}
	}

	// ---- state ----
	String schoolName = "", schoolLookup = "", schoolAddress = "";
	final Map<Integer, Klass> classes = new LinkedHashMap<>();
	final List<Person> people = new ArrayList<>();
	final List<Notice> notices = new ArrayList<>();
	final List<Lesson> lessons = new ArrayList<>();
	final List<Audit> audits = new ArrayList<>();
	final List<Msg> messages = new ArrayList<>();
	final Map<Integer, Integer> poll = new HashMap<>();
	String latestVersion = "1.0", updateFile = "teacher.apk";
	int weekday; // the weekday "today" is for lessons, 0 = from the clock
	final Random random = new Random();
	private ServerSocket socket;
	private ExecutorService pool;
	private boolean verbose;

	// ---- API ----

	/** Loads the seed and serves on 127.0.0.1:port (0 = any free port). */
	public static SchoolServer start(int port, Path seed) {
		SchoolServer s = new SchoolServer();
		try {
			s.load(seed);
			s.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "school-server");
			t.setDaemon(true);
			return t;
		});
		s.pool.execute(s::serve);
		return s;
	}

	public int port() {
		return socket.getLocalPort();
	}

	/** The URL the app's main_url setting takes. */
	public String mainUrl() {
		return "http://127.0.0.1:" + port() + "/services/";
	}

	public void stop() {
		try {
			socket.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		pool.shutdownNow();
	}

	/**
	 * Publishes a notice, as the school's office would. kind: system, school, news or class;
	 * classIds: comma-separated class ids (class notices only, else null); returns the notice id.
	 */
	public synchronized int addNotice(String kind, String classIds, String senderName, String senderPhone,
			boolean receipt, String title, String content) {
		Kind k = Kind.of(kind);
		List<Integer> to = ids(classIds);
		if (k == Kind.CLASS && (to.isEmpty() || !classes.keySet().containsAll(to)))
			throw new IllegalArgumentException("a class notice needs the ids of known classes: " + classIds);
		return notice(k, to, senderName, senderPhone, receipt, title, content).id;
	}

	/** Makes a newer (or older) version the latest one that teacherLogin and versionCompare offer. */
	public synchronized void setLatestVersion(String version) {
		latestVersion = version;
	}

	/** The weekday "today" is for lessons, as the seed's weekday line sets it (0 = the clock's). */
	public synchronized void setWeekday(int day) {
		weekday = day;
	}

	/** The phone bound to the account ("" when none), to see what the app had changed. */
	public synchronized String phone(String account) {
		return find(account).phone;
	}

	/** The account's password, to see what the app had changed. */
	public synchronized String password(String account) {
		return find(account).password;
	}

	/** Whether the account is logged in: a teacherLogin with no loginOut since. */
	public synchronized boolean loggedIn(String account) {
		return find(account).token != null;
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		SchoolServer s = start(port, Paths.get(args.length > 1 ? args[1] : "stubs/school/seed.txt"));
		s.verbose = true;
		System.out.println("School server stand-in for " + s.schoolName + ": " + s.mainUrl());
		try {
			Thread.currentThread().join(); // serve until killed
		} catch (InterruptedException e) {
			s.stop();
		}
	}

	// ---- HTTP ----

	/*
	 * A small HTTP/1.1 server on a plain socket, one request per connection. Not the JDK's
	 * HttpServer: that one refuses (400) a request line holding raw UTF-8, and the app leaves some
	 * values unencoded (the school name of reqGetSchoolIPAddr), which the JDK's client then sends
	 * as raw UTF-8 bytes.
	 */
	private void serve() {
		while (!socket.isClosed()) {
			try {
				Socket connection = socket.accept();
				pool.execute(() -> exchange(connection));
			} catch (IOException | RejectedExecutionException e) {
				if (!socket.isClosed())
					e.printStackTrace();
			}
		}
	}

	private void exchange(Socket connection) {
		try (connection; InputStream in = new BufferedInputStream(connection.getInputStream());
				OutputStream out = connection.getOutputStream()) {
			connection.setSoTimeout(30000);
			String request = line(in), header;
			if (request == null)
				return;
			int length = 0;
			while ((header = line(in)) != null && !header.isEmpty())
				if (header.regionMatches(true, 0, "Content-Length:", 0, 15))
					length = Integer.parseInt(header.substring(15).trim());
			in.skipNBytes(length); // a body is not read: the app sends GETs only
			String[] parts = request.split(" ");
			String target = parts.length > 1 ? parts[1] : "/";
			int mark = target.indexOf('?');
			String path = mark < 0 ? target : target.substring(0, mark);
			Map<String, String> q = query(mark < 0 ? null : target.substring(mark + 1));
			if (verbose)
				System.out.println(parts[0] + " " + path + " " + q.keySet().stream()
						.map(k -> k + "=" + (k.toLowerCase().contains("password") ? "***" : q.get(k))).toList());
			int status = 200;
			String type = "text/xml;charset=UTF-8";
			byte[] body;
			try {
				body = respond(path, q);
				if (body == null) {
					status = 404;
					body = ("Not found: " + path + "\n").getBytes(UTF_8);
				} else if (path.startsWith("/services/update/"))
					type = "application/vnd.android.package-archive";
			} catch (RuntimeException e) {
				e.printStackTrace();
				status = 500;
				body = (e + "\n").getBytes(UTF_8);
			}
			if (status != 200)
				type = "text/plain;charset=UTF-8";
			out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Server Error")
					+ "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
			if (!parts[0].equals("HEAD"))
				out.write(body);
			out.flush();
		} catch (IOException | RuntimeException e) {
			if (verbose)
				System.out.println("connection dropped: " + e);
		}
	}

	/** A line of the request, its bytes as ISO-8859-1 chars; null at the end of the stream. */
	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			if (c != '\r')
				b.write(c);
		return c == -1 && b.size() == 0 ? null : b.toString(ISO_8859_1);
	}

	/** The reply body for a path, or null when the path is unknown. */
	private synchronized byte[] respond(String path, Map<String, String> q) {
		String name = path.startsWith("/services/") ? path.substring("/services/".length()) : "";
		if (name.equals("update/" + updateFile))
			return ("PocketSchool teacher " + latestVersion + ": update package of the stand-in server for " + schoolName
					+ "\n").getBytes(UTF_8);
		if (name.equals("ServiceITimePushService/loadFindTimePush"))
			return pollIntervals().getBytes(UTF_8);
		String inner = route(name, q);
		return inner == null ? null : ("<return>" + pack(inner) + "</return>").getBytes(UTF_8);
	}

	/** The inner document for a request, or null for an unknown path. */
	private String route(String name, Map<String, String> q) {
		Xml x = new Xml();
		try {
			switch (name) {
			case "LoginWebservice/reqGetSchoolIPAddr" -> schoolAddress(q, x);
			case "LoginWebservice/teacherLogin" -> login(q, x);
			case "LoginWebservice/loginOut" -> logout(q, x);
			case "LoginWebservice/reqVerificationCode" -> verificationCode(q, x);
			case "LoginWebservice/reqPhoneBind" -> phoneBind(q, x);
			case "LoginWebservice/reqForgetPwd" -> forgetPassword(q, x);
			case "ServiceInfoWebservice/getAllNotify" -> allNotify(q, x);
			case "ServiceInfoWebservice/getSystemNotify" -> noticeList(q, x, Kind.SYSTEM);
			case "ServiceInfoWebservice/getSchoolNotify" -> noticeList(q, x, schoolOrNews(q));
			case "ServiceInfoWebservice/getClassNotify" -> noticeList(q, x, Kind.CLASS);
			case "ServiceInfoWebservice/getHistoryNotify" -> recentContacts(q, x);
			case "ServiceInfoWebservice/getBooksDetailNoGrade" -> contacts(q, x);
			case "ServiceInfoWebservice/getP2PChat" -> chat(q, x);
			case "ServiceInfoWebservice/p2pChat" -> sendMessage(q, x, false);
			case "ServiceInfoWebservice/p2gChat" -> sendMessage(q, x, true);
			case "ServiceInfoWebservice/sendClassNotify" -> sendClassNotice(q, x);
			case "ServiceInfoWebservice/reqInformationReceipt" -> receipt(q, x);
			case "ServiceInfoWebservice/reqAudit" -> audit(q, x);
			case "ServiceInfoWebservice/reqAuditInformation" -> auditItems(q, x);
			case "ServiceInfoWebservice/reqCoursesAndDoing" -> courses(q, x);
			case "ServiceInfoWebservice/versionCompare" -> versionCompare(q, x);
			case "PersonalManageWebService/modifyInfo" -> modifyInfo(q, x);
			case "PersonalManageWebService/reqModifyPwd" -> modifyPassword(q, x);
			default -> {
				return null;
			}
			}
		} catch (Fail f) {
			boolean elsewhereUpdate = f.code == ELSEWHERE && name.endsWith("versionCompare");
			x = new Xml().open("return").el("Code", elsewhereUpdate ? OK : f.code).el("ErrorMsg", f.getMessage());
			if (elsewhereUpdate)
				x.el("UpdateCode", -1);
		}
		return x.close("return").toString();
	}

	// ---- LoginWebservice ----

	private void schoolAddress(Map<String, String> q, Xml x) throws Fail {
		String name = str(q, "UserName");
		if (name.isEmpty() || !name.equals(schoolName) && !name.equalsIgnoreCase(schoolLookup))
			throw new Fail(NO_USER, M_NO_SCHOOL);
		ok(x, M_OK).el("IPAddr", "127.0.0.1").el("Port", port());
	}

	private void login(Map<String, String> q, Xml x) throws Fail {
		Person p = find(str(q, "Account"));
		if (p == null || !p.teacher())
			throw new Fail(NO_USER, M_NO_ACCOUNT);
		if (!p.password.equals(q.getOrDefault("Password", "")))
			throw new Fail(BAD_PASSWORD, M_BAD_PASSWORD);
		String token = q.getOrDefault("DeviceToken", "null");
		if (p.token != null && !p.token.equals(token))
			p.oldTokens.add(p.token);
		p.oldTokens.remove(token);
		p.token = token;
		p.session = UUID.randomUUID().toString().replace("-", "");
		ok(x, M_LOGIN);
		update(x, str(q, "CurrVersion"));
		x.open("CustomerInfo").el("Account", p.account).el("Name", p.name).el("Role", p.role).el("Sex", p.sex)
				.el("Phone", p.phone).el("Address", p.address).el("SchoolName", schoolName)
				.el("SchoolAddress", schoolAddress).el("SessionId", p.session).el("Depart", p.depart)
				.el("Audit", p.audit ? 1 : 0);
		Klass k = p.classes.isEmpty() ? null : classes.get(p.classes.get(0));
		if (k != null) {
			Person head = headTeacher(k.id());
			x.el("GradeName", k.grade()).el("ClassName", k.name()).el("ClassId", k.id())
					.el("HeaderTeacherName", head == null ? "" : head.name);
		}
		x.close("CustomerInfo");
	}

	private void logout(Map<String, String> q, Xml x) throws Fail {
		Person p = caller(q, "Phone");
		String token = q.get("DeviceToken");
		if (token == null || token.equals(p.token))
			p.token = null;
		ok(x, M_LOGOUT);
	}

	private void verificationCode(Map<String, String> q, Xml x) throws Fail {
		Person p = teacher(q, "UserName");
		String phone = checkPhone(str(q, "Phone"), p);
		String code = String.format("%06d", random.nextInt(1000000));
		p.codes.put(phone, code);
		sms(phone, String.format(SMS_CODE, code));
		ok(x, M_CODE_SENT).el("VerificationCode", code);
	}

	private void phoneBind(Map<String, String> q, Xml x) throws Fail {
		Person p = teacher(q, "UserName");
		String phone = checkPhone(str(q, "Phone"), p);
		int type = num(q, "Type", 0);
		if (type != 1 && type != 2)
			throw new Fail(BAD_PARAM, M_BAD_PARAM + "Type");
		if (p.codes.remove(phone) == null)
			throw new Fail(PHONE, M_CODE_FIRST);
		if (type == 2 && !phone.equals(p.phone))
			throw new Fail(PHONE, M_NOT_BOUND);
		p.phone = type == 1 ? phone : "";
		ok(x, type == 1 ? M_BOUND : M_UNBOUND);
	}

	private void forgetPassword(Map<String, String> q, Xml x) throws Fail {
		Person p = find(str(q, "Phone"));
		if (p == null || !p.teacher())
			throw new Fail(NO_USER, M_NO_ACCOUNT);
		if (p.phone.isEmpty())
			throw new Fail(PHONE, M_NO_PHONE);
		sms(p.phone, String.format(SMS_PASSWORD, p.password));
		ok(x, String.format(M_PASSWORD_SENT, p.phone.substring(0, 3) + "****" + p.phone.substring(7)));
	}

	// ---- notices ----

	private void allNotify(Map<String, String> q, Xml x) throws Fail {
		Person p = caller(q, "Phone");
		int flag = num(q, "OptionFlg", 100);
		if (!List.of(1, 2, 3, 5, 7, 8, 100).contains(flag))
			throw new Fail(BAD_PARAM, M_BAD_PARAM + "OptionFlg");
		ok(x, M_OK);
		for (Kind kind : Kind.values()) {
			if (flag != 100 && flag != kind.flag)
				continue;
			// the newest notice, and as Count how many the person has not fetched yet
			List<Notice> list = noticesFor(p, kind, -1);
			int seen = p.seen.getOrDefault(kind, 0);
			x.open(kind.tag).el("Count", list.stream().filter(n -> n.id > seen).count());
			if (!list.isEmpty())
				noticeItem(x, list.get(0), p);
			x.close(kind.tag);
		}
		if (flag == 100 || flag == 7)
			todayCourse(x, p);
		if (flag == 100 || flag == 8) {
			List<Audit> pending = p.audit ? pending(-1) : List.of();
			x.open("CheckPendingNotifyList").el("Count", pending.size());
			if (!pending.isEmpty()) {
				Audit a = pending.get(0);
				x.open("Item").el("Fid", a.id).el("Title", a.title).el("FromUser", a.senderName).el("Content", a.content)
						.el("SendTime", a.time).el("TypeStatus", 0).el("Fisaudit", 1).el("ReceiptStatus", 0).close("Item");
			}
			x.close("CheckPendingNotifyList");
		}
	}

	private static Kind schoolOrNews(Map<String, String> q) throws Fail {
		int status = num(q, "Status", 1);
		if (status != 1 && status != 2)
			throw new Fail(BAD_PARAM, M_BAD_PARAM + "Status");
		return status == 1 ? Kind.SCHOOL : Kind.NEWS;
	}

	/** The notices of a kind newer than RelativeId, newest first; news go in SchoolNotifyList too. */
	private void noticeList(Map<String, String> q, Xml x, Kind kind) throws Fail {
		Person p = caller(q, "Phone");
		List<Notice> list = noticesFor(p, kind, num(q, "RelativeId", -1));
		String tag = kind == Kind.NEWS ? Kind.SCHOOL.tag : kind.tag;
		ok(x, M_OK).open(tag).el("Count", list.size());
		for (Notice n : list)
			noticeItem(x, n, p);
		x.close(tag);
		if (!list.isEmpty())
			p.seen.merge(kind, list.get(0).id, Math::max);
	}

	private void noticeItem(Xml x, Notice n, Person p) {
		int receipt = !n.receipt || p.account.equals(n.senderAccount) ? 0 : n.receipted.contains(p.account) ? 2 : 1;
		x.open("Item").el("Fid", n.id).el("Title", n.title).el("FromUser", n.senderName).el("Content", n.content)
				.el("SendTime", n.time).el("TypeStatus", n.kind.typeStatus).el("Fisaudit", 0)
				.el("ReceiptStatus", receipt).close("Item");
	}

	private List<Notice> noticesFor(Person p, Kind kind, int after) {
		List<Notice> list = new ArrayList<>();
		for (Notice n : notices)
			if (n.kind == kind && n.id > after && (kind != Kind.CLASS || p.account.equals(n.senderAccount)
					|| !Collections.disjoint(n.classes, p.classes)))
				list.add(n);
		list.sort(Comparator.comparingInt((Notice n) -> n.id).reversed());
		return list;
	}

	private Notice notice(Kind kind, Collection<Integer> classIds, String senderName, String senderPhone,
			boolean receipt, String title, String content) {
		Notice n = new Notice();
		n.id = notices.stream().mapToInt(o -> o.id).max().orElse(0) + 1;
		n.kind = kind;
		if (kind == Kind.CLASS)
			n.classes.addAll(classIds);
		n.time = now();
		n.senderName = senderName;
		n.senderPhone = senderPhone == null ? "" : senderPhone;
		Person sender = find(n.senderPhone);
		if (sender != null)
			n.senderAccount = sender.account;
		n.receipt = receipt;
		n.title = title;
		n.content = content;
		notices.add(n);
		return n;
	}

	private void sendClassNotice(Map<String, String> q, Xml x) throws Fail {
		Person p = teacher(q, "Phone");
		String title = str(q, "Title"), content = str(q, "Content");
		if (title.isEmpty() || content.isEmpty())
			throw new Fail(BAD_PARAM, M_EMPTY_NOTICE);
		Set<Integer> to = new LinkedHashSet<>();
		for (String id : str(q, "ClassNum").split(",")) {
			if (id.isBlank())
				continue;
			Klass k = classes.get(parseInt(id, "ClassNum"));
			if (k == null)
				throw new Fail(NOT_FOUND, M_UNKNOWN_CLASS + id.trim());
			if (p.role != 0 && !p.classes.contains(k.id()))
				throw new Fail(DENIED, M_NOT_YOUR_CLASS + k.name());
			to.add(k.id());
		}
		if (to.isEmpty())
			throw new Fail(BAD_PARAM, M_NO_CLASS);
		Notice n = notice(Kind.CLASS, to, p.name, p.phone, num(q, "ReceiptStatus", 0) == 1, title, content);
		n.senderAccount = p.account;
		ok(x, M_SENT);
	}

	/** TypeStruts 1: a school notice, 2: a class notice. */
	private void receipt(Map<String, String> q, Xml x) throws Fail {
		Person p = caller(q, "UserName");
		int id = num(q, "Messageid", -1), type = num(q, "TypeStruts", 0);
		if (type != 1 && type != 2)
			throw new Fail(BAD_PARAM, M_BAD_PARAM + "TypeStruts");
		Notice n = noticesFor(p, type == 1 ? Kind.SCHOOL : Kind.CLASS, -1).stream().filter(o -> o.id == id).findFirst()
				.orElseThrow(() -> new Fail(NOT_FOUND, M_NO_NOTICE));
		if (!n.receipt)
			throw new Fail(BAD_PARAM, M_NO_RECEIPT);
		n.receipted.add(p.account);
		ok(x, M_RECEIPT);
	}

	// ---- approval ----

	private List<Audit> pending(int after) {
		List<Audit> list = new ArrayList<>();
		for (Audit a : audits)
			if (a.state == 1 && a.id > after)
				list.add(a);
		list.sort(Comparator.comparingInt((Audit a) -> a.id).reversed());
		return list;
	}

	private Person approver(Map<String, String> q) throws Fail {
		Person p = caller(q, "Username");
		if (!p.audit)
			throw new Fail(DENIED, M_NO_AUDIT_RIGHT);
		return p;
	}

	private void auditItems(Map<String, String> q, Xml x) throws Fail {
		approver(q);
		ok(x, M_OK).open("AuditInfoList");
		for (Audit a : pending(num(q, "RelativeId", -1)))
			x.open("Item").el("Messageid", a.id).el("Ftitle", a.title).el("Fnotice", a.content)
					.el("FfromUser", a.senderName).el("FfromUserFtel", a.senderPhone).el("DateTime", a.time)
					.close("Item");
		x.close("AuditInfoList");
	}

	/** Stauts 1 approves (the item is published as a notice), 0 refuses (a reason is needed). */
	private void audit(Map<String, String> q, Xml x) throws Fail {
		approver(q);
		int id = num(q, "Messageid", -1), status = num(q, "Stauts", -1);
		String remark = str(q, "CheckMessage");
		Audit a = audits.stream().filter(o -> o.id == id).findFirst().orElseThrow(() -> new Fail(NOT_FOUND, M_NO_ITEM));
		if (status != 0 && status != 1)
			throw new Fail(BAD_PARAM, M_BAD_PARAM + "Stauts");
		if (a.state != 1)
			throw new Fail(DONE, M_AUDITED);
		if (status == 0 && remark.isEmpty())
			throw new Fail(BAD_PARAM, M_NEED_REASON);
		a.state = status == 1 ? 2 : 3;
		a.remark = remark;
		if (status == 1) {
			boolean school = a.target.equalsIgnoreCase("school");
			notice(school ? Kind.SCHOOL : Kind.CLASS, school ? List.of() : ids(a.target), a.senderName, a.senderPhone,
					false, a.title, a.content);
		}
		ok(x, status == 1 ? M_AGREED : M_REFUSED);
	}

	// ---- lessons ----

	private int today() {
		return weekday != 0 ? weekday : LocalDate.now().getDayOfWeek().getValue();
	}

	/** Lessons the person teaches (mine) or of the person's classes, on a weekday (0 = all week). */
	private List<Lesson> lessonsOf(Person p, boolean mine, int day) {
		List<Lesson> list = new ArrayList<>();
		for (Lesson l : lessons)
			if ((day == 0 || l.weekday() == day) && (mine ? l.teacher().equals(p.account) : p.classes.contains(l.klass())))
				list.add(l);
		list.sort(Comparator.comparingInt(Lesson::weekday).thenComparing(Lesson::time));
		return list;
	}

	private String describe(Lesson l, boolean withTeacher) {
		Klass k = classes.get(l.klass());
		Person t = find(l.teacher());
		return l.course() + " " + (k == null ? l.klass() : k.name()) + (withTeacher && t != null ? " " + t.name : "");
	}

	/** Status 1: today's lessons not over yet, 2: today's, 3: the week's; TypeStruts 1: mine, 2: my classes'. */
	private void courses(Map<String, String> q, Xml x) throws Fail {
		Person p = caller(q, "Username");
		int status = num(q, "Status", 2), type = num(q, "TypeStruts", 1);
		if (status < 1 || status > 3)
			throw new Fail(BAD_PARAM, M_BAD_PARAM + "Status");
		if (type != 1 && type != 2)
			throw new Fail(BAD_PARAM, M_BAD_PARAM + "TypeStruts");
		List<Lesson> list = lessonsOf(p, type == 1, status == 3 ? 0 : today());
		if (status == 1) {
			String now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
			list.removeIf(l -> l.time().substring(l.time().indexOf('-') + 1).compareTo(now) < 0);
		}
		// no lessons: an empty list, which the app reports itself
		ok(x, M_OK).open("Infos");
		for (Lesson l : list)
			x.open("Item").el("SendTime", l.time()).el("Week", l.weekday()).el("Content", describe(l, type == 2))
					.close("Item");
		x.close("Infos");
	}

	/** The "today's lessons" tile of getAllNotify: absent when the person teaches nothing today. */
	private void todayCourse(Xml x, Person p) {
		List<Lesson> list = lessonsOf(p, true, today());
		if (list.isEmpty())
			return;
		Lesson first = list.get(0);
		StringBuilder all = new StringBuilder();
		for (Lesson l : list)
			all.append(all.length() == 0 ? "" : "\n").append(l.time()).append(' ').append(describe(l, false));
		LocalDate date = LocalDate.now();
		x.open("TodayCourse").el("Fid", date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth())
				.el("Title", String.format(M_TODAY, list.size(), first.time() + " " + describe(first, false)))
				.el("SendTime", date + " " + first.time().substring(0, first.time().indexOf('-')))
				.el("Content", all).close("TodayCourse");
	}

	// ---- people, chats and letters ----

	private void contacts(Map<String, String> q, Xml x) throws Fail {
		Person p = caller(q, "Phone");
		int type = num(q, "StatusType", 1);
		if (type != 1 && type != 2)
			throw new Fail(BAD_PARAM, M_BAD_PARAM + "StatusType");
		boolean teachers = type == 1;
		Collection<Integer> ids = p.classes.isEmpty() && p.role == 0 ? classes.keySet() : p.classes;
		ok(x, M_OK).open("ClassInfoList");
		for (int id : ids) {
			Klass k = classes.get(id);
			if (k == null)
				continue;
			x.open("ItemList").el("ClassName", k.name()).el("ClassId", k.id());
			for (Person o : people)
				if (o != p && o.classes.contains(id) && o.teacher() == teachers)
					contact(x.open("Item"), o, id).el("Sex", MALE.equals(o.sex) ? 1 : 0).close("Item");
			x.close("ItemList");
		}
		List<Person> leaders = people.stream().filter(o -> o != p && o.teacher() && o.classes.isEmpty()).toList();
		if (teachers && !leaders.isEmpty()) {
			x.open("ItemList").el("ClassName", LEADERS).el("ClassId", 0);
			for (Person o : leaders)
				contact(x.open("Item"), o, 0).el("Sex", MALE.equals(o.sex) ? 1 : 0).close("Item");
			x.close("ItemList");
		}
		x.close("ClassInfoList");
	}

	private Xml contact(Xml x, Person o, int klass) {
		String role = !o.teacher() ? o.student + PARENT : o.role == 0 ? PRINCIPAL
				: o.role == 1 && !o.classes.isEmpty() && o.classes.get(0) == klass ? HEAD : SUBJECT;
		return x.el("Name", o.name).el("Account", o.account).el("Phone", o.phone).el("RoleName", role)
				.el("CourseName", o.course).el("IsOnline", o.token != null ? 1 : 0);
	}

	/** Who has sent the person chats or letters not yet fetched, with the count and the newest one. */
	private void recentContacts(Map<String, String> q, Xml x) throws Fail {
		Person p = caller(q, "Phone");
		Map<Person, List<Msg>> unread = new LinkedHashMap<>();
		for (Msg m : messages)
			if (m.to == p && !m.read)
				unread.computeIfAbsent(m.from, k -> new ArrayList<>()).add(m);
		// ordered by their newest message, the newest last: the app puts each next row on top
		List<Person> senders = new ArrayList<>(unread.keySet());
		senders.sort(Comparator.comparingInt(s -> last(unread.get(s)).id));
		ok(x, M_OK).el("ItemCount", senders.size())
				.el("MsgTotalCount", unread.values().stream().mapToInt(List::size).sum()).open("ItemList");
		for (Person s : senders) {
			Msg m = last(unread.get(s));
			contact(x.open("Item"), s, s.classes.isEmpty() ? 0 : s.classes.get(0)).el("Sex", MALE.equals(s.sex) ? 1 : 0)
					.el("Count", unread.get(s).size()).open("NewMsg").el("Fid", m.id).el("Content", m.content)
					.el("MsgTime", m.time).close("NewMsg").close("Item");
		}
		x.close("ItemList");
	}

	private static Msg last(List<Msg> list) {
		return list.get(list.size() - 1);
	}

	/** The messages between ToPhone (the asker) and FromPhone newer than RelativeId, newest first. */
	private void chat(Map<String, String> q, Xml x) throws Fail {
		Person me = caller(q, "ToPhone");
		Person other = person(str(q, "FromPhone"));
		int after = num(q, "RelativeId", -1);
		List<Msg> list = new ArrayList<>();
		for (Msg m : messages)
			if (m.id > after && (m.from == me && m.to == other || m.from == other && m.to == me))
				list.add(0, m);
		ok(x, M_OK).open("MyLetter").el("Count", list.size()).open("MyLetterList");
		for (Msg m : list)
			x.open("Letter").el("Id", m.id).el("Title", m.title).el("Content", m.content).el("FromUser", m.from.name)
					.el("SendDateTime", m.time).el("Status", m.read ? 1 : 0).el("IsSender", m.from == me ? 1 : 0)
					.close("Letter");
		x.close("MyLetterList").close("MyLetter");
		for (Msg m : messages)
			if (m.from == other && m.to == me)
				m.read = true;
	}

	/** p2pChat: one receiver; p2gChat (a letter): receivers separated by commas. */
	private void sendMessage(Map<String, String> q, Xml x, boolean group) throws Fail {
		Person from = caller(q, "SenderPhone");
		String content = str(q, "Content");
		if (content.isEmpty())
			throw new Fail(BAD_PARAM, M_EMPTY);
		List<Person> to = new ArrayList<>();
		for (String key : str(q, "ReceivePhone").split(",")) {
			if (key.isBlank())
				continue;
			Person r = person(key.trim());
			if (r != from && !to.contains(r))
				to.add(r);
		}
		if (to.isEmpty() || !group && to.size() > 1)
			throw new Fail(BAD_PARAM, M_BAD_PARAM + "ReceivePhone");
		for (Person r : to) {
			Msg m = new Msg();
			m.id = messages.stream().mapToInt(o -> o.id).max().orElse(0) + 1;
			m.time = now();
			m.from = from;
			m.to = r;
			m.title = group ? M_GROUP_TITLE : "";
			m.content = content;
			messages.add(m);
		}
		ok(x, group ? String.format(M_SENT_N, to.size()) : M_SENT);
	}

	// ---- PersonalManageWebService, version ----

	private void modifyInfo(Map<String, String> q, Xml x) throws Fail {
		Person p = caller(q, "Phone");
		String phone = str(q, "NewPhone");
		if (!phone.isEmpty())
			p.phone = checkPhone(phone, p);
		if (q.containsKey("Address"))
			p.address = str(q, "Address");
		ok(x, M_MODIFIED);
	}

	private void modifyPassword(Map<String, String> q, Xml x) throws Fail {
		Person p = teacher(q, "UserName");
		if (!p.password.equals(q.getOrDefault("PassWord", "")))
			throw new Fail(BAD_PASSWORD, M_OLD_PASSWORD);
		String password = str(q, "NewPassWord");
		if (password.isEmpty())
			throw new Fail(BAD_PARAM, M_NEW_PASSWORD);
		p.password = password;
		ok(x, M_PASSWORD_CHANGED);
	}

	private void versionCompare(Map<String, String> q, Xml x) throws Fail {
		String token = q.get("DeviceToken");
		if (token != null && people.stream().anyMatch(p -> p.oldTokens.contains(token))
				&& people.stream().noneMatch(p -> token.equals(p.token)))
			throw new Fail(ELSEWHERE, M_ELSEWHERE);
		ok(x, M_OK);
		update(x, str(q, "CurrVersion"));
	}

	/** UpdateCode 4: the version is the latest; 2: a newer one can be downloaded from UpdateUrl. */
	private void update(Xml x, String version) {
		boolean latest = compareVersions(version, latestVersion) >= 0;
		x.el("UpdateCode", latest ? 4 : 2).el("UpdateMsg", latest ? M_LATEST : String.format(M_NEWER, latestVersion))
				.el("UpdateUrl", mainUrl() + "update/" + updateFile);
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(versionPart(x, i), versionPart(y, i));
			if (c != 0)
				return c;
		}
		return 0;
	}

	private static int versionPart(String[] parts, int i) {
		String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
		return digits.isEmpty() ? (i < parts.length ? -1 : 0) : Integer.parseInt(digits);
	}

	private String pollIntervals() {
		Xml x = new Xml().open("return");
		for (int type : new int[] { 1, 2, 3, 5, 7, 8 })
			x.open("item").el("pid", type).el("time", poll.getOrDefault(type, 60)).close("item");
		return x.close("return").toString();
	}

	// ---- helpers ----

	private Person find(String key) {
		if (key == null || key.isEmpty())
			return null;
		for (Person p : people)
			if (key.equals(p.account))
				return p;
		for (Person p : people)
			if (key.equals(p.phone))
				return p;
		return null;
	}

	private Person person(String key) throws Fail {
		Person p = find(key);
		if (p == null)
			throw new Fail(NO_USER, M_NO_USER + key);
		return p;
	}

	/** The person a request is from; -1 when it carries the DeviceToken of a login since replaced. */
	private Person caller(Map<String, String> q, String param) throws Fail {
		Person p = person(str(q, param));
		String token = q.get("DeviceToken");
		if (token != null && p.oldTokens.contains(token))
			throw new Fail(ELSEWHERE, M_ELSEWHERE);
		return p;
	}

	private Person teacher(Map<String, String> q, String param) throws Fail {
		Person p = caller(q, param);
		if (!p.teacher())
			throw new Fail(NO_USER, M_NO_ACCOUNT);
		return p;
	}

	private Person headTeacher(int klass) {
		for (Person p : people)
			if (p.role == 1 && !p.classes.isEmpty() && p.classes.get(0) == klass)
				return p;
		return null;
	}

	private String checkPhone(String phone, Person p) throws Fail {
		if (!phone.matches("1\\d{10}"))
			throw new Fail(PHONE, M_BAD_PHONE);
		Person owner = find(phone);
		if (owner != null && owner != p)
			throw new Fail(PHONE, M_PHONE_TAKEN);
		return phone;
	}

	private void sms(String phone, String text) {
		System.out.println("[SchoolServer SMS to " + phone + "] " + text);
	}

	private static Xml ok(Xml x, String msg) {
		return x.open("return").el("Code", OK).el("ErrorMsg", msg);
	}

	private static String str(Map<String, String> q, String name) {
		String v = q.get(name);
		return v == null || v.equals("null") ? "" : v.trim();
	}

	private static int num(Map<String, String> q, String name, int absent) throws Fail {
		String v = str(q, name);
		return v.isEmpty() ? absent : parseInt(v, name);
	}

	private static int parseInt(String v, String name) throws Fail {
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			throw new Fail(BAD_PARAM, M_BAD_PARAM + name);
		}
	}

	private static List<Integer> ids(String list) {
		List<Integer> ids = new ArrayList<>();
		if (list != null)
			for (String id : list.split(","))
				if (!id.isBlank())
					ids.add(Integer.parseInt(id.trim()));
		return ids;
	}

	private static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/** Gzip, then Base64: the inner document as the app's SAXService unpacks it. */
	static String pack(String xml) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			gzip.write(xml.getBytes(UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/**
	 * The query's parameters, percent-decoded as UTF-8. The app leaves some values unencoded, so
	 * raw UTF-8 bytes (which arrive as ISO-8859-1 chars) are taken as they are.
	 */
	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.putIfAbsent(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		return q;
	}

	private static String decode(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int hi = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
			int lo = i + 2 < s.length() ? Character.digit(s.charAt(i + 2), 16) : -1;
			if (c == '+')
				b.write(' ');
			else if (c == '%' && hi >= 0 && lo >= 0) {
				b.write(hi * 16 + lo);
				i += 2;
			} else if (c < 0x100)
				b.write(c);
			else
				b.writeBytes(String.valueOf(c).getBytes(UTF_8));
		}
		return b.toString(UTF_8);
	}

	/** Builds XML with no whitespace between tags; text is escaped. */
	static final class Xml {
		private final StringBuilder b = new StringBuilder();

		Xml open(String tag) {
			b.append('<').append(tag).append('>');
			return this;
		}

		Xml close(String tag) {
			b.append("</").append(tag).append('>');
			return this;
		}

		Xml el(String tag, Object value) {
			open(tag);
			for (char c : String.valueOf(value).toCharArray())
				switch (c) {
				case '&' -> b.append("&amp;");
				case '<' -> b.append("&lt;");
				case '>' -> b.append("&gt;");
				default -> {
					if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF || c == '\n' || c == '\t')
						b.append(c);
				}
				}
			return close(tag);
		}

		@Override
		public String toString() {
			return b.toString();
		}
	}

	// ---- seed ----

	private void load(Path seed) throws IOException {
		List<String[]> messageLines = new ArrayList<>();
		int n = 0;
		for (String line : Files.readAllLines(seed, UTF_8)) {
			n++;
			if (line.isBlank() || line.strip().startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++) {
				f[i] = f[i].strip().replace("\\n", "\n");
				if (f[i].equals("-"))
					f[i] = "";
			}
			try {
				switch (f[0]) {
				case "school" -> {
					schoolName = f[1];
					schoolLookup = f[2];
					schoolAddress = f[3];
				}
				case "class" -> classes.put(Integer.parseInt(f[1]), new Klass(Integer.parseInt(f[1]), f[2], f[3]));
				case "teacher" -> {
					Person p = new Person();
					p.account = f[1];
					p.password = f[2];
					p.name = f[3];
					p.sex = f[4];
					p.role = Integer.parseInt(f[5]);
					p.audit = f[6].equals("1");
					p.phone = f[7];
					p.depart = f[8];
					p.course = f[9];
					p.classes.addAll(ids(f[10]));
					p.address = f[11];
					people.add(p);
				}
				case "parent" -> {
					Person p = new Person();
					p.account = p.phone = f[1];
					p.name = f[2];
					p.sex = f[3];
					p.classes.add(Integer.parseInt(f[4]));
					p.student = f[5];
					people.add(p);
				}
				case "notice" -> {
					Notice o = notice(Kind.of(f[2]), ids(f[3]), f[5], f[6], f[7].equals("1"), f[8], f[9]);
					o.id = Integer.parseInt(f[1]);
					o.time = f[4];
				}
				case "lesson" -> lessons.add(new Lesson(Integer.parseInt(f[1]), f[2], Integer.parseInt(f[3]), f[4], f[5]));
				case "audit" -> {
					Audit a = new Audit();
					a.id = Integer.parseInt(f[1]);
					a.time = f[2];
					a.senderName = f[3];
					a.senderPhone = f[4];
					a.target = f[5];
					a.title = f[6];
					a.content = f[7];
					audits.add(a);
				}
				case "message" -> messageLines.add(f);
				case "poll" -> poll.put(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
				case "version" -> {
					latestVersion = f[1];
					updateFile = f[2];
				}
				case "weekday" -> weekday = f[1].equals("auto") ? 0 : Integer.parseInt(f[1]);
				default -> throw new IllegalArgumentException("unknown record " + f[0]);
				}
			} catch (RuntimeException e) {
				throw new IllegalArgumentException(seed + " line " + n + ": " + e.getMessage(), e);
			}
		}
		for (String[] f : messageLines) {
			Msg m = new Msg();
			m.id = Integer.parseInt(f[1]);
			m.time = f[2];
			m.from = find(f[3]);
			m.to = find(f[4]);
			if (m.from == null || m.to == null)
				throw new IllegalArgumentException(seed + ": message " + f[1] + " names an unknown person");
			m.read = f[5].equals("1");
			m.title = "";
			m.content = f[6];
			messages.add(m);
		}
		// notices from the seed pick up their sender's account once everyone is loaded
		for (Notice o : notices) {
			Person sender = find(o.senderPhone);
			o.senderAccount = sender == null ? "" : sender.account;
		}
	}
}
