/*
 * Shows the items of this ControlValues as an Android preference list inside the current
 * PreferenceActivity, with one preference per non-null item whose kind is picked from bits of the
 * item's type. onShow takes the activity, places its list view at the layout item's absolute
 * bounds and builds the screen, and setValues and updateItem rebuild the whole screen later. Each
 * preference's change or click listener writes the new value into its InputItemWrapper and returns
 * the ValuesListener's answer, which decides whether the preference accepts the change. The nested
 * preference subclasses recolor title and summary text with colors read from the resource bundle.
 * Scroll and selection positions set before an activity is attached are kept and replayed after
 * each rebuild.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlValues;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.resource.ResourceBundle;

/**
 * Generic list of items.
 */
class OSControlValues extends ControlValues implements OSUIManager.OSShowable
{
	private static final String COLOR_PREFITEM_TITLE = "COLOR_PREFITEM_TITLE";
	private static final String COLOR_PREFITEM_VALUE = "COLOR_PREFITEM_VALUE";
	private PreferenceActivity prefActivity;
	/**
	 * Pending scroll position stored while prefActivity is null; -1 means none, and
	 * setupPreferences reapplies it after every rebuild.
	 */
	private int firstVisible = -1;
	private int selected = -1;
	/**
	 * Colors stay null when the bundle gives no value, and setTextColor then leaves those text
	 * views unchanged.
	 */
	private Integer titleColor = null;
	private Integer detailsColor = null;

	/**
	 * Create list.
	 * @param title list title
	 */
	public OSControlValues(String title, ValuesListener listener, UIManager uiManager)
	{
		super(title, listener, uiManager);
		String strtitleColor = ResourceBundle.getString(COLOR_PREFITEM_TITLE);
        // Skips the color when the lookup yields empty text or the key itself. Otherwise the first
        // two characters are dropped and the rest is parsed as hex with full alpha forced, so
        // "0x336699" becomes 0xFF336699.
        if (strtitleColor.length() > 0 && !strtitleColor.equals(COLOR_PREFITEM_TITLE))
        	titleColor = new Integer(Integer.parseInt(strtitleColor.substring(2), 16) | 0xFF000000);
        String strDtailsColor = ResourceBundle.getString(COLOR_PREFITEM_VALUE);
        if (strDtailsColor.length() > 0 && !strDtailsColor.equals(COLOR_PREFITEM_VALUE))
        	detailsColor = new Integer(Integer.parseInt(strDtailsColor.substring(2), 16) | 0xFF000000);
	}

	/**
	 * Set values.
	 * @param items values
	 */
	public void setValues(InputItemWrapper[] items)
	{
		super.setValues(items);
		// The screen is rebuilt so the new values show at once, or nothing happens if onShow has
		// not yet attached an activity.
		setupPreferences();
	}    

	/**
	 * Show input control.
	 * @param controlItem control item that controls layout, can't be <code>null</code>.
	 * @param parent control parent
	 */
	public void onShow(LayoutContainerItem controlItem, ViewGroup parent) 
	{
		// The current activity must be a PreferenceActivity, because the cast fails otherwise.
		// Every later method that touches the screen depends on this field.
		prefActivity = (PreferenceActivity)OSUIApplication.getCurrentActivity();
		
		//Title
		((OSUIManager)getUIManager()).setTitle(getTitle());
		
		//Layout
		final ListView prefListView = (ListView)prefActivity.findViewById(android.R.id.list);
		prefListView.setVisibility(View.VISIBLE);
		prefListView.setEnabled(true);
		// The list view is moved to the layout item's absolute position and size inside parent,
		// which must therefore use AbsoluteLayout.
		AbsoluteLayout.LayoutParams absParams = new AbsoluteLayout.LayoutParams(controlItem.getWidth(), controlItem.getHeight(), controlItem.getAbsoluteX(), controlItem.getAbsoluteY());
		parent.updateViewLayout(prefListView, absParams);
		
		prefListView.requestFocus();
		
		//Create preferences
		setupPreferences();
		
        // Layout and redraw of the list are queued through UtilsOS.runSerially after the new
        // screen is set, not done inline.
        UtilsOS.runSerially(new Runnable() 
        {
			public void run() {
				prefListView.requestLayout();
				prefListView.invalidate();
			}
		});
		
		return;
	}

	public void setTitle(String title) 
	{
		super.setTitle(title);
		Activity activity = ((OSUIManager)getUIManager()).getActivity();
		// Mirrors the title onto the UI manager's activity, so a change made while the list is
		// shown appears at once.
		activity.setTitle(getTitle());
	}

	/**
	 * Hide input control.
	 */
	public void onHide()
	{
		//Layout
		final ListView prefListView = (ListView)prefActivity.findViewById(android.R.id.list);
		prefListView.setVisibility(View.INVISIBLE);
		prefListView.setEnabled(false);
		
		// Clears the preferences so a later onShow starts from an empty screen before
		// setupPreferences fills it again.
		prefActivity.getPreferenceScreen().removeAll();
	}
	
	private void setTextColor(View view)
	{
		// Walks the view tree depth first and recolors only TextViews whose id is the standard
		// title or summary id. Other views are left untouched.
		if (view instanceof ViewGroup)
		{
			ViewGroup viewGroup = (ViewGroup)view;
			int count = viewGroup.getChildCount();
			for (int i = 0; i < count; i++)
			{
				View v = viewGroup.getChildAt(i);
				if (v == null)
					continue;
				if (v instanceof ViewGroup)
				{
					setTextColor((ViewGroup)v);
				}
				else if (v instanceof TextView)
				{
					TextView textView = (TextView)v;
					if (textView.getId() == android.R.id.title && titleColor != null)
					{
       					textView.setHintTextColor(titleColor.intValue());
       					textView.setTextColor(titleColor.intValue());
					}
					else if (textView.getId() == android.R.id.summary && detailsColor != null)
					{
						textView.setHintTextColor(detailsColor.intValue());
						textView.setTextColor(detailsColor.intValue());
					}
				}
			}
		}
	}
	
	private void setupPreferences()
	{
		if (prefActivity == null)
			return;
		// A new non-persistent screen is built on each call and replaces the previous one, so
		// preference state never outlives a rebuild.
		PreferenceScreen mRoot = prefActivity.getPreferenceManager().createPreferenceScreen(prefActivity);
		mRoot.setPersistent(false);
		final InputItemWrapper[] inputArr = getItems();
		for (final InputItemWrapper input : inputArr)
		{
			if (input == null)
				continue;
			// text, number and password inputs are edited in a text dialog
			if ((input.type & 2) != 0 || (input.type & 4) != 0
					|| (input.type & 1) != 0 || (input.type & 0x1000) != 0
					|| (input.type & 0x1002) != 0)
			{
				final EditTextPreference p = new EditTextPreferenceEx(prefActivity);
				p.setPersistent(false);
				createEditTextPref(p, input);
				mRoot.addPreference(p);
			}
			else if ((input.type & 0x2000) != 0 && (input.choices.length == 2))
			{
				CheckBoxPreference p = new CheckBoxPreferenceEx(prefActivity);
				p.setKey(input.name);
				p.setTitle(input.name);
				p.setChecked((Boolean)input.value);
				p.setPersistent(false);
				// The summaries are matched to the checked state by choice value: if choices[0]
				// means true, its title shows when checked, and otherwise choices[1] does.
				if ((Boolean)input.choices[0].value)
				{
					p.setSummaryOn(input.choices[0].title);
					p.setSummaryOff(input.choices[1].title);
				}
				else
				{
					p.setSummaryOff(input.choices[0].title);
					p.setSummaryOn(input.choices[1].title);
				}
				p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{
					public boolean onPreferenceChange(Preference preference, Object obj)
					{
						input.value = (Boolean)obj;
						return ((ValuesListener)getListener()).onValueChanged(input);
					}
				});
				mRoot.addPreference(p);
			}
			else if ((input.type & 8) != 0)
			{
				final ListPreference p = new ListPreferenceEx(prefActivity);
				p.setPersistent(false);
				p.setKey(input.name);
				p.setDialogTitle(input.name);
				p.setTitle(input.name);
				String[] choices = input.getChoiceTitles();
				// Titles serve as both entries and entry values, so the change listener maps the
				// chosen title back to its choice index with findIndexOfValue.
				p.setEntries(choices);
				p.setEntryValues(choices);
				if (input.value != null)
					p.setSummary(input.getDisplayableValue());
				else
					p.setSummary(ResourceBundle.getString("TXT_EMPTY_VALUE"));
				p.setDefaultValue(input.getDisplayableValue());
				p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{
					public boolean onPreferenceChange(Preference preference, Object obj)
					{
						Object changed = input.choices[p.findIndexOfValue((String)obj)].value;
						boolean onValueChanged = true;
						// Values are compared by toString, so picking the current choice again
						// leaves the item alone and does not notify the listener.
						if (input.value == null || !input.value.toString().equals(changed.toString()))
						{
							input.value = changed;
							preference.setSummary(input.getDisplayableValue());
							onValueChanged = ((ValuesListener)getListener()).onValueChanged(input);
						}
						return onValueChanged;
					}
				});
				if (UtilsOS.isRTL())
				{
					p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
					{
						// Returning false lets the normal click handling go on after the dialog's
						// decor view is right-aligned.
						public boolean onPreferenceClick(Preference preference)
						{
							UtilsOS.setRightAlignment((ViewGroup)p.getDialog().getWindow().getDecorView());
							return false;
						}
					});
				}
				mRoot.addPreference(p);
			}
			else
			{
				// Any other item type becomes a plain preference. Clicking it only asks the
				// listener via onValueChanged, without changing the value.
				Preference p = new PreferenceEx(prefActivity);
				p.setPersistent(false);
				p.setKey(input.name);
				p.setTitle(input.name);
				p.setSummary(input.getDisplayableValue());
				p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					public boolean onPreferenceClick(Preference preference)
					{
						return ((ValuesListener)getListener()).onValueChanged(input);
					}
				});
				mRoot.addPreference(p);
			}
		}
		prefActivity.setPreferenceScreen(mRoot);
		// Positions saved while no activity existed are applied only after setPreferenceScreen,
		// because the list has no rows before that.
		if (firstVisible != -1)
			setFirstVisible(firstVisible);
		if (selected != -1)
			setSelection(selected);
	}
	
	private void createEditTextPref(final EditTextPreference p, final InputItemWrapper input)
	{
		final EditText edit = p.getEditText();
		p.setKey(input.name);
		p.setDialogTitle(input.name);
		p.setTitle(input.name);
		p.setPersistent(false);
		// A null input.value is shown as empty text.
		p.setText(input.value != null ? input.value.toString() : "");
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
        		// The 0x1000 bit clears the edit field on each open so the stored text is never
        		// shown, and the change listener below clears it again after saving.
        		if (UtilsOS.isRTL())
        			UtilsOS.setRightAlignment((ViewGroup)p.getDialog().getWindow().getDecorView());
                if ((input.type & 0x1000) != 0)
                	edit.setText(null);
				return false;
			}
		});
		// At build time, 0x1000 items always show getDisplayableValue and never the empty-value
		// text.
		if ((input.value == null || input.value.equals("")) && ((input.type & 0x1000) == 0))
			p.setSummary(ResourceBundle.getString("TXT_EMPTY_VALUE"));
		else
			p.setSummary(input.getDisplayableValue());
		p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object obj)
			{
				CharSequence cs = (CharSequence)obj;
				// The dialog's text is stored as a String even if the item held another type
				// before.
				input.value = (String)cs;
				if ((input.type & 0x1000) != 0)
					edit.setText("");
				if ((input.value == null || input.value.equals("")))
					preference.setSummary(ResourceBundle.getString("TXT_EMPTY_VALUE"));
				else
					preference.setSummary(input.getDisplayableValue());
				return ((ValuesListener)getListener()).onValueChanged(input);
			}
		});
		// Bit 2 selects a number keyboard, or else bit 4 selects a phone keyboard; the 0x1000
		// password variation is then ORed into whichever class was set.
		if ((input.type & 2) != 0)
			edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		else if ((input.type & 4) != 0)
			edit.setInputType(InputType.TYPE_CLASS_PHONE);
		if ((input.type & 0x1000) != 0)
		{
			edit.setInputType(edit.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			TransformationMethod ptm = PasswordTransformationMethod.getInstance();
			ptm.getTransformation(input.value != null ? input.value.toString() : "", edit);
			edit.setTransformationMethod(ptm);
		}
	}
   
	/**
	 * Get value item contexts if applicable.
	 * @return current context object if applicable, <code>null</code> otherwise
	 */
	public Object getCurrentContext()
	{
		if (prefActivity != null)
		{
			// The activity's selected row position is used directly as an index into getItems(),
			// and out-of-range positions give null.
			int pos = prefActivity.getSelectedItemPosition();
			if (pos >= 0 && pos < getItems().length)
				return getItems()[pos];
		}
		return null;
	}

    /**
     * Edit specified item.
     */
	public void editItem(InputItemWrapper inputItem)
    {
		InputItemWrapper[] inputArr = getItems();
		for (int i = 0;i < inputArr.length;i++)
		{
	        if (inputArr[i] == inputItem)
	        {
	        	// Opens the item's editor by simulating a click at index i of the item array, the
	        	// same path a user tap takes.
	        	prefActivity.getPreferenceScreen().onItemClick(null, null, i, 0L);
	        	break;
	        }
		}
    }

    /**
     * Update item.
     */
	public void updateItem(InputItemWrapper inputItem)
    {
		setupPreferences();
    }

	private class PreferenceEx extends Preference
	{
		public PreferenceEx(Context context)
		{
			super(context);
		}

		/* (non-Javadoc)
		 * @see android.preference.Preference#onBindView(android.view.View)
		 */
		@Override
		protected void onBindView(View view)
		{
			setTextColor(view);
			super.onBindView(view);
		}
	}

	private class CheckBoxPreferenceEx extends CheckBoxPreference
	{
		public CheckBoxPreferenceEx(Context context)
		{
			super(context);
		}
		
		/* (non-Javadoc)
		 * @see android.preference.Preference#onBindView(android.view.View)
		 */
		@Override
		protected void onBindView(View view)
		{
			setTextColor(view);
			super.onBindView(view);
		}
	}

	private class ListPreferenceEx extends ListPreference
	{
		public ListPreferenceEx(Context context)
		{
			super(context);
		}

		/* (non-Javadoc)
		 * @see android.preference.Preference#onBindView(android.view.View)
		 */
		@Override
		protected void onBindView(View view)
		{
			setTextColor(view);
			super.onBindView(view);
		}
	}

	private class EditTextPreferenceEx extends EditTextPreference
	{
		public EditTextPreferenceEx(Context context)
		{
			super(context);
		}

		/* (non-Javadoc)
		 * @see android.preference.Preference#onBindView(android.view.View)
		 */
		@Override
		protected void onBindView(View view)
		{
			setTextColor(view);
			super.onBindView(view);
		}
	}

	/**
	 * Get first visible value index.
	 * @return first visible value index
	 */
	protected int getFirstVisible()
	{
		// Returns -1 when no activity is attached, and does not return the pending firstVisible
		// value.
		return prefActivity != null ? prefActivity.getListView().getFirstVisiblePosition() : -1;
	}
	
	/**
	 * Get currently selected item.
	 * @return currently selected item index
	 */
	protected int getSelection()
	{
		return prefActivity != null ? prefActivity.getSelectedItemPosition() : -1;
	}

	protected void setFirstVisible(int pos)
	{
		if (prefActivity != null)
			prefActivity.getListView().setSelectionFromTop(pos, 0);
		else
			firstVisible = pos;
	}
	
	protected void setSelection(int pos)
	{
		if (prefActivity != null)
			prefActivity.setSelection(pos);
		else
			selected = pos;
	}
}
