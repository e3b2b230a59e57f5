/*
 * Shows a dialog that edits one InputItemWrapper: a single-choice list when type bit 8 is set,
 * otherwise a text field set up for phone, number or password entry by other type bits. Picking a
 * choice, or pressing the positive button for a text field, writes the value into the input field
 * and calls dismiss(0). The negative button and cancel call dismiss(1) and leave the value
 * untouched. onShow always hides any earlier dialog and builds a fresh one. setTitle, setPositive
 * and setNegative forward changes to the dialog built last.
 */
package com.lanretec.framework.ui.impl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.DialogInput;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.ui.UIManager;

/**
 * Generic input dialog.
 * Title can be set at any time, this is reflected if dialog is visible when
 * setting title.
 */
class OSDialogInput extends DialogInput
{
	private AlertDialog dialog;
	/**
	 * Kept so onHide knows a text field was shown and the positive button can read its text when
	 * pressed.
	 */
	private EditText edit;
	/**
	 * Constructor.
	 * @param title dialog title, can't be <code>null</code>
	 * @param inputField input field as {@link InputItemWrapper}, initial value as {@link InputItemWrapper#value},can't be <code>null</code>
	 * @param positive positive dialog action, can be <code>null</code> if not used
	 * @param negative negative dialog action, can be <code>null</code> if not used
	 * @param uiManager UI manager
	 */
	OSDialogInput(String title, InputItemWrapper inputField, String positive, String negative, UIManager uiManager)
	{
		super(title, inputField, positive, negative, uiManager);
	}
	
	protected void onHide()
	{
		if (dialog != null)
		{
			if (edit != null)
			{
				// Errors while hiding the soft keyboard are ignored so that dismiss still runs.
				try
				{
					Window window = dialog.getWindow();
					if (window != null)
						window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				}
				catch (Exception e)
				{
				}
			}
			dialog.dismiss();
		}
	}
	
	protected void onShow()
	{
		// Dismissing first means this object never leaves an earlier dialog open when it shows a
		// new one.
		onHide();
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(((OSUIManager)getUIManager()).getActivity());
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            	// Consumes only the first press of the search key, while repeats and other keys go
            	// on to default handling.
            	return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
		String title = getTitle();
		if (title != null)
			builder.setTitle(title);
		String icon = getIcon();
		if (icon != null)
		{
			int iconId = OSImages.getIcon(icon);
			if (iconId != -1)
				builder.setIcon(iconId);
		}
		
		String positive = getPositive();
		String negative = getNegative();

		// Without a negative label the dialog cannot be cancelled, so it closes only through a
		// positive action or a choice.
		builder.setCancelable(negative != null);
		if (negative != null)
		{
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					dismiss(1);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialoginterface) {
                	dismiss(1);
                }
            });
		}
		if ((getInputField().type & 8) != 0)
		{
			if (positive != null)
				builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialogInterface, int which) {
                		dismiss(0);
                	}
            	});
			
			// Defaults to the first option when no choice value equals the current value, as
			// happens when the value is null.
			int selected = 0;
        	for (int i=0;i<getInputField().choices.length;i++)
        	{
        		if (getInputField().choices[i].value.equals(getInputField().value))
        		{
        			selected = i;
        			break;
        		}
        	}

        	builder.setSingleChoiceItems(getInputField().getChoiceTitles(), selected, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialogInterface, int which) {
            		// A tap commits the choice and closes at once, so the list works even without
            		// a positive button.
            		getInputField().value = getInputField().choices[which].value;
            		dismiss(0);
            	}
        	});
		}
		else
		{
			LinearLayout layout = new LinearLayout(((OSUIManager)getUIManager()).getActivity());
			layout.setOrientation(LinearLayout.VERTICAL);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			layout.setLayoutParams(layoutParams);
	        edit = new EditText(((OSUIManager)getUIManager()).getActivity());
	        edit.setFocusable(true);

			if (positive != null)
				builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialogInterface, int which) {
                		// Text is copied into the input field only when the positive button is
                		// pressed, and cancelling keeps the old value.
                		getInputField().value = edit.getText().toString();
                		dismiss(0);
                	}
            	});
			
	        // Phone is checked before number, so an item with both bits gets a phone keyboard and
	        // no password masking.
	        if ((getInputField().type & 4) != 0)
	        	edit.setInputType(InputType.TYPE_CLASS_PHONE);
	        else if ((getInputField().type & 2) != 0)
	        {
	        	edit.setInputType(InputType.TYPE_CLASS_NUMBER);
	        	if ((getInputField().type & 0x1000) != 0)
	        	{
	        		edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	            	TransformationMethod ptm = PasswordTransformationMethod.getInstance();
	            	edit.setTransformationMethod(ptm);
	        	}
	        }
	        else if ((getInputField().type & 0x1000) != 0)
	        {
	        	// Without a number or phone class this gives a text field, using the text class
	        	// explicitly, and the password variation then applies to text.
	        	edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            	TransformationMethod ptm = PasswordTransformationMethod.getInstance();
            	edit.setTransformationMethod(ptm);
	        }
	        
	        edit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Password items are never prefilled, and a null or empty value leaves the field
			// blank.
			if (getInputField().value != null && !getInputField().value.equals("") && ((getInputField().type & 0x1000) == 0))
			{
				edit.setText(getInputField().value.toString());
			}
			layout.addView(edit);
			edit.requestFocus();
			
			builder.setView(layout);
		}
		
		dialog = builder.create();
		dialog.setOwnerActivity(((OSUIManager)getUIManager()).getActivity());
		dialog.show();
		
		if (UtilsOS.isRTL())
		{
			UtilsOS.setRightAlignment((ViewGroup)dialog.getWindow().getDecorView());
		}
		
		// The keyboard is forced open only when UtilsOS.isLastUserActivityTouch() is true. Pan
		// mode shifts the window so the field stays visible.
		if (edit != null && UtilsOS.isLastUserActivityTouch())
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	public void setTitle(String title)
	{
		super.setTitle(title);
		if (dialog != null)
		{
			dialog.setTitle(title);
		}
	}

	public void setPositive(String positive)
	{
		super.setPositive(positive);
		if (positive != null)
		{
			// This listener only reports dismiss(0) and does not copy the edit text into the input
			// field, unlike the builder's button in onShow.
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, positive,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							dismiss(0);
						}
					});
		}
	}

	public void setNegative(String negative)
	{
		super.setNegative(negative);
		// Before the first onShow the label is stored only through super and reaches the builder
		// on the next show.
		if (dialog == null)
			return;
		if (negative != null)
		{
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negative,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int w) {
							dismiss(1);
						}
					});
		}
	}
}
