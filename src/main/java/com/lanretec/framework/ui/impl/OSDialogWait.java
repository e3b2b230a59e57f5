/*
 * Shows a ProgressDialog whose message is the dialog title, with an optional button carrying the
 * negative label. onShow does nothing when the UI manager has no activity, so the dialog field can
 * stay null. Button presses pass command 1 (negative) or 0 (positive) to dismiss, and the platform
 * closes the dialog after each press.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.DialogWait;
import com.lanretec.framework.ui.UIManager;

class OSDialogWait extends DialogWait {
    private ProgressDialog dialog;
    
    protected OSDialogWait(String title, String positive, String negative, 
    		UIManager uiManager) {
        super(title, positive, negative, uiManager);
    }

    @Override
    protected void onShow() {
        // Dismisses any dialog from an earlier show so only the newest one is on screen.
        onHide();
        Activity activity = ((OSUIManager) getUIManager()).getActivity();
        if (activity != null) {
            dialog = new ProgressDialog(((OSUIManager) getUIManager()).getActivity());
            dialog.setMessage(getTitle());
            // The back key and touches outside do not cancel this dialog.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            if (getNegative() != null) {
                // A click on this button passes command 1 to dismiss, the same code the negative
                // button uses.
                dialog.setButton(getNegative(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	dismiss(1);
                    }
                });
            }

            // Reports command 1 if the dialog is cancelled in code, since back-key and
            // outside-touch cancelling are switched off above.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                	dismiss(1);
                }
            });

            dialog.setOwnerActivity(((OSUIManager) getUIManager()).getActivity());
            dialog.show();

            // In right-to-left layouts the decor view is right-aligned after show, once the
            // window's views exist.
            if (UtilsOS.isRTL()) {
                UtilsOS.setRightAlignment((ViewGroup) dialog.getWindow().getDecorView());
            }
        }
    }
    

    @Override
    protected void onHide() {
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    public void setTitle(String title) {
        // Updates the title of a dialog already built; onShow itself places the title in the
        // message.
        super.setTitle(title);
        if (dialog != null)
            dialog.setTitle(title);
    }

    @Override
    public void setPositive(String positive) {
        super.setPositive(positive);
        // A null label leaves the buttons unchanged.
        if (positive != null) {
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, positive,
                    new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							OSDialogWait.this.dismiss(0);
						}
                    });
        }
    }

    @Override
    public void setNegative(String negative) {
        super.setNegative(negative);
        // Before onShow, or when no activity was available, the label is only stored in the base
        // class.
        if (dialog == null)
            return;
        if (negative != null) {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negative,
                    new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							OSDialogWait.this.dismiss(1);
						}
                    });
        }
    }
}
