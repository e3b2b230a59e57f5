/*
 * Exercises the dialogs that the UI manager builds, under Robolectric. One shared listener records
 * each press as "userData:result" and returns the accept flag, which a test flips to check that a
 * refused result leaves the dialog open. click presses a visible button chosen by its label and
 * then runs the main looper so that posted work ends before the asserts. Each test ends by
 * comparing the recorded list with the expected order of every press.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.DialogInput;
import com.lanretec.framework.ui.DialogProgress;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.ui.UIManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dialogs that OSUIManager builds: a button press reaches the listener with 0 (positive) or 1
 * (negative) and the dialog's user data, and the dialog closes unless the listener refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest
{
	/**
	 * Entries build up over the whole test, so the last assert checks both which presses reached
	 * the listener and their order.
	 */
	private final List<String> results = new ArrayList<String>();
	/**
	 * Returned by the listener; when false the dialog stays on screen after the press.
	 */
	private boolean accept = true;

	private final DialogBase.DialogListener listener = new DialogBase.DialogListener()
	{
		public boolean onResult(int result, Object userData)
		{
			// Null user data is written as "null", which the engine dialog test expects.
			results.add(userData + ":" + result);
			return accept;
		}
	};

	private static Dialog latest()
	{
		return ShadowDialog.getLatestDialog();
	}

	private static void click(Dialog dialog, String label)
	{
		// Buttons are tried positive, negative, neutral; the first visible one whose text equals
		// the label is pressed.
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL })
		{
			// The cast fails for any dialog that is not an AlertDialog.
			Button b = ((AlertDialog) dialog).getButton(which);
			if (b != null && b.getVisibility() == View.VISIBLE && label.equals(b.getText().toString()))
			{
				b.performClick();
				// Without running the looper, handlers posted by the click would not run before
				// the caller's asserts.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no button " + label);
	}

	private static <T extends View> T find(View v, Class<T> type)
	{
		// Depth-first and pre-order: the root itself is returned if it matches, and null comes
		// back when nothing in the tree does.
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void queryInputProgressAndWaitDialogsReportToTheListener()
	{
		TheApp.createAppBase(RuntimeEnvironment.getApplication());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		OSUIApplication.setCurrentActivity(activity);
		UIManager ui = FactoryUIManager.getUIManager();

		DialogBase query = ui.createQueryDialog("Delete", "Delete all?", "Yes", "No");
		query.setUserData("query");
		query.show(listener);
		Dialog shown = latest();
		assertEquals("Delete all?", shadowOf((AlertDialog) shown).getMessage().toString());
		// a refused result keeps the dialog open
		accept = false;
		// The refused press is still recorded, as query:0.
		click(shown, "Yes");
		assertTrue(shown.isShowing());
		accept = true;
		click(shown, "No");
		assertFalse(shown.isShowing());
		assertNull(ui.getCurrentDialog());

		// the edited text is stored in the input item on OK
		InputItemWrapper name = new InputItemWrapper(InputItemWrapper.INPUT_TYPE_TEXT, "Name", "Ann");
		DialogInput input = ui.createInputDialog("Your name", name, "OK", "Cancel");
		input.setUserData("input");
		input.show(listener);
		EditText edit = find(latest().getWindow().getDecorView(), EditText.class);
		assertEquals("Ann", edit.getText().toString());
		edit.setText("Bob");
		click(latest(), "OK");
		// The item holds the edited text once OK is pressed.
		assertEquals("Bob", name.value);

		// progress set before the dialog shows is applied when it shows, and later updates reach it
		DialogProgress progress = ui.createProgressDialog("Downloading", null, null, "Stop");
		// Max 10 and value 3 are set while no dialog is showing yet.
		progress.setProgress(3, 10, "3 KB", "10 KB");
		progress.show(listener);
		View view = latest().getWindow().getDecorView();
		ProgressBar bar = (ProgressBar) view.findViewById(UtilsOS.getAndroidId("progress_bar"));
		assertEquals(10, bar.getMax());
		assertEquals(3, bar.getProgress());
		progress.setProgress(7, 10, "7 KB", "10 KB");
		assertEquals(7, bar.getProgress());
		assertEquals("7 KB", ((TextView) view.findViewById(UtilsOS.getAndroidId("progress_current"))).getText().toString());
		// Kept so the test can check that the wait dialog closes it.
		Dialog progressShown = latest();

		// a new dialog skips the current one
		DialogBase wait = ui.createWaitDialog("Please wait", null, "Cancel");
		wait.setUserData("wait");
		wait.show(listener);
		// Skipping the progress dialog reports nothing: the expected list below has no entry for
		// it.
		assertFalse(progressShown.isShowing());
		assertSame(wait, ui.getCurrentDialog());
		click(latest(), "Cancel");
		// Refused Yes gives query:0, No gives query:1, OK gives input:0, and Cancel on the wait
		// dialog gives wait:1.
		assertEquals("[query:0, query:1, input:0, wait:1]", results.toString());
		assertNull(ui.getCurrentDialog());
	}

	@Test
	public void engineDialogWithoutActivityRunsInItsOwnActivity()
	{
		// With no current activity the engine dialog needs an activity of its own.
		OSUIApplication.setCurrentActivity(null);
		UIManager ui = FactoryUIManager.getUIManager();
		for (int answer = 0; answer < 2; answer++)
		{
			ui.showEngineQueryDialog("Update", "Install now?", "Yes", "No", listener);
			// Robolectric only records the start, so the test builds that activity from the
			// intent.
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(OSEngineDialogActivity.class.getName(), intent.getComponent().getClassName());
			ActivityController<OSEngineDialogActivity> controller = Robolectric.buildActivity(OSEngineDialogActivity.class, intent).setup();
			assertTrue(OSEngineDialogActivity.isShowingDialog());
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Update", shadowOf(shown).getTitle().toString());
			if (answer == 0)
				click(shown, "Yes");
			else
			{
				// the back key cancels as the negative button does
				shown.cancel();
				// Runs the cancel callback before the checks.
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertFalse(OSEngineDialogActivity.isShowingDialog());
			assertTrue(controller.get().isFinishing());
		}
		// No user data is ever set here, so both entries start with null; the cancel is reported
		// as 1.
		assertEquals("[null:0, null:1]", results.toString());
	}
}
