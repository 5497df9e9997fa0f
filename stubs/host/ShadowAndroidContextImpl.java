package host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the app's host here, where Robolectric's Context differs from Android's: Robolectric
 * refuses every implicit service Intent, while Android refuses them only for apps that target
 * Android 5 or later; and a receiver that an activity or a service registers is handed that
 * activity or service in onReceive, not the Context behind it, and gets nothing once it is
 * unregistered, as on Android. A receiver registered again in the same Context with an equal
 * filter is kept once, as Android 15, the host's version, does; Robolectric would deliver each
 * broadcast to it once a registration.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowAndroidContextImpl extends ShadowContextImpl {

	@RealObject
	private Context context;

	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.KITKAT) {
			super.validateServiceIntent(service);
		}
	}

	/** Each receiver's stand-ins, which hand it the Context that registered it. */
	private final Map<BroadcastReceiver, List<Delivering>> registered = new IdentityHashMap<>();

	/** Hands a broadcast on to a receiver, unless it has been unregistered meanwhile. */
	static class Delivering extends BroadcastReceiver {
		final BroadcastReceiver receiver;
		final Context outer;
		final IntentFilter filter;
		boolean forgotten;

		Delivering(BroadcastReceiver receiver, Context outer, IntentFilter filter) {
			this.receiver = receiver;
			this.outer = outer;
			this.filter = filter;
		}

		@Override
		public void onReceive(Context sender, Intent intent) {
			if (!forgotten) receiver.onReceive(outer, intent);
		}
	}

	@Override
	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		return registerReceiver(receiver, filter, null, null);
	}

	/** As above; the permission a sender must hold goes on to Robolectric, which checks it. */
	@Override
	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
		List<Delivering> registrations = registered.computeIfAbsent(receiver, r -> new ArrayList<>());
		for (Delivering each : registrations) {
			if (sameActions(each.filter, filter)) return null;
		}
		Delivering delivering = new Delivering(receiver, ReflectionHelpers.callInstanceMethod(context, "getOuterContext"), filter);
		registrations.add(delivering);
		return super.registerReceiver(delivering, filter, broadcastPermission, scheduler);
	}

	/** Whether two filters are equal in what the app's filters hold: their actions. */
	private static boolean sameActions(IntentFilter a, IntentFilter b) {
		if (a.countActions() != b.countActions()) return false;
		for (int i = 0; i < a.countActions(); i++) {
			if (!b.hasAction(a.getAction(i))) return false;
		}
		return true;
	}

	@Override
	@Implementation
	protected void unregisterReceiver(BroadcastReceiver receiver) {
		List<Delivering> delivering = registered.remove(receiver);
		if (delivering == null) {
			super.unregisterReceiver(receiver);
			return;
		}
		for (Delivering each : delivering) {
			each.forgotten = true;
			super.unregisterReceiver(each);
		}
	}
}
