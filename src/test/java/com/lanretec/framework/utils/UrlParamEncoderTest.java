package com.lanretec.framework.utils;

import org.junit.Test;

import static org.junit.Assert.*;

public class UrlParamEncoderTest
{
	@Test
	public void encodedValueIsOneSafeParameterAndDecodesBack()
	{
		String value = "Rock|Pop, Jazz & Blues=Gr\u00fcn \u20ac5";
		String encoded = UrlParamEncoder.encode(value);
		// nothing left that would split the query or the server's "|" / "," lists
		assertTrue(encoded, encoded.matches("[A-Za-z0-9%+._*-]*"));
		assertEquals(value, UrlParamEncoder.decode(encoded));
		// the separators StoreEngine appends, and UTF-8 for non-ASCII
		assertEquals("%7C", UrlParamEncoder.encode("|"));
		assertEquals("%2C", UrlParamEncoder.encode(","));
		assertEquals("Gr%C3%BCn+%E2%82%AC", UrlParamEncoder.encode("Gr\u00fcn \u20ac"));
		assertEquals("a b|c", UrlParamEncoder.decode("a+b%7cc"));
		// a missing value is sent as an empty parameter
		assertEquals("", UrlParamEncoder.encode(null));
	}
}
