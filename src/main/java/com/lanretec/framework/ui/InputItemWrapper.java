/*
 * Describes one editable value: a type, a display name, the current value and an optional list of
 * choices. It turns the value into display text, lists the choice titles and finds the selected
 * choice by comparing each choice's value with equals.
 */
package com.lanretec.framework.ui;

public class InputItemWrapper {

	public static final int INPUT_TYPE_NONE = 0;
	public static final int INPUT_TYPE_TEXT = 1;
	public static final int INPUT_TYPE_NUMBER = 2;
	public static final int INPUT_TYPE_PHONE = 4;
	public static final int INPUT_TYPE_CHOICE = 8;
	/**
	 * Mode bits are combined with a base type by OR, e.g. INPUT_TYPE_TEXT | INPUT_MODE_SECRET is
	 * 4097; getDisplayableValue tests them with a mask.
	 */
	public static final int INPUT_MODE_SECRET = 4096;
	public static final int INPUT_MODE_BOOLEAN = 8192;

	public int type;
	public String name;
	public Object value;
	public Object userData;
	
	public Choice[] choices;

	public InputItemWrapper(int type, String name, Object value){
		this.type = type;
		this.name = name;
		this.value = value;
	}
	public InputItemWrapper(int type, String name, Choice[] choices, Object value){
		this.type = type;
		this.name = name;
		this.value = value;
		this.choices = choices;
	}
	
	/**
	 * Secret items always show "****", even when the value is null; a null value shows "";
	 * otherwise the title of the first choice whose value equals it is shown, falling back to
	 * value.toString().
	 */
	public String getDisplayableValue(){
		String s;
		if ((type & INPUT_MODE_SECRET) != 0)
			s = "****";
		else if (value == null)
			s = "";
		else{
			if (choices != null){
				for (int i = 0; i < choices.length; i++){
					// Each choice's value must be non-null, since equals is called on it.
					if (choices[i].value.equals(value))
						return choices[i].title;
				}
			}
			s = value.toString();
		}
		return s;
	}
	
	/**
	 * Returns null, not an empty array, when no choices are set.
	 */
	public String[] getChoiceTitles(){
		String[] titles = null;
		if (choices != null){
			titles = new String[choices.length];
			for (int i = 0; i < choices.length; i++)
				titles[i] = choices[i].title;
		}
		return titles;
	}
	/**
	 * Returns -1 when there are no choices or none matches.
	 */
	public int getChoiceIndex(){
		if (choices != null){
			for (int i = 0; i < choices.length; i++){
				if (choices[i].value.equals(value))
					return i;
			}
		}
		return -1;
	}
	
	public static class Choice{
		public String title;
		public Object value;
		public Choice(String title, Object value){
			this.title = title;
			this.value = value;
		}
		
		public String toString(){
			return title;
		}
		
	}
	
}
