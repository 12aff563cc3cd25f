package com.cisco.android.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the Android system's part in running the app's own services. Robolectric records
 * startService / bindService but runs no service; this one resolves the intent against the
 * manifest, creates the service once as the system would, hands it the start command or binds it
 * and posts onServiceConnected with the service's binder. Intents no service of this app takes are
 * left to Robolectric (other apps' services are not here). As on a device, an implicit service
 * intent is refused only for apps that target an API level above KitKat.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowServiceHost extends ShadowContextImpl {
	private static final Map<ComponentName, Service> sRunning = new HashMap<>();

	private static Object sApp;

	/** Custom shadows get no @Resetter call: forget the services of an earlier test's application. */
	private static Map<ComponentName, Service> services() {
		if (sApp != RuntimeEnvironment.getApplication()) {
			sRunning.clear();
			sApp = RuntimeEnvironment.getApplication();
		}
		return sRunning;
	}

	/** The running instance of a service of this app, or null. */
	public static Service getRunning(Class<? extends Service> cls) {
		return services().get(new ComponentName(RuntimeEnvironment.getApplication(), cls));
	}

	private static ComponentName resolve(Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent();
		}
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}

	@SuppressWarnings("unchecked")
	private static Service running(ComponentName name, Intent intent) throws ClassNotFoundException {
		Service service = services().get(name);
		if (service == null) {
			service = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()), intent).get();
			sRunning.put(name, service);
			service.onCreate();
		}
		return service;
	}

	@Override
	protected void validateServiceIntent(Intent intent) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.KITKAT) {
			super.validateServiceIntent(intent);
		}
	}

	@Implementation
	@Override
	protected ComponentName startService(Intent intent) {
		ComponentName name = resolve(intent);
		super.startService(intent);
		if (name == null) {
			return null;
		}
		try {
			running(name, intent).onStartCommand(intent, 0, 1);
		} catch (ClassNotFoundException e) {
			return null;
		}
		return name;
	}

	@Implementation
	@Override
	protected boolean stopService(Intent intent) {
		super.stopService(intent);
		Service service = services().remove(resolve(intent));
		if (service != null) {
			service.onDestroy();
		}
		return service != null;
	}

	@Implementation
	@Override
	protected boolean bindService(Intent intent, final ServiceConnection connection, int flags) {
		final ComponentName name = resolve(intent);
		if (name == null) {
			return super.bindService(intent, connection, flags);
		}
		try {
			final IBinder binder = running(name, intent).onBind(intent);
			new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(name, binder));
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/** As on a device, unbinding tells the connection nothing (Robolectric would call onServiceDisconnected). */
	@Implementation
	@Override
	protected void unbindService(ServiceConnection connection) {
	}
}
