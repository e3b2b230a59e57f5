/*
 * Holds the input items shown by a value list control and saves or restores its scroll position
 * and selection. storeState reads the first visible row and the selection from the subclass into
 * an opaque object, and restoreState reapplies them through the abstract setters.
 */
package com.lanretec.framework.ui;

import com.lanretec.framework.os.impl.UtilsOS;

public abstract class ControlValues extends ControlBase{
	public interface ValuesListener extends ControlBase.ControlListener{
		public boolean onValueChanged(InputItemWrapper value);
	}
	
	/**
	 * Snapshot returned by storeState; restoreState casts its argument to this type.
	 */
	private static class ListState{
		int firstVisible;
		int selection;
	}

	/**
	 * Selection value meaning no known entry; restoreState leaves the selection untouched for it.
	 */
	protected static final int LIST_ENTRY_UKNOWN_INDEX = -1;

	private InputItemWrapper[] items;

	public ControlValues(String title, ValuesListener listener, UIManager uiManager){
		super(listener, uiManager);
		setTitle(title);
	}
	protected abstract void setFirstVisible(int firstVisible);
	protected abstract void setSelection(int selection);
	protected abstract int getFirstVisible();
	protected abstract int getSelection();
	
	public abstract void editItem(InputItemWrapper value);
	public abstract void updateItem(InputItemWrapper item);
	
	public void editSelectedItem(){}

	public void setValues(InputItemWrapper[] items){
		this.items = items;
	}
	
	protected InputItemWrapper[] getItems(){
		return items;
	}
	
	public void restoreState(Object stored, InputItemWrapper[] items){
		this.items = items;
		final ListState state = (ListState)stored;
		// The positions are applied inside a Runnable passed to UtilsOS.runSerially rather than
		// directly, and the selection is restored only when the last user activity was not a
		// touch.
		UtilsOS.runSerially(new Runnable() {
			@Override
			public void run() {
					setFirstVisible(state.firstVisible);
					if ((!UtilsOS.isLastUserActivityTouch()) && (state.selection != LIST_ENTRY_UKNOWN_INDEX))
						setSelection(state.selection);
			}
		});

	}
	
	public Object storeState(){
		ListState state = new ListState();
		state.firstVisible = getFirstVisible();
		state.selection = getSelection();
		return state;
	}
}
