package com.welsatro.pocketschool.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welsatro.pocketschool.teacher.bean.LoginResultBean;
import com.welsatro.pocketschool.teacher.bean.SeverIPBean;
import com.welsatro.pocketschool.teacher.bean.TimeBean;
import com.welsatro.pocketschool.teacher.bean.TimeListBean;
import com.welsatro.pocketschool.teacher.service.PocketSchoolHttpUrlUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.List;

import school.SchoolServer;

/** The school server's replies as the app's own helper fetches and parses them. */
@RunWith(RobolectricTestRunner.class)
public class ServerRepliesTest {

	private final SchoolServer server = SchoolServer.start(0, Paths.get("stubs/school/seed.txt"));

	@After
	public void stopServer() {
		server.stop();
	}

	private PocketSchoolHttpUrlUtil schoolHelper() {
		System.setProperty("pocketschool.main_url", server.mainUrl());
		PocketSchoolHttpUrlUtil helper = new PocketSchoolHttpUrlUtil();
		helper.setSeverIPParams("shiyan");
		SeverIPBean ip = helper.getSeverIP();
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
		int[] types = {1, 2, 3, 5, 7, 8};
		int[] seconds = {60, 30, 30, 120, 300, 30};
		assertEquals(6, list.size());
		for (int i = 0; i < 6; i++) {
			assertEquals(types[i], list.get(i).getPid());
			assertEquals(seconds[i], list.get(i).getTime());
		}
	}
}
