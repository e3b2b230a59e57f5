/*
 * Static Android helpers that launch platform activities for messaging, calls, browsing, wallpaper
 * and ringtones, read device and telephony identifiers, host one embedded WebView inside the main
 * absolute layout, and call code by reflection. Much of the state lives in static fields shared
 * across calls: lazily filled caches (debug flag, message types, config properties, resource ids),
 * the current WebView and its last geometry, a CPU wake lock, and the listeners of pending
 * activity-result flows. browseForFile, startVideoRecord and pickNotificationTone each store a
 * listener and start an activity for a result. The matching browseComplete, videoRecordComplete or
 * notificationToneComplete method then reports that result and clears the listener. UI work is
 * handed to the main thread through runSerially, and many failures are logged and turned into a
 * null, false or default result instead of being thrown.
 */
package com.lanretec.framework.os.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretec.framework.os.FileManager;
import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.ui.impl.FactoryUIManager;
import com.lanretec.framework.ui.impl.OSImages;
import com.lanretec.framework.ui.impl.OSUIApplication;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.ui.layout.impl.OSMainControl;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.HexEncoder;
import com.lanretec.resource.ResourceBundle;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.crypto.Cipher;

/**
 * Every member is static, so the fields below are shared by all callers in the process. None of
 * the reads or writes are synchronized, so callers must not race on the listeners, caches or
 * browser fields.
 */
public class UtilsOS {

	/**
	 * Tag passed with the log writes of this class and of its nested wrapper.
	 */
	static final String LOG_TAG = "FW_UTILS";

	/**
	 * Codes compared with the result of PackageManager.getApplicationEnabledSetting in
	 * isAppEnabled, where DEFAULT and ENABLED both count as enabled.
	 */
	static final int COMPONENT_ENABLED_STATE_DEFAULT = 0;

	static final int COMPONENT_ENABLED_STATE_ENABLED = 1;

	static final int COMPONENT_ENABLED_STATE_DISABLED = 2;

	static final int COMPONENT_ENABLED_STATE_DISABLED_USER = 3;

	/**
	 * Action of the broadcast sent by returnRingtoneUri; the chosen uri travels in the extra
	 * "uri".
	 */
	public static final String BROADCAST = "com.lanretec.framework.set_ringtone";
	/** Held by this app alone (signature), so only the app itself can send or receive the picked ringtone. */
	public static final String BROADCAST_PERMISSION = "com.lanretec.framework.permission.SET_RINGTONE";
	/**
	 * Created on the first getConfigParameter call and loaded from the bundled asset. Once it is
	 * non-null, loading is never tried again, even if the load failed.
	 */
	private static Properties m_applicationProperties;
	/**
	 * Set only when the properties file on external storage exists; getConfigParameter consults it
	 * before the bundled properties.
	 */
	private static Properties m_externalProperties;

	/**
	 * API level numbers compared with SDK_VERSION; getVideoThumbnail uses the Froyo value to
	 * decide whether reflection is attempted.
	 */
	public static final int SDK_VERSION_ECLAIR = 5;
	public static final int SDK_VERSION_FROYO = 8;
	public static final int SDK_VERSION_GINGERBREAD_MR1 = 10;

	/**
	 * Parsed once when the class loads. Unlike getSDKVersionNumber there is no fallback here, so a
	 * non-numeric SDK string would fail class initialization.
	 */
	private static final int SDK_VERSION = Integer.parseInt(Build.VERSION.SDK);

	/**
	 * Bit set of message types computed once by supportedMessageTypes; zero means it has not been
	 * computed yet.
	 */
	private static int supportedTypes = 0;

	/**
	 * Starts true, so isLastUserActivityTouch reports touch until updateLastUserActivityTime is
	 * first called.
	 */
	private static boolean isLastUserActivityTouch = true;

	/**
	 * Intent action that supportedMessageTypes probes for, and that invokeNativeSend starts for
	 * message type 8.
	 */
	static final String ACTION_VOICESMS = "com.lanretec.voicesms.VOICE_SMS";
	/**
	 * Non-null exactly while acquireCpuWakeLock holds the lock, which makes repeated acquire or
	 * release calls no-ops.
	 */
	private static PowerManager.WakeLock sCpuWakeLock;
	/**
	 * Three states: null until a context exists, then the cached debuggable flag of the
	 * application.
	 */
	private static Boolean isDebug = null;
	public static final int UO_PHONE_DEST_VOICE = 0;
	public static final int UO_PHONE_DEST_VIDEO = 1;

	/**
	 * Wall-clock millis of the last updateLastUserActivityTime call; 0 before the first call.
	 */
	private static long lastUserActivityTime;
	/**
	 * The current embedded browser, or null. The four geometry fields below keep the last position
	 * that was applied, so setEmbeddedBrowserPosition can skip unchanged layouts; they also
	 * survive closeEmbeddedBrowser, so the next invokeEmbeddedBrowser reuses them.
	 */
	private static WebView webView;
	private static int webX;
	private static int webY;
	private static int webWidth;
	private static int webHeight;
	private static EmbeddedBrowserListener embeddedBrowserListener;
	/**
	 * Pending file-browse callback: set by browseForFile, then consumed and nulled by
	 * browseComplete.
	 */
	static BrowseForFileListener browseListener;
	/**
	 * Pending video-capture callback: set by startVideoRecord, then consumed and nulled by
	 * videoRecordComplete.
	 */
	static VideoRecorderListener recordListener;

	/**
	 * Name-to-id maps for the application's R classes, each built by reflection on the first
	 * lookup of its resource type.
	 */
	private static Hashtable<String, Integer> drawableCache = null;
	private static Hashtable<String, Integer> layoutCache = null;
	private static Hashtable<String, Integer> idCache = null;

	/**
	 * Parses the legacy SDK string on every call and returns 0 instead of throwing when it is not
	 * a number.
	 */
	static int getSDKVersionNumber() {
		int version_sdk = 0;
		try {
			version_sdk = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException nfe) {
		}
		return version_sdk;
	}

	/**
	 * Receives the WebViewClient callbacks of the embedded browser. Returning true from
	 * onEmbeddedBrowserUrl tells the WebView not to load that url itself.
	 */
	public interface EmbeddedBrowserListener {
		void onEmbeddedBrowserLoadStarted(String url);
		void onEmbeddedBrowserLoadFinished(String url);
		boolean onEmbeddedBrowserUrl(String url);
		void onEmbeddedBrowserError(String failingUrl);
	}

	/**
	 * Column names used in the queries that invokeNativeBrowser runs against the drm content
	 * provider.
	 */
	public interface Columns extends BaseColumns {
		public static final String MIME_TYPE = "mime_type";

		public static final String SIZE = "_size";

		public static final String TITLE = "title";
		public static final String DATA = "_data";
	}

	/**
	 * Provider table that invokeNativeBrowser searches for .dm and .dcf files; matching rows are
	 * addressed by appending their _ID to this uri.
	 */
	public interface Audio extends Columns {
		public static final Uri CONTENT_URI = Uri
				.parse("content://drm/audio");
	}

	/**
	 * Image table of the same provider, sharing the column names of Columns.
	 */
	public interface Images extends Columns {
		public static final Uri CONTENT_URI = Uri
				.parse("content://drm/images");
	}

	public static final String DRM_AUTHORITY = "drm";

	/**
	 * Reads FLAG_DEBUGGABLE from the application info once and caches it. While no context exists
	 * it returns false without caching, so a later call retries.
	 */
	public static boolean isDebug() {
		boolean result = false;
		if (isDebug == null) {
			Context ctx = OSContext.getContext();
			if (ctx != null) {
				final int flags = ctx.getApplicationContext()
						.getApplicationInfo().flags;
				isDebug = new Boolean((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
				result = isDebug.booleanValue();
			}
		} else {
			result = isDebug.booleanValue();
		}
		return result;
	}

	/**
	 * True only when getManufacturer returns 7, which happens when the model string contains
	 * "sdk".
	 */
	public static boolean isAnEmulator() {
		return getManufacturer() == 7;
	}

	/**
	 * Returns 7 when Build.MODEL contains "sdk" (for example "sdk_phone") and 8 otherwise,
	 * including when the model is null.
	 */
	public static int getManufacturer() {
		final String platform = getPlatform();
		return ((platform != null) && (platform.indexOf("sdk") != -1)) ? 7
				: 8;
	}

	/**
	 * Returns null when the model is null, "sdk" when it contains "sdk", and "android" for every
	 * other model.
	 */
	public static String getManufacturerName() {
		String platform = getPlatform();
		if (platform != null) {
			platform = (platform.indexOf("sdk") != -1) ? "sdk" : "android";
		}
		return platform;
	}

	public static String getPackageFileExtention() {
		return ".apk";
	}

	/**
	 * Returns the message types that can be sent as a bit set, using the same values as the switch
	 * in invokeNativeSend. The base value 5 is bits 1 and 4; bit 8 is added once if some activity
	 * resolves the voice SMS action.
	 */
	public static int supportedMessageTypes(final int requirements) {
		if (supportedTypes == 0) {
			// SMS and e-mail are always available
			supportedTypes = 5;

			// The probe runs only on the first call, so a handler installed later is not noticed
			// until the process restarts.
			Intent intentVoice = new Intent(ACTION_VOICESMS);
			PackageManager pm = OSContext.getContext().getPackageManager();
			List<ResolveInfo> lstVoice = pm.queryIntentActivities(intentVoice,
					PackageManager.MATCH_DEFAULT_ONLY);
			if (lstVoice.size() > 0)
				supportedTypes |= 8;
		}
		// If the requirements contain bit 8 or bit 4, the voice bit is removed. Example: with
		// voice available, supportedTypes is 13; requirements 4 gives 13 & ~8 = 5, while
		// requirements 1 gives 13.
		return ((requirements & 8) == 0 && (requirements & 4) == 0) ? supportedTypes
				: (supportedTypes & ~8);
	}

	/**
	 * Sends a message of the given type through platform activities. An attachment is first copied
	 * to external storage, and the method returns without sending if that copy fails. Types 2, 4
	 * (with an attachment) and 8 start their activities themselves and clear sendIntent. Type 1,
	 * type 4 without an attachment and a failed type 2 fall through to a chooser at the end. Any
	 * other type does nothing.
	 */
	public static void invokeNativeSend(int messageType, final String address,
			final String subject, final String text,
			final InputStream attachment, String mimeType) {
		// Gives the extension used in the temporary file name, so the receiving app can infer the
		// content type from the name.
		String ext = CommonUtils.mimeTypeToExtension(mimeType);
		boolean canSend = true;
		String attachPath = null;

		// canSend stays false until the attachment is fully written, so any exception or missing
		// storage ends the method before an intent is built.
		if (attachment != null) {
			canSend = false;
			try {
				String storage_state = Environment.getExternalStorageState();
				if (storage_state.contains("mounted")) {
					File f = new File(Environment.getExternalStorageDirectory(),
							"attachment" + ext);
					// The file name is fixed, so each send replaces the previous attachment file;
					// deleteOnExit asks for it to be removed when the VM exits.
					if (f.exists())
						f.delete();

					f.createNewFile();
					f.deleteOnExit();
					FileOutputStream out = new FileOutputStream(f);
					byte[] buf = new byte[1024];
					int len;
					while ((len = attachment.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
					out.close();
					attachPath = f.getAbsolutePath();
					canSend = true;
				} else {
					// Without mounted storage the user sees a toast, and canSend stays false.
					Toast.makeText(OSContext.getContext(),
							ResourceBundle.getString("TXT_ERR_NO_SDCARD"),
							Toast.LENGTH_LONG).show();
				}
			} catch (FileNotFoundException e) {
				FactoryLogger.getLogger().write(e);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(e);
			}
		}
		if (!canSend)
			return;
		
		// Non-null after the switch means "show the generic chooser"; branches that launch on
		// their own set it to null.
		Intent sendIntent = null;
		switch (messageType)
		{
		// Type 1: an SMS compose intent whose uri carries the address and the text; the body is
		// also passed as "sms_body" for apps that read the extra instead.
		case 1: {
			sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms",
					address, text));
			sendIntent.putExtra("sms_body", text);
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			break;
		}
		// Type 2: targets the platform messaging compose activity directly. The subject is set
		// under both the standard and the plain "subject" key, and the attachment is added as a
		// file uri only when a path was written.
		case 2: {
			sendIntent = new Intent(Intent.ACTION_SEND, null);
			sendIntent.setComponent(new ComponentName("com.android.mms",
					"com.android.mms.ui.ComposeMessageActivity"));
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			sendIntent.putExtra("sms_body", text);
			if (address != null)
				sendIntent.putExtra("address", address);
			if (subject != null) {
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				sendIntent.putExtra("subject", subject);
			}
			if (attachPath != null) {
				sendIntent.setType(mimeType);
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				sendIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.parse("file://" + attachPath));
			}
			// On success sendIntent is cleared, so no chooser follows. On failure the component is
			// removed, so the chooser below can offer any app that accepts ACTION_SEND.
			try {
				OSContext.getContext().startActivity(sendIntent);
				sendIntent = null;
			} catch (Exception e) {
				FactoryLogger.getLogger().write(e);
				// fall back to the chooser below
				sendIntent.setComponent(null);
			}

			break;
		}
		// Type 8: started from the current activity with no chooser and no exception handling, so
		// a missing handler propagates to the caller.
		case 8: {
			sendIntent = new Intent(ACTION_VOICESMS);
			sendIntent.putExtra("sms_body", text);
			sendIntent.putExtra("address", address);

			OSUIApplication.getCurrentActivity().startActivity(sendIntent);
			sendIntent = null;
			break;
		}
		// Type 4: e-mail. Without an attachment a mailto uri is built and left for the final
		// chooser. With one, an ACTION_SEND intent is built and offered only to apps that handle
		// mailto.
		case 4: {
			if (attachment == null) {
				StringBuffer sb = new StringBuffer("mailto:");
				if (address != null)
					sb.append(address);
				sb.append("?");
				if (subject != null)
					sb.append("subject=" + URLEncoder.encode(subject) + "&");
				if (text != null)
					sb.append("body=" + URLEncoder.encode(text));

				sendIntent = new Intent(Intent.ACTION_SENDTO,
						Uri.parse(sb.toString()));
				break;
			} else {
				// ACTION_SEND is used here because a mailto uri cannot carry an attachment stream.
				sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				if (address != null && !address.equalsIgnoreCase("")) {
					String[] addresses = new String[] { address };
					sendIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
				}
				if (subject != null)
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				if (text != null)
					sendIntent.putExtra(Intent.EXTRA_TEXT, text);

				if (attachPath != null) {
					sendIntent.setType(mimeType);
					sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					sendIntent.putExtra(Intent.EXTRA_STREAM,
							Uri.parse("file://" + attachPath));
				} else {
					sendIntent.setType("text/plain");
				}
			}
			// Lists the apps that handle mailto, so the ACTION_SEND intent goes only to mail
			// clients rather than to every app that accepts a share.
			Intent pickIntent = new Intent(Intent.ACTION_SENDTO,
					Uri.fromParts("mailto", "", null));
			final PackageManager pm = OSContext.getContext()
					.getPackageManager();
			final List<ResolveInfo> list = pm.queryIntentActivities(pickIntent,
					PackageManager.MATCH_DEFAULT_ONLY);

			// With no mail app a query dialog is shown; with exactly one, that app is targeted
			// directly and no dialog appears.
			if (list.size() == 0) {
				FactoryUIManager
						.getUIManager()
						.createQueryDialog(
								ResourceBundle.getString("TXT_INVOKE_ERROR"),
								ResourceBundle
										.getString("TXT_NO_EMAIL_ACCOUNT"),
								ResourceBundle.getString("TXT_CMDOK"), null)
						.show(null);
			} else if (list.size() == 1) {
				ResolveInfo info = list.get(0);
				sendIntent.setComponent(new ComponentName(
						info.activityInfo.packageName, info.activityInfo.name));
				try {
					OSContext.getContext().startActivity(sendIntent);
				} catch (Exception ex)
				{
					FactoryLogger.getLogger().write(ex);
				}
			} else {
				// A final copy is needed so the anonymous click listener can capture the intent.
				final Intent intent = sendIntent;
				AlertDialog.Builder builder = new AlertDialog.Builder(
						OSUIApplication.getCurrentActivity());
				builder.setTitle(ResourceBundle.getString("TXT_SENDBY"));
				// Each row shows the app label with its icon to the left, spaced by 5dp. Example:
				// density 2.0 gives (int)(5 × 2.0 + 0.5) = 10 px.
				ArrayAdapter<ResolveInfo> adapter = new ArrayAdapter<ResolveInfo>(
						OSUIApplication.getCurrentActivity(),
						android.R.layout.select_dialog_item, android.R.id.text1, list) {
					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						final View v = super.getView(position, convertView,
								parent);
						final TextView tv = (TextView) v
								.findViewById(android.R.id.text1);
						tv.setText(list.get(position).loadLabel(pm).toString());
						tv.setCompoundDrawablesWithIntrinsicBounds(list.get(
								position).loadIcon(pm), null, null, null);
						final float scale = OSUIApplication
								.getCurrentActivity().getResources()
								.getDisplayMetrics().density;
						int dp5 = (int) (5 * scale + 0.5f);
						tv.setCompoundDrawablePadding(dp5);
						return v;
					}
				};
				// A tap fixes the component to the chosen app and starts it; failures are only
				// logged.
				builder.setAdapter(adapter,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ResolveInfo info = list.get(which);
								intent.setComponent(new ComponentName(
										info.activityInfo.packageName,
										info.activityInfo.name));
								try {
									OSContext.getContext().startActivity(
											intent);
								} catch (Exception ex) {
									FactoryLogger.getLogger().write(ex);
								}
							}
						});
				AlertDialog dlg = builder.create();
				dlg.show();
				dlg.getListView().setAdapter(adapter);
			}
			sendIntent = null;
			break;
		}
		}
		// Shows the system chooser for the remaining intent, with a fixed flag value replacing any
		// flags it already had.
		if (sendIntent != null) {
			try {
				sendIntent = Intent.createChooser(sendIntent,
						ResourceBundle.getString("TXT_SENDBY"));
				sendIntent.setFlags(0x11800000);
				OSContext.getContext().startActivity(sendIntent);
			} catch (Exception ex) {
				FactoryLogger.getLogger().write(ex);
			}
		}
	}

	/**
	 * Places a call directly when a number is given; a null or empty number opens the dialer with
	 * nothing filled in. Start failures are logged, not thrown.
	 */
	public static void callNumber(String phoneNumber, int phoneDest) {
		Intent intent;
		if (phoneNumber != null && !phoneNumber.equals(""))
			intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ phoneNumber));
		else
			intent = new Intent(Intent.ACTION_DIAL);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			OSContext.getContext().startActivity(intent);
		} catch (Exception ex) {
			FactoryLogger.getLogger().write(ex);
		}
	}

	/**
	 * Opens the live wallpaper chooser as a new task; it does nothing while no context exists.
	 */
	public static void setWallPaper() {
		Context context = OSContext.getContext();
		if (context != null) {
			Intent intent = new Intent();
			intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Opens a url in whatever app handles it and returns true once startActivity did not throw. A
	 * url with no ':' is treated as a local path and given the file scheme. The extension picks
	 * the data type: audio types for .mp3, .wav and .amr, and a drm provider lookup for .dm and
	 * .dcf.
	 */
	public static boolean invokeNativeBrowser(String url) {
		boolean result = false;
		if (url != null) {
			try {
				if (url.indexOf(':') == -1) {
					url = "file://" + url;
				}
				Uri uri = Uri.parse(url);
				Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
				String ext = null;
				int idx = url.lastIndexOf('.');
				if (idx >= 0)
					ext = url.substring(idx);
				if (ext != null
						&& (ext.equalsIgnoreCase(".mp3")
								|| ext.equalsIgnoreCase(".wav") || ext
									.equalsIgnoreCase(".amr")))
					myIntent.setDataAndType(uri, "audio/*");
				else if (ext != null
						&& (ext.equalsIgnoreCase(".dm") || ext
								.equalsIgnoreCase(".dcf"))) {
					// Default type used when the provider has no matching row; .dcf files get an
					// audio type instead.
					String mimeType = "application/vnd.oma.drm.message";
					if (ext.equalsIgnoreCase(".dcf"))
						mimeType = "audio/mp3";
					// The title is the file name without its extension. Example:
					// "/sdcard/song.dcf" gives "song", and "/sdcard/.hidden" keeps its name
					// because the dot is at index 0.
					String title = uri.getLastPathSegment();
					if (title != null) {
						int lastDot = title.lastIndexOf('.');
						if (lastDot > 0)
							title = title.substring(0, lastDot);
					}
					ContentResolver cr = OSContext.getContext()
							.getContentResolver();
					Cursor cursor = null;
					boolean isDrmStore = false;
					try {
						// First search: a title containing the name. The first row wins and
						// replaces both the uri and the mime type with the provider's own.
						cursor = cr.query(Audio.CONTENT_URI, new String[] {
								Audio._ID, Audio.MIME_TYPE },
								Audio.TITLE + " LIKE ?",
								new String[] { "%" + title + "%" },
								null);

						if (cursor != null) {
							if (cursor.moveToFirst()) {
								uri = Uri.withAppendedPath(Audio.CONTENT_URI,
										cursor.getString(0));
								mimeType = cursor.getString(1);
								isDrmStore = true;
							}
						}
					} finally {
						if (cursor != null) {
							cursor.close();
							cursor = null;
						}
					}
					// Second search, only if the title search found nothing: a stored file path
					// containing the name. If this also fails, the original uri is opened with the
					// default type.
					if (!isDrmStore) {
						try {
							cursor = cr.query(Audio.CONTENT_URI, new String[] {
									Audio._ID, Audio.MIME_TYPE },
									Audio.DATA + " LIKE ?",
									new String[] { "%" + title + "%" },
									null);

							if (cursor != null) {
								if (cursor.moveToFirst()) {
									uri = Uri.withAppendedPath(
											Audio.CONTENT_URI,
											cursor.getString(0));
									mimeType = cursor.getString(1);
								}
							}
						} finally {
							if (cursor != null)
								cursor.close();
						}
					}
					myIntent.setDataAndType(uri, mimeType);
				} else
					myIntent.setData(uri);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				OSContext.getContext().startActivity(myIntent);
				result = true;
			} catch (Exception ex) {
				FactoryLogger.getLogger().write(ex);
			}
		}
		return result;
	}

	/**
	 * Replaces any open embedded browser with a new WebView added to the main absolute layout.
	 * Cookies are cleared and JavaScript is enabled, the stored geometry is applied, and page
	 * events are forwarded to the listener before the url loads. The listener is called without
	 * null checks, so it must not be null.
	 */
	public static void invokeEmbeddedBrowser(String url,
			final EmbeddedBrowserListener listener) {
		closeEmbeddedBrowser();
		Activity activity = OSUIApplication.getCurrentActivity();
		// getInstance throws until an instance has been created, so the first call lands in the
		// catch and creates it.
		try {
			CookieSyncManager.getInstance();
		} catch (Exception e) {
			CookieSyncManager.createInstance(OSContext.getContext());
		}
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		cookieManager.setAcceptCookie(true);

		// The WebView is created with the current activity and added before its position is set,
		// because setEmbeddedBrowserPosition only updates a view whose parent is the main layout.
		webView = new WebView(activity);
		webView.setVisibility(View.VISIBLE);
		webView.getSettings().setJavaScriptEnabled(true);
		AbsoluteLayout mainView = (AbsoluteLayout)(((OSMainControl)(MainControl.getInstance())).getMainView());
		mainView.addView(webView);
		int x = webX;
		int y = webY;
		int width = webWidth;
		int height = webHeight;
		// reset so that setEmbeddedBrowserPosition applies the stored position
		webHeight =
		webWidth =
		webY =
		webX = 0;
		// With the stored fields zeroed, any non-zero saved geometry counts as a change and is
		// posted. An all-zero geometry is skipped, so the view keeps the layout parameters it got
		// from addView.
		UtilsOS.setEmbeddedBrowserPosition(x, y, width, height);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				listener.onEmbeddedBrowserLoadStarted(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				listener.onEmbeddedBrowserLoadFinished(url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// An unhandled url is only logged; returning false lets the WebView load it
				// itself.
				boolean handled = listener.onEmbeddedBrowserUrl(url);
				if (!handled) {
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
							"Fetching " + url);
				}
				return handled;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				listener.onEmbeddedBrowserError(failingUrl);
			}
		});

		webView.requestFocus(View.FOCUS_DOWN);
		// Gives the WebView focus on touch down and up, so its text fields can receive keyboard
		// input. Returning false leaves the event to the WebView's own handling.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "Fetching " + url);
		webView.loadUrl(url);
	}

	/**
	 * Removes the view and forgets it, but keeps the last geometry for the next
	 * invokeEmbeddedBrowser.
	 */
	public static void closeEmbeddedBrowser() {
		if (webView != null) {
			AbsoluteLayout mainView = (AbsoluteLayout)(((OSMainControl)(MainControl.getInstance())).getMainView());
			mainView.removeView(webView);
			webView = null;
			embeddedBrowserListener = null;
		}
	}

	/**
	 * Does nothing without a WebView or when all four values are unchanged. Otherwise it stores
	 * them and posts a layout update to the main thread.
	 */
	public static void setEmbeddedBrowserPosition(int x, int y, int width,
			int height) {
		if (webView != null) {
			if (webX != x || webY != y || webWidth != width
					|| webHeight != height) {
				webX = x;
				webY = y;
				webWidth = width;
				webHeight = height;
				// The runnable reads the static fields when it runs, not when it is posted, so
				// several quick calls all apply the latest geometry.
				runSerially(new Runnable() {
					@Override
					public void run() {
						if (webView != null) {
							AbsoluteLayout mainView = (AbsoluteLayout)(((OSMainControl)(MainControl.getInstance())).getMainView());
							AbsoluteLayout.LayoutParams absParams = new AbsoluteLayout.LayoutParams(
									webWidth, webHeight, webX, webY);
							// The view may have been closed or replaced by the time the runnable
							// runs; the checks keep it from touching a view that is no longer in
							// the layout.
							if (webView.getParent() == mainView) {
								mainView.updateViewLayout(webView, absParams);
								mainView.forceLayout();
								mainView.invalidate();
							}
						}
					}
				});
			}
		
		}
	}

	/**
	 * Acquires a partial wake lock, which keeps the CPU running, only when none is held. The lock
	 * is not counted per caller, so one releaseCpuWakeLock frees it for everyone.
	 */
	public static void acquireCpuWakeLock() {
		if (sCpuWakeLock == null) {
			PowerManager pm = (PowerManager) OSContext.getContext()
					.getSystemService(Context.POWER_SERVICE);
			sCpuWakeLock = pm.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK
							| PowerManager.ON_AFTER_RELEASE,
					OSLogger.LOGTAG);
			sCpuWakeLock.acquire();
		}
	}

	public static void releaseCpuWakeLock() {
		if (sCpuWakeLock != null) {
			sCpuWakeLock.release();
			sCpuWakeLock = null;
		}
	}

	/**
	 * The platform may report Hebrew as the legacy code "iw"; mapping it to "he" lets isRTL use
	 * one code.
	 */
	public static String getCurrentLocaleLanguage() {
		String lang = Locale.getDefault().getLanguage();
		if (lang != null && lang.equalsIgnoreCase("iw"))
			lang = "he";
		return lang;
	}

	public static String getCurrentLocaleCountry() {
		return Locale.getDefault().getCountry();
	}

	public static String getCurrentLocaleVariant() {
		return Locale.getDefault().getVariant();
	}

	/**
	 * Returns null instead of throwing when the telephony call fails.
	 */
	public static String getVoiceMailNumber() {
		TelephonyManager manager = (TelephonyManager) OSContext.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String soperator;
		try {
			soperator = manager.getVoiceMailNumber();
		} catch (Exception ex) {
			soperator = null;
		}
		return soperator;
	}

	/**
	 * A FAKE_PHONE_NUMBER config entry wins over the SIM; otherwise the line number is read, and
	 * null is returned when that read fails.
	 */
	public static String getPhoneNumber() {
		String phoneNumber = getConfigParameter("FAKE_PHONE_NUMBER");
		if (phoneNumber == null) {
			TelephonyManager telephonyManager = (TelephonyManager) OSContext
					.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			try {
				phoneNumber = telephonyManager.getLine1Number();
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG, e);
				phoneNumber = null;
			}
		}
		return phoneNumber;
	}

	/**
	 * Returns a decimal device identifier. A device id whose first or second character is above
	 * '9' is taken to be hexadecimal and converted through getDecimalMEID. With no device id, the
	 * secure ANDROID_ID setting is used instead. Any exception, including an id shorter than two
	 * characters, gives null.
	 */
	public static String getIMEI() {
		String imei = null;
		TelephonyManager manager = (TelephonyManager) OSContext.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			String devId = manager.getDeviceId();
			imei = devId;
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG, "getIMEI devId=" + devId);
			if (devId != null) {
				char c1 = devId.charAt(0);
				char c2 = devId.charAt(1);
				// an MEID is hexadecimal and must be converted to decimal
				if (c1 > '9' || c2 > '9') {
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "must be MEID");
					imei = getDecimalMEID(devId);
				} else {
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "not an MEID, probably IMEI");
				}
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
						"deviceId =" + devId + " in dec "
								+ imei);
			}
			else
			{
				imei = Settings.Secure.getString(OSContext.getContext()
						.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		} catch (Exception e) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
			imei = null;
		}
		return imei;
	}

	/**
	 * A FAKE_IMSI config entry wins. Otherwise the subscriber id is read; for non-CDMA networks an
	 * id shorter than 15 characters (null counts as empty) is extended with the reversed SIM
	 * serial and cut to 15. Example: empty id, serial "89012345678901234567" → "765432109876543".
	 * For CDMA the id is returned as read, possibly null; any exception gives null.
	 */
	public static String getIMSI() {
		String imsi = getConfigParameter("FAKE_IMSI");
		if (imsi == null) {
			TelephonyManager manager = (TelephonyManager) OSContext
					.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			try {
				imsi = manager.getSubscriberId();
				if (!OSTelephonyObserver.isCDMAFamily()) {
					if (imsi == null)
						imsi = "";
					if (imsi.length() < 15) {
						FactoryLogger
								.getLogger()
								.write(Logger.LOG_LEVEL_INFO, LOG_TAG,
										"received short imsi: " + imsi);
						StringBuffer SerialNumber = new StringBuffer(
								manager.getSimSerialNumber());
						imsi = imsi + SerialNumber.reverse();
						imsi = imsi.substring(0, 15);
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG,
								"fake imsi it is: " + imsi);
					}
				}
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG, e);
				imsi = null;
			}
		}
		return imsi;
	}

	public static String getPlatform() {
		return Build.MODEL;
	}

	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	public static String getPlatformIndex() {
		return "AN";
	}

	/**
	 * Logs the API level on every call before returning it.
	 */
	public static int getPlatformVersion() {
		int apiLevel = Build.VERSION.SDK_INT;
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG, "API level " + apiLevel);
		return apiLevel;
	}

	/**
	 * Only Hebrew (including the legacy "iw") and Arabic count as right-to-left.
	 */
	public static boolean isRTL() {
		String locale = getCurrentLocaleLanguage();
		return (locale.equalsIgnoreCase("he") || locale.equalsIgnoreCase("ar"));
	}

	public static boolean isTouch() {
		return true;
	}

	public static boolean isLastUserActivityTouch() {
		return isLastUserActivityTouch;
	}

	public static long getLastUserActivityTime() {
		return lastUserActivityTime;
	}

	/**
	 * Records the current time and whether the activity came from touch; read back through the two
	 * getters above.
	 */
	public static void updateLastUserActivityTime(boolean isTouch) {
		lastUserActivityTime = System.currentTimeMillis();
		isLastUserActivityTouch = isTouch;
	}

	/**
	 * Sizes the array from available() and fills it with a single read. If available() throws, the
	 * result is null.
	 */
	public static byte[] getResourceByteArray(int resourceId) {
		InputStream is = OSContext.getContext().getResources()
				.openRawResource(resourceId);
		byte[] data = null;
		try {
			data = new byte[is.available()];
			is.read(data);
			is.close();
		} catch (IOException e) {
		}
		return data;
	}

	/**
	 * Asset paths are relative, so a leading '/' is stripped first. A missing asset gives null
	 * instead of an exception.
	 */
	public static InputStream getResourceFileStream(String fileName) {
		InputStream stream = null;
		if (fileName.startsWith("/"))
			fileName = fileName.substring(1);
		Context c = OSContext.getContext();
		try {
			stream = c.getAssets().open(fileName);
		} catch (IOException e) {
		}
		return stream;
	}

	/**
	 * Returns a configuration value, preferring the external properties file over the bundled
	 * asset. Both sources are loaded on the first call only, so later edits to the external file
	 * are not seen until the process restarts.
	 */
	public static String getConfigParameter(String key) {
		String value = null;
		if (m_applicationProperties == null) {
			m_applicationProperties = new Properties();
			try {
				// The external file is read only when storage is mounted and a config.properties
				// file exists inside the named folder.
				if (Environment.getExternalStorageState().contains("mounted")) {
					File sdcard = Environment.getExternalStorageDirectory();
					File propFolder = new File(sdcard, "SilentVVM");
					if (propFolder.exists()) {
						File prop = new File(propFolder, "config.properties");
						if (prop.exists()) {
							InputStream is = new FileInputStream(prop);
							if (is != null) {
								m_externalProperties = new Properties();
								m_externalProperties.load(is);
							}
						}
					}
				}
				// Read after the external file; an IOException while loading the external file
				// jumps to the catch and skips this load as well.
				InputStream is = getResourceFileStream("jad.properties");
				if (is != null)
					m_applicationProperties.load(is);
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
			}
		}
		// external properties override the bundled ones
		if (m_externalProperties != null)
			value = m_externalProperties.getProperty(key);

		// An absent key gives null.
		if (value == null)
			value = m_applicationProperties.getProperty(key);
		return value;
	}

	/**
	 * Runs the runnable on the main thread after the messages already queued there, so runnables
	 * from successive calls run in the order they were posted. Inside the posted task
	 * runOnUiThread runs it at once, because that task is already on the UI thread. With no
	 * current activity, or if that call throws, the runnable is run directly on the main thread.
	 */
	public static void runSerially(final Runnable runnable) {
		 Handler handler = new Handler(Looper.getMainLooper());
		 handler.post(new Runnable() {
			 @Override
			 public void run() {
			     final Activity activity = OSUIApplication.getCurrentActivity();
			     if (activity != null) {
			    	 try
			    	 {
				         activity.runOnUiThread(runnable);
			    	 }
			    	 catch(Exception e)
			    	 {
			    		 FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG, "runSerially exception");
			    		 FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG, e);			    		 
			    		 runnable.run();
			    	 }
			     }
			     else
			     {
		    		 FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG, "runSerially: no activity");
			    	 runnable.run();
			     }
			 }
		 });
	}

	/**
	 * Starts a framework activity when OSUIApplication knows a component for the name, passing
	 * params under "com.lanretec.arguments". Otherwise the name is treated as a package whose
	 * launcher activity is started; an unknown package does nothing. A null context does nothing.
	 */
	public static void runApplication(String applicationName,
			String[] params, boolean fullScreen) {
		Context context = OSContext.getContext();
		if (context != null) {
			final ComponentName comp = OSUIApplication
					.getActivityUIComponent(applicationName);
			if (comp != null) {
				Intent appIntent = new Intent();
				appIntent.setComponent(comp);
				appIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
				if (params != null)
					appIntent.putExtra("com.lanretec.arguments", params);
				context.startActivity(appIntent);
			} else {
				try {
					Intent i = new Intent(Intent.ACTION_MAIN);
					PackageManager manager = context.getPackageManager();
					// The ACTION_MAIN intent built above is replaced by the launch intent of the
					// package, which is null when the package has no launcher activity.
					i = manager.getLaunchIntentForPackage(applicationName);
					if (i != null) {
						i.addCategory(Intent.CATEGORY_LAUNCHER);
						context.startActivity(i);
					}
				} catch (Exception e) {
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG, e);
				}
			}
		}
	}

	/**
	 * Prepends the pad character until the string reaches the length; longer strings are left
	 * unchanged. Example: "42", '0', 5 gives "00042".
	 */
	private static String padLeft(String s, char pad, int desiredLen) {
		String ret = s;
		while (ret.length() < desiredLen) {
			ret = pad + ret;
		}
		return ret;
	}

	/**
	 * Decodes hex into bytes and combines them big-endian, then prints the value as an unsigned
	 * 32-bit decimal padded on the left. Example: "0000002A" gives 42, padded to "0000000042".
	 */
	private static String hexToUIntDec(String hex, char pad, int desiredLen) {
		byte[] arr = new HexEncoder().decode(hex.getBytes());
		long retL = 0;
		for (int i = 0; i < arr.length; i++) {
			int b = (arr[i] & 0xFF);
			// The shift is done in int, so a first byte of 0x80 or more makes a negative int that
			// widens with sign bits. Example: "80000000" gives 0xFFFFFFFF80000000, which the mask
			// below turns into 2147483648.
			retL = retL | (long) (b << (arr.length - 1 - i) * 8);
		}
		String ret = String.valueOf(0xFFFFFFFFL & retL);
		ret = padLeft(ret, pad, desiredLen);
		return ret;
	}

	// converts the hex manufacturer code and serial number to their decimal form
	private static String getDecimalMEID(String ESNHex) {
		// The input must have at least 14 characters. The first 8 hex digits become 10 decimal
		// digits and the next 6 become 8, giving an 18-digit result.
		String manf = ESNHex.substring(0, 8);
		String reg = ESNHex.substring(8, 14);
		manf = hexToUIntDec(manf, '0', 10);
		reg = hexToUIntDec(reg, '0', 8);
		String res = manf + reg;
		return res;
	}

	/**
	 * Right-aligns the text views of a tree unless the device matches one of the brand, model and
	 * API-level combinations listed. The check is repeated at each nested level through the
	 * recursion, with the same outcome each time.
	 */
	public static void setRightAlignment(ViewGroup group) {
		if (!Build.BRAND.equalsIgnoreCase("MOTO")
				&& !(Build.BRAND.equalsIgnoreCase("Samsung") && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
				&& !Build.MODEL.equalsIgnoreCase("GT-S5570I")
				&& !(Build.BRAND.toUpperCase().startsWith("HTC") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
				)
			internalSetRightAlignment(group);
	}

	/**
	 * Nested view groups are handled recursively; other views that are not text views are left
	 * alone.
	 */
	private static void internalSetRightAlignment(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View view = group.getChildAt(i);
			if (view instanceof ViewGroup)
				setRightAlignment((ViewGroup) view);
			else if (view instanceof TextView) {
				TextView textView = (TextView) view;
				// Only text views whose gravity contains all the LEFT bits are changed. Those bits
				// are swapped for RIGHT, and the vertical gravity bits are kept.
				if ((textView.getGravity() & Gravity.LEFT) == Gravity.LEFT)
					textView.setGravity((textView.getGravity() & ~Gravity.LEFT)
							| Gravity.RIGHT);
			}
		}
	}

	public static String getDefaultAudioMime() {
		return "audio/amr";
	}

	/**
	 * Builds an RSA public key from the modulus and exponent bytes and encrypts with PKCS#1
	 * padding through the provider named "BC", which must be installed. The bytes are read as
	 * signed two's complement, so a value whose first byte is 0x80 or more needs a leading zero
	 * byte. With PKCS#1 v1.5 the message can be at most the modulus length minus 11 bytes.
	 */
	public static byte[] encryptRSA(byte[] n, byte[] e, byte[] message)
			throws Exception {
		Cipher cip = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
		KeyFactory gen = KeyFactory.getInstance("RSA");
		PublicKey key = gen.generatePublic(new RSAPublicKeySpec(new BigInteger(
				n), new BigInteger(e)));
		cip.init(Cipher.ENCRYPT_MODE, key);
		return cip.doFinal(message, 0, message.length);
	}

	/**
	 * Mirror of encryptRSA using the private exponent; the same sign and provider rules apply to
	 * the key bytes.
	 */
	public static byte[] decryptRSA(byte[] n, byte[] d, byte[] message)
			throws Exception {
		Cipher cip = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
		KeyFactory gen = KeyFactory.getInstance("RSA");
		PrivateKey key = gen.generatePrivate(new RSAPrivateKeySpec(
				new BigInteger(n), new BigInteger(d)));
		cip.init(Cipher.DECRYPT_MODE, key);
		return cip.doFinal(message);
	}

	public static String getOSVersion() {
		return "Android " + Build.VERSION.RELEASE;
	}

	/**
	 * A file uri already holds the path. Other uris are looked up in the media store's DATA column
	 * through the current activity. Any failure falls back to the uri's own path.
	 */
	private static String getRealPathFromURI(Uri contentUri) {
		try {
			if (!contentUri.toString().startsWith("file://")) {
				Activity activity = OSUIApplication.getCurrentActivity();
				String[] proj = { MediaStore.Video.Media.DATA };
				Cursor cursor = activity.managedQuery(contentUri, proj, null,
						null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
				cursor.moveToFirst();
				return cursor.getString(column_index);
			}
		} catch (Exception e) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, e);
		}
		return contentUri.getPath();
	}

	/**
	 * Reads the media store's MIME_TYPE column for the uri; null when the query fails or the
	 * column is missing.
	 */
	private static String getMimeFromURI(Uri contentUri) {
		String mimeType;
		try {
			Activity activity = OSUIApplication.getCurrentActivity();
			String[] proj = { MediaStore.Video.Media.MIME_TYPE };
			Cursor cursor = activity.managedQuery(contentUri, proj, null, null,
					null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
			cursor.moveToFirst();
			mimeType = cursor.getString(column_index);
		} catch (Exception e) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, e);
			mimeType = null;
		}
		return mimeType;
	}

	/**
	 * Delivers the result of the browse flow, clearing browseListener whatever happens. On success
	 * the picked file reaches the listener's stream, and browseOnSuccess gets the media store type
	 * and a video thumbnail of the file. Cancellation, missing data, a null stream or any
	 * exception leads to browseOnFail instead.
	 */
	public static void browseComplete(Intent data, int resultCode) {
		if (browseListener != null) {
			if (data != null && resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				if (uri != null) {
					String path = getRealPathFromURI(uri);
					StorageOutputStream os = browseListener.getOutputStream();
					if (os != null) {
						try {
							// For the framework's own file-system stream, the stream is closed
							// without writing and its backing file in the app's files directory is
							// replaced by a byte-for-byte copy of the picked file. Any other
							// stream has the file's contents written through it.
							if (os instanceof OSFSStreamStorage.FSOutputStream) {
								FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
										"browser, our stream");
								os.close();
								String storageName = ((OSFSStreamStorage.FSOutputStream) os)
										.getFileName();
								String storagePath = OSContext.getContext()
										.getFilesDir().getAbsolutePath();
								File fOld = new File(path);
								File fNew = new File(storagePath, storageName);
								copyFile(fOld, fNew);
								FactoryLogger.getLogger().write(
										3,
										LOG_TAG,
										"copy, old " + path + " new "
												+ storagePath + "/"
												+ storageName);
							} else {
								FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
										"browser, fallback");
								FileInputStream fis = new FileInputStream(
										new File(path));
								os.write(fis);
								fis.close();
								os.close();
							}
							browseListener.browseOnSuccess(getMimeFromURI(uri),
									UtilsOS.getVideoThumbnail(path));
							browseListener = null;
							// Returning here clears the listener and skips the browseOnFail call
							// below.
							return;
						} catch (Exception e) {
							FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, e);
						}
					}
				}
			}
			browseListener.browseOnFail();
		}
		browseListener = null;
	}

	/**
	 * Remembers the listener and opens a chooser for content of the given type with request code
	 * 3000. Without a current activity nothing starts and the listener is not stored. A second
	 * call before completion replaces the first listener.
	 */
	public static void browseForFile(String mimePattern, String title,
			BrowseForFileListener listener) {
		Activity activity = OSUIApplication.getCurrentActivity();
		if (activity != null) {
			browseListener = listener;
			Intent intent = new Intent();
			intent.setType(mimePattern);
			intent.setAction(Intent.ACTION_GET_CONTENT);
			activity.startActivityForResult(
					Intent.createChooser(intent, title), 3000);
		}
	}

	/**
	 * Delivers the result of the video capture flow in the same way as browseComplete. When the
	 * result carries no uri, the video with the highest _ID in external storage is used, with the
	 * default type "video/3gpp". With a uri, the type comes from the media store and may be null.
	 */
	public static void videoRecordComplete(Intent data, int resultCode) {
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
				"video recorder completed " + data + " result " + resultCode);
		if (recordListener != null) {
			if (data != null && resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
						"video recorder uri " + uri);
				String path = null;
				String mimeType = "video/3gpp";
				if (uri != null) {
					path = getRealPathFromURI(uri);
					mimeType = getMimeFromURI(uri);
				} else {
					// no uri returned: take the most recently added video
					try {
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
								"patching...");
						Activity activity = OSUIApplication
								.getCurrentActivity();
						String[] proj = { MediaStore.Video.Media._ID,
								MediaStore.Video.Media.DATA };
						Cursor videocursor = activity.managedQuery(
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								proj, null, null, null);
						int count = videocursor.getCount();
						int video_column_index = videocursor
								.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
						int id_column_index = videocursor
								.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
						videocursor.moveToFirst();
						long id = -1;
						int idPos = -1;
						// Scans every row for the largest _ID. Example: ids 3, 9 and 5 leave id 9
						// at position 1, and that row's path is then read.
						for (int i = 0; i < count; i++) {
							long tmp = videocursor.getLong(id_column_index);
							if (tmp > id) {
								id = tmp;
								idPos = videocursor.getPosition();
							}
							videocursor.moveToNext();
						}
						// An empty media store leaves idPos at -1 and path null, which ends in
						// videoRecordOnFail.
						if (idPos >= 0) {
							videocursor.moveToPosition(idPos);
							path = videocursor.getString(video_column_index);
							FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
									"found " + path + " id " + id);
						}
					} catch (Exception e) {
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, e);
					}
				}
				if (path != null) {
					StorageOutputStream os = recordListener.getOutputStream();
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
							"video recorder stream " + os);

					if (os != null) {
						try {
							if (os instanceof OSFSStreamStorage.FSOutputStream) {
								FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
										"video recorder, our stream");
								os.close();
								String storageName = ((OSFSStreamStorage.FSOutputStream) os)
										.getFileName();
								String storagePath = OSContext.getContext()
										.getFilesDir().getAbsolutePath();
								File fOld = new File(path);
								File fNew = new File(storagePath, storageName);
								copyFile(fOld, fNew);
								FactoryLogger.getLogger().write(
										3,
										LOG_TAG,
										"copy, old " + path + " new "
												+ storagePath + "/"
												+ storageName);
							} else {
								FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
										"video recorder, fallback");
								FileInputStream fis = new FileInputStream(
										new File(path));
								os.write(fis);
								fis.close();
								os.close();
							}
							recordListener.videoRecordOnSuccess(mimeType,
									getVideoThumbnail(path));
							recordListener = null;
							return;
						} catch (Exception e) {
							FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, e);
						}
					}
				}
			}
			recordListener.videoRecordOnFail();
		}
		recordListener = null;
	}

	/**
	 * Remembers the listener and starts the camera's video capture with request code 4000; without
	 * a current activity nothing happens.
	 */
	public static void startVideoRecord(VideoRecorderListener listener) {
		Activity activity = OSUIApplication.getCurrentActivity();
		if (activity != null) {
			recordListener = listener;
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			activity.startActivityForResult(intent, 4000);
		}
	}

	/**
	 * Callback for startVideoRecord. getOutputStream supplies the destination, and each completion
	 * while a listener is set calls exactly one of the two result methods.
	 */
	public interface VideoRecorderListener {
		void videoRecordOnFail();

		void videoRecordOnSuccess(String mimeType, byte[] thumbnail);

		StorageOutputStream getOutputStream();
	}

	/**
	 * Callback for browseForFile, with the same contract as VideoRecorderListener.
	 */
	public interface BrowseForFileListener {
		void browseOnFail();

		void browseOnSuccess(String mimeType, byte[] thumbnail);

		StorageOutputStream getOutputStream();
	}

	/**
	 * Returns a PNG of the video's micro thumbnail, or null below API 8, when no frame is
	 * available, or on any failure. The quality argument 0 does not matter because PNG compression
	 * is lossless.
	 */
	private static byte[] getVideoThumbnail(String path) {
		byte[] ret = null;
		if (SDK_VERSION >= SDK_VERSION_FROYO) {
			try {
				// ThumbnailUtils is looked up by reflection as it is missing before Froyo
				Class<?> thumbnailClass = Class
						.forName("android.media.ThumbnailUtils");
				final Method createMethod = thumbnailClass.getMethod(
						"createVideoThumbnail", String.class, Integer.TYPE);
				Object result = createMethod.invoke(null, path,
						MediaStore.Video.Thumbnails.MICRO_KIND);
				if (result != null) {
					Bitmap bmThumbnail = (Bitmap) result;
					final ByteArrayOutputStream bos = new ByteArrayOutputStream();
					bmThumbnail.compress(Bitmap.CompressFormat.PNG, 0, bos);
					ret = bos.toByteArray();
					FactoryLogger.getLogger().write(
							3,
							LOG_TAG,
							"thumbnail size "
									+ (ret == null ? "null" : ret.length));
				} else {
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG,
							"no thumbnail received");
				}
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, e);
			}
		}
		return ret;
	}

	/**
	 * Maps a drawable resource name to its id, or -1 for a null or unknown name. If the R class
	 * cannot be read, the cache stays empty and every lookup returns -1.
	 */
	public static int getAndroidDrawableId(String name) {
		if (drawableCache == null) {
			drawableCache = new Hashtable<String, Integer>();
			buildAndroidIdCashe("drawable", drawableCache);
		}
		if (name != null) {
			Integer id = (Integer) drawableCache.get(name);
			if (id != null) {
				return id.intValue();
			}
		}
		return -1;
	}

	/**
	 * Same lookup as getAndroidDrawableId, over layout resources.
	 */
	public static int getAndroidLayoutId(String name) {
		if (layoutCache == null) {
			layoutCache = new Hashtable<String, Integer>();
			buildAndroidIdCashe("layout", layoutCache);
		}
		if (name != null) {
			Integer id = (Integer) layoutCache.get(name);
			if (id != null) {
				return id.intValue();
			}
		}
		return -1;
	}

	/**
	 * Same lookup as getAndroidDrawableId, over view id resources.
	 */
	public static int getAndroidId(String name) {
		if (idCache == null) {
			idCache = new Hashtable<String, Integer>();
			buildAndroidIdCashe("id", idCache);
		}

		if (name != null) {
			Integer id = (Integer) idCache.get(name);
			if (id != null) {
				return id.intValue();
			}
		}
		return -1;
	}

	/**
	 * Loads the nested R class of the app's package for the resource type and copies each public
	 * static int field into the map. Any exception ends the loop silently, which can leave the map
	 * partly filled.
	 */
	private static void buildAndroidIdCashe(String resType,
			Hashtable<String, Integer> chache) {
		try {
			Context ctx = OSContext.getContext();
			String resClass = ctx.getPackageName() + ".R$" + resType;
			Class<?> rClass = Class.forName(resClass);
			Field[] fields = rClass.getFields();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				chache.put(field.getName(), new Integer(field.getInt(null)));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the raw resource whose id OSImages gives for the name; an invalid id makes
	 * openRawResource throw.
	 */
	public static InputStream getImageAsStream(String name) {
		int id = OSImages.getIcon(name);
		InputStream is = OSContext.getContext().getResources()
				.openRawResource(id);
		return is;
	}

	/**
	 * Copies the source file over the destination in one channel transfer starting at position 0.
	 * Opening the destination with FileOutputStream truncates it, so a longer old file leaves no
	 * stale tail. Both channels are closed in finally, even when the copy throws.
	 */
	public static void copyFile(File sourceFile, File destFile)
			throws IOException {
		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			long copied = destination.transferFrom(source, 0, source.size());
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, UtilsOS.LOG_TAG,
					"copied " + copied);
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	// maps boxed argument types to their primitive types for method lookup
	private static Class[] buildParamSpec(Object[] params) {
		// Null params give a null spec, which getMethod treats as an empty parameter list. Boxed
		// arguments map to primitive types, so {5, "x"} gives {int, String}. A method declared
		// with an Integer parameter then cannot be found, and a null element throws.
		Class[] paramSpec = null;
		if (params != null) {
			paramSpec = new Class[params.length];
			for (int i = 0; i < params.length; i++) {
				paramSpec[i] = params[i].getClass();
				if (paramSpec[i] == Integer.class) {
					paramSpec[i] = Integer.TYPE;
				} else if (paramSpec[i] == Short.class) {
					paramSpec[i] = Short.TYPE;
				} else if (paramSpec[i] == Long.class) {
					paramSpec[i] = Long.TYPE;
				} else if (paramSpec[i] == Byte.class) {
					paramSpec[i] = Byte.TYPE;
				} else if (paramSpec[i] == Float.class) {
					paramSpec[i] = Float.TYPE;
				} else if (paramSpec[i] == Double.class) {
					paramSpec[i] = Double.TYPE;
				} else if (paramSpec[i] == Character.class) {
					paramSpec[i] = Character.TYPE;
				} else if (paramSpec[i] == Boolean.class) {
					paramSpec[i] = Boolean.TYPE;
				}
			}
		}
		return paramSpec;
	}

	/**
	 * Calls a public method, including inherited ones, whose parameter types exactly equal
	 * paramSpec. Returns false on any failure, including an exception thrown by the called method.
	 */
	public static boolean invokeMethod(Object target, String methodName,
			Object[] params, Class[] paramSpec) {
		boolean result;
		try {
			Method method = target.getClass().getMethod(methodName, paramSpec);
			method.invoke(target, params);
			result = true;
		} catch (Exception e) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
			result = false;
		}
		return result;
	}

	/**
	 * Derives the parameter types from the runtime classes of the arguments; see buildParamSpec.
	 */
	public static boolean invokeMethod(Object target, String methodName,
			Object[] params) {
		return invokeMethod(target, methodName, params,
				buildParamSpec(params));
	}

	/**
	 * Same as the four-argument form, with 0 as the default.
	 */
	public static int invokeMethodReturnInt(Object target, String methodName,
			Object[] params) {
		return invokeMethodReturnInt(target, methodName, params, 0);
	}

	/**
	 * Returns the method's Integer result, or defaultVal when lookup or the call fails or the
	 * result is not an Integer, such as null from a void method.
	 */
	public static int invokeMethodReturnInt(Object target, String methodName,
			Object[] params, int defaultVal) {
		int ret = defaultVal;
		try {
			Class[] paramSpec = buildParamSpec(params);
			Method method = target.getClass().getMethod(methodName, paramSpec);
			Object result = method.invoke(target, params);
			ret = ((Integer) result).intValue();
		} catch (Exception e) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
		}
		return ret;
	}

	/**
	 * Returns the Boolean result of the method, or false on any failure or when the result is not
	 * a Boolean.
	 */
	public static boolean invokeMethodReturnBool(Object target,
			String methodName, Object[] params) {
		boolean res = false;
		try {
			Class[] paramSpec = buildParamSpec(params);
			Method method = target.getClass().getMethod(methodName, paramSpec);
			Object result = method.invoke(target, params);
			res = ((Boolean) result).booleanValue();
		} catch (Exception e) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
		}
		return res;
	}

	/**
	 * Returns the raw result, or null on failure; callers cannot tell a failure from a method that
	 * returned null.
	 */
	public static Object invokeMethodReturnObject(Object target,
			String methodName, Object[] params) {
		Object result;
		try {
			Class[] paramSpec = buildParamSpec(params);
			Method method = target.getClass().getMethod(methodName, paramSpec);
			result = method.invoke(target, params);
		} catch (Exception e) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
			result = null;
		}
		return result;
	}

	/**
	 * Static variant: loads the class by name and invokes the method with a null target; null on
	 * any failure.
	 */
	public static Object invokeMethodReturnObject(String clsName,
			String methodName, Object[] params) {
		Object result = null;
		try {
			Class[] paramSpec = buildParamSpec(params);
			Class cls = Class.forName(clsName);
			result = cls.getMethod(methodName, paramSpec).invoke(null, params);
		} catch (Exception e) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
		}
		return result;
	}

	/**
	 * Paths under "/mnt" are first registered in the media store, so listeners receive a content
	 * uri; any other string is parsed as a uri. The uri is broadcast under the permission, and the
	 * result is always true.
	 */
	public static boolean setRingtone(String uri) {
		boolean ret = true;
		Uri uriFile;
		if (uri.startsWith("/mnt"))
			uriFile = addFileToMediaStore(uri);
		else
			uriFile = Uri.parse(uri);
		returnRingtoneUri(uriFile);
		return ret;
	}

	/**
	 * Sets the system default for ringtone type 1, then reads it back; true only when the stored
	 * uri equals the one just set.
	 */
	public static boolean setDefaultRingtone(String uri) {
		boolean ret = true;
		Uri uriFile;
		if (uri.startsWith("/mnt"))
			uriFile = addFileToMediaStore(uri);
		else
			uriFile = Uri.parse(uri);

		RingtoneManager.setActualDefaultRingtoneUri(
				OSUIApplication.getCurrentActivity(), 1, uriFile);
		Uri tmp = RingtoneManager.getActualDefaultRingtoneUri(
				OSUIApplication.getCurrentActivity(), 1);
		return (tmp == null || !uriFile.equals(tmp)) ? false : ret;
	}

	/**
	 * Stores the tone as the custom ringtone of one contact, registering "/mnt" paths in the media
	 * store first. Returns true once the update call is made, even if no row changed, and false
	 * when no contact uri is given.
	 */
	public static boolean setContactRingtone(String message,
			String uriContactString) {
		ContentResolver cr = OSContext.getContext().getContentResolver();
		ContentValues values = new ContentValues();
		if (message.startsWith("/mnt")) {
			Uri uri = addFileToMediaStore(message);
			values.put(
					android.provider.ContactsContract.Contacts.CUSTOM_RINGTONE,
					uri.toString());
		} else
			values.put(
					android.provider.ContactsContract.Contacts.CUSTOM_RINGTONE,
					message);
		if (uriContactString != null) {
			Uri contacturi = Uri.parse(uriContactString);
			if (contacturi != null) {
				cr.update(contacturi, values, null, null);
				return true;
			}
		}
		return false;
	}

	/**
	 * The permission limits delivery to receivers that hold BROADCAST_PERMISSION.
	 */
	private static void returnRingtoneUri(Uri uri) {
		Intent i = new Intent(BROADCAST);
		Bundle extras = new Bundle();
		extras.putString("uri", uri.toString());
		i.putExtras(extras);
		OSContext.getContext().sendBroadcast(i, BROADCAST_PERMISSION);
	}

	/**
	 * Returns a media store uri for an audio file, flagged as ringtone and notification but not
	 * alarm or music. An existing row with the same _data path is reused, so repeated calls do not
	 * add duplicates. Otherwise a new row is inserted, and the uri returned by insert can be null.
	 */
	private static Uri addFileToMediaStore(String path) {
		ContentResolver cr = OSContext.getContext().getContentResolver();
		String title = Uri.fromFile(new File(path)).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.Audio.Media.ARTIST, "");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri uriDb = MediaStore.Audio.Media.getContentUriForPath(path);
		Uri uriFile = null;
		// reuse an existing entry for the file if there is one
		Cursor cursor = cr.query(uriDb, null, "_data=?", new String[] { path },
				null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
				String id = cursor.getString(idIndex);
				uriFile = Uri.withAppendedPath(uriDb, id);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		if (uriFile == null)
			uriFile = cr.insert(uriDb, values);
		return uriFile;
	}

	/**
	 * Decodes the image and stretches it to the current display's width and height without keeping
	 * its aspect ratio, then sets it as the wallpaper. A file that cannot be decoded yields a null
	 * bitmap, which makes the scaling step throw.
	 */
	public static void setWallpaper(String path, String filename)
			throws Exception {
		FileInputStream is = new FileInputStream(new File(path, filename));
		BufferedInputStream bis = new BufferedInputStream(is);
		Bitmap bitmap = BitmapFactory.decodeStream(bis);
		Display display = OSUIApplication.getCurrentActivity()
				.getWindowManager().getDefaultDisplay();
		int absWidth = display.getWidth();
		int absHeight = display.getHeight();
		Bitmap useThisBitmap = Bitmap.createScaledBitmap(bitmap, absWidth,
				absHeight, true);
		// createScaledBitmap can return the same bitmap when no scaling is needed, so the source
		// is recycled only when a new one was made.
		if (bitmap != useThisBitmap)
			bitmap.recycle();
		WallpaperManager wallpaperManager = WallpaperManager
				.getInstance(OSContext.getContext().getApplicationContext());
		wallpaperManager.setBitmap(useThisBitmap);
	}

	/**
	 * True for a null name, for a lookup that throws (such as an unknown package), and for the
	 * DEFAULT and ENABLED states; only the other states give false.
	 */
	public static boolean isAppEnabled(String name) {
		boolean result = true;
		if (name != null) {
			try {
				PackageManager pm = OSContext.getContext().getPackageManager();
				int status = pm.getApplicationEnabledSetting(name);
				result = status == UtilsOS.COMPONENT_ENABLED_STATE_ENABLED
						|| status == UtilsOS.COMPONENT_ENABLED_STATE_DEFAULT;
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Copies a bundled asset into special folder 2 on the first call, then registers that file in
	 * the media store and returns its content uri as a string. The folder name and file name are
	 * joined with no separator added.
	 */
	public static String addResourceFileToMediaStore(String fileName) {
		FileManager fileManager = FactoryFileManager.getFileManager();
		String folderPath = FactoryFileManager.getFileManager()
				.getSpecialFolderName(2);
		String filePath = folderPath + fileName;
		if (!fileManager.fileExists(filePath)) {
			try {
				OutputStream os = fileManager.openForWriting(filePath, false);
				InputStream is = UtilsOS.getResourceFileStream(fileName);
				byte[] data = new byte[1024];
				int n;
				// Copies 1024-byte chunks until read returns 0 or -1.
				while ((n = is.read(data)) > 0) {
					os.write(data, 0, n);
				}
				os.close();
				is.close();
			} catch (IOException e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, UtilsOS.LOG_TAG, e);
			}
		}
		Uri uriFile = addFileToMediaStore(filePath);
		return uriFile.toString();
	}

	public interface NotificationToneListener {
		void onNotificationTonePickedUp(String uri);
	}

	/**
	 * Pending callback of pickNotificationTone; notificationToneComplete calls it once and clears
	 * it.
	 */
	private static NotificationToneListener notifToneListener = null;

	/**
	 * Opens the system tone picker for notification sounds with request code 6000. The default
	 * entry is offered and silence is not. The current tone is preselected when its uri is given.
	 */
	public static void pickNotificationTone(String currentUri,
			NotificationToneListener listener) {
		Uri uriFile = null;
		if (currentUri != null)
			uriFile = Uri.parse(currentUri);
		notifToneListener = listener;
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
				RingtoneManager.TYPE_NOTIFICATION);
		if (uriFile != null)
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					uriFile);
		OSUIApplication.getCurrentActivity().startActivityForResult(intent,
				6000);
	}

	/**
	 * Only RESULT_OK reaches the listener, which gets null when no uri was picked. On cancel the
	 * listener stays stored until the next pickNotificationTone replaces it.
	 */
	public static void notificationToneComplete(Intent data, int resultCode) {
		if (resultCode == Activity.RESULT_OK) {
			Uri uri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (notifToneListener != null) {
				notifToneListener
						.onNotificationTonePickedUp(uri != null ? uri
								.toString() : null);
				notifToneListener = null;
			}
		}
	}

	/**
	 * Same as setDefaultRingtone but for the notification tone; true only when the read-back uri
	 * equals the one set.
	 */
	public static boolean setDefaultNotificationRingtone(String uri) {
		Uri uriFile;
		if (uri.startsWith("/mnt"))
			uriFile = addFileToMediaStore(uri);
		else
			uriFile = Uri.parse(uri);

		RingtoneManager.setActualDefaultRingtoneUri(
				OSUIApplication.getCurrentActivity(),
				RingtoneManager.TYPE_NOTIFICATION, uriFile);
		Uri tmp = RingtoneManager.getActualDefaultRingtoneUri(
				OSUIApplication.getCurrentActivity(),
				RingtoneManager.TYPE_NOTIFICATION);
		return tmp != null && uriFile.equals(tmp);
	}

	/**
	 * Holds a class and, optionally, an instance. With a null instance the getters and invokers
	 * reach static fields and methods. Every operation catches its exceptions, logs them and
	 * returns null, false, 0 or a null wrapper.
	 */
	public static class ReflectionWrapper {
		private Object thiz;
		private Class cls;

		/**
		 * If the class is not found, cls stays null, so every later call on this wrapper fails
		 * inside its catch and returns the default.
		 */
		public ReflectionWrapper(String clsName) {
			try {
				cls = Class.forName(clsName);
			} catch (ClassNotFoundException e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
						"No such class " + clsName);
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
			}
		}

		public ReflectionWrapper(Class cls) {
			this.cls = cls;
		}

		/**
		 * The instance must not be null, because its runtime class becomes the target class.
		 */
		public ReflectionWrapper(Object thiz) {
			this.thiz = thiz;
			this.cls = thiz.getClass();
		}

		public Object getThis() {
			return thiz;
		}

		public Class getCls() {
			return cls;
		}

		/**
		 * Applies the same boxed-to-primitive mapping and null rules as the outer buildParamSpec.
		 */
		private static Class[] buildParamSpec(Object[] params) {
			Class[] paramSpec = null;
			if (params != null) {
				paramSpec = new Class[params.length];
				for (int i = 0; i < params.length; i++) {
					paramSpec[i] = params[i].getClass();
					if (paramSpec[i] == Integer.class) {
						paramSpec[i] = Integer.TYPE;
					} else if (paramSpec[i] == Short.class) {
						paramSpec[i] = Short.TYPE;
					} else if (paramSpec[i] == Long.class) {
						paramSpec[i] = Long.TYPE;
					} else if (paramSpec[i] == Byte.class) {
						paramSpec[i] = Byte.TYPE;
					} else if (paramSpec[i] == Float.class) {
						paramSpec[i] = Float.TYPE;
					} else if (paramSpec[i] == Double.class) {
						paramSpec[i] = Double.TYPE;
					} else if (paramSpec[i] == Character.class) {
						paramSpec[i] = Character.TYPE;
					} else if (paramSpec[i] == Boolean.class) {
						paramSpec[i] = Boolean.TYPE;
					}
				}
			}
			return paramSpec;
		}

		/**
		 * Constructs an instance of the named class with a constructor that matches the argument
		 * types exactly; null on any failure.
		 */
		public static ReflectionWrapper newInstance(String clsName,
				Object[] params) {
			return newInstance(clsName, params, buildParamSpec(params));
		}

		public static ReflectionWrapper newInstance(String clsName,
				Object[] params, Class[] paramSpec) {
			ReflectionWrapper wrapper;
			try {
				Class cls = Class.forName(clsName);
				Constructor ctor = cls.getConstructor(paramSpec);
				wrapper = new ReflectionWrapper(ctor.newInstance(params));
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
						"Error in newInstance");
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
				wrapper = null;
			}
			return wrapper;
		}

		/**
		 * Constructs a new instance of the wrapped class; the current instance is not used.
		 */
		public ReflectionWrapper newInstance(Object[] params) {
			return newInstance(params, buildParamSpec(params));
		}

		public ReflectionWrapper newInstance(Object[] params, Class[] paramSpec) {
			ReflectionWrapper wrapper;
			try {
				Constructor ctor = cls.getConstructor(paramSpec);
				wrapper = new ReflectionWrapper(ctor.newInstance(params));
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
						"Error in newInstance");
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
				wrapper = null;
			}
			return wrapper;
		}

		/**
		 * Reads a public field, including inherited ones, from the wrapped instance, or a static
		 * field when the instance is null. Returns null on failure.
		 */
		public Object getObjectField(String fieldName) {
			Object ret = null;
			try {
				Field field = cls.getField(fieldName);
				ret = field.get(thiz);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
						"Error in getIntField");
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
			}
			return ret;
		}

		/**
		 * Field.getInt also accepts narrower numeric fields such as short or char. Like the other
		 * primitive getters below, it returns 0 (or false) on any failure.
		 */
		public int getIntField(String fieldName) {
			int ret = 0;
			try {
				Field field = cls.getField(fieldName);
				ret = field.getInt(thiz);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
						"Error in getIntField");
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
			}
			return ret;
		}

		public short getShortField(String fieldName) {
			short ret = 0;
			try {
				Field field = cls.getField(fieldName);
				ret = field.getShort(thiz);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
						"Error in getIntField");
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
			}
			return ret;
		}

		public long getLongField(String fieldName) {
			long ret = 0;
			try {
				Field field = cls.getField(fieldName);
				ret = field.getLong(thiz);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
						"Error in getIntField");
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
			}
			return ret;
		}

		public boolean getBoolField(String fieldName) {
			boolean ret = false;
			try {
				Field field = cls.getField(fieldName);
				ret = field.getBoolean(thiz);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
						"Error in getIntField");
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
			}
			return ret;
		}

		public float getFloatField(String fieldName) {
			float ret = 0;
			try {
				Field field = cls.getField(fieldName);
				ret = field.getFloat(thiz);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
						"Error in getIntField");
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
			}
			return ret;
		}

		public double getDoubleField(String fieldName) {
			double ret = 0;
			try {
				Field field = cls.getField(fieldName);
				ret = field.getDouble(thiz);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
						"Error in getIntField");
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
			}
			return ret;
		}

		public byte getByteField(String fieldName) {
			byte ret = 0;
			try {
				Field field = cls.getField(fieldName);
				ret = field.getByte(thiz);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
						"Error in getIntField");
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
			}
			return ret;
		}

		public char getCharField(String fieldName) {
			char ret = 0;
			try {
				Field field = cls.getField(fieldName);
				ret = field.getChar(thiz);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
						"Error in getIntField");
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
			}
			return ret;
		}

		/**
		 * Calls a public method on the wrapped instance, or a static one when it is null; true
		 * when the call completes.
		 */
		public boolean invokeMethod(String methodName, Object[] params) {
			boolean result;
			try {
				Class[] paramSpec = buildParamSpec(params);
				Method method = cls.getMethod(methodName, paramSpec);
				method.invoke(thiz, params);
				result = true;
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
						"Error in invokeMethod");
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
				result = false;
			}
			return result;
		}

		/**
		 * Returns the Integer result, or 0 on failure or a non-Integer result.
		 */
		public int invokeMethodReturnInt(String methodName, Object[] params) {
			int ret = 0;
			try {
				Class[] paramSpec = buildParamSpec(params);
				Method method = cls.getMethod(methodName, paramSpec);
				Object result = method.invoke(thiz, params);
				ret = ((Integer) result).intValue();
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
						"Error in invokeMethodReturnInt");
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
			}
			return ret;
		}

		/**
		 * Returns the Boolean result, or false on failure or a non-Boolean result.
		 */
		public boolean invokeMethodReturnBool(String methodName, Object[] params) {
			boolean ret = false;
			try {
				Class[] paramSpec = buildParamSpec(params);
				Method method = cls.getMethod(methodName, paramSpec);
				Object result = method.invoke(thiz, params);
				ret = ((Boolean) result).booleanValue();
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
						"Error in invokeMethodReturnBool");
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
			}
			return ret;
		}

		/**
		 * Derives the parameter types from the arguments, then delegates to the explicit-type
		 * form.
		 */
		public Object invokeMethodReturnObject(String methodName,
				Object[] params) {
			return invokeMethodReturnObject(methodName, params,
					buildParamSpec(params));
		}

		/**
		 * Uses the given parameter types, which allows methods whose parameters are supertypes or
		 * boxed types; null on failure.
		 */
		public Object invokeMethodReturnObject(String methodName,
				Object[] params, Class[] paramSpec) {
			Object result;
			try {
				Method method = cls.getMethod(methodName, paramSpec);
				result = method.invoke(thiz, params);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
						"Error in invokeMethodReturnObject");
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
				result = null;
			}
			return result;
		}
	}
}
