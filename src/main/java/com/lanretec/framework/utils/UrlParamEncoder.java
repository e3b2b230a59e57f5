/*
 * Converts query parameter values to and from form-encoded text in UTF-8, wrapping the checked
 * UnsupportedEncodingException in a RuntimeException.
 */
package com.lanretec.framework.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Encodes and decodes URL query parameter values (UTF-8, space as '+').
 */
public class UrlParamEncoder
{
    public static String encode(String s)
    {
        // null encodes to the empty string, so callers can append the result without a check.
        if (s == null)
        {
            return "";
        }
        try
        {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static String decode(String s)
    {
        try
        {
            // '+' becomes a space and %XX sequences are read as UTF-8 bytes.
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }
}
