/*
 * Hosts a simple alert in its own activity for a DialogWrapper handed over through a static table.
 * A wrapper is registered with addDialog under its toString, and the activity is started with that
 * key in the DIALOG_ID extra. onCreate removes the wrapper from the table and shows the alert; a
 * button press or cancel clears isShowingDialog, reports 0 or 1 to the listener and finishes the
 * activity. The static osDialog holds the alert last shown, so a newer one replaces it.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.DialogBase;

import java.util.Hashtable;

public class OSEngineDialogActivity extends Activity {
	static final String DIALOG_ID = "DIALOG_ID";
	
	/**
	 * Wrappers waiting for their activity; an entry lives only between addDialog and the onCreate
	 * that pulls it.
	 */
	private static Hashtable<String, DialogWrapper> dialogsHash = new Hashtable<String, DialogWrapper>();
	
	/**
	 * Set when an alert is shown; cleared by any button, by cancel, or by DialogWrapper.dismiss.
	 */
	private static boolean isShowingDialog;
	private static Dialog osDialog = null;
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(DIALOG_ID)) {
	    	String key = intent.getStringExtra(DIALOG_ID);
	    	// Because the entry is removed, a second start with the same key finds nothing and
	    	// shows no alert.
	    	DialogWrapper dialog = pullDialog(key);
	    	if (dialog != null) {
	    		// Lets DialogWrapper.dismiss finish this activity later.
	    		dialog.activity = this;
	    		
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		
	    		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				    @Override
				    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
				            // Don't let the system do anything here.
				            return true;
				        }
				        return false;
				    }
				});
	    		
	    		// Without body text the title is shown as the message and no title is set.
	    		if (dialog.getText() == null) {
		    		builder.setMessage(dialog.getTitle());
	    		} else {
		    		builder.setTitle(dialog.getTitle());
		    		builder.setMessage(dialog.getText());
	    		}
	    		// Back-key cancel stays off unless a negative button is added below.
	    		builder.setCancelable(false);
	    		
	    		if (dialog.getPositive() != null) {
	    			builder.setPositiveButton(dialog.getPositive(), new DialogInterface.OnClickListener() {
	    		        public void onClick(DialogInterface dialogInterface, int which) { 
	    		        	isShowingDialog = false;
	    		        	if (dialog.getListener() != null)
	    		        		dialog.getListener().onResult(0, null);
	    		        	OSEngineDialogActivity.this.finish();
	    		        }
	    		     });
	    		}
	    		
	    		if (dialog.getNegative() != null) {
	    			builder.setCancelable(true);
	    			
	    			builder.setNegativeButton(dialog.getNegative(), new DialogInterface.OnClickListener() {
	    		        public void onClick(DialogInterface dialogInterface, int which) { 
	    		        	isShowingDialog = false;
	    		        	if (dialog.getListener() != null)
	    		        		dialog.getListener().onResult(1, null);
	    		        	OSEngineDialogActivity.this.finish();
	    		        }
	    		     });

	    			// Back-key cancel reports 1, the same result as the negative button.
	    			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface arg0) {
							isShowingDialog = false;
		    		        if (dialog.getListener() != null)
		    		        	dialog.getListener().onResult(1, null);
		    		        OSEngineDialogActivity.this.finish();							
						}
	    				
	    			});
	    		}
	    		
	    		isShowingDialog = true;
	    		
	    		// Dismisses an alert still showing from an earlier launch before the new one takes
	    		// the static field.
	    		if (osDialog != null) {
	    			osDialog.dismiss();
	    			osDialog = null;
	    		}
	    		
	    		osDialog = builder.create();
	    		osDialog.setOwnerActivity(this);
	    		osDialog.show();
	    		
				if (UtilsOS.isRTL()) {
					UtilsOS.setRightAlignment((ViewGroup)osDialog.getWindow().getDecorView());
					// In right-to-left layouts the message view loses its left and right padding
					// but keeps its top and bottom padding.
					TextView title = (TextView) osDialog.findViewById(android.R.id.message);
					title.setPadding(0, title.getPaddingTop(), 0, title.getPaddingBottom());
				}
	    	}
        }
        
    }
    
    /**
     * Removes and returns the wrapper for the key, or null when none is registered.
     */
    synchronized static DialogWrapper pullDialog(String key) {
    	return dialogsHash.remove(key);
    }
    
    synchronized static void addDialog(DialogWrapper dialog) {
    	// The key is the wrapper's toString, so that same string must be in the DIALOG_ID extra
    	// for onCreate to find it.
    	dialogsHash.put(dialog.toString(), dialog);
    }
    
    public static boolean isShowingDialog() {
    	return isShowingDialog;
    }

	/**
	 * DialogBase with no view of its own: the activity draws the alert, and onShow and onHide do
	 * nothing.
	 */
	static class DialogWrapper extends DialogBase {
		private OSEngineDialogActivity activity;
		
		DialogWrapper(String text, String title, String positive, 
				String negative, DialogBase.DialogListener listener) {
			super(title, text, positive, negative, FactoryUIManager.getUIManager());
			
			setListener(listener);
		}
		
		@Override
		protected void onShow() {
			
		}

		@Override
		protected void onHide() {
		}

		@Override
		public boolean dismiss(int command) {
	    	// Closes from the engine side: clears the flag, finishes the hosting activity once it
	    	// is set, ignores any failure and always returns true.
	    	isShowingDialog = false;
	    	if (activity != null) {
	    		try {
	    			activity.finish();
	    		} catch (Exception e) {}
	    	}
	    	return true;
		}
	}
}
