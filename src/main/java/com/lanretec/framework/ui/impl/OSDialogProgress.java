/*
 * Shows a modal progress dialog built from the "dialog_progress" layout, with a bar and two labels
 * for current and total text. setProgress always stores its values in fields, and applies them to
 * the views only once onShow has built the dialog, so values set before showing appear when it
 * opens. onShow dismisses any earlier dialog and builds a fresh AlertDialog. It fills that dialog
 * from the stored title, icon and progress, and wires the buttons through setPositive and
 * setNegative. A button press passes command 0 (positive) or 1 (negative) to dismiss, and the
 * window closes only when dismiss returns true.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.DialogProgress;
import com.lanretec.framework.ui.UIManager;

class OSDialogProgress extends DialogProgress {
	
	/**
	 * Views looked up from the inflated layout in onShow; they are null before that, so
	 * setProgress touches them only when the dialog is set.
	 */
	private ProgressBar progress;
	private TextView currentText;
	private TextView totalText;
	
	/**
	 * Last values passed to setProgress, kept so onShow can apply them to a newly built dialog;
	 * with total 10 and current 4 the bar shows 4 of 10.
	 */
	private int current;
	private int total;
	
	private String currentTitle;
	private String totalTitle;
	
	private AlertDialog dialog;
	
	protected OSDialogProgress(String title, String icon, String positive, String negative, 
			UIManager uiManager) {
		super(title, icon, positive, negative, uiManager);
	}

	@Override
	public void setProgress(int current, int total, String currentTitle, String totalTitle) {
		this.current = current;
		this.total = total;
		
		this.currentTitle = currentTitle;
		this.totalTitle = totalTitle;
		
		if (dialog != null) {
			progress.setMax(total);
			progress.setProgress(current);
			
			currentText.setText(currentTitle);
			totalText.setText(totalTitle);
		}
	}
	
	@Override
	protected void onHide() {
		if (dialog != null)
			dialog.dismiss();
	}

	@Override
	protected void onShow() {
		// Dismisses a dialog left from an earlier show before the fields are pointed at the new
		// one.
		onHide();
		
		final Activity activity = ((OSUIManager)getUIManager()).getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
		        // Consumes only the first search key event (repeat count 0) so system search does
		        // not act over the dialog; repeats and all other keys get default handling.
		        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
		            // Don't let the system do anything here.
		            return true;
		        }
		        return false;
		    }
		});

		LayoutInflater factory = LayoutInflater.from(activity);
		// The layout and view ids are resolved by name at run time through UtilsOS.
		View progressView = factory.inflate(UtilsOS.getAndroidLayoutId("dialog_progress"), null);
		builder.setView(progressView);
		
		dialog = builder.create();
		progress = (ProgressBar) progressView.findViewById(UtilsOS.getAndroidId("progress_bar"));
		currentText = (TextView) progressView.findViewById(UtilsOS.getAndroidId("progress_current"));
		totalText = (TextView) progressView.findViewById(UtilsOS.getAndroidId("progress_total"));
		
		String pos = getPositive();
		String neg = getNegative();
		
		String title = getTitle();
		String image = getIcon();
		
		if (title != null) {
			dialog.setTitle(title);
		}
		if (currentTitle != null) {
			currentText.setText(currentTitle);
		}
		if (totalTitle != null) {
			totalText.setText(totalTitle);
		}
		if (image != null) {
			// An icon name the lookup cannot resolve is skipped, leaving the dialog without an
			// icon.
			int iconId = OSImages.getIcon(image);
			if (iconId != OSImages.UNKNOWN_ICON_ID) {
				dialog.setIcon(iconId);
			}
		}
		
		progress.setMax(total);
		progress.setProgress(current);
		
		dialog.setOwnerActivity(activity);
		// First pass, before show: AlertDialog.getButton returns null until the dialog is shown,
		// so here setButton only registers the labels and the custom click listener is not yet
		// installed.
		setPositive(pos);
		setNegative(neg);
		
		dialog.show();
		
		if (UtilsOS.isRTL()) {
			UtilsOS.setRightAlignment((ViewGroup)dialog.getWindow().getDecorView());
		}
		
		// Second pass, after show: the buttons now exist, so their click listeners are replaced
		// with ones that call dismiss and close the dialog only when it returns true, instead of
		// the default handler that closes on every press.
		setPositive(pos);
		setNegative(neg);
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		if (dialog != null)
			dialog.setTitle(title);
	}
	
	@Override
	public void setPositive(String positive) {
		super.setPositive(positive);
		// A null label leaves any existing positive button unchanged.
		if (positive != null) {
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, positive, 
					new DialogInterface.OnClickListener() {
						
						// Does nothing; once the button exists, the View listener set below
						// handles its clicks.
						public void onClick(DialogInterface dialog, int which) {							
						}
			});
			Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (button != null) {
				button.setText(positive);
				button.setOnClickListener(new View.OnClickListener() {
	
					public void onClick(View view) {
						if (dismiss(0))
							OSDialogProgress.this.dialog.dismiss();
					}
					
				});
			}
		}
	}
	
	@Override
	public void setNegative(String negative) {
		super.setNegative(negative);
		if (dialog == null)
			return;
		
		// Back-key cancel is allowed only when there is a negative button, and touches outside
		// never close the dialog.
		dialog.setCancelable(negative != null);
		dialog.setCanceledOnTouchOutside(false);
		
		if (negative != null) {
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negative, 
					new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int which) {
							dismiss(1);
						}
						
					});
			
			// Cancelling with the back key reports command 1, like the negative button; the
			// platform closes the dialog on cancel whatever dismiss returns.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					dismiss(1);
				}
			});
			
			Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			if (button != null) {
				button.setText(negative);
				button.setOnClickListener(new View.OnClickListener() {
	
					public void onClick(View view) {
						if (dismiss(1))
							OSDialogProgress.this.dialog.dismiss();
					}
					
				});
			}
		}
	}

}
