/*
 * Implements the phonebook on top of the Android contacts provider. It reads a contact's phones,
 * emails, name, status and photo; launches the system picker, editor and viewer; and hands each
 * outcome to the single pending ContactListener. Picker results come in through
 * handleContactChoiceCallback, keyed by the request code set in doChooseContact. Edit and view
 * outcomes come in through a MyContentObserver whose timer calls handleContactCallback. While at
 * least one ContactsChangeObserver is registered, raw contact versions are compared against a
 * persisted cache to report additions, updates and deletions. The nested OSContactsWrapper picks
 * URIs, projections and columns for the pre-API-5 or later provider layout.
 */
package com.lanretec.framework.os.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.view.View;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.Phonebook;
import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.StreamStorage;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.DialogInput;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.ui.InputItemWrapper.Choice;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.impl.FactoryUIManager;
import com.lanretec.framework.ui.impl.OSUIApplication;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.framework.utils.SCTimer.SCTimerListener;
import com.lanretec.resource.ResourceBundle;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OSPhonebook extends Phonebook {

	/**
	 * Registered change observers, created on the first start and notified in registration order
	 * by the signal methods.
	 */
	private Vector<ContactsChangeObserver> contactChangeObservers;
	/**
	 * Watches the whole contacts URI tree, descendants included, while lookingForChanges is true.
	 */
	private ContactsChangeContentObserver contactsChangeContentObserver;
	/**
	 * Gates doStartLookingForChanges and doStopLookingForChanges, so the tree observer is
	 * registered at most once at a time.
	 */
	private boolean lookingForChanges;
	/**
	 * Created by the first history check and kept afterwards. Each later check compares the
	 * provider against this raw-contact snapshot.
	 */
	private ContactCacheWrapper contactCacheWrapper;

	/**
	 * The one pending listener for a pick, add, edit or view flow. Starting a new flow overwrites
	 * it. The result paths set it back to null, except the whole-contact pick path guarded by
	 * chooseType bit 0x10.
	 */
	private ContactListener listener;
	/**
	 * Observer for the contact being added, edited or viewed. Each new flow unregisters the old
	 * one and replaces it.
	 */
	private MyContentObserver contentObserver;
	/**
	 * Maps a contact id to whether a photo stream could be opened, so the provider is asked once
	 * per id until cleanPictureCache or getPictureData drops the entry.
	 */
	private Hashtable<String, Boolean> pictureCache = new Hashtable<String, Boolean>();
	/**
	 * Type mask from the last chooseContact call. Bits 0x1000 (phones), 0x2000 (emails) and 0x10
	 * steer handleContactChoiceCallback.
	 */
	private int chooseType;

	@Override
	public void cleanPictureCache() {
		pictureCache.clear();
	}

	@Override
	public String getPicture(String contactId, String srcId) {
		Boolean hasPhoto = pictureCache.get(contactId);
		if (hasPhoto == null) {
			InputStream is = OSContactsWrapper.openContactPhotoInputStream(
					OSContext.getContext().getContentResolver(), contactId);
			if (is != null) {
				hasPhoto = true;
				// Close failures are ignored, because only the presence of the stream matters
				// here.
				try {
					is.close();
				} catch (IOException e) {
				}
			} else {
				hasPhoto = false;
			}
			pictureCache.put(contactId, hasPhoto);
		}
		return hasPhoto ? super.getPicture(contactId, srcId) : null;
	}
	
	public InputStream getPictureData(String contactId) {
		String absContactId = contactId.substring("contact://".length());
		InputStream is = OSContactsWrapper.openContactPhotoInputStream(
				OSContext.getContext().getContentResolver(), absContactId);
		if (is == null) {
			pictureCache.remove(absContactId);
		}
		return is;
	}

	/**
	 * Queries the contact's own URI for display_name and returns the first row's value. Returns
	 * null for a null id or when there are no rows.
	 */
	public String getDisplayName(String contactId) {
		String retVal = null;
		if (contactId != null) {
			ContentResolver cr = OSContext.getContext().getContentResolver();
			Uri person = Uri.withAppendedPath(OSContactsWrapper.getContentUri(),
					contactId);
			Cursor cur = cr.query(person, new String[] { "display_name" }, null, null, null);
			if (cur.moveToNext()) {
				retVal = cur.getString(0);
			}
		}
		return retVal;
	}

	/**
	 * Returns null for a null id, otherwise a vector that may be empty. The contact id is
	 * concatenated into the selection against the column from getContactId. Each row becomes a
	 * Field whose type is the mapped flag OR 0x1000.
	 */
	@SuppressWarnings("deprecation")
	public Vector<Field> getPhones(String contactId) {
		Vector<Field> retVal = null;
		if (contactId != null) {
			Vector<Field> v = new Vector<Field>();
			ContentResolver cr = OSContext.getContext().getContentResolver();
			Uri phones = OSContactsWrapper.getPhonesUri();
			Cursor cur = cr.query(phones, OSContactsWrapper.getPhonesProjection(),
					OSContactsWrapper.getContactId() + "=" + contactId, null, null);
			while (cur.moveToNext()) {
				// provider phone type -> field flag (1 home, 8 mobile, 2 work, 4 other)
				int type = 0;
				switch (cur.getInt(1)) {
				case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: {
					type = 1;
					break;
				}
				case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: {
					type = 8;
					break;
				}
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: {
					type = 2;
					break;
				}
				case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER: {
					type = 4;
					break;
				}

				default:
					break;
				}
				// For example, a work number gives 2 | 0x1000 = 0x1002 and a mobile number gives
				// 0x1008. An unmapped provider type leaves only 0x1000.
				Field f = new Field(type | 0x1000, cur.getString(0));
				v.addElement(f);
			}
			cur.close();
			retVal = v;
		}
		return retVal;
	}

	@SuppressWarnings("deprecation")
	public Vector<Field> getEmails(String contactId) {
		Vector<Field> retVal = null;
		if (contactId != null) {
			Vector<Field> v = new Vector<Field>();
			ContentResolver cr = OSContext.getContext().getContentResolver();
			Uri phones = OSContactsWrapper.getEmailsUri();
			Cursor cur = cr.query(phones, OSContactsWrapper.getEmailsProjection(),
					OSContactsWrapper.getContactId() + "=" + contactId, null, null);
			while (cur.moveToNext()) {
				// provider email type -> field flag (1 home, 2 work, 4 other)
				int type = 0;
				switch (cur.getInt(1)) {
				case ContactsContract.CommonDataKinds.Email.TYPE_HOME: {
					type = 1;
					break;
				}
				case ContactsContract.CommonDataKinds.Email.TYPE_WORK: {
					type = 2;
					break;
				}
				case ContactsContract.CommonDataKinds.Email.TYPE_OTHER: {
					type = 4;
					break;
				}
				default:
					break;
				}
				Field f = new Field(type | 0x2000, cur.getString(0));
				v.addElement(f);
			}
			cur.close();
			retVal = v;
		}
		return retVal;
	}

	@Override
	public String getStatus(String contactId) {
		String status = null;
		if (contactId != null) {
			String column = OSContactsWrapper.getColumn(OSContactsWrapper.COL_CONTACT_ID_STATUS);
			if (column != null) {
				final ContentResolver cr = OSContext.getContext()
						.getContentResolver();
				Cursor cur = cr.query(OSContactsWrapper.getContentUri(),
						new String[] { column }, OSContactsWrapper
								.getColumn(OSContactsWrapper.COL_CONTACT_ID)
								+ " = " + contactId, null, null);
				try {
					if (cur != null && cur.getCount() > 0) {
						cur.moveToFirst();
						status = cur.getString(0);
					}
				} finally {
					if (cur != null) {
						cur.close();
					}
				}
				FactoryLogger.getLogger().write("Contact Status: " + status);
			}
		}
		return status;
	}

	@SuppressWarnings("deprecation")
	public String findByNumber(String number) {
		String retVal = null;
		if ((number != null) && isPhoneNumber(number)) {
			ContentResolver cr = OSContext.getContext().getContentResolver();
			Uri phones = Uri.withAppendedPath(
					OSContactsWrapper.getPhoneLookupContentFilterUri(), 
					Uri.encode(number));
			Cursor cur = cr.query(phones, OSContactsWrapper.getFindByNumberProjection(), null, null, null);
			try {
				if (cur != null && cur.getCount() > 0) {
					cur.moveToFirst();
					retVal = String.valueOf(cur.getLong(0));
				}
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
		return retVal;
	}

	/**
	 * Same lookup as findByNumber, but through the email filter URI and without a format check.
	 * Column 0 of the first row is read as a long.
	 */
	public String findByEmail(String email) {
		String retVal = null;
		if (email != null) {
			ContentResolver cr = OSContext.getContext().getContentResolver();
			Uri emails = Uri.withAppendedPath(
					OSContactsWrapper.getEmailLookupContentFilterUri(), 
					Uri.encode(email));
			Cursor cur = cr.query(emails, OSContactsWrapper.getFindByEmailProjection(), null, null, null);
			try {
				if (cur != null && cur.getCount() > 0) {
					cur.moveToFirst();
					retVal = String.valueOf(cur.getLong(0));
				}
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
		return retVal;
	}

	/**
	 * Arms the edit/view observer's delayed cancel. If no provider change arrives before that
	 * timer fires, the listener receives failure code 1. A change that arrives first turns the
	 * outcome back into success.
	 */
	public void onActivityResume() {
		if (contentObserver != null) {
			contentObserver.triggerDelayedCancel();
		}
	}

	@Override
	public void chooseContactReturnField(int type, ContactListener cl) {
		doChooseContact(type, cl, true);
	}
	
	@Override
	public void chooseContact(int type, ContactListener cl) {
		doChooseContact(type, cl, false);
	}

	/**
	 * chooseType is stored before the launch, because handleContactChoiceCallback reads it. The
	 * listener is assigned only after startActivityForResult returns. If the launch throws, the
	 * exception is logged and the previous listener stays in place.
	 */
	private void doChooseContact(int type, ContactListener cl, boolean returnField) {
		Intent i = new Intent(Intent.ACTION_PICK,
				OSContactsWrapper.getContentUri());
		i.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		chooseType = type;
		try {
			int code = returnField ? 5000 : 2000;
			OSUIApplication.getCurrentActivity().startActivityForResult(i, code);
			listener = cl;
		} catch (Exception e) {
			FactoryLogger.getLogger().write(e);
		}
	}

	@Override
	public void addContactDialog(Field field, ContactListener cl) {
		editContactDialog(null, field, cl);
	}

	/**
	 * Uses ACTION_EDIT on the contact's URI when an id is given, otherwise ACTION_INSERT. field
	 * must be non-null, since its type is read unconditionally. After a successful launch, a
	 * MyContentObserver is registered on the same URI without descendants. Its timer later
	 * resolves the outcome through handleContactCallback.
	 */
	public void editContactDialog(String contactId, Field field, ContactListener cl) {
		Uri uri = OSContactsWrapper.getContentUri();
		if (contactId != null) {
			uri = Uri.withAppendedPath(uri, contactId);
		}
		Intent intent = new Intent(contactId != null ? Intent.ACTION_EDIT
				: Intent.ACTION_INSERT, uri);
		// The phone bit wins when both bits are set. The low 12 bits pick the subtype: for example
		// 0x1008 becomes the mobile type, and other low values add no type extra.
		if ((field.type & 0x1000) != 0) {
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, field.value);
			switch (field.type & 0xfff) {
			case 2: {
				intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, 
						OSContactsWrapper.PRE_ECLAIR ? Contacts.Phones.TYPE_WORK
						: ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
				break;
			}

			case 1: {
				intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, 
						OSContactsWrapper.PRE_ECLAIR ? Contacts.Phones.TYPE_HOME
						: ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
				break;
			}

			case 4: {
				intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, 
						OSContactsWrapper.PRE_ECLAIR ? Contacts.Phones.TYPE_OTHER
						: ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
				break;
			}

			case 8: {
				intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, 
						OSContactsWrapper.PRE_ECLAIR ? Contacts.Phones.TYPE_MOBILE
						: ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
				break;
			}

			default:
				break;
			}

		} else if ((field.type & 0x2000) != 0) {
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, field.value);
			switch (field.type & 0xfff) {
			case 1: {
				intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, 
						OSContactsWrapper.PRE_ECLAIR ? Contacts.ContactMethods.TYPE_HOME
						: ContactsContract.CommonDataKinds.Email.TYPE_HOME);
				break;
			}

			case 4: {
				intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, 
						OSContactsWrapper.PRE_ECLAIR ? Contacts.ContactMethods.TYPE_OTHER
						: ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
				break;
			}

			case 2: {
				intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, 
						OSContactsWrapper.PRE_ECLAIR ? Contacts.ContactMethods.TYPE_WORK
						: ContactsContract.CommonDataKinds.Email.TYPE_WORK);
				break;
			}

			default:
				break;
			}
		}
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
		flags |= Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
		intent.setFlags(flags);
		try {
			OSUIApplication.getCurrentActivity().startActivity(intent);
			listener = cl;
			ContentResolver cr = OSContext.getContext().getContentResolver();
			// Only one flow's observer stays registered, so a notification for an earlier flow
			// cannot complete the current listener.
			if (contentObserver != null) {
				cr.unregisterContentObserver(contentObserver);
			}
			contentObserver = new MyContentObserver(contactId, field);
			cr.registerContentObserver(uri, false, contentObserver);
		} catch (Exception e) {
			FactoryLogger.getLogger().write(e);
		}
	}

	@Override
	public boolean openContact(String contactId, ContactListener cl) {
		boolean retVal = false;
		if (contactExists(contactId)) {
			Uri uri = Uri
					.withAppendedPath(OSContactsWrapper.getContentUri(), contactId);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
			flags |= Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
			intent.setFlags(flags);
			try {
				OSUIApplication.getCurrentActivity().startActivity(intent);
				listener = cl;
				ContentResolver cr = OSContext.getContext().getContentResolver();
				if (contentObserver != null) {
					cr.unregisterContentObserver(contentObserver);
				}
				contentObserver = new MyContentObserver(contactId, null);
				cr.registerContentObserver(uri, false, contentObserver);
				retVal = true;
			} catch (Exception e) {
				FactoryLogger.getLogger().write(e);
			}
		}
		return retVal;
	}

	@SuppressWarnings("deprecation")
	public void handleContactChoiceCallback(Intent data, int requestCode) {
		Context ctx = OSContext.getContext();
		if ((listener != null) && (ctx != null)) {
			boolean handled = false;
			final boolean returnField = requestCode == 5000;
			if (data != null) {
				// In this path cId is the full content URI string. The name lookup uses its last
				// segment as the id, and the method returns without clearing the listener.
				if ((chooseType & 0x10) != 0) {
					final String cId = data.getData().toString();
					final String absContact = data.getData().getLastPathSegment();
					String contactName = null;
					if (cId != null) {
						String column = OSContactsWrapper.getColumn(OSContactsWrapper.COL_DISPLAY_NAME);
						if (column != null) {
							final ContentResolver cr = OSContext.getContext().getContentResolver();
							Cursor cur = cr.query(OSContactsWrapper.getContentUri(), new String[] { column }, 
									OSContactsWrapper.getColumn(OSContactsWrapper.COL_CONTACT_ID) + " = " + absContact, 
									null, null);
							try {
								if (cur != null && cur.getCount() > 0) {
									cur.moveToFirst();
									contactName = cur.getString(0);
								}
							} finally {
								if (cur != null) {
									cur.close();
								}
							}
						}
					}
					listener.onContactResult(cId, 0, contactName);
					return;
				}
				// The last path segment of the picked URI is the contact id used by getPhones and
				// getEmails.
				String contactId = data.getData().getLastPathSegment();
				if (contactId != null) {
					UIManager uimanager = FactoryUIManager.getUIManager();
					// filter stays -1 when chooseType has neither bit set. v then stays empty and
					// the generic no-fit message is shown.
					int filter = -1;
					Vector<Field> v = new Vector<Field>();
					// With both bits set, phones are listed before emails, and filter 2 selects
					// the generic message if both lists are empty.
					if (((chooseType & 0x1000) != 0)
							&& ((chooseType & 0x2000) != 0)) {
						filter = 2;
						Vector<Field> emails = getEmails(contactId);
						Vector<Field> phones = getPhones(contactId);
						for (int i = 0; ((phones != null) && (i < phones.size())); i++ ) {
							v.addElement(phones.elementAt(i));
						}
						for (int i = 0; ((emails != null) && (i < emails.size())); i++ ) {
							v.addElement(emails.elementAt(i));
						}
					} else if ((chooseType & 0x1000) != 0) {
						filter = 0;
						v = getPhones(contactId);
					} else if ((chooseType & 0x2000) != 0) {
						filter = 1;
						v = getEmails(contactId);
					}
					// More than one candidate opens a choice dialog titled with the display name.
					// Exactly one is delivered directly, and none shows an error alert.
					if ((v != null) && (v.size() > 1)) {
						String title = getDisplayName(contactId);
						Choice[] choices = new Choice[v.size()];
						// Labels are taken from the platform string arrays by position. For
						// example, phone flag 8 uses phoneTypes[1] and email flag 2 uses
						// emailTypes[1]. An unmapped subtype gets no prefix.
						String[] phoneTypes = ctx.getResources()
								.getStringArray(android.R.array.phoneTypes);
						String[] emailTypes = ctx.getResources()
								.getStringArray(
										android.R.array.emailAddressTypes);
						for (int i = 0; i < v.size(); i++ ) {
							Field field = (Field) v.elementAt(i);
							String prefix = "";
							if ((field.type & 0x2000) != 0) {
								switch (field.type & 0xfff) {
								case 1: {
									prefix = emailTypes[0]
											+ " ";
									break;
								}
								case 2: {
									prefix = emailTypes[1]
											+ " ";
									break;
								}

								case 4: {
									prefix = emailTypes[2]
											+ " ";
									break;
								}

								default:
									break;
								}
							} else if ((field.type & 0x1000) != 0) {
								switch (field.type & 0xfff) {
								case 2: {
									prefix = phoneTypes[2]
											+ " ";
									break;
								}

								case 1: {
									prefix = phoneTypes[0]
											+ " ";
									break;
								}

								case 8: {
									prefix = phoneTypes[1]
											+ " ";
									break;
								}

								case 4: {
									prefix = phoneTypes[6]
											+ " ";
								}
									break;
								default:
									break;
								}
							}
							String s = prefix + field.value;
							Choice choice = new Choice(s, field);
							choices[i] = choice;
						}
						// The first choice's Field is the default selection.
						final InputItemWrapper input = new InputItemWrapper(
								8, title, choices, ((Choice) choices[0]).value);
						final String cid = contactId;
						DialogInput phonesDlg = uimanager.createInputDialog(title,
								input, ResourceBundle.getString("TXT_CMDOK"), 
								ResourceBundle.getString("TXT_CBACANCEL"));
						phonesDlg.show(new DialogBase.DialogListener() {
							public boolean onResult(int response, Object data) {
								if (listener != null) {
									// Response 0 is the OK button. input.value is cast to Field,
									// so it holds the field of the selected choice.
									if (response == 0) {
										listener.onContactResult(cid, response, returnField ? input.value 
												: ((Field)input.value).value);
									} else {
										listener.onContactResult(cid, response, null);								
									}
									listener = null;
								}
								return true;
							}
						});
						// handled marks that the dialog callback will report later, which keeps
						// the failure path below from running.
						handled = true;
					} else if ((v != null) && (v.size() == 1)) {
						Field field = (Field) v.elementAt(0);
						listener.onContactResult(contactId, 0, returnField ? field : field.value);
						handled = true;
						listener = null;
					} else {
						// handled stays false here, so right after the alert is shown the listener
						// also receives failure code 1.
						String text;
						text = ResourceBundle.getString("TXT_CONTACT_NO_FIT");
						if (filter == 0) {
							text = ResourceBundle.getString("TXT_CONTACT_NO_PHONE_ERROR");
						} else if (filter == 1) {
							text = ResourceBundle.getString("TXT_CONTACT_NO_EMAIL_ERROR");
						}
						DialogBase alert = uimanager
								.createQueryDialog(
										ResourceBundle.getString("TXT_SELECT_CONTACT"), 
										text,
										ResourceBundle.getString("TXT_CMDOK"), 
										null);
						alert.show(null);
					}
				}
			}
			// Also reached when the intent is null or the picked URI has no last segment.
			if (!handled) {
				listener.onContactResult(null, 1, null);
				listener = null;
			}
		}
	}

	/**
	 * Called from MyContentObserver's timer. It unregisters that observer first. For an add flow
	 * without an id, it resolves the new contact by looking up the prefilled number or email. The
	 * listener receives the id with code 0, or null with code 1, and is then cleared.
	 */
	public void handleContactCallback(String contactId, Field field) {
		if (listener != null) {
			if (contentObserver != null) {
				ContentResolver cr = OSContext.getContext().getContentResolver();
				cr.unregisterContentObserver(contentObserver);
				contentObserver = null;
			}
			// A cancel passes null for both arguments, so it always reports failure, even for an
			// edit of an existing contact.
			if ((contactId == null)  && (field != null)) {
				if ((field.type & 0x1000) != 0) {
					contactId = findByNumber(field.value);
				} else if  ((field.type & 0x2000) != 0) {
					contactId = findByEmail(field.value);
				}
			}
			if (contactId != null) {
				listener.onContactResult(contactId, 0, null);
			} else {
				listener.onContactResult(null, 1, null);
			}			
			listener = null;
		}
	}

	/**
	 * Treats a contact as existing when at least one phone data row references its id.
	 */
	private boolean contactExists(String contactId) {
		boolean retVal = false;
		ContentResolver cr = OSContext.getContext().getContentResolver();
		Uri phones = OSContactsWrapper.getPhonesUri();
		Cursor cur = cr.query(
				phones, 
				new String[] {"display_name"}, 
				OSContactsWrapper.getContactId() + "=" + contactId, 
				null, 
				null);
		if (cur != null) {
			if (cur.getCount() > 0) {
				retVal = true;
			}
			cur.close();
		}
		return retVal;
	}

	@Override
	public int getAbilities() {
		return 3;
	}

	@Override
	public void onDestroy() {
		doStopLookingForChanges();
		super.onDestroy();
	}

	@Override
	public void startLookingForChanges(ContactsChangeObserver observer) {
		if (observer != null) {
			if (contactChangeObservers == null) {
				contactChangeObservers = new Vector<ContactsChangeObserver>();
			}
			if (contactChangeObservers.contains(observer) == false) {
				contactChangeObservers.add(observer);
				doStartLookingForChanges();
			}
		}
	}

	@Override
	public void stopLookingForChanges(ContactsChangeObserver observer) {
		if ((contactChangeObservers != null) && (observer != null)) {
			contactChangeObservers.remove(observer);
			if (contactChangeObservers.size() == 0) {
				doStopLookingForChanges();
			}
		}
	}

	/**
	 * A history check runs before listening, so changes since the persisted snapshot are signalled
	 * to observers right away. The Handler on the main looper makes onChange run on the main
	 * thread.
	 */
	private void doStartLookingForChanges() {
		if (!lookingForChanges) {
			checkContactsChangeHistory();
			
			ContentResolver cr = OSContext.getContext().getContentResolver();
			contactsChangeContentObserver = new ContactsChangeContentObserver(
					new Handler(OSContext.getContext().getMainLooper()));
			cr.registerContentObserver(OSContactsWrapper.getContentUri(), true, contactsChangeContentObserver);
			lookingForChanges = true;
		}
	}

	/**
	 * Unregisters the tree observer and clears the gate. A later start creates a new observer.
	 */
	private void doStopLookingForChanges() {
		if (lookingForChanges) {
			if (contactsChangeContentObserver != null) {
				ContentResolver cr = OSContext.getContext().getContentResolver();
				cr.unregisterContentObserver(contactsChangeContentObserver);
			}
			lookingForChanges = false;
		}
	}

	@SuppressWarnings("deprecation")
	private void checkContactsChangeHistory() {
		String[] projection = OSContactsWrapper.getRawIdsProjection();
		if (projection != null) {
			Uri uri = OSContactsWrapper.getRawContentUri();
			if (uri != null) {
				boolean readFromStorage;
				if (contactCacheWrapper == null) {
					contactCacheWrapper = new ContactCacheWrapper();
					readFromStorage = contactCacheWrapper.read();
				} else {
					// After the first call the existing cache is reused, and seen flags are reset
					// so this pass can find removed rows.
					readFromStorage = true;
					contactCacheWrapper.clearSeenFlag();
				}
				final ContentResolver cr = OSContext.getContext().
						getContentResolver();
				Cursor cur = cr.query(uri, projection, null, null, null);
				if (cur != null) {
					try {
						while (cur.moveToNext()) {
							long cntRawId = cur.getLong(0);
							long cntCntIdRef = cur.getLong(1);
							String version = cur.getString(2);
							// Rows with aggregate id 0 or a null version are skipped, so they stay
							// unseen and drop out of the cache below.
							if ((cntCntIdRef != 0) && (version != null)) {
								if (!readFromStorage) {
									SingleContactCacheWrapper sc = new SingleContactCacheWrapper();
									sc.contactId = cntCntIdRef;
									sc.rawContactId = cntRawId;
									sc.version = version;
									sc.seen = true;
									contactCacheWrapper.cache.put(cntRawId, sc);
									// During the baseline pass, the last raw contact read for each
									// aggregate id becomes its representative.
									contactCacheWrapper.aggregatedCache.put(cntCntIdRef, sc);
								} else {
									SingleContactCacheWrapper sc = contactCacheWrapper.cache.get(cntRawId);
									if (sc != null) {
										if (!sc.version.equals(version)) {
											sc.version = version;
											signalUpdate(cntCntIdRef);
										}
										sc.seen = true; 
									} else {
										sc = new SingleContactCacheWrapper();
										sc.contactId = cntCntIdRef;
										sc.rawContactId = cntRawId;
										sc.version = version;
										contactCacheWrapper.cache.put(cntRawId, sc);
										SingleContactCacheWrapper aggregated = contactCacheWrapper.aggregatedCache.get(cntCntIdRef); 
										if (aggregated == null) {
											signalAdd(cntCntIdRef);
											contactCacheWrapper.aggregatedCache.put(cntCntIdRef, sc);
										}
										sc.seen = true;
									}
								}
							}
						}
					} finally {
						cur.close();
					}
					// Unseen entries are removed. An aggregated id is reported as deleted once no
					// raw contact of it remains.
					// The cache is then written back, so the next process start compares against
					// this state.
					Enumeration<SingleContactCacheWrapper> en = contactCacheWrapper.cache.elements();
					while (en.hasMoreElements()) {
						SingleContactCacheWrapper sc = en.nextElement();
						if (!sc.seen) {
							contactCacheWrapper.cache.remove(sc.rawContactId);
							// Any remaining raw contact with the same aggregate id keeps that
							// contact alive.
							SingleContactCacheWrapper other = findCachedByContactId(sc.contactId);
							if (other == null) {
								contactCacheWrapper.aggregatedCache.remove(sc.contactId);
								signalDelete(sc.contactId);
							} else {
								// Repoints the aggregate entry to a surviving raw contact, so a
								// later raw addition to it does not signal an add.
								contactCacheWrapper.aggregatedCache.put(sc.contactId, other);
							}
						}
					}
					contactCacheWrapper.write();
				}
			}
		}
	}
	
	/**
	 * Linear scan of the raw-keyed cache. Returns the first entry with that aggregate id, or null
	 * when none remains.
	 */
	private SingleContactCacheWrapper findCachedByContactId(long contactIdValue) {
		Enumeration<SingleContactCacheWrapper> en = contactCacheWrapper.cache.elements();
		while (en.hasMoreElements()) {
			SingleContactCacheWrapper sc = en.nextElement();
			if (sc.contactId == contactIdValue) {
				return sc;
			}
		}
		return null;
	}

	/**
	 * Converts the aggregate id to a decimal string and calls onContactUpdated on each registered
	 * observer in order. Does nothing when none are registered.
	 */
	private void signalUpdate(long contactIdValue) {
		String contactId = Long.toString(contactIdValue);
		for (int i = 0; (contactChangeObservers != null) && (i < contactChangeObservers.size()); i++ ) {
			ContactsChangeObserver obs = contactChangeObservers.elementAt(i);
			obs.onContactUpdated(contactId);
		}
	}

	/**
	 * Same dispatch as signalUpdate, but calls onContactAdded.
	 */
	private void signalAdd(long contactIdValue) {
		String contactId = Long.toString(contactIdValue);
		for (int i = 0; (contactChangeObservers != null) && (i < contactChangeObservers.size()); i++ ) {
			ContactsChangeObserver obs = contactChangeObservers.elementAt(i);
			obs.onContactAdded(contactId);
		}
	}

	/**
	 * Same dispatch as signalUpdate, but calls onContactDeleted.
	 */
	private void signalDelete(long contactIdValue) {
		String contactId = Long.toString(contactIdValue);
		for (int i = 0; (contactChangeObservers != null) && (i < contactChangeObservers.size()); i++ ) {
			ContactsChangeObserver obs = contactChangeObservers.elementAt(i);
			obs.onContactDeleted(contactId);
		}
	}
	
	/**
	 * Each notification anywhere under the contacts tree triggers a full history check. The check
	 * is handed to UtilsOS.runSerially instead of running inside onChange.
	 */
	private class ContactsChangeContentObserver extends ContentObserver {

		public ContactsChangeContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			// changes caused by this observer itself are not reported
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			FactoryLogger.getLogger().write("FW_PB", 
					"ContactsChangeContentObserver: onChange " + selfChange);
			super.onChange(selfChange);
			UtilsOS.runSerially(new Runnable() {
				public void run() {
					checkContactsChangeHistory();
				}
			});
		}

	}

	/**
	 * Holds the same entries twice: cache is keyed by raw contact id, and aggregatedCache by
	 * aggregate contact id. It is persisted as the first record of the CONTACT_CACHE stream
	 * storage: an int count followed by the entries.
	 */
	private static class ContactCacheWrapper {
		
		private static final String CONTACT_CACHE = "CONTACT_CACHE";
		Hashtable<Long, SingleContactCacheWrapper> cache = new Hashtable<Long, SingleContactCacheWrapper>();
		Hashtable<Long, SingleContactCacheWrapper> aggregatedCache = new Hashtable<Long, SingleContactCacheWrapper>();

		@SuppressWarnings("unchecked")
		boolean read() {
			try {
				StreamStorage storage = FactoryStreamStorage.getStreamStorage(CONTACT_CACHE, 
						0);
				Vector<?> records = storage.enumerate();
				if (records != null && records.size() > 0) {
					int id = (Integer)records.elementAt(0);
					StorageInputStream is = storage.getRecord(id);
					DataInputStream dis = new DataInputStream(is);
					int count = dis.readInt();
					for (int i = 0; i < count; i++) {
						SingleContactCacheWrapper sc = new SingleContactCacheWrapper();
						sc.read(dis);
						cache.put(sc.rawContactId, sc);
						aggregatedCache.put(sc.contactId, sc);
					}
					dis.close();
					is.close();
					return true;
				}
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, 
						"FW_PB", e);
			}
			return false;
		}

		/**
		 * Overwrites the first record, or adds one when storage is empty. It writes the count and
		 * then each entry in enumeration order. Failures are only logged, so the stored snapshot
		 * may then be older.
		 */
		void write() {
			try {
				StreamStorage storage = FactoryStreamStorage.getStreamStorage(CONTACT_CACHE, 
						0);
				Vector<?> records = storage.enumerate();
				int id;
				if (records != null && records.size() > 0) {
					id = (Integer)records.elementAt(0);
				} else {
					id = storage.addRecord();
				}
				StorageOutputStream os = storage.openOutputStream(id);
				DataOutputStream dos = new DataOutputStream(os);
				dos.writeInt(cache.size());
				Enumeration<SingleContactCacheWrapper> en = cache.elements();
				while (en.hasMoreElements()) {
					SingleContactCacheWrapper sc = en.nextElement();
					sc.write(dos);
				}
				dos.close();
				os.close();
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, 
						"FW_PB", e);
			}			
		}

		/**
		 * Marks every entry unseen before a pass. Entries that the query does not confirm are
		 * removed afterwards.
		 */
		void clearSeenFlag() {
			Enumeration<SingleContactCacheWrapper> en = cache.elements();
			while (en.hasMoreElements()) {
				SingleContactCacheWrapper sc = en.nextElement();
				sc.seen = false;
			}
		}
		
	}
	
	/**
	 * One raw contact's snapshot. seen lives only in memory. read and write must keep the same
	 * field order: raw id, contact id, version.
	 */
	private static class SingleContactCacheWrapper {
		
		long contactId;
		long rawContactId;
		String version;
		boolean seen;
		
		void read(DataInputStream dis) throws IOException {
			rawContactId = dis.readLong();
			contactId = dis.readLong();
			version = dis.readUTF();
		}
		
		void write(DataOutputStream dos) throws IOException {
			dos.writeLong(rawContactId);
			dos.writeLong(contactId);
			dos.writeUTF(version);
		}
	
	}

	/**
	 * Resolves an add, edit or view flow. Each provider change clears the cancel state and sets
	 * the CHANGE_DELAY timer. triggerDelayedCancel sets a CANCEL_DELAY timer marked as cancelled.
	 * Whichever state is current when the timer fires decides what handleContactCallback receives.
	 */
	private class MyContentObserver extends ContentObserver {
		
		static final long CHANGE_DELAY = 2000;
		static final long CANCEL_DELAY = 5000;
		
		private String contactId;
		private Field field;
		private boolean isCanceled = false;
		private SCTimer timer;
		private SCTimerListener sl = new SCTimerListener() {
			@Override
			public void scTimerOnTimer(Object timer) {
				if (isCanceled) {
					handleContactCallback(null, null);
				} else {
					handleContactCallback(contactId, field);
				}
			}
		};
		
		public MyContentObserver(String contactId, Field field) {
			super(null);
			this.contactId = contactId;
			this.field = field;
			timer = new SCTimer(sl);
		}

		/**
		 * Acts only when no timer is pending, so a pending change result is not turned into a
		 * cancel.
		 */
		public void triggerDelayedCancel() {
			if (!timer.isSet()) {
				isCanceled = true;
				timer.setTimer(CANCEL_DELAY);
			}
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			isCanceled = false;
			timer.setTimer(CHANGE_DELAY);
		}

	}
	
	/**
	 * Static helpers that return URIs, projections, columns and MIME types for the old (SDK below
	 * 5) or the newer contacts layout. Newer-layout methods are reached by reflection after
	 * prepareEclairSDK has resolved them.
	 */
	static class OSContactsWrapper {

		static final boolean PRE_ECLAIR = UtilsOS.getSDKVersionNumber() < 5;
		/**
		 * Same test as PRE_ECLAIR. It gates raw-contact change tracking through
		 * getRawIdsProjection and getRawContentUri.
		 */
		static final boolean PRE_API_5 = UtilsOS.getSDKVersionNumber() < 5;

		/**
		 * Set only after all five reflective lookups succeed. On failure it stays false, and each
		 * later caller tries again.
		 */
		private static boolean preparedEclairSDK = false;
		private static Class<?> contactsClass;
		private static Class<?> quickContactClass;
		private static Method contactsOpenPhotoStreamMethod;
		private static Method contactsGetLookupUri;
		private static Method contactsGetLookupUriByContactUri;
		private static Method showQuickContactMethod;
		
		private static final String CONTACT_ID = "_id";
		private static final String CONTACT_PERSON_ID = "person";
		private static final String CONTACT_DISPLAY_NAME = "display_name";
		private static final String CONTACT_ID_STATUS_ECLAIR = "contact_status";
		private static final String CONTACT_STATUS_ICON_ECLAIR = "contact_status_icon";
		private static final String CONTACT_ID_EMAIL_ECLAIR = "contact_id";
		/**
		 * The raw-contact column that holds the aggregate id. getContactId also uses it as the
		 * contact id column of data rows.
		 */
		private static final String CONTACT_RAW_TO_ID_REF = "contact_id";
		private static final String RAW_VERSION = "version";
		private static final String[] PEOPLE_PROJECTION = {
			CONTACT_ID, 
			CONTACT_DISPLAY_NAME
		};
		/**
		 * checkContactsChangeHistory reads indices 0, 1 and 2 of this order as raw id, aggregate
		 * id and version.
		 */
		private static final String[] PEOPLE_RAW_PROJECTION = {
			CONTACT_ID, 
			CONTACT_RAW_TO_ID_REF,
			RAW_VERSION 
		};
		private static final String CONTACT_ID_ECLAIR = "_id";
		private static final String CONTACT_DISPLAY_NAME_ECLAIR = "display_name";		
		private static final String[] PEOPLE_PROJECTION_ECLAIR = {
			CONTACT_ID_ECLAIR,
			CONTACT_DISPLAY_NAME_ECLAIR,
		};
		
		static final int QUICKCONTACT_MODE_SMALL = 1;
		static final int QUICKCONTACT_MODE_MEDIUM = 2;
		static final int QUICKCONTACT_MODE_LARGE = 3;

		private OSContactsWrapper() {
		}

		public static Uri getEmailLookupContentFilterUri() {
			return PRE_ECLAIR ? Uri.parse("content://contacts/people/with_email_or_im_filter") :
				Uri.parse("content://com.android.contacts/data/emails/lookup");
		}
		
		public static Uri getContentUri() {
			return PRE_ECLAIR ? Contacts.People.CONTENT_URI :
				Uri.parse("content://com.android.contacts/contacts");
		}
		
		public static Uri getPhonesUri() {
			return PRE_ECLAIR ? Contacts.Phones.CONTENT_URI : 
				Uri.parse("content://com.android.contacts/data/phones");
		}
		
		public static String[] getPhonesProjection() {
			return PRE_ECLAIR ? new String[] {
				Contacts.Phones.NUMBER, 
				Contacts.Phones.TYPE
			} :
			new String[] {
				ContactsContract.CommonDataKinds.Phone.NUMBER, 
				ContactsContract.CommonDataKinds.Phone.TYPE
			};
		}

		/**
		 * Names the column of phone and email data rows that holds the owning contact's id.
		 * getPhones, getEmails and contactExists use it in their selections.
		 */
		public static String getContactId() {
			return PRE_ECLAIR ? OSContactsWrapper.CONTACT_PERSON_ID :
				OSContactsWrapper.CONTACT_RAW_TO_ID_REF;
		}
		
		public static Uri getEmailsUri() {
			return PRE_ECLAIR ? Contacts.ContactMethods.CONTENT_URI :
				Uri.parse("content://com.android.contacts/data/emails");
		}
		
		public static String[] getEmailsProjection() {
			return PRE_ECLAIR ? new String[]{
				Contacts.ContactMethods.DATA, 
				Contacts.ContactMethods.TYPE
			} :
			new String[] {
				ContactsContract.CommonDataKinds.Email.DATA, 
				ContactsContract.CommonDataKinds.Email.TYPE
			};
		}
		
		public static String getEmailsContactId() {
			return PRE_ECLAIR ? CONTACT_ID : CONTACT_ID_EMAIL_ECLAIR;
		}
		
		public static Uri getPhoneLookupContentFilterUri() {
			return PRE_ECLAIR ? Contacts.Phones.CONTENT_FILTER_URL :
				Uri.parse("content://com.android.contacts/phone_lookup");
		}
		
		/**
		 * findByNumber reads column 0 of this projection as a long id.
		 */
		public static String[] getFindByNumberProjection() {
			return PRE_ECLAIR ? new String[]{
				CONTACT_PERSON_ID
			} :
			new String[] {
				CONTACT_ID
			};
		}

		public static String[] getFindByEmailProjection() {
			return PRE_ECLAIR ? new String[]{
				CONTACT_ID
			} :
			new String[] {
				OSContactsWrapper.getEmailsContactId() 
			};
		}

		public static String[] getBasePeopleProjection() {
			return PRE_ECLAIR ? PEOPLE_PROJECTION : PEOPLE_PROJECTION_ECLAIR;
		}

		/**
		 * Null on the old layout, which makes checkContactsChangeHistory do nothing.
		 */
		public static String[] getRawIdsProjection() {
			return PRE_API_5 ? null : PEOPLE_RAW_PROJECTION;
		}

		public static Uri getRawContentUri() {
			return PRE_API_5 ? null : Uri.parse("content://com.android.contacts/raw_contacts");					
		}
		
		public static String getType() {
			return OSContactsWrapper.PRE_ECLAIR ? "vnd.android.cursor.dir/person" :
				"vnd.android.cursor.dir/contact";
		}
		
		public static String getPhonesType() {
			return OSContactsWrapper.PRE_ECLAIR ? "vnd.android.cursor.dir/phone" :
				"vnd.android.cursor.dir/phone_v2";
		}
		
		public static String getEmailType() {
			return OSContactsWrapper.PRE_ECLAIR ? "vnd.android.cursor.dir/contact-methods" :
				"vnd.android.cursor.dir/email_v2";
		}
		
		/**
		 * Maps a COL_ constant to a column name for the running layout. It returns null for a
		 * constant with no case, for example the status columns before SDK 5.
		 */
		public static String getColumn(int colType) {
			String retVal = null;
			if (PRE_ECLAIR) {
				switch (colType) {
				case COL_CONTACT_ID:
					retVal = CONTACT_ID;
					break;

				case COL_DISPLAY_NAME:
					retVal = CONTACT_DISPLAY_NAME;
					break;

				case COL_CONTACT_PERSON_ID:
					retVal = CONTACT_PERSON_ID;
					break;

				case COL_CONTACT_ID_EMAIL:
					retVal = CONTACT_ID;
					break;
				}
			} else {
				switch (colType) {
				case COL_CONTACT_ID:
					retVal = CONTACT_ID_ECLAIR;
					break;

				case COL_DISPLAY_NAME:
					retVal = CONTACT_DISPLAY_NAME_ECLAIR;
					break;

				case COL_CONTACT_ID_STATUS:
					retVal = CONTACT_ID_STATUS_ECLAIR;
					break;

				case COL_CONTACT_STATUS_ICON:
					retVal = CONTACT_STATUS_ICON_ECLAIR;
					break;

				case COL_CONTACT_PERSON_ID:
					retVal = CONTACT_ID_ECLAIR;
					break;

				case COL_CONTACT_ID_EMAIL:
					retVal = CONTACT_ID_EMAIL_ECLAIR;
					break;

				}
			}
			return retVal;
		}
		
		/**
		 * getColumn switches on the numeric value, and some constants share one: 1 is also
		 * COL_DISPLAY_NAME and 2 is also COL_CONTACT_ID_STATUS, so those values resolve to the
		 * display name and status columns.
		 */
		public static final int COL_CONTACT_ID = 0;
		public static final int COL_CONTACT_RAW_TO_ID_REF = 1;
		public static final int COL_RAW_VERSION = 2;
		public static final int COL_DISPLAY_NAME = 1;
		public static final int COL_CONTACT_ID_STATUS = 2;
		public static final int COL_CONTACT_STATUS_ICON = 4;
		public static final int COL_CONTACT_PERSON_ID = 3;
		public static final int COL_CONTACT_ID_EMAIL = 5;

		@SuppressWarnings("deprecation")
		public static InputStream openContactPhotoInputStream(ContentResolver cr, String contactId) {
			InputStream retVal = null;
			if ((contactId != null) && (!"0".equals(contactId))) {
				if (PRE_ECLAIR) {
					FactoryLogger.getLogger().write("openContactPhotoInputStream(): looking in Contacts.People");
					Uri contactUri = Uri.withAppendedPath(Contacts.People.CONTENT_URI, contactId);
					Uri photoUri = Uri.withAppendedPath(contactUri, Contacts.Photos.CONTENT_DIRECTORY);
					Cursor cursor = cr.query(photoUri, 
							new String [] {Contacts.Photos.DATA}, 
							null, 
							null, 
							null);
					if (cursor != null) {
						try {
							if (cursor.moveToFirst()) {
								byte[] data = cursor.getBlob(0);
								if (data != null) {
									FactoryLogger.getLogger().write("openContactPhotoInputStream(): contact photo found");
									return new ByteArrayInputStream(data);
								}
							}
						} finally {
							cursor.close();
						}
					}
					FactoryLogger.getLogger().write("openContactPhotoInputStream(): looking in Contacts.Photos");
					photoUri = Uri.withAppendedPath(Contacts.Photos.CONTENT_URI, 
							contactId);
					cursor = cr.query(photoUri, 
							new String [] {Contacts.Photos.DATA}, 
							null, 
							null, 
							null);
					if (cursor != null) {
						try {
							if (cursor.moveToFirst()) {
								byte[] data = cursor.getBlob(0);
								if (data != null) {
									FactoryLogger.getLogger().write("openContactPhotoInputStream(): contact photo found");
									return new ByteArrayInputStream(data);
								}
							}
						} finally {
							cursor.close();
						}
					}
				} else {
					if (!preparedEclairSDK) {
						prepareEclairSDK();
					}
					if (preparedEclairSDK) {
						try {
							// The first argument of invoke is ignored for a static method, so
							// passing the class object works.
							retVal = (InputStream) contactsOpenPhotoStreamMethod.invoke(
									contactsClass, 
									cr, 
									Uri.withAppendedPath(getContentUri(), contactId));
						} catch (IllegalArgumentException e) {
							FactoryLogger.getLogger().write(
									"Unable to fetch contact photo using Anroid 2.0+ SDK: " +
									e.toString());
						} catch (IllegalAccessException e) {
							FactoryLogger.getLogger().write(
									"Unable to fetch contact photo using Anroid 2.0+ SDK: " +
									e.toString());
						} catch (InvocationTargetException e) {
							FactoryLogger.getLogger().write(
									"Unable to fetch contact photo using Anroid 2.0+ SDK: " +
									e.toString());
						}
					}
				}
			}
			return retVal;
		}
	
		/**
		 * Builds a lookup URI from a contact id and lookup key through the reflected platform
		 * method. Returns null on the old layout or after a logged reflection failure.
		 */
		public static Uri getLookupUri(long contactId, String lookupKey) {
			Uri retVal = null;
			if (!PRE_ECLAIR) {
				if (!preparedEclairSDK) {
					prepareEclairSDK();
				}
				try {
					retVal = (Uri) contactsGetLookupUri.invoke(
							contactsClass, 
							contactId,
							lookupKey);
				} catch (IllegalArgumentException e) {
					FactoryLogger.getLogger().write(
							"Unable to get contact lookup Uri using Anroid 2.0+ SDK: " +
							e.toString());
				} catch (IllegalAccessException e) {
					FactoryLogger.getLogger().write(
							"Unable to get contact lookup Uri using Anroid 2.0+ SDK: " +
							e.toString());
				} catch (InvocationTargetException e) {
					FactoryLogger.getLogger().write(
							"Unable to get contact lookup Uri using Anroid 2.0+ SDK: " +
							e.toString());
				}
			}
			return retVal;
		}
		
		/**
		 * Same as the other getLookupUri, but resolves from a contact content URI through the
		 * ContentResolver overload.
		 */
		public static Uri getLookupUri(ContentResolver cr, Uri contactId) {
			Uri retVal = null;
			if (!PRE_ECLAIR) {
				if (!preparedEclairSDK) {
					prepareEclairSDK();
				}
				try {
					retVal = (Uri) contactsGetLookupUriByContactUri.invoke(
							contactsClass, 
							cr,
							contactId);
				} catch (IllegalArgumentException e) {
					FactoryLogger.getLogger().write(
							"Unable to get contact lookup Uri using Anroid 2.0+ SDK: " +
							e.toString());
				} catch (IllegalAccessException e) {
					FactoryLogger.getLogger().write(
							"Unable to get contact lookup Uri using Anroid 2.0+ SDK: " +
							e.toString());
				} catch (InvocationTargetException e) {
					FactoryLogger.getLogger().write(
							"Unable to get contact lookup Uri using Anroid 2.0+ SDK: " +
							e.toString());
				}
			}
			return retVal;
		}
		
		/**
		 * Shows the platform quick-contact UI next to target. mode is one of the
		 * QUICKCONTACT_MODE_ values. Does nothing on the old layout, and reflection failures are
		 * only logged.
		 */
		public static void showQuickContact(
				Context ctx, 
				View target, 
				Uri lookupUri, 
				int mode, 
				String[] excludeMimes) {
			if (!PRE_ECLAIR) {
				if (!preparedEclairSDK) {
					prepareEclairSDK();
				}
				try {
					showQuickContactMethod.invoke(
							quickContactClass, 
							ctx,
							target,
							lookupUri,
							mode,
							excludeMimes);
				} catch (IllegalArgumentException e) {
					FactoryLogger.getLogger().write(
							"Unable to get show quick contact dialog using Anroid 2.0+ SDK: " +
							e.toString());
				} catch (IllegalAccessException e) {
					FactoryLogger.getLogger().write(
							"Unable to get show quick contact dialog using Anroid 2.0+ SDK: " +
							e.toString());
				} catch (InvocationTargetException e) {
					FactoryLogger.getLogger().write(
							"Unable to get show quick contact dialog using Anroid 2.0+ SDK: " +
							e.toString());
				}
			}
		}
		
		/**
		 * Resolves the ContactsContract.Contacts and QuickContact classes and their methods.
		 * Lookup failures are logged and leave preparedEclairSDK false.
		 */
		private static void prepareEclairSDK() {
			try {
				contactsClass = Class.forName("android.provider.ContactsContract$Contacts");
				contactsOpenPhotoStreamMethod = contactsClass.getMethod("openContactPhotoInputStream",
						ContentResolver.class,
						Uri.class);	
				contactsGetLookupUri = contactsClass.getMethod(
						"getLookupUri",
						long.class,
						String.class);	
				contactsGetLookupUriByContactUri = contactsClass.getMethod(
						"getLookupUri",
						ContentResolver.class,
						Uri.class);	
				quickContactClass = Class.forName("android.provider.ContactsContract$QuickContact");
				showQuickContactMethod = quickContactClass.getMethod("showQuickContact",
						Context.class,
						View.class,
						Uri.class,
						int.class,
						String[].class);
				preparedEclairSDK = true;
			} catch (ClassNotFoundException e) {
				FactoryLogger.getLogger().write("Unable to prepare Anroid 2.0+ SDK functions: " + e.toString());
			} catch (SecurityException e) {
				FactoryLogger.getLogger().write("Unable to prepare Anroid 2.0+ SDK functions: " + e.toString());
			} catch (NoSuchMethodException e) {
				FactoryLogger.getLogger().write("Unable to prepare Anroid 2.0+ SDK functions: " + e.toString());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

	}
	
}
