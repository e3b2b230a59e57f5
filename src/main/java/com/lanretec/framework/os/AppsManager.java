package com.lanretec.framework.os;

/**
 * Installed applications: query, install and uninstall.
 */
public abstract class AppsManager {

	public interface AppsManagerListener {
		void callback();
	}

	/**
	 * id is the package name and fileName the installed package file, which may be null.
	 */
	public static class AppDescriptor {
		public String id;
		public String fileName;
		public String version;
		public int versionCode;
	}

	public abstract boolean checkInstalled(String packageName);

	/**
	 * The listener is called when the installer returns.
	 */
	public abstract void install(String path, AppsManagerListener listener);

	/**
	 * The listener is called when the system uninstaller returns, as with install.
	 */
	public abstract void uninstall(String packageName, AppsManagerListener listener);

	public abstract AppDescriptor[] getInstalledApps();

	/**
	 * Returns null when the package is not installed.
	 */
	public abstract AppDescriptor getAppDetails(String packageName);

	public abstract boolean unknownSourceAllowed();

	public abstract void openNativeAppSettings();
}
