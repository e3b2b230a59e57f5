/*
 * Shows a values control on the OSUIPreferences activity with a text item and a choice item, then
 * edits each one through the dialog that editItem opens. The preferences are found by the item
 * names. Each confirmed edit that changes a value updates the item and the preference summary, and
 * the listener logs it as name=value.
 */
package com.lanretec.framework.ui.impl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.lanretec.app.TheApp;
import com.lanretec.framework.ui.ControlValues;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.ui.MenuItemWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The preference values control that OSUIManager builds on the OSUIPreferences activity: a value
 * edited in its preference dialog is stored in the item and reported to the ValuesListener.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlValuesTest
{
	private final List<String> changes = new ArrayList<String>();

	private class Listener implements ControlValues.ValuesListener
	{
		/**
		 * Logs each change and returns true for it.
		 */
		public boolean onValueChanged(InputItemWrapper value) { changes.add(value.name + "=" + value.value); return true; }
		public MenuItemWrapper[] getMenu(Object context) { return null; }
		public void onMenu(int id, Object context) { }
		public void onMenuOpened() { }
		public void onMenuClosed() { }
		public boolean onKey(int keyEvent, int keyCode) { return false; }
		public boolean onTouch(int event, int x, int y) { return false; }
	}

	/**
	 * The most recent dialog Robolectric saw shown; the preference dialogs here are AlertDialogs.
	 */
	private static AlertDialog latestDialog()
	{
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void editedValuesReachTheListener()
	{
		TheApp.createAppBase(RuntimeEnvironment.getApplication());
		PreferenceActivity activity = Robolectric.buildActivity(OSUIPreferences.class).setup().get();
		ControlValues values = FactoryUIManager.getUIManager().createControlValues("Settings", new Listener());
		InputItemWrapper name = new InputItemWrapper(InputItemWrapper.INPUT_TYPE_TEXT, "Name", "Ann");
		// Two choices, Small with value 1 and Large with value 2; the current value is 1.
		InputItemWrapper size = new InputItemWrapper(InputItemWrapper.INPUT_TYPE_CHOICE, "Size",
				new InputItemWrapper.Choice[] { new InputItemWrapper.Choice("Small", 1), new InputItemWrapper.Choice("Large", 2) }, 1);
		values.setValues(new InputItemWrapper[] { name, size });
		FactoryUIManager.getUIManager().setControl(values);
		// Idling lets the posted work of setControl finish, so the title is set.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Settings", activity.getTitle().toString());

		// editItem opens the text editor; OK stores the typed text and reports it
		values.editItem(name);
		// Each item becomes a preference keyed by its name.
		EditTextPreference edit = (EditTextPreference) activity.findPreference("Name");
		assertEquals("Ann", edit.getEditText().getText().toString());
		edit.getEditText().setText("Bob");
		// The OK button of the open text dialog confirms the typed text.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Name=Bob]", changes.toString());
		assertEquals("Bob", name.value);
		assertEquals("Bob", edit.getSummary());

		// a choice is picked by its title and mapped back to its value; picking it again is no change
		ListPreference list = (ListPreference) activity.findPreference("Size");
		// The summary shows the title of the current value 1.
		assertEquals("Small", list.getSummary());
		for (int i = 0; i < 2; i++)
		{
			values.editItem(size);
			// Position 1 in the dialog is Large. The loop's second round picks the same entry,
			// which is why Size=2 appears once.
			shadowOf(latestDialog()).clickOnItem(1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[Name=Bob, Size=2]", changes.toString());
		assertEquals(2, size.value);
		assertEquals("Large", list.getSummary());
	}
}
