package com.lanretec.silentstore;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.impl.OSEngineProcess;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.ui.ViewBase;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import storestub.StoreStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start under Robolectric, as Android would do it: the application is built by
 * Robolectric from the manifest, the engine service it asks for is created and bound, the launcher
 * activity is started, and the main looper runs while the app works.
 */
public class AppHost
{
	/**
	 * Must equal the action that the engine service's binder answers; OSIPCTest uses the same one.
	 */
	public static final String BIND_ACTION = "com.lanretec.silentstore.IPCBinder";

	/** The store server stand-in of this test class (one JVM per test class). */
	public static StoreStub stub;

	public ServiceController<OSEngineProcess> engine;
	public ActivityController<? extends Activity> activity;

	/**
	 * Starts the store server stand-in on a free port and points the app at it through its external
	 * settings file (SilentVVM/config.properties on the external storage, which overrides jad.properties),
	 * then starts the app.
	 */
	public static AppHost startWithStub(Class<? extends Activity> launcher) throws Exception
	{
		return startWithStub(launcher, "");
	}

	/** As startWithStub, with extra lines for the settings file. */
	public static AppHost startWithStub(Class<? extends Activity> launcher, String extraSettings) throws Exception
	{
		// Started on first use only and then reused; port 0 lets it pick a free port.
		if (stub == null)
			stub = StoreStub.start(0);
		String base = "http://127.0.0.1:" + stub.port();
		// The settings file is on external storage, which must read as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "SilentVVM");
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "config.properties"));
		// extraSettings starts on a line of its own after the two URLs.
		w.write("STORE_PROXY_URL=" + base + "/proxy\nMALL_PROXY_CONFIG_FILE=" + base + "/config.json\n" + extraSettings);
		w.close();
		return start(launcher);
	}

	public static AppHost start(Class<? extends Activity> launcher) throws Exception
	{
		return start(launcher, new Intent());
	}

	public static AppHost start(Class<? extends Activity> launcher, Intent intent) throws Exception
	{
		AppHost host = new AppHost();
		Application app = RuntimeEnvironment.getApplication();
		// Android binds the app with its target's drawing rules: before 26 a canvas keeps its matrix when its bitmap is set
		ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion", ReflectionHelpers.ClassParameter.from(int.class, app.getApplicationInfo().targetSdkVersion));
		// Robolectric only records the service start that the application asked for; it is checked
		// here before anything is built from it.
		Intent started = shadowOf(app).getNextStartedService();
		if (started == null || !OSEngineProcess.class.getName().equals(started.getComponent().getClassName()))
			throw new IllegalStateException("the application did not start the engine service: " + started);
		host.engine = Robolectric.buildService(OSEngineProcess.class, started);
		Intent bind = new Intent(BIND_ACTION);
		IBinder binder = host.engine.get().onBind(bind);
		// Registered before the activity is set up, so that its bindService for this action
		// connects to this binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, OSEngineProcess.class), binder);
		// Flags 0, start id 1.
		host.engine.create().startCommand(0, 1);
		// setClass replaces any component the caller's intent names; its extras stay.
		intent.setClass(app, launcher);
		host.activity = Robolectric.buildActivity(launcher, intent).setup();
		return host;
	}

	public StoreApp app()
	{
		return (StoreApp) TheApp.getAppBase();
	}

	public int currentViewId()
	{
		ViewBase v = AppBase.getApp() == null ? null : AppBase.getApp().getCurrentView();
		return v == null ? -1 : v.getId();
	}

	/** Runs the main looper until the condition holds; fails after the time limit. */
	public void runUntil(String what, Callable<Boolean> condition) throws Exception
	{
		// One limit of 60 s for every condition.
		long end = System.currentTimeMillis() + 60000;
		while (true)
		{
			// Pending work runs before each check. The 20 ms sleep lets other threads make
			// progress between rounds.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (current view " + currentViewId() + ")");
			Thread.sleep(20);
		}
	}

	public void waitForView(final int id) throws Exception
	{
		runUntil("view " + id, new Callable<Boolean>() { public Boolean call() { return currentViewId() == id; } });
	}

	/** Runs the main looper for a while (for work that leaves no mark to wait for). */
	public void idleFor(long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The item of the current view's layout with that id, or null. */
	public LayoutItem item(String id)
	{
		// Assumes the current view is drawn by a ControlLayout.
		ControlLayout control = (ControlLayout) AppBase.getApp().getCurrentView().getControl();
		return control.getContainer().findItem(id);
	}

	/** Taps the item with that id in the current view, as a finger would, and lets the app handle it. */
	public void tap(String id) throws Exception
	{
		LayoutItem item = item(id);
		if (item == null)
			throw new AssertionError("no item " + id + " in view " + currentViewId());
		tap(item.getItem());
	}

	public void tap(MainControl.Item it) throws Exception
	{
		// The centre of the item in absolute coordinates.
		tapAt(it.getAbsoluteX() + it.getWidth() / 2f, it.getAbsoluteY() + it.getHeight() / 2f);
	}

	/** Taps the row of a list at that index. */
	public void tapRow(LayoutListItem list, int index) throws Exception
	{
		MainControl.Rect r = list.getElementRect(index);
		MainControl.ItemContainer c = (MainControl.ItemContainer) list.getItem();
		// The element rect is relative to the children's origin, so that origin is added.
		tapAt(c.getChildrenAbsoluteX() + r.getCenterX(), c.getChildrenAbsoluteY() + r.getCenterY());
	}

	/** Taps the layout engine's view at that point. */
	public void tapAt(float x, float y) throws Exception
	{
		View view = layoutView(activity.get().getWindow().getDecorView());
		// Down and up share the down time t; the up comes 100 ms after it, and the looper runs 300
		// ms more so the tap is handled.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		idleFor(100);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		idleFor(300);
	}

	/** The view that the layout engine draws into. */
	static View layoutView(View v)
	{
		// Matched by name prefix, so classes whose names extend OSMainControl's also match.
		if (v.getClass().getName().startsWith("com.lanretec.framework.ui.layout.impl.OSMainControl"))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View found = layoutView(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** The native text editor the app has opened, or null. */
	static EditText edit(View v)
	{
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			EditText e = edit(((ViewGroup) v).getChildAt(i));
			if (e != null)
				return e;
		}
		return null;
	}

	public void savePng(File file) throws Exception
	{
		View root = activity.get().getWindow().getDecorView();
		// createBitmap rejects a zero size, which a view that was never laid out would give.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
