/*
 * Implements the AppsManager operations on Android. Package queries go to the PackageManager of
 * the process-wide OSContext, while install, uninstall and the settings screen are launched as
 * system activities. Each install or uninstall listener waits in a field until OSUIProcess calls
 * onInstall or onUninstall, which hand it over once and clear it.
 */
package com.lanretec.framework.os.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.lanretec.framework.os.AppsManager;
import com.lanretec.framework.ui.impl.OSUIApplication;
import com.lanretec.framework.ui.impl.OSUIProcess;

import java.io.File;
import java.util.List;

/**
 * Installs and uninstalls through the system installer activity. With an activity on screen the
 * installer is started for a result, and OSUIProcess calls onInstall/onUninstall when it returns;
 * without one it is started in a new task.
 */
public class OSAppsManager extends AppsManager {

	private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

	/**
	 * Only one pending listener per kind is held; a second install before the first returns
	 * replaces the first listener, so only the latest one is called back.
	 */
	private AppsManagerListener installListener;
	private AppsManagerListener uninstallListener;

	public OSAppsManager() {
	}

	@Override
	public boolean checkInstalled(String packageName) {
		return getAppDetails(packageName) != null;
	}

	/**
	 * The path is a local apk file or a URL.
	 */
	@Override
	public void install(String path, AppsManagerListener listener) {
		Uri uri = path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, APK_MIME_TYPE);
		installListener = listener;
		startActivity(intent, OSUIProcess.INSTALL_COMPLETE);
	}

	@Override
	public void uninstall(String packageName, AppsManagerListener listener) {
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
		uninstallListener = listener;
		startActivity(intent, OSUIProcess.UNINSTALL_COMPLETE);
	}

	@Override
	public AppDescriptor[] getInstalledApps() {
		List<PackageInfo> packages = OSContext.getContext().getPackageManager().getInstalledPackages(0);
		AppDescriptor[] apps = new AppDescriptor[packages.size()];
		for (int i = 0; i < apps.length; i++)
			apps[i] = toDescriptor(packages.get(i));
		return apps;
	}

	@Override
	public AppDescriptor getAppDetails(String packageName) {
		try {
			return toDescriptor(OSContext.getContext().getPackageManager().getPackageInfo(packageName, 0));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	@Override
	public boolean unknownSourceAllowed() {
		// The setting defaults to 0 when absent, so a missing value reads as not allowed.
		return Settings.Secure.getInt(OSContext.getContext().getContentResolver(),
				Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
	}

	/**
	 * Opens the security settings, which hold the unknown sources switch.
	 */
	@Override
	public void openNativeAppSettings() {
		// A request code of -1 asks for no result, so opening the settings never leads to
		// onInstall or onUninstall.
		startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS), -1);
	}

	public void onInstall() {
		// The listener is taken and cleared before it is called, so a callback that starts a new
		// install keeps its new listener, and a repeated result call does nothing.
		AppsManagerListener listener = installListener;
		installListener = null;
		if (listener != null)
			listener.callback();
	}

	public void onUninstall() {
		AppsManagerListener listener = uninstallListener;
		uninstallListener = null;
		if (listener != null)
			listener.callback();
	}

	private static AppDescriptor toDescriptor(PackageInfo info) {
		AppDescriptor descr = new AppDescriptor();
		descr.id = info.packageName;
		// applicationInfo may be null, and then the descriptor has no file name.
		descr.fileName = info.applicationInfo != null ? info.applicationInfo.sourceDir : null;
		descr.version = info.versionName;
		descr.versionCode = info.versionCode;
		return descr;
	}

	private static void startActivity(Intent intent, int requestCode) {
		Activity activity = OSUIApplication.getCurrentActivity();
		if (activity != null) {
			activity.startActivityForResult(intent, requestCode);
		} else {
			Context context = OSContext.getContext();
			// Starting an activity from the application context rather than an activity requires a
			// new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
