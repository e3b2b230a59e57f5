/*
 * Constants shared across the framework, grouped as message-type flags, phone-destination codes,
 * send-constraint flags, manufacturer ids paired with lowercase name strings, MIME type strings
 * and single-character or short-string punctuation tokens. The two flag groups use distinct powers
 * of two, so several can be combined with bitwise OR and tested with AND. The class is final and
 * has only static constants.
 */
package com.lanretec.framework.utils;

public final class StringDefines
{
	//Basic Message Type
	public static final int UO_MESSAGE_TYPE_NONE     = 0;
	public static final int UO_MESSAGE_TYPE_SMS      = 0x0001;
	public static final int UO_MESSAGE_TYPE_MMS      = 0x0002;
	public static final int UO_MESSAGE_TYPE_EMAIL    = 0x0004;
	public static final int UO_MESSAGE_TYPE_VOICESMS = 0x0008;
	
	/**
	 * These are plain sequential codes, not bit flags, so only one destination is meant at a time.
	 */
	public static final int UO_PHONE_DEST_VOICE	= 0;
	public static final int UO_PHONE_DEST_VIDEO	= 1;
	
	//Send message Constraints
    public static final int UO_SEND_NEEDS_ADDRESS_INPUT      = 0x0001;
    public static final int UO_SEND_NEEDS_SUBJECT_INPUT      = 0x0002;
	public static final int UO_SEND_NEEDS_ATTACHMENT_INPUT   = 0x0004;
	public static final int UO_SEND_NEEDS_BODY_TEXT_INPUT    = 0x0008;
	
	/**
	 * Manufacturer ids run consecutively from 0x00 to 0x0C; each MANUFACTURERNAME_ string beside
	 * an id is its lowercase text form.
	 */
	public static final int MANUFACTURER_UNKNOWN = 0x00;
	public static final String MANUFACTURERNAME_UNKNOWN ="unknown";
	public static final int MANUFACTURER_RIM = 0x01;
	public static final String MANUFACTURERNAME_RIM ="rim";
	public static final int MANUFACTURER_NOKIA = 0x02;
	public static final String MANUFACTURERNAME_NOKIA ="nokia";
	public static final int MANUFACTURER_SAMSUNG = 0x03;
	public static final String MANUFACTURERNAME_SAMSUNG ="samsung";
	public static final int MANUFACTURER_MOTOROLA = 0x04;
	public static final String MANUFACTURERNAME_MOTOROLA ="motorola";
	public static final int MANUFACTURER_SUN = 0x05;
	public static final String MANUFACTURERNAME_SUN ="sun";
	public static final int MANUFACTURER_LG = 0x06;
	public static final String MANUFACTURERNAME_LG ="lg";
	public static final int MANUFACTURER_ANDROID_SDK = 0x07;
	public static final String MANUFACTURERNAME_ANDROID_SDK ="sdk";
	public static final int MANUFACTURER_ANDROID = 0x08;
	public static final String MANUFACTURERNAME_ANDROID ="android";
	public static final int MANUFACTURER_SE = 0x09;
	public static final String MANUFACTURERNAME_SE ="se";
	public static final int MANUFACTURER_SYMBIAN = 0x0A;
	public static final int MANUFACTURER_IPHONE = 0x0B;
	public static final int MANUFACTURER_BREW = 0x0C;
	
	
	/**
	 * Full MIME type strings in type/subtype form, kept alongside the short file-extension
	 * comments.
	 */
	public static final String WAV_MIME = "audio/wav";//wav
	public static final String AMR_MIME = "audio/amr";//amr
	public static final String QCP_MIME = "audio/qcelp";
	public static final String IMA4_MIME = "audio/adpcm";//ima/adpcm
	public static final String JPG_MIME = "image/jpeg";//jpg
	public static final String GPP_MIME = "video/3gpp";//3gpp video
	public static final String MP4_MIME = "video/mp4";//mp4
	public static final String PNG_MIME = "image/png";//png
	public static final String TIFF_MIME = "image/tiff";//tiff
	public static final String MC_MIME = "application/missed-call";
	public static final String PDF_MIME = "application/pdf";
	public static final String TEXT_MIME ="text/plain";
	public static final String MP3_MIME = "audio/mp3";//mp3
	
	
	public static final String AMR = "amr";//amr
	/**
	 * Carriage return followed by line feed, a two-character line terminator.
	 */
	public static final String EOL = "\r\n";
	
	
	public static final char UNDERSCORE = '_';
	public static final char STAR = '*';
	/**
	 * Same '*' character as STAR; ASTERISC_STR is its one-character String form.
	 */
	public static final char ASTERISC = '*';
	public static final String ASTERISC_STR = "*";
	public static final char DOT = '.';
	public static final char COMMA = ',';
	public static final String COMMA_STR = ",";
	public static final char MINUS = '-';
	public static final String MINUS_STR = "-";
	public static final char SLASH = '/';
	public static final String SLASH_STR = "/";
	public static final char BACKSLASH = '\\';
	public static final char SEMICOLON = ';';
	public static final String SEMICOLON_STR = ";";	
	public static final char PIPE = '|';
	public static final char PLUS = '+';
	public static final String PLUS_STR = "+";
	public static final char QUESTION  ='?';
	
	/**
	 * Form feed, newline and carriage return as single chars, for character-by-character
	 * comparisons.
	 */
	public static final char ESC_F = '\f';
	public static final char ESC_N = '\n';
	public static final char ESC_R = '\r';
	
	//Double quotes
	public static final char QUOTES = '\"';
	public static final char TAB = '\t';
	
	public static final char EQUALS = '=';
	public static final char AT = '@';
	public static final char AMPERSAND = '&';
	
	public static final char PERCENT = '%';
	public static final char SPACE = ' ';
	/**
	 * The numbered bracket pairs are round (plain), square (2), curly (3) and angle (4).
	 */
	public static final char CLOSE_BRACKET = ')';
	public static final char OPEN_BRACKET = '(';
	public static final char OPEN_BRACKET2 = '[';
	public static final char CLOSE_BRACKET2 = ']';
	public static final char OPEN_BRACKET3 = '{';
	public static final char CLOSE_BRACKET3 = '}';
	public static final char OPEN_BRACKET4 = '<';
	public static final char CLOSE_BRACKET4 = '>';
	
	public static final char ZERO = '0'; 
	public static final String EMPTY = "";
}
