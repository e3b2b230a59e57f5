package com.lanretec.framework.ui.impl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.DialogBase;

/**
 * Generic confirmation dialog.
 * Title and text can be set at any time, this is reflected if dialog is visible when
 * setting title or text.
 */
class OSDialogBase extends DialogBase
{
	AlertDialog dialog;
	/**
	 * Constructor.
	 * @param title dialog title, as a perameter title can't be <code>null</code>
	 * @param text dialog text, can be <code>null</code> if not used
	 * @param positive positive dialog action, can be <code>null</code> if not used
	 * @param negative negative dialog action, can be <code>null</code> if not used
	 * @param uiManager UI manager
	 */
	OSDialogBase(String title, String text, String positive, String negative, OSUIManager uiManager)
	{
		super(title, text, positive, negative, uiManager);
	}
	
	protected void onShow()
	{
		// Dismisses any dialog left from an earlier show before building a new one.
		onHide();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(((OSUIManager)getUIManager()).getActivity());
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            	// The search key is swallowed on first press and ignored on repeats so it cannot
            	// interfere with the dialog.
            	return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
		String title = getTitle();
		String text = getText();
		// With no text the title becomes the message, so a title-only dialog shows no separate
		// title bar.
		if (text == null)
			builder.setMessage(title);
		else
		{
			builder.setTitle(title);
			builder.setMessage(text);
		}
		String icon = getIcon();
		if (icon != null)
		{
			int iconId = OSImages.getIcon(icon);
			if (iconId != -1)
				builder.setIcon(iconId);
		}
		
		String positive = getPositive();
		String negative = getNegative();
		
		dialog = builder.create();
		dialog.setOwnerActivity(((OSUIManager)getUIManager()).getActivity());

		// Buttons are set before show so the dialog creates them; they exist only after show, so
		// they are set again below to install click handlers that don't auto-dismiss.
		setPositive(positive);
		setNegative(negative);
		
		dialog.show();
		
		if (UtilsOS.isRTL())
		{
			UtilsOS.setRightAlignment((ViewGroup)dialog.getWindow().getDecorView());
			TextView view = (TextView)dialog.findViewById(android.R.id.message);
			// Side padding is removed from the message so right alignment reaches the dialog edge.
			view.setPadding(0, view.getPaddingTop(), 0, view.getPaddingBottom());
		}
		
		setPositive(positive);
		setNegative(negative);
	}
	
	protected void onHide()
	{
		if (dialog != null)
			dialog.dismiss();
		
		return;
	}
	
	public void setTitle(String title)
	{
		super.setTitle(title);
		if (dialog != null)
		{
			dialog.setTitle(title);
		}
	}

	public void setText(String text)
	{
		super.setText(text);
		if (dialog != null)
		{
			dialog.setMessage(text);
		}
	}
	
	public void setPositive(String positive)
	{
		super.setPositive(positive);
		if (positive != null)
		{
			// This handler is left empty; the real click handling goes on the button view once it
			// exists.
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, positive,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							//no overriding here, we do that below
						}
					});
			Button p = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (p != null)
			{
				p.setText(positive);
				//override to prevent auto dismissal
				p.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v) {
						//do not automatically dismiss, if the user handles the event
						if (dismiss(0))
							dialog.dismiss();
					}
				});
			}
		}
	}

	public void setNegative(String negative)
	{
		super.setNegative(negative);
		if (dialog == null)
			return;
		// Back-key cancel works only when a negative action exists; tapping outside never cancels.
		dialog.setCancelable(negative != null);
        dialog.setCanceledOnTouchOutside(false);
		if (negative != null)
		{
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negative,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							// This handler runs only until show replaces the button's click
							// listener below.
							dismiss(1);
						}
					});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialoginterface) {
					dismiss(1);
				}
			});
			
			Button n = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (n != null)
			{
				n.setText(negative);
				//override to prevent auto dismissal
				n.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						//do not automatically dismiss, if the user handles the event
						if (dismiss(1))
							dialog.dismiss();
					}
				});
			}
		}
	}
}
