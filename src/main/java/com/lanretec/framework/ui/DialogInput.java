/*
 * A dialog that carries one input item in place of body text, passing null text to the base and
 * exposing the item to subclasses.
 */
package com.lanretec.framework.ui;

public abstract class DialogInput extends DialogBase{

	private final InputItemWrapper inputField;

	protected DialogInput(String title, InputItemWrapper inputField, String positive, String negative, UIManager uiManager){
		super (title, null, positive, negative, uiManager);
		this.inputField = inputField;
	}

	protected InputItemWrapper getInputField() {
		return inputField;
	}

}
