package com.lanretec.resource;

import org.junit.Test;

import static org.junit.Assert.*;

public class ResourceBundleTest
{
	@Test
	public void lastPutOfAKeyWinsAndAnUnknownKeyGivesTheKey()
	{
		// RC puts COLOR_F twice ("0x333333", then "0xababab"); nothing creates RC but the lookup
		assertEquals("0xababab", ResourceBundle.getString("COLOR_F"));
		assertEquals("Home", ResourceBundle.getString("TXT_HOME"));
		// callers test "value equals key" to fall back to their defaults
		assertEquals("COLOR_LISTITEM_NO_SUCH", ResourceBundle.getString("COLOR_LISTITEM_NO_SUCH"));
	}
}
