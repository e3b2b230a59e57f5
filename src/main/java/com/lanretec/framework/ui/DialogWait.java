/*
 * A dialog with no body text, only a title and the two button labels.
 */
package com.lanretec.framework.ui;

public abstract class DialogWait extends DialogBase{
	protected DialogWait(String title, String positive, String negative, UIManager uiManager){
		super(title, null, positive, negative, uiManager);
	}

}
