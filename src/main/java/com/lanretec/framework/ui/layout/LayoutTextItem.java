package com.lanretec.framework.ui.layout;

import com.lanretec.framework.ui.layout.MainControl.Item;
import com.lanretec.framework.ui.layout.MainControl.ItemText;
import com.lanretec.framework.ui.layout.MainControl.Rect;
import com.lanretec.framework.utils.XMLParser.XMLElement;

/*
 * Layout item showing a text (MainControl.ItemText).
 */
public class LayoutTextItem extends LayoutItem
{
	/**
	 * Each literal pairs with the ItemText flag at the same index in FLAG_VALUES.
	 */
	static final String FLAG_LITERALS[] = new String[] { "ticker", "shadow", "wrap", "underline", "bold", "resizetotext", "edittext", "editnumber", "editphone", "editsecret", "strike" };
	static final int FLAG_VALUES[]      = new int[]    { 0x001,    0x002,    0x004,  0x008,       0x010,  0x020,          0x040,      0x080,        0x100,       0x200,        0x400 };
	static final String FONT_LITERALS[] = new String[] { "normal", "small", "large", "tiny", "nanotiny" };
	static final int FONT_VALUES[]      = new int[]    { 0,        1,       2,       3,      4 };
	static final String ALIGN_LITERALS[] = new String[] { "locale", "left", "right", "center" };
	static final int ALIGN_VALUES[]      = new int[]    { 0,        1,      2,       3 };
	
	protected ItemText item;
	@Override
	public Item getItem()
	{
		return item;
	}
	/**
	 * Colours are "0x"-prefixed hex values; TEXT and EMPTYTEXT may name a resource with a leading
	 * "!". Margins are in thousandths of the screen.
	 */
	@Override
	protected void init(String id, XMLElement layout)
	{
		item = MainControl.getInstance().createItemText(id);
		item.setLayoutItem(this);
		
		item.setTextColor(parseHex(layout.getStringAttributeUpperCaseName("COLOR")));
		item.setEmptyTextColor(parseHex(layout.getStringAttributeUpperCaseName("EMPTYCOLOR")));
		item.setShadowColor(parseHex(layout.getStringAttributeUpperCaseName("SHADOWCOLOR")));
		item.setFont(parseFlags(layout.getStringAttributeUpperCaseName("FONT"), FONT_LITERALS, FONT_VALUES));
		item.setAlignment(parseFlags(layout.getStringAttributeUpperCaseName("ALIGN"), ALIGN_LITERALS, ALIGN_VALUES));
		item.setMaxLines(layout.getIntAttributeUpperCaseName("MAXLINES"));
		item.setMargins(new Rect(layout.getIntAttributeUpperCaseName("MARGINL"), layout.getIntAttributeUpperCaseName("MARGINR"), layout.getIntAttributeUpperCaseName("MARGINT"), layout.getIntAttributeUpperCaseName("MARGINB")));
		item.setFlags(parseFlags(layout.getStringAttributeUpperCaseName("FLAGS"), FLAG_LITERALS, FLAG_VALUES));
		item.setEmptyText(getString(layout.getStringAttributeUpperCaseName("EMPTYTEXT")));
		item.setText(getString(layout.getStringAttributeUpperCaseName("TEXT")));
		
		action = layout.getStringAttributeUpperCaseName("ACTION");
	}
	public void setText(String text)
	{
		item.setText(text);
		item.redraw();
	}
	public String getText()
	{
		return item.getText();
	}
	/**
	 * Key code -5 while focused with an action posts that action for event types 0 and 2, as
	 * LayoutImageItem does.
	 */
	@Override
	public boolean onKey(Item item, int eventType, int keyCode)
	{
		boolean r;
		
		if ((action != null) && (getFocused()) && (keyCode==-5))
		{
			if (eventType == 0 || eventType == 2)
			{
				item.postAction(action, eventType);
			}
			r = true;
		}
		else
			r = super.onKey(item, eventType, keyCode);
		
		return r;
	}
}
