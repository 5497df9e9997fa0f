package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The app's host here, with Robolectric as the device: it does what Android does for the app and
 * Robolectric leaves undone. It creates and starts each service the app starts (its action
 * resolved through the manifest), starts each activity the app starts and keeps the back stack
 * with its lifecycle, hands a finished activity's result to the activity that started it for
 * one, starts each tab's activity from its tab's Intent as TabHost would, and runs the main
 * looper with its clock in step with real time.
 */
public class AppHost {

	/** The time limit for waiting on the app. */
	public static final long TIMEOUT_MS = 30000;
	/** How long the app must stay quiet to count as idle. */
	static final long QUIET_MS = 1500;

	enum State { RESUMED, PAUSED, STOPPED }

	/** A started activity, with the activities of its tabs when it is a TabActivity. */
	static class Entry {
		final ActivityController<? extends Activity> controller;
		State state = State.RESUMED;
		final Map<String, Entry> tabs = new LinkedHashMap<>();
		Entry currentTab;
		/** The activity that started it for a result, and its request code (-1: no result wanted). */
		Activity caller;
		int requestCode = -1;

		Entry(ActivityController<? extends Activity> controller) {
			this.controller = controller;
		}

		Activity activity() {
			return controller.get();
		}
	}

	private final Application app;
	private final ShadowApplication shadowApp;
	/** The back stack, its top last. */
	private final List<Entry> stack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/** What the app started that none of its own activities answers: a call, the installer. */
	public final List<Intent> outside = new ArrayList<>();
	private int startId;
	private long clock = System.currentTimeMillis();

	/** Points the app at the school server's address; gives it a mounted card (target/sdcard) and sounds. */
	public AppHost(String mainUrl) {
		System.setProperty("pocketschool.main_url", mainUrl);
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		// The card keeps one path, as a phone's does: the app keeps it in a static field from its first use.
		File card = new File("target/sdcard").getAbsoluteFile();
		card.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(card.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A phone plays whatever sound it is given; Robolectric's player must be told each sound's length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** Starts the manifest's launcher activity, as the launcher does, and lets the app settle. */
	public Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		main.setClassName(app, info.activityInfo.name);
		startActivity(main);
		settle();
		return front();
	}

	/** Starts an activity of the app, as Android does when it brings one back. */
	public Activity start(Intent intent) {
		startActivity(intent);
		settle();
		return front();
	}

	/** Runs the app until it has been quiet for a while, within the time limit. */
	public void settle() {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end
				&& System.currentTimeMillis() - quietSince < QUIET_MS) {
			if (pass()) {
				quietSince = System.currentTimeMillis();
			}
			pause();
		}
	}

	/** Runs the app until the condition holds; fails past the time limit. */
	public void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			pass();
			if (condition.getAsBoolean()) {
				pass();
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause();
		}
	}

	private static void pause() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * One step of the device: runs what is due on the main looper, then carries out what the app
	 * asked for. Returns whether anything happened.
	 */
	boolean pass() {
		boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
		clock = now;
		busy |= startServices();
		busy |= startActivities();
		busy |= finishActivities();
		busy |= startTabs();
		return busy;
	}

	@SuppressWarnings("unchecked")
	private boolean startServices() {
		boolean any = false;
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null) {
			any = true;
			String name = intent.getComponent() != null ? intent.getComponent().getClassName()
					: app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService((Class<? extends Service>) load(name), intent);
				ownContext(service.get());
				services.put(name, service.create());
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
		while ((intent = shadowApp.getNextStoppedService()) != null) {
			any = true;
			String name = intent.getComponent() != null ? intent.getComponent().getClassName()
					: app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			ServiceController<? extends Service> service = services.remove(name);
			if (service != null) service.destroy();
		}
		for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext();) {
			ServiceController<? extends Service> service = it.next();
			if (shadowOf(service.get()).isStoppedBySelf()) {
				any = true;
				it.remove();
				service.destroy();
			}
		}
		return any;
	}

	/**
	 * Gives an activity or a service a Context of its own whose outer Context is the component, as
	 * Android does; Robolectric lends a service the application's, and leaves the application as
	 * the outer Context.
	 */
	private void ownContext(ContextWrapper component) {
		Context base = component.getBaseContext();
		if (base == app.getBaseContext()) {
			try {
				base = app.createPackageContext(app.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				throw new IllegalStateException(e);
			}
			ReflectionHelpers.setField(ContextWrapper.class, component, "mBase", base);
		}
		ReflectionHelpers.callInstanceMethod(base, "setOuterContext", ClassParameter.from(Context.class, component));
	}

	private boolean startActivities() {
		boolean any = false;
		Intent intent;
		while ((intent = shadowApp.getNextStartedActivity()) != null) {
			any = true;
			Activity caller = front();
			Object started = ReflectionHelpers.callInstanceMethod(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
					"getTargetAndRequestCodeForIntent", ClassParameter.from(Intent.class, intent));
			Entry entry = startActivity(intent);
			if (entry != null) {
				entry.caller = caller;
				entry.requestCode = ReflectionHelpers.getField(started, "requestCode");
			}
		}
		return any;
	}

	@SuppressWarnings("unchecked")
	private Entry startActivity(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info != null) component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		if (component == null || !ownActivity(component)) {
			outside.add(intent);
			return null;
		}
		Entry top = top();
		if (top != null) toState(top, State.PAUSED);
		Entry entry = new Entry(Robolectric.buildActivity((Class<? extends Activity>) load(component.getClassName()), intent));
		ownContext(entry.activity());
		stack.add(entry);
		entry.controller.create();
		if (entry.activity().isFinishing()) {
			stack.remove(entry);
			entry.controller.destroy();
			if (top != null) toState(top, State.RESUMED);
			return null;
		}
		entry.controller.start().postCreate(null).resume().visible();
		if (top != null) toState(top, State.STOPPED);
		return entry;
	}

	private boolean ownActivity(ComponentName component) {
		try {
			app.getPackageManager().getActivityInfo(component, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private boolean finishActivities() {
		boolean any = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry entry = stack.get(i);
			if (!entry.activity().isFinishing()) continue;
			any = true;
			boolean wasTop = i == stack.size() - 1;
			toState(entry, State.PAUSED);
			stack.remove(i);
			if (entry.requestCode >= 0 && entry.caller != null && !entry.caller.isFinishing()) {
				shadowOf(entry.caller).callOnActivityResult(entry.requestCode, shadowOf(entry.activity()).getResultCode(),
						shadowOf(entry.activity()).getResultIntent());
			}
			if (wasTop && top() != null) toState(top(), State.RESUMED);
			destroy(entry);
		}
		return any;
	}

	/** Starts the current tab's activity of each tab activity, as its TabHost would. */
	private boolean startTabs() {
		boolean any = false;
		for (Entry entry : stack) {
			if (!(entry.activity() instanceof TabActivity) || entry.activity().isFinishing()) continue;
			TabHost tabHost = ((TabActivity) entry.activity()).getTabHost();
			ShadowTabHost shadowTabHost = Shadow.extract(tabHost);
			if (tabHost.getCurrentTabTag() == null) continue; // no tabs (yet)
			TabHost.TabSpec spec = shadowTabHost.getCurrentTabSpec();
			if (spec == null) continue;
			Entry tab = entry.tabs.get(spec.getTag());
			if (tab == entry.currentTab && tab != null) continue;
			any = true;
			if (entry.currentTab != null) toState(entry.currentTab, State.PAUSED);
			if (tab == null) {
				Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
				tab = new Entry(Robolectric.buildActivity((Class<? extends Activity>) load(intent.getComponent().getClassName()), intent));
				ownContext(tab.activity());
				entry.tabs.put(spec.getTag(), tab);
				tab.controller.setup().visible();
			}
			entry.currentTab = tab;
			toState(tab, entry.state);
		}
		return any;
	}

	/** Moves an activity, and the current activity of its tabs, through its lifecycle. */
	private void toState(Entry entry, State state) {
		if (entry.state == state) return;
		if (state == State.RESUMED) {
			if (entry.state == State.STOPPED) entry.controller.restart(); // onRestart, then onStart
			entry.controller.resume();
		} else {
			if (entry.state == State.RESUMED) entry.controller.pause();
			if (state == State.STOPPED) entry.controller.stop();
		}
		entry.state = state;
		if (entry.currentTab != null) toState(entry.currentTab, state);
	}

	private void destroy(Entry entry) {
		for (Entry tab : entry.tabs.values()) {
			toState(tab, State.STOPPED);
			tab.controller.destroy();
		}
		toState(entry, State.STOPPED);
		entry.controller.destroy();
	}

	private static Class<?> load(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private Entry top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** The activity in front: the top of the back stack, or the current activity of its tabs. */
	public Activity front() {
		Entry top = top();
		if (top == null) return null;
		return top.currentTab != null ? top.currentTab.activity() : top.activity();
	}

	/** A live activity of the class, in the back stack or in a tab; null when there is none. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T find(Class<T> type) {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry entry = stack.get(i);
			if (type.isInstance(entry.activity())) return (T) entry.activity();
			for (Entry tab : entry.tabs.values()) {
				if (type.isInstance(tab.activity())) return (T) tab.activity();
			}
		}
		return null;
	}

	/** A running service of the class; null when there is none. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> service = services.get(type.getName());
		return service == null ? null : (T) service.get();
	}

	/** Selects a tab of the tab activity in front, as a touch on it does. */
	public void selectTab(int index) {
		((TabActivity) top().activity()).getTabHost().setCurrentTab(index);
		pass();
	}

	/**
	 * Presses the back key on the activity in front; a tab's activity that leaves it unused hands
	 * it on to its tab activity, as the window does.
	 */
	public void back() {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		Activity front = front();
		if (!front.dispatchKeyEvent(down) && front != top().activity()) {
			front = top().activity();
			front.dispatchKeyEvent(down);
		}
		front.dispatchKeyEvent(up);
		pass();
	}

	/**
	 * Turns the screen: the activity on top is destroyed and made again from its Intent with its
	 * saved state, as Android does on a configuration change the activity does not handle.
	 */
	public Activity turn() {
		Entry old = top();
		Bundle state = new Bundle();
		toState(old, State.PAUSED);
		old.controller.saveInstanceState(state);
		toState(old, State.STOPPED);
		old.controller.destroy();
		Entry entry = new Entry(Robolectric.buildActivity(old.activity().getClass(), old.activity().getIntent()));
		ownContext(entry.activity());
		entry.caller = old.caller;
		entry.requestCode = old.requestCode;
		stack.set(stack.size() - 1, entry);
		entry.controller.create(state).start().restoreInstanceState(state).postCreate(state).resume().visible();
		pass();
		return front();
	}

	/** Saves a picture of the screen in front. */
	public void screenshot(File file) throws IOException {
		View root = front().getWindow().getDecorView();
		if (root.getWidth() == 0) {
			android.util.DisplayMetrics metrics = app.getResources().getDisplayMetrics();
			root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The texts the screen in front shows, with a dialog or toast over it. */
	public List<String> texts() {
		List<String> texts = new ArrayList<>();
		collect(front().getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	/** Prints the screen in front: its activity, its texts and the latest toast. */
	public void print(PrintStream out) {
		out.println("screen: " + front().getClass().getSimpleName());
		for (String text : texts()) {
			out.println("  " + text);
		}
		if (ShadowToast.getLatestToast() != null) {
			out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
