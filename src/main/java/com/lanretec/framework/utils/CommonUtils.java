package com.lanretec.framework.utils;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import java.util.Vector;

/**
 * This class provides basic utility functions
 */
@SuppressWarnings("unchecked")
public class CommonUtils
{
    /** Double constant */
    public static final double SQRT3 = 1.73205080756887729352744634151;

    /**
     * Fixed extension-to-mime table behind the three public mime helpers.
     */
    private static class MimeResolver
    {
        private static class MimeResolverHelper
        {
            String extension;
            String mime;

            MimeResolverHelper(String extension, String mime)
            {
                this.extension = extension;
                this.mime = mime;
            }
        };

        /**
         * Lookups scan in this order and take the first match, so image/tiff maps back to ".tif".
         * Extensions are matched case-sensitively.
         */
        private static final MimeResolverHelper[] extensions = { new MimeResolverHelper(".wav", "audio/wav"), new MimeResolverHelper(".amr", "audio/amr"),
                                            new MimeResolverHelper(".mp3", "audio/mp3"), new MimeResolverHelper(".pdf", "application/pdf"),
                                            new MimeResolverHelper(".tif", "image/tiff"), new MimeResolverHelper(".tiff", "image/tiff"),
                                            new MimeResolverHelper(".png", "image/png"), new MimeResolverHelper(".jpg", "image/jpeg"),
                                            new MimeResolverHelper(".3gp", "video/3gpp"), new MimeResolverHelper(".mp4", "video/mp4"),
                                            new MimeResolverHelper(".txt", "text/plain"), new MimeResolverHelper(".qcp", "audio/qcelp")};

        private static String mimeTypeToExtension(String mimeType)
        {
            String ext = null;

            // A null mimeType skips the loop and yields null after logging.
            for(int i = 0; mimeType != null && i < extensions.length; i++)
            {
                if(extensions[i].mime.compareToIgnoreCase(mimeType) == 0)
                {
                    ext = extensions[i].extension;
                    break;
                }
            }
            if(ext == null)
            {
                FactoryLogger.getLogger().write("Mimetype not resolved: mime " + mimeType);
            }
            return ext;
        }

        public static String resolve(String fileName)
        {
            String mime = null;
            for(int i = 0; fileName != null && i < extensions.length; i++)
            {
                int idx = fileName.indexOf(extensions[i].extension);
                if(idx >= 0)
                {
                    // A hit counts only if the first occurrence of the extension ends the name:
                    // "song.mp3" gives idx 4, and 4 + 4 equals the length 8.
                    if(fileName.length() == idx + extensions[i].extension.length())
                    {
                        mime = extensions[i].mime;
                        FactoryLogger.getLogger().write("Extension resolved: file " + fileName + " mime " + mime);
                        break;
                    }
                }
            }
            if(mime == null)
            {
                FactoryLogger.getLogger().write("Extension not resolved: file " + fileName);
            }
            return mime;
        }

        public static boolean validate(String type, String subtype)
        {
            boolean result = false;
            // A null or empty subtype gives false. type must be non-null once subtype is
            // non-empty, since compareToIgnoreCase is called on it.
            if(subtype == null || subtype.length() == 0)
            {
                result = false;
            }
            else
            {
                for(int i = 0; i < extensions.length; i++)
                {
                    String[] t = split(extensions[i].mime, '/');
                    if(t.length > 1)
                    {
                        if(type.compareToIgnoreCase(t[0]) == 0 && subtype.compareToIgnoreCase(t[1]) == 0)
                        {
                            result = true;
                            break;
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Determines if mimetype and subtypetype are supported by UI
     * @param type Mimetype
     * @param subtype Subtype
     * @return Determine whether mimetype is valid or not
     */
    public static boolean mimeTypeValidate(String type, String subtype)
    {
        return MimeResolver.validate(type, subtype);
    }

    /**
     * Resolves mimetype from media filename extension
     * @param fileName Media filename
     * @return Mimetype, based on filename extenstion, or null if not resolved
     */
    public static String mimeTypeResolve(String fileName)
    {
        return MimeResolver.resolve(fileName);
    }

    /**
     * Returns filename suffix for mimetype type.
     * @param mimeType Mimetype
     * @return Filename suffix
     */
    public static String mimeTypeToExtension(String mimeType)
    {
        return MimeResolver.mimeTypeToExtension(mimeType);
    }

    /**
     * @param input String to split
     * @param delimiter delimiter
     * @return array of strings that were split by given delimiter
     */
    public static String[] split(String input, char delimiter)
    {
        return split(input, delimiter, (char)0, false);
    }

    /**
     * @param input String to split
     * @param delimiter delimiter
     * @param esc escape character
     * @return array of strings that were split by given delimiter and esc
     */
    public static String[] split(String input, char delimiter, char esc)
    {
        return split(input, delimiter, esc, true);
    }

    /**
     * Splits String into substrings separated by delimiter.
     * @param input Raw string to split
     * @param delimiter Delimiter
     * @param esc Unescape character
     * @param useEscape shows whether should take consider esc (if true and cursor is after esc then not treat as delimiter
     * @return Array of strings
     */
    public static String[] split(String input, char delimiter, char esc, boolean useEscape)
    {
        // null gives an empty array. Empty fields are kept except a trailing one: "a,,b" gives
        // "a", "", "b"; "a,b," gives "a", "b"; "" gives none.
        String[] resArr;
        if (input == null)
        {
            resArr = new String[0];
        }
        else
        {
            Vector strings = new Vector();
            int startx = 0;
            int length = input.length();
            for (int cursor=0; cursor < length; cursor++)
            {
                if ((input.charAt(cursor) == delimiter))
                {
                    // An escaped delimiter stays in the item together with its escape characters.
                    if(!useEscape || (!escape(input, cursor, esc)))
                    {
                        String item = input.substring( startx, cursor );
                        strings.addElement( item );
                        startx = cursor + 1;
                    }
                }
            }
            if (startx < length)
            {
                strings.addElement( input.substring(startx) );
            }

            resArr = new String[ strings.size() ];
            strings.copyInto( resArr );
        }
        return resArr;
    }

    /** Checks if presented character symbolizes a space.
     * @param ch character to check
     * @return boolean value
     */
    public static boolean isSpace(char ch)
    {
        switch (ch)
        {
            case ' ':
            case '\n':
            case '\r':
            case '\f':
            case '\t':
                return true;
        }
        return false;
    }

    /**
     * Trimmes whitespaces from beginning and end of given string.
     * @param s to trim
     * @return String trimmed string
     */
    public static String trim(String s)
    {
        int start, end;

        for (start = 0; start < s.length(); start++)
        {
          if ( ! isSpace(s.charAt(start)))
          {
            break;
          }
        }

        // All-whitespace input returns "" here, so the second loop always stops at a non-space. A
        // null s throws.
        if (start == s.length())
          return "";

        for (end = s.length()-1; end >= 0; end--)
        {
          if ( ! isSpace(s.charAt(end)))
          {
            break;
          }
        }

        return s.substring(start, end + 1);
    }


    /**
     * Checks whether the character at cursor is escaped, i.e. preceded
     * by an odd number of escape characters.
     * @param input Raw string
     * @param cursor Position of the character to check
     * @param esc Escape character
     * @return true if the character is escaped
     */
    private static boolean escape(String input, int cursor, char esc)
    {
        // Counts the run of escape characters right before cursor, and an odd count escapes. With
        // '\' as esc, the comma in "a\,b" is escaped but the one in "a\\,b" is not.
        int escCount = 0;
        for(int pos = cursor - 1; pos >= 0; pos--)
        {
            if(input.charAt(pos) == esc)
            {
                escCount++;
            }
            else
            {
                break;
            }
        }
        return escCount % 2 != 0;
    }

    /**
     * Substitutes substrings in text. Reimplementation.
     * @param text Original text.
     * @param searchStr Substring to replace.
     * @param replacement Substitute string.
     * @return String replaced text.
     */
    public static String replace(String text, char searchStr, char replacement)
    {
        String s = "";
        s += searchStr;
        return replace(text, s, replacement);
    }

    /**
     * Substitutes substrings in text. Reimplementation.
     * @param text Original text.
     * @param searchStr Substring to replace.
     * @param replacement Substitute string.
     * @return String replaced text.
     */
    public static String replace(String text, char searchStr, String replacement)
    {
        String s = "";
        s += searchStr;
        return replace(text, s, replacement);
    }

    /**
     * Substitutes substrings in text. Reimplementation.
     * @param text Original text.
     * @param searchStr Substring to replace.
     * @param replacement Substitute string.
     * @return String replaced text.
     */
    public static String replace(String text, String searchStr, char replacement)
    {
        String s = "";
        s += searchStr;
        String r = "";
        r += replacement;
        return replace(text, s, r);
    }

    /**
     * Substitutes substrings in text. Reimplementation.
     * @param text Original text.
     * @param searchStr Substring to replace.
     * @param replacementStr Substitute string.
     * @return String replaced text.
     */
    public static String replace(String text, String searchStr, String replacementStr)
    {
        // find the first occurrence of the search string
        StringBuffer sb = new StringBuffer();
        // Matches are replaced left to right without overlap: replace("aaa", "aa", "b") gives
        // "ba". searchStr must be non-empty, because indexOf of an empty string returns 0 every
        // time.
        int searchStringPos = text.indexOf(searchStr);
        while (searchStringPos != -1)
        {
            sb.append(text.substring(0, searchStringPos)).append(replacementStr);
            text = text.substring(searchStringPos + searchStr.length());
            searchStringPos = text.indexOf(searchStr);
        }
        sb.append(text);
        return sb.toString();
    }

    /**
     * Parametrize string.
     * @param format Format string
     * @param params Parameters
     */
    public static String format(String format, Object[] params)
    {
        StringBuffer sb = new StringBuffer();
        int prevIndex = 0;
        for(;;)
        {
            int index = format.indexOf('{', prevIndex);
            if(index < 0)
            {
                break;
            }
            // A backslash before '{' is dropped and the brace kept, and the text after it is
            // copied as is, so "\{0}" yields "{0}".
            if(index != 0 && format.charAt(index - 1) == '\\')
            {
                if(format.charAt(index - 1) == '\\')
                {
                    sb.append(format.substring(prevIndex, index - 1));
                    sb.append('{');
                }
                else
                {
                    sb.append(format.substring(prevIndex, index + 1));
                }
                prevIndex = index + 1;
                continue;
            }
            sb.append(format.substring(prevIndex, index));
            // Every unescaped '{' needs a following '}' around a decimal index within params.
            // format("{0} of {1}", {"3", "5"}) gives "3 of 5"; a null parameter is appended as
            // "null".
            prevIndex = format.indexOf('}', index) + 1;
            String numStr = format.substring(index + 1, prevIndex - 1);
            int paramIndex = Integer.parseInt(numStr);
            sb.append(params[paramIndex]);
        }
        sb.append(format.substring(prevIndex));
        return sb.toString();
    }

    /**
     * Generates a Nonce
     * @param length Nonce length in bytes.
     * @return Nonce
     */
    public static String generateNonce(int length)
    {
        byte[] aNonce = new byte[length];
        // length random bytes are hex-encoded and uppercased.
        SecureRandom r = new SecureRandom();
        r.nextBytes(aNonce);
        HexEncoder hex = new HexEncoder();
        byte[] aEnc = hex.encode(aNonce);
        return new String(aEnc).toUpperCase();
    }

    /**
     * Writes string safely to DataOutputStream. For manufacturer 12 the
     * string is written as utf-8 bytes with a short length prefix.
     * @param dos Data stream
     * @param s String to write
     */
    public static void safeWriteString(DataOutputStream dos, String s) throws IOException
    {
        // The format depends on getManufacturer, and safeReadString takes the same branch, so data
        // written under one branch cannot be read under the other. This branch writes a 2-byte
        // length of the UTF-8 bytes, or -1 for null.
        if (UtilsOS.getManufacturer() == 12)
        {
            if (s == null)
            {
                dos.writeShort( -1 );
            }
            else
            {
                byte[] data = s.getBytes( "utf-8" );
                // The byte length must stay at or below 32767, since readShort is signed and a
                // negative length reads back as null.
                dos.writeShort( data.length );
                dos.write( data );
            }
        }
        else
        {
            if (s == null)
            {
                dos.writeInt( -1 );
            }
            else
            {
                // A 4-byte char count followed by 2 bytes per char: "ab" takes 4 + 4 bytes, and
                // null is just the -1.
                dos.writeInt( s.length() );
                dos.writeChars( s );
            }
        }
    }

    /**
     * Reads back string safely written by safeWriteString
     * @param dis DataInputStream
     * @return String read back
     * @throws IOException
     */
    public static String safeReadString(DataInputStream dis) throws IOException
    {
        String s = null;

        if (UtilsOS.getManufacturer() == 12)
        {
            // Signed read; any negative length yields null.
            int len = dis.readShort();
            if (len >= 0)
            {
                byte[] data = new byte[ len ];
                dis.read( data );
                s = new String( data, "utf-8" );
            }
        }
        else
        {
            int len = dis.readInt();
            if (len >= 0)
            {
                char[] data = new char[ len ];
                for (int i = 0; i < len; i++)
                {
                    data[i] = dis.readChar();
                }
                s = new String( data );
            }
        }

        return s;
    }

    /**
     * AES encoding
     * @param encrypt true - encrypt, false - decrypt
     * @param data data to encrypt/decrypt
     * @param key key to use
     * @return Byte array of encoded/decoded data
     */
    public static byte[] aes(boolean encrypt, byte[] data, String key)
    {
        // getBytes uses the platform default charset, so the key bytes depend on it.
        return aes(encrypt, data, key.getBytes());
    }

    /**
     * AES encoding
     * @param encrypt true - encrypt, false - decrypt
     * @param data data to encrypt/decrypt
     * @param key key (bytes) to use
     * @return Byte array of encoded/decoded data
     */
    public static byte[] aes(boolean encrypt, byte[] data, byte[] key)
    {
        AES aes = new AES();
        aes.init(encrypt, key);
        int bs = AES.getBlockSize();
        // Rounds up to whole blocks: with 16-byte blocks, 20 bytes give 32, and empty data gives
        // an empty array. The original length is not stored, so decrypted output keeps the zero
        // padding.
        int outLen = bs * (data.length / bs) + ((data.length % bs > 0) ? bs : 0);
        byte[] out = new byte[outLen];
        int offset = 0;
        byte[] block = new byte[bs];
        while(offset < data.length)
        {
            if(data.length - offset >= bs)
            {
                System.arraycopy(data, offset, block, 0, bs);
            }
            else
            {
                int len = data.length - offset;
                System.arraycopy(data, offset, block, 0, len);
                // pad with zeros
                for(int i = len; i < bs; i++)
                {
                    // block is reused, so the tail must be zeroed or bytes of the previous block
                    // would remain.
                    block[i] = 0;
                }
            }
            // Output lands at the same offset as the input block; the loop advances by
            // processBlock's return value.
            offset += aes.processBlock(block, 0, out, offset);
        }
        return out;
    }


    /**
     * Gets value from hashtable ignoring key case
     * @param hash Hashtable with String keys
     * @param key Key to look up
     * @return Object from hash
     */
    public static Object hashtableGetIgnoreCase(Hashtable hash, String key)
    {
        Object o = null;
        // A null hash or key gives null. Keys must be Strings, and if two differ only in case,
        // whichever the enumeration yields first wins.
        if(hash != null && key != null)
        {
            Enumeration eKeys = hash.keys();
            while(eKeys.hasMoreElements())
            {
                String tmpKey = (String)eKeys.nextElement();
                if(tmpKey.equalsIgnoreCase(key))
                {
                    o = hash.get(tmpKey);
                    break;
                }
            }
        }
        return o;
    }

    /**
     * <p>Locate the first occurrence of the given integer within the array.</p>
     * @param array The array to search through
     * @param item The object to search for
     * @return The index of the given item if found, or else -1
     */
    public static int findIndex( int[] array, int item )
    {
        int index = -1;
        for ( int i = 0; i < array.length; i++ )
        {
            if ( array[ i ] == item )
            {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * <p>Locate the first occurrence of the given item within the array.  The
     * {@link Object#equals(Object)} method will be used to compare items.</p>
     * @param array The array to search through
     * @param item The object to search for
     * @return The index of the given item if found, or else -1
     */
    public static int findIndex( Object[] array, Object item )
    {
        int index = -1;
        for ( int i = 0; i < array.length; i++ )
        {
            // Elements of array must be non-null, as equals is called on them.
            if ( array[ i ].equals( item ) )
            {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * <p>Format the given number into a string representation, padded with
     * leading zeros up to the given length.</p>
     * @param number The number to be formatted
     * @param length The desired length of the padded number
     * @return A string representation of the given number
     */
    public static String formatNo( int number, int length )
    {
        String s = String.valueOf( number );

        // Shorter numbers are padded: formatNo(7, 3) gives "007". Longer ones are returned whole:
        // formatNo(1234, 2) gives "1234".
        int diff = length - s.length();
        if ( diff > 0 )
        {
            StringBuffer buf = new StringBuffer();
            for ( int i = 0; i < diff; i++ )
            {
                buf.append( "0" );
            }
            buf.append( s );
            s = buf.toString();
        }

        return s;
    }

    /**
     * <p>Return a new string with the given string repeated the given number
     * of times.</p>
     * @param str The string to repeat
     * @param length The number of times to repeat the string
     * @return The new repeated string
     */
    public static String repeat( String str, int length )
    {
        StringBuffer sb = new StringBuffer();
        // A length of 0 or below gives "".
        for ( int i = 0; i < length; i++ )
        {
            sb.append( str );
        }
        return sb.toString();
    }

    /**
     * <p>Inspects the given file path and returns the assumed mime type for it.
     * @param content The file name or path
     * @return The assumed mime type or null if one could not be determined
     */
    public static String detectMimeType( String content )
    {
        // Without a '.', the whole string is taken as the extension. Comparison ignores case, and
        // "M3U8" matches by prefix. This table is separate from MimeResolver.
        String ext = content.substring( content.lastIndexOf( '.' ) + 1 ).toUpperCase();
        return ext.equals( "AMR" )     ? "audio/amr" :
            ext.equals( "AWB" )     ? "audio/amr-wb" :
            ext.equals( "AAC" )     ? "audio/aac" :
            ext.equals( "3GA" )     ? "audio/3gpp" :
                ext.equals( "M4A" )     ? "audio/m4a" :
            ext.equals( "WAV" )     ? "audio/wav" :
                ext.equals( "MP3" )     ? "audio/mp3" :
                ext.equals( "QCP" )     ? "audio/qcelp" :
                ext.startsWith( "M3U8" ) ? "application/x-mpegURL" : null;
    }

    /**
     * Converts string list to integer array
     */
    public static int[] listToArray(String list)
    {
        Vector tmp = new Vector();

        // Each field must parse as an int, so "1,,2" or " 1" throws NumberFormatException. "" and
        // null give an empty array, and a trailing comma is ignored.
        String[] temp = split(list, ',');

        Integer type;
        for (int i=0; i < temp.length; i++)
        {
            type = new Integer( Integer.parseInt( temp[ i ] ) );
            tmp.addElement( type );
        }

        int size = tmp.size();
        int[] array = new int[ size ];
        for ( int i = 0; i < size; i++ )
        {
            array[ i ] = ((Integer)tmp.elementAt( i )).intValue();
        }
        return array;
    }

    /**
     * Converts array to properStringList
     */
    public static String arrayToList(int[] array)
    {
        // Inverse of listToArray: {1, 2, 3} gives "1,2,3", and an empty array gives "".
        StringBuffer ret = new StringBuffer();
        for ( int i = 0; i < array.length; i++ )
        {
            ret.append( array [ i ] );
            if ( i < array.length - 1 )
            {
                ret.append( ',' );
            }
        }
        return ret.toString();
    }

    /**
     * Adds integer to string list
     */
    public static String addToList(String origList, int addition)
    {
        String list = origList;
        int[] array = CommonUtils.listToArray( list );
        int inList = CommonUtils.findIndex( array, addition );
        // Values already present are not added again. origList must be non-null for length().
        // addToList("1,", 3) gives "1,3".
        if ( inList == -1  )
        {
            // Add type to list
            if ( list.length() == 0 || list.endsWith( "," ) )
            {
                list += addition;
            }
            else
            {
                list += "," + addition;
            }
        }
        return list;
    }

    /**
     * Removes integer from string list
     */
    public static String removeFromList(String origList, int toRemove)
    {
        String list = origList;
        int[] array = CommonUtils.listToArray( list );
        int inList = CommonUtils.findIndex( array, toRemove );
        if ( inList != -1 )
        {
            StringBuffer ret = new StringBuffer();
            // The list is rebuilt from parsed values, so every occurrence is removed:
            // removeFromList("1,2,1", 1) gives "2". An absent value leaves the original string
            // unchanged.
            for ( int i = 0; i < array.length; i++ )
            {
                if ( array[i] != toRemove )
                {
                    ret.append( array[i] ).append(',');
                }
            }
            list = ret.toString();
            if ( list.endsWith( "," ) )
                list = list.substring( 0, list.length() - 1 );

        }
        return list;
     }

    /**
     * Searches string for last index of other string
     * @param src Source string
     * @param search String to search
     * @return Index of search string
     */
    public static int lastIndexOf(String src, String search)
    {
        int ret = -1;

        int tmp = -1;
        while ( true )
        {
            // Searching from one past the previous hit also finds overlapping matches:
            // lastIndexOf("aaa", "aa") gives 1.
            tmp = src.indexOf(search, tmp + 1  );
            if ( tmp == -1 )
                break;
            ret = tmp;
        }

        return ret;
    }

    /**
     * Rounds float to int
     * @param val Float value
     * @return Rounded value
     */
    public static int round(float val)
    {
        // For non-negative values, halves round up: 2.5 gives 3 and 2.4 gives 2.
        return (val >= 0) ? ((int)Math.floor(val + 0.5f)) : ((int)Math.floor(val - 0.5f));
    }

    /**
     * ArcTan
     * @param x Factor
     * @return Arctan
     */
    public static double atan(double x)
    {
        double value;
        boolean signChange = false;
        boolean Invert = false;
        int sp = 0;

        // atan is odd, so the sign is removed here and restored at the end.
        if ( x < 0.0 )
        {
            x = -x;
            signChange = true;
        }

        if ( x > 1.0 )
        {
            // For x above 1, atan(x) = pi/2 - atan(1/x) keeps x within [0, 1]; this is undone
            // after the sum.
            x = 1.0 / x; Invert = true;
        }

        // reduce the argument by steps of pi/6 until it is below pi/12
        while ( x > 0.2617993877991494 )
        {
            // Each step applies atan(x) = pi/6 + atan((x*SQRT3 - 1)/(x + SQRT3)), counted in sp
            // and added back below. For x = 1, two steps give about -0.268, whose arctan of
            // -0.2618 plus 2 * 0.5236 is 0.7854.
            sp++;
            value = x + SQRT3;
            value = 1.0 / value;
            x = x * SQRT3;
            x = x - 1;
            x = x * value;
        }

        double x2 = x * x;
        // The expression is odd in x, so a reduced x that came out slightly negative is handled
        // too.
        value = x2 + 1.4087812;
        value = 0.55913709 / value;
        value = value + 0.60310579;
        value = value - ( 0.05160454 * x2 );
        value = value * x;

        while ( sp > 0 )
        {
            sp--;
            value = value + 0.5235987755982988;
        }

        if ( Invert )
        {
            value = 1.5707963267948966 - value;
        }

        if ( signChange )
            value = -value;

        return value;
    }

    /** Helper class for XML parsing */
    public static class ResponseContainer
    {
        /** XML for which values are searched for */
        private XMLParser.XMLElement xml;

        /**
         * Constructor
         * @param response Byte array containing XML
         */
        public ResponseContainer(byte[] response)
        {
            XMLParser parser = new XMLParser(new ByteArrayInputStream(response));
            try
            {
                // On a parse failure the raw response and the exception are logged, and xml stays
                // null.
                xml = parser.parseXMLElement();
            }
            catch (Exception e)
            {
                FactoryLogger.getLogger().write("Error parsing response: ", response, 0, response.length);
                FactoryLogger.getLogger().write(e);
            }
        }

        /**
         * Gets value for given tag or attribute
         * @param name Attribute name
         * @return Attribute value
         */
        public String getValue(String name)
        {
            return getValue(name, xml);
        }

        /**
         * Gets value for given tag or attribute below the parent element
         * @param name Attribute name
         * @param parent Parent element
         * @return Attribute value
         */
        private String getValue(String name, XMLParser.XMLElement parent)
        {
            // Depth-first over the descendants of parent only, never parent itself, with names
            // compared case-insensitively. A child whose own name matches returns its content
            // without its attributes being examined.
            String value = null;
            Enumeration children = parent.enumerateChildren();
            while(children != null && children.hasMoreElements())
            {
                XMLParser.XMLElement child = (XMLParser.XMLElement)children.nextElement();
                if(!child.getName().equalsIgnoreCase(name))
                {
                    // is it in attributes?
                    Enumeration attributes = child.enumerateAttributeNames();
                    // Attributes of a non-matching child are checked before its subtree.
                    while(attributes != null && attributes.hasMoreElements())
                    {
                        String attName = (String)attributes.nextElement();
                        if(attName.equalsIgnoreCase(name))
                        {
                            return child.getStringAttribute(attName);
                        }
                    }
                    value = getValue(name, child);
                    if(value != null)
                    {
                        // The first non-null result from a subtree ends the search, so later
                        // siblings are not visited.
                        break;
                    }
                }
                else
                {
                    value = child.getContent();
                    break;
                }
            }
            return value;
        }
    }
}
