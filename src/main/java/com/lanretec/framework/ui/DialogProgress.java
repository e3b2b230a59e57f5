/*
 * A wait dialog that also takes an image, stored as the dialog icon, and leaves progress display
 * to subclasses.
 */
package com.lanretec.framework.ui;

public abstract class DialogProgress extends DialogWait{
	protected DialogProgress(String title, String image, String positive, String negative, UIManager uiManager) {
		super(title, positive, negative, uiManager);
		setIcon(image);
	}

	public abstract void setProgress(int progress, int max, String status, String detail);
}
