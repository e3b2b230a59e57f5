/*
 * Drives OSPhonebook against a fake contacts provider registered under the com.android.contacts
 * authority. The choose methods start a pick activity on the current activity. pickResult checks
 * that request and feeds the picked contact back through OSUIProcess.handleActivityResult, and the
 * listener records each answer as text. The lookups by id, the picture reference and its data then
 * query the same provider.
 */
package com.lanretec.framework.os.impl;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.lanretec.framework.os.Phonebook;
import com.lanretec.framework.ui.impl.OSUIApplication;
import com.lanretec.framework.ui.impl.OSUIProcess;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contact 7 (Ann) has one mobile phone, a work and a home e-mail and a photo; contact 8 has nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PhonebookTest
{
	public static class Contacts extends ContentProvider
	{
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String sel, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }

		/**
		 * Only contact 7 gets rows: a URI path ending in /7 or /7/photo, or a selection whose
		 * whole text ends in "=7" or "= 7", as String.matches requires. Any other query returns an
		 * empty cursor with the caller's columns. Each row needs as many values as the projection
		 * has columns, or MatrixCursor.addRow throws, so phone and e-mail queries must ask for two
		 * columns and the others for one.
		 */
		public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order)
		{
			MatrixCursor c = new MatrixCursor(projection);
			String path = uri.getPath();
			boolean ann = path.endsWith("/7") || path.endsWith("/7/photo") || (sel != null && sel.matches(".*= ?7"));
			if (!ann)
				return c;
			if (path.equals("/data/phones"))
				c.addRow(new Object[] { "555 1234", 2 });
			else if (path.equals("/data/emails"))
			{
				c.addRow(new Object[] { "ann@work.example", 2 });
				c.addRow(new Object[] { "ann@home.example", 1 });
			}
			else if (path.endsWith("/photo"))
				c.addRow(new Object[] { new byte[] { 1, 2, 3 } });
			else
				c.addRow(new Object[] { "Ann" });
			return c;
		}
	}

	private final List<String> results = new ArrayList<String>();

	private final Phonebook.ContactListener listener = new Phonebook.ContactListener()
	{
		public void onContactResult(String id, int code, Object data)
		{
			// A Field is shown as its type in hex and its value, so the phone of type 0x1008 gives
			// "7 0 1008:555 1234". Anything else, null included, goes through string
			// concatenation.
			results.add(id + " " + code + " " + (data instanceof Phonebook.Field
					? Integer.toHexString(((Phonebook.Field) data).type) + ":" + ((Phonebook.Field) data).value : data));
		}
	};

	/**
	 * Takes the next activity started for result and checks that it is a contacts pick with the
	 * expected request code. It answers with RESULT_OK and the given intent, then idles the main
	 * looper so the work posted by the result handling runs before the caller asserts.
	 */
	private static void pickResult(Activity activity, int expectedCode, Intent data)
	{
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("content://com.android.contacts/contacts", pick.intent.getDataString());
		assertEquals(expectedCode, pick.requestCode);
		OSUIProcess.handleActivityResult(pick.requestCode, Activity.RESULT_OK, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void choosesAContactAndReadsItsData() throws Exception
	{
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		OSUIApplication.setCurrentActivity(activity);
		Phonebook pb = FactoryPhonebook.getPhonebook();
		Intent ann = new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7"));

		// the only phone is answered at once, as a Field (5000) or as its value (2000)
		pb.chooseContactReturnField(Phonebook.Field.TYPE_PHONE, listener);
		pickResult(activity, OSUIProcess.CHOOSE_CONTACT_RESULT_RETURN_FIELD, ann);
		pb.chooseContact(Phonebook.Field.TYPE_PHONE, listener);
		pickResult(activity, OSUIProcess.CHOOSE_CONTACT_RESULT, ann);
		// the contact itself (0x10): its URI and display name
		pb.chooseContact(Phonebook.Field.TYPE_ID, listener);
		pickResult(activity, OSUIProcess.CHOOSE_CONTACT_RESULT, ann);
		// a cancelled picker
		pb.chooseContact(Phonebook.Field.TYPE_PHONE, listener);
		pickResult(activity, OSUIProcess.CHOOSE_CONTACT_RESULT, null);
		// One entry per pick: the phone as a Field, the phone as its value, the contact URI with
		// the display name, and for the null intent a null id, code 1 and null data.
		assertEquals("[7 0 1008:555 1234, 7 0 555 1234, content://com.android.contacts/contacts/7 0 Ann, null 1 null]",
				results.toString());

		assertEquals("Ann", pb.getDisplayName("7"));
		StringBuilder emails = new StringBuilder();
		for (Object f : pb.getEmails("7"))
			emails.append(Integer.toHexString(((Phonebook.Field) f).type)).append(':').append(((Phonebook.Field) f).value).append(' ');
		// The provider's e-mail types 2 and 1 come back as 0x2002 and 0x2001, in its row order.
		assertEquals("2002:ann@work.example 2001:ann@home.example ", emails.toString());
		assertTrue(pb.getPhones("8").isEmpty());

		// A picture reference is given only when the photo query has a row; contact 8 gets null.
		assertEquals("contact://7", pb.getPicture("7", null));
		assertNull(pb.getPicture("8", null));
		// getPictureData is called on OSPhonebook, hence the cast. It resolves the reference to
		// the three photo bytes, and gives null for a contact without a photo.
		InputStream photo = ((OSPhonebook) pb).getPictureData("contact://7");
		assertEquals(3, photo.available());
		assertNull(((OSPhonebook) pb).getPictureData("contact://8"));
	}
}
