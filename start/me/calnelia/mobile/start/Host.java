package me.calnelia.mobile.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import me.calnelia.mobile.SelectContacts;
import me.calnelia.mobile.service.NoteService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowServiceManager;

import contacts.ContactsStandIn;
import server.AppServer;

/**
 * Robolectric's part as the app's host: starts the launcher activity named by the manifest, then
 * keeps a task stack the way the system would. Activities the app starts are created and resumed,
 * finished ones are destroyed and their results handed to the caller, services the app starts are
 * created and started, and the clock moves on while background work ends.
 */
public class Host {
	private static class Entry {
		ActivityController<? extends Activity> controller;
		Entry caller;
		Intent request;
	}

	/** The app's server replacement, started once and named to the app before any of it loads. */
	public static final AppServer SERVER = startServer();

	private static AppServer startServer() {
		try {
			AppServer server = new AppServer(Integer.getInteger("calnelia.port", 0));
			System.setProperty("calnelia.server", server.url());
			return server;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private final List<Entry> mStack = new ArrayList<Entry>();
	private final List<Service> mServices = new ArrayList<Service>();
	private static final List<Service> sServices = new ArrayList<Service>();

	/** Intents the app started for other apps (home, the installer), oldest first. */
	public final List<Intent> outside = new ArrayList<Intent>();

	/** The device's contacts provider stand-in, registered for its authority. */
	public final ContactsStandIn contacts = Robolectric.setupContentProvider(ContactsStandIn.class,
			"com.android.contacts");

	public Host() {
		giveThePhoneAnSmsService();
		freshProcess();
	}

	/**
	 * Robolectric keeps the app's classes loaded from one test to the next, while a new host stands
	 * for a new process: the last one's polling thread ends, and the state that the app keeps for a
	 * process's life (the service's start flag, the contacts read once) starts empty.
	 */
	private static void freshProcess() {
		try {
			for (Service service : sServices) {
				Object task = field(NoteService.class, "task").get(service);
				Handler handler = (Handler) field(task.getClass(), "mHandler").get(task);
				if (handler != null)
					handler.getLooper().quit();
			}
			sServices.clear();
			Thread polling = (Thread) field(NoteService.class, "mThread").get(null);
			if (polling != null)
				polling.join(10_000);
			field(NoteService.class, "started").set(null, false);
			field(NoteService.class, "mThread").set(null, null);
			Class<?> wrapper = SelectContacts.Wrapper.class;
			((Map<?, ?>) field(wrapper, "mBitmapRefs").get(null)).clear();
			((Map<?, ?>) field(wrapper, "mContactInfoList").get(null)).clear();
			((List<?>) field(wrapper, "mEmptyAvatarList").get(null)).clear();
			field(wrapper, "mPreReadingThread").set(null, null);
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Robolectric's phone has no SMS service, so SmsManager.divideMessage fails there. A plain one
	 * that names subscription 1 as the SMS one lets it run; sending stays Robolectric's own.
	 */
	private static void giveThePhoneAnSmsService() {
		try {
			Class<?> sms = Class.forName("com.android.internal.telephony.ISms");
			Binder binder = new Binder();
			Object service = Proxy.newProxyInstance(sms.getClassLoader(), new Class<?>[] { sms },
					(proxy, method, args) -> method.getName().equals("asBinder") ? binder
							: method.getReturnType() == int.class ? 1
							: method.getReturnType() == boolean.class ? false : null);
			binder.attachInterface((IInterface) service, sms.getName());
			ShadowServiceManager.addBinderService("isms", sms.asSubclass(IInterface.class), (IInterface) service);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(null, intent);
		settle();
		return top();
	}

	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
	}

	public List<Service> services() {
		return mServices;
	}

	/** Runs the app until nothing changes: no screen is started or finished, no task pending. */
	public Activity settle() {
		for (int quiet = 0; quiet < 5; ) {
			quiet = step() ? 0 : quiet + 1;
		}
		return top();
	}

	/** Runs the app until the condition holds, or fails after ten seconds. */
	public void waitFor(BooleanSupplier condition) {
		long end = System.nanoTime() + 10_000_000_000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end)
				throw new AssertionError("the app did not get there in time");
			step();
		}
	}

	/** Lets the app's clock run on, as waiting would. */
	public void advance(long millis) {
		for (long t = 0; t < millis; t += 100)
			step();
	}

	private boolean step() {
		boolean changed = false;
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Application app = RuntimeEnvironment.getApplication();
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			startService(service);
			changed = true;
		}
		for (int i = mStack.size() - 1; i >= 0; i--) {
			Entry entry = mStack.get(i);
			IntentForResult next = shadowOf(entry.controller.get()).getNextStartedActivityForResult();
			if (next != null) {
				// an intent for another app is recorded once, from the application's list below
				if (isApp(next.intent))
					start(entry, next.intent);
				changed = true;
				break;
			}
		}
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
			if (!isApp(started))
				outside.add(started);
			changed = true;
		}
		for (int i = mStack.size() - 1; i >= 0; i--) {
			Entry entry = mStack.get(i);
			if (entry.controller.get().isFinishing()) {
				finish(entry);
				changed = true;
			}
		}
		return changed;
	}

	private boolean isApp(Intent intent) {
		ComponentName component = intent.getComponent();
		return component != null
				&& component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
	}

	private void start(Entry caller, Intent intent) {
		Activity previous = top();
		if (previous != null && !previous.isFinishing())
			mStack.get(mStack.size() - 1).controller.pause().stop();
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			Entry entry = new Entry();
			entry.caller = caller;
			entry.request = intent;
			mStack.add(entry);
			entry.controller = Robolectric.buildActivity(cls, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void finish(Entry entry) {
		boolean wasTop = top() == entry.controller.get();
		mStack.remove(entry);
		Activity activity = entry.controller.get();
		if (wasTop)
			entry.controller.pause();
		entry.controller.stop().destroy();
		if (entry.caller != null && mStack.contains(entry.caller)) {
			shadowOf(entry.caller.controller.get()).receiveResult(entry.request,
					shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		}
		if (wasTop && !mStack.isEmpty() && !top().isFinishing())
			mStack.get(mStack.size() - 1).controller.restart().resume();
	}

	private void startService(Intent intent) {
		try {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Service.class);
			for (Service running : mServices) {
				if (running.getClass() == cls) {
					running.onStartCommand(intent, 0, 2);
					return;
				}
			}
			Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
			mServices.add(service);
			sServices.add(service);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Delivers an incoming SMS as the phone would: an SMS_RECEIVED broadcast with its PDU. */
	public void deliverSms(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre address
		pdu.write(0x04); // SMS-DELIVER
		pdu.write(from.length());
		pdu.write(0x81);
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
		pdu.write(0x00); // protocol id
		pdu.write(0x08); // UCS-2 text
		pdu.writeBytes(new byte[] { 0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00 });
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(text.length);
		pdu.writeBytes(text);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		intent.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		settle();
	}

	/** The visible texts of the top screen, one a line. */
	public String screen() {
		StringBuilder out = new StringBuilder(top() == null ? "(no screen)" : top().getClass().getSimpleName());
		if (top() != null)
			texts(top().getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append("\n  ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
