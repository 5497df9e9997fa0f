package host;

import android.app.Activity;
import android.widget.EditText;

import com.welsatro.pocketschool.teacher.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Paths;

import school.SchoolServer;

/**
 * The app's start here: the school server's stand-in on this machine, the app launched from its
 * launcher activity with Robolectric as the device, then a picture (target/screen.png) and the
 * texts of the screen in front. With -Dschool, -Daccount and -Dpassword the login screen is
 * filled in and its login button pressed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		SchoolServer server = SchoolServer.start(0, Paths.get("stubs/school/seed.txt"));
		try {
			AppHost host = new AppHost(server.mainUrl());
			Activity login = host.launch();
			if (System.getProperty("account") != null) {
				((EditText) login.findViewById(R.id.main_login_school_et)).setText(System.getProperty("school"));
				((EditText) login.findViewById(R.id.login_account_et)).setText(System.getProperty("account"));
				((EditText) login.findViewById(R.id.login_password_et)).setText(System.getProperty("password"));
				login.findViewById(R.id.login_login_btn).performClick();
				host.settle();
			}
			host.screenshot(new File("target/screen.png"));
			host.print(System.out);
		} finally {
			server.stop();
		}
	}
}
