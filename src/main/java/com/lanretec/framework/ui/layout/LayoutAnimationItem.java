package com.lanretec.framework.ui.layout;

import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.framework.utils.XMLParser;

/*
 * Image animation: shows the images of FRAMES (comma separated) one after the other, FRAMETIME
 * milliseconds each.
 */
public class LayoutAnimationItem extends LayoutItem implements SCTimer.SCTimerListener
{
	protected MainControl.ItemImage item;
	protected String[] frames;
	protected int frameTime;
	protected int frame;
	protected SCTimer timer;
	
	public MainControl.Item getItem()
	{
		return item;
	}
	
	/**
	 * The item shows IMAGE, or the first frame, until the animation starts.
	 */
	protected void init(String id, XMLParser.XMLElement layout)
	{
		item = MainControl.getInstance().createItemImage(id);
		item.setLayoutItem(this);
		item.setFlags(parseFlags(layout.getStringAttributeUpperCaseName("FLAGS"), LayoutImageItem.FLAG_LITERALS, LayoutImageItem.FLAG_VALUES));
		
		frames = CommonUtils.split(layout.getStringAttributeUpperCaseName("FRAMES"), ',');
		frameTime = layout.getIntAttributeUpperCaseName("FRAMETIME", 100);
		item.setImage(layout.getStringAttributeUpperCaseName("IMAGE", frames.length > 0 ? frames[0] : null));
		
		action = layout.getStringAttributeUpperCaseName("ACTION");
	}
	
	/**
	 * Plays the frames once from the first; the last frame stays shown.
	 */
	public void startOneTimeAnimation()
	{
		if (frames.length > 0)
		{
			frame = 0;
			item.setImage(frames[0]);
			item.redraw();
			
			if (timer == null)
			{
				timer = new SCTimer(this);
			}
			timer.setTimer(frameTime);
		}
	}
	
	public void scTimerOnTimer(Object data)
	{
		if (++frame < frames.length)
		{
			item.setImage(frames[frame]);
			item.redraw();
			timer.setTimer(frameTime);
		}
	}
}
