package com.lanretec.framework.ui.layout;

import com.lanretec.framework.ui.layout.MainControl.ItemText;
import com.lanretec.framework.utils.XMLParser;

import java.util.Enumeration;

/*
 * Rich text view: a scrolling container whose elements (wrapped texts, links, images, buttons)
 * flow from the top down, each one below the previous.
 */
public class LayoutTextViewItem extends LayoutItem
{
	protected MainControl.ItemContainer item;
	
	/**
	 * Elements are built from the Text, Link and Button child elements of the layout; texts and
	 * links fall back to the TextViewItem element itself.
	 */
	protected XMLParser.XMLElement textTemplate;
	protected XMLParser.XMLElement linkTemplate;
	protected XMLParser.XMLElement buttonTemplate;
	
	public MainControl.Item getItem()
	{
		return item;
	}
	
	protected void init(String id, XMLParser.XMLElement layout)
	{
		item = MainControl.getInstance().createItemContainer(id);
		item.setLayoutItem(this);
		item.setFlags(parseFlags(layout.getStringAttributeUpperCaseName("FLAGS"), LayoutContainerItem.FLAG_LITERALS, LayoutContainerItem.FLAG_VALUES));
		
		textTemplate = layout;
		
		Enumeration children = layout.enumerateChildren();
		while (children != null && children.hasMoreElements())
		{
			XMLParser.XMLElement el = (XMLParser.XMLElement)children.nextElement();
			if (el.getName().equalsIgnoreCase("Text"))
			{
				textTemplate = el;
			}
			else if (el.getName().equalsIgnoreCase("Link"))
			{
				linkTemplate = el;
			}
			else if (el.getName().equalsIgnoreCase("Button"))
			{
				buttonTemplate = el;
			}
		}
		
		if (linkTemplate == null)
		{
			linkTemplate = textTemplate;
		}
	}
	
	/**
	 * Removes every element and scrolls back to the top.
	 */
	public void clearContent()
	{
		item.clearItems();
		item.setScrollOffset(0, 0);
		item.layoutItems();
	}
	
	public void setText(String text)
	{
		clearContent();
		addTextElement(text, 0);
	}
	
	/**
	 * Flags: 1 bold, 2 italic (no italic font here, shown plain), 4 underline, 8 centred.
	 */
	public void addTextElement(String text, int flags)
	{
		LayoutTextItem element = (LayoutTextItem)createLayoutItem("TextItem", null, textTemplate);
		element.item.setFlags(element.item.getFlags() | ItemText.FLAG_WRAP | ((flags & 1) != 0 ? ItemText.FLAG_BOLD : 0) | ((flags & 4) != 0 ? ItemText.FLAG_UNDERLINE : 0));
		if ((flags & 8) != 0)
		{
			element.item.setAlignment(ItemText.ALIGN_CENTER);
		}
		element.item.setText(text);
		appendElement(element.getItem(), 5, 0);
	}
	
	/**
	 * An underlined text that can be touched or focused; a click posts the action with event 2.
	 */
	public void addLinkElement(String text, String action)
	{
		LayoutTextItem element = (LayoutTextItem)createLayoutItem("TextItem", null, linkTemplate);
		element.item.setFlags(element.item.getFlags() | ItemText.FLAG_WRAP | ItemText.FLAG_UNDERLINE);
		element.item.setText(text);
		element.setAction(action);
		appendElement(element.getItem(), 5, 3);
	}
	
	public void addImageElement(String imageId)
	{
		MainControl.ItemImage element = MainControl.getInstance().createItemImage(null);
		element.setImage(imageId);
		appendElement(element, 2, 0);
	}
	
	/**
	 * A centred button built from the Button template; the three images, when given, are the
	 * normal, pressed and focused ones. Without a Button template the button is shown as a link.
	 */
	public void addButtonElement(String label, String normal, String pressed, String focused, String action)
	{
		if (buttonTemplate == null)
		{
			addLinkElement(label, action);
			return;
		}
		
		LayoutButtonItem element = (LayoutButtonItem)createLayoutItem("ButtonItem", null, buttonTemplate);
		if (normal != null)
		{
			element.setImages(normal, pressed, focused, normal);
		}
		element.setLabel(label);
		element.setAction(action);
		appendElement(element.getItem(), 4, 3);
	}
	
	/**
	 * The first element goes to the top, every later one below the previous; texts and links
	 * take the full width.
	 */
	protected void appendElement(MainControl.Item element, int horizLayout, int itemFlags)
	{
		item.appendItem(element, item.newHorizLayout(horizLayout), (item.itemCount() == 0) ? item.newVertLayout(2) : item.newVertLayout(0, "previous"), 0, 0, null, itemFlags);
		item.layoutItems();
	}
}
