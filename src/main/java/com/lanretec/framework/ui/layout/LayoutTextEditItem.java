package com.lanretec.framework.ui.layout;

import com.lanretec.framework.ui.layout.MainControl.ItemText;
import com.lanretec.framework.utils.XMLParser.XMLElement;

/*
 * Editable text: an ItemText in edit mode; while it has the focus the platform item opens a
 * native editor.
 */
public class LayoutTextEditItem extends LayoutTextItem
{
	static final String EDITBUTTON_LITERALS[] = new String[] { "default", "done", "go", "next", "send", "search" };
	static final int EDITBUTTON_VALUES[]      = new int[]    { 0,         1,      2,    3,      4,      5 };
	
	/**
	 * Without an edit flag (edittext, editnumber, editphone, editsecret) in FLAGS the item edits
	 * plain text.
	 */
	@Override
	protected void init(String id, XMLElement layout)
	{
		super.init(id, layout);
		
		if ((item.getFlags() & ItemText.FLAG_EDIT) == 0)
		{
			item.setFlags(item.getFlags() | ItemText.FLAG_EDIT_TEXT);
		}
		item.setEditButtonType(parseFlags(layout.getStringAttributeUpperCaseName("EDITBUTTON"), EDITBUTTON_LITERALS, EDITBUTTON_VALUES));
		item.setEditTextTitle(getString(layout.getStringAttributeUpperCaseName("EDITTITLE")));
		setText(item.getText());
	}
	/**
	 * A field is never without text: null becomes "", since an item without text takes no width
	 * and its editor would have none.
	 */
	@Override
	public void setText(String text)
	{
		super.setText(text != null ? text : "");
	}
	/**
	 * A tap only focuses the field (its container gives the focus, which opens the editor); the
	 * action is the editor's Done key (LayoutTextItem.onKey), so a tap does not post it.
	 */
	@Override
	public boolean onTouch(MainControl.Item item, int event, int x, int y)
	{
		return listener != null && listener.onTouch(event, x, y);
	}
	/**
	 * The live text of the open editor, or the stored text; an empty field gives "".
	 */
	@Override
	public String getText()
	{
		String text = super.getText();
		return text != null ? text : "";
	}
}
