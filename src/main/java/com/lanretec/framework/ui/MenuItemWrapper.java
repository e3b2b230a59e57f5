package com.lanretec.framework.ui;

/**
 * One menu entry. Flags: 1 options menu, 2 back, 4 positive command, 8 done/exit, 64 help,
 * 0x1000 context menu, 0x2000 dimmed.
 */
public class MenuItemWrapper {
	public int flags;
	public int id;
	public String text;
	public String icon;

	public MenuItemWrapper(int flags, int id, String text, String icon) {
		this.flags = flags;
		this.id = id;
		this.text = text;
		this.icon = icon;
	}
}
