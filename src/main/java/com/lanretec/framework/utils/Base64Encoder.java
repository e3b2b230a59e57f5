package com.lanretec.framework.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class provides encoding of binary data into a bse64-string
 * and decoding a base64-string into binary data.
 */
public class Base64Encoder
{
    /**
     * Indices 0 to 63 are the 6-bit codes. The '=' at index 64 is never looked up, because padding
     * is written directly.
     */
    private static byte[] encoding =
    {
        (byte)'A',(byte)'B',(byte)'C',(byte)'D',(byte)'E',(byte)'F',(byte)'G',
        (byte)'H',(byte)'I',(byte)'J',(byte)'K',(byte)'L',(byte)'M',(byte)'N',
        (byte)'O',(byte)'P',(byte)'Q',(byte)'R',(byte)'S',(byte)'T',(byte)'U',
        (byte)'V',(byte)'W',(byte)'X',(byte)'Y',(byte)'Z',
        (byte)'a',(byte)'b',(byte)'c',(byte)'d',(byte)'e',(byte)'f',(byte)'g',
        (byte)'h',(byte)'i',(byte)'j',(byte)'k',(byte)'l',(byte)'m',(byte)'n',
        (byte)'o',(byte)'p',(byte)'q',(byte)'r',(byte)'s',(byte)'t',(byte)'u',
        (byte)'v',(byte)'w',(byte)'x',(byte)'y',(byte)'z',
        (byte)'0',(byte)'1',(byte)'2',(byte)'3',(byte)'4',(byte)'5',(byte)'6',
        (byte)'7',(byte)'8',(byte)'9',
        (byte)'+',(byte)'/',(byte)'='
    };

    /** In this definition, a base64-triplet (tree bytes of binary data) corresponds to a binary 'window'. */
    private static final int TRIPLET = 3;
    /** A block is a window of four base64 signs. */
    private static final int CHUNK_SIZE = 4;
    /** Size of the buffer in which bytes are read from the input stream. */
    private static final int BUFFER_SIZE = 1024;

    /** Input buffer */
    private byte[] buffer = new byte[BUFFER_SIZE];
    /** Current base64 block being decoded. */
    private byte[] chunk = new byte[CHUNK_SIZE];
    /** The number of base64-signs collected in the current block. */
    private int ready = 0;

    //encoding the data

    private static final int get1Enc( byte[] bfr, int offset )
    { return ( bfr[offset] & 0xFC ) >> 2; }

    /**
     * Low 2 bits of the first byte and high 4 of the second. For "Man" (0x4D 0x61 0x6E) the four
     * getters give 19, 22, 5, 46, which the table turns into "TWFu".
     */
    private static final int get2Enc( byte[] bfr, int offset )
    { return ( ( bfr[offset] & 0x03 ) << 4 ) | ( ( bfr[offset + 1] & 0xF0 ) >>> 4 ); }

    private static final int get3Enc( byte[] bfr, int offset )
    { return ( ( bfr[offset + 1] & 0x0F ) << 2 ) | ( ( bfr[offset + 2] & 0xC0 ) >>> 6 ); }

    private static final int get4Enc( byte[] bfr, int offset )
    { return bfr[offset + 2] & 0x3F; }

    //decoding the data

    private static final int get1Dec( byte[] bfr, int offset )
    { return ( ( bfr[offset] & 0x3F ) << 2 ) | ( ( bfr[offset + 1] & 0x30 ) >>> 4 ); }

    /**
     * Inverse of the encode getters: the 6-bit codes 19, 22, 5, 46 give back 0x4D, 0x61, 0x6E.
     * Only the low 8 bits of each result reach OutputStream.write.
     */
    private static final int get2Dec( byte[] bfr, int offset )
    { return ( ( bfr[offset + 1] & 0x0F ) << 4 ) | ( ( bfr[offset + 2] & 0x3C ) >>> 2 ); }

    private static final int get3Dec( byte[] bfr, int offset )
    { return ( ( bfr[offset + 2] & 0x03 ) << 6 ) | ( bfr[offset + 3] &0x3F ); }

    /**
     * Converts a single character into a base64-sign.
     * The padding sign '=' is mapped to 65; any other character that is
     * not part of the base64 alphabet yields -1.
     *
     * @param c the character to be converted
     * @return base64-code (6 bits), 65 for padding or -1
     */
    private static final int check( int c )
    {
        if (( c >= 'A' ) && ( c <= 'Z' )) return c - 'A';
        if (( c >= 'a' ) && ( c <= 'z' )) return c - 'a' + ( 'Z' - 'A' + 1 );
        // Lowercase letters map to 26..51 and digits to 52..61.
        if (( c >= '0' ) && ( c <= '9' )) return c - '0' + ( 'Z' - 'A' + 1 ) + ( 'z' - 'a' + 1 );

        switch ( c )
        {
            case '+':
                return 62;
            case '/':
                return 63;
            case '=':
                // 65 lies outside the 6-bit range, so decode can tell padding from data. Every
                // other character, line breaks included, returns -1 and is skipped.
                return 65;
            default:
                return -1;
        }
    };

    /**
     * A single read may return fewer bytes than asked, so reading repeats until 3 bytes are in
     * buffer or read returns 0 or -1. Returns 0 to 3, and only a result below 3 marks the end of
     * the stream.
     */
    private int readTriplet( InputStream stream ) throws IOException
    {
        int cnt = 0, n;
        while (( cnt < TRIPLET ) && (( n = stream.read( buffer, cnt, TRIPLET - cnt ) ) > 0 )) cnt += n;
        return cnt;
    }

    /**
     * The method takes the contents of the input stream
     * and writes it in base64 encoded into the <var>out</var> buffer.
     * The encoding begins at the current <var>stream</var> position and
     * ends at the end of current stream.
     * The current position in <var>stream</var> will move forward when the method is exiting.
     * If the length of <var>out</var> buffer is to small the method will exit and
     * return the current position in the <var>out</var> buffer.
     *
     * @param stream a stream to be encoded
     * @param out the array to store the base64-string
     * @param addBreakLines indicates whether a string should be artificially formatted
     * @return the length of the base64-<var>out</var> buffer
     * @throws java.io.IOException is thrown when a problem with the input stream occurs
     */
    public int encode( InputStream stream, byte[] out, boolean addBreakLines ) throws IOException
    {
        // position is the write index into out; len counts signs on the current line and restarts
        // after each line break.
        int len = 0, position = 0, cnt = 0;
        //is there enough space in out
        while (( cnt = readTriplet( stream ) ) == TRIPLET )
        {
            int ch1 = get1Enc( buffer, 0 );
            int ch2 = get2Enc( buffer, 0 );
            int ch3 = get3Enc( buffer, 0 );
            int ch4 = get4Enc( buffer, 0 );
            out[position++] = encoding[ ch1 ];
            out[position++] = encoding[ ch2 ];
            out[position++] = encoding[ ch3 ];
            out[position++] = encoding[ ch4 ];
            // 76 signs are 19 groups.
            len += 4;//length
            //Break lines after 76 base64 signs.
            if (( len == 76 ) && ( addBreakLines ))
            {
                out[position++] = (byte)'\r';
                out[position++] = (byte)'\n';
                len = 0;
                //May not buffer be overfilled?
                if (( out.length - position < 78 ) && ( stream.available() > 76 )) break;
            }
            //The next test is needed to prevent a buffer overflow in case the next triplet
            //can't fit into the buffer anymore.
            if (( position + CHUNK_SIZE + ( addBreakLines && ( len + CHUNK_SIZE == 76 ) ? 2 : 0 ) ) > out.length ) break;
        }

        if ( cnt != TRIPLET )
        {
            // Clears the bytes the short read did not fill, so bits of the previous triplet cannot
            // reach the last sign. When cnt is 0 the loop does not run.
            for ( int i = cnt; ( i < TRIPLET ) && ( i > 0 ); i++ ) buffer[i] = 0;

            switch ( cnt )
            {
                // One byte carries 8 bits: two signs (the second ending in 4 zero bits) and two
                // '='. 0x4D becomes "TQ==".
                case 1:
                {
                    int ch1 = get1Enc( buffer, 0 );
                    int ch2 = get2Enc( buffer, 0 );
                    out[position++] = encoding[ ch1 ];
                    out[position++] = encoding[ ch2 ];
                    out[position++] = (byte)'=';
                    out[position++] = (byte)'=';
                    break;
                }
                // Two bytes carry 16 bits: three signs and one '='. "Ma" becomes "TWE=".
                case 2:
                {
                    int ch1 = get1Enc( buffer, 0 );
                    int ch2 = get2Enc( buffer, 0 );
                    int ch3 = get3Enc( buffer, 0 );
                    out[position++] = encoding[ ch1 ];
                    out[position++] = encoding[ ch2 ];
                    out[position++] = encoding[ ch3 ];
                    out[position++] = (byte)'=';
                    break;
                }
            }
        }

        // Bytes written, line breaks included.
        return position;
    }

    /**
     * The encode-method writes the base64-encoded contents of <var>in</var> buffer
     * to a <var>out</var> buffer. The size of the out-array is determined
     * by means of {@link #getEncodedLength(int, boolean)} method.
     * To encode a stream than use {@link #encode(InputStream, byte[], boolean)} method.
     *
     * @param in data to be encoded
     * @param addBreakLines <var>true</var> if the base64 string should be artificially formatted
     * @return base64-string
     */
    public byte[] encode( byte[] in, boolean addBreakLines )
    {
        byte[] res = new byte[ getEncodedLength( in.length, addBreakLines ) ];
        ByteArrayInputStream stream = new ByteArrayInputStream( in, 0, in.length );
        try
        {
            // The returned length is not used; res keeps the size from getEncodedLength.
            encode( stream, res, addBreakLines );
        }
        catch ( Exception e )
        {
        }
        return res;
    }

    /**
     * Estimates the size of the <var>out</var> buffer
     * that is required to encode the binary array of
     * length <var>len</var>.
     *
     * @param len the length of an arbitrary binary array
     * @param addBreakLines <var>true</var> if line breaks are included
     * @return the estimated length of the base64-string
     */
    public int getEncodedLength( int len, boolean addBreakLines )
    {
        int rest = len % TRIPLET;
        // Rounds up to whole groups of 4: 5 bytes give 4 + 4 = 8.
        int alsize = ( len / TRIPLET ) * CHUNK_SIZE;
        if ( rest > 0 ) alsize += CHUNK_SIZE;
        // Adds one CRLF per full 76 signs, also after a final line of exactly 76. 57 bytes give 76
        // + 2 = 78, and 100 bytes give 136 + 2 = 138.
        if ( addBreakLines ) alsize += ( alsize / 76 ) * 2;
        return alsize;
    }

    /**
     * Resets the decoder to its initial state.
     */
    public void reset()
    {
        // Drops a partial block left by an earlier decode call.
        ready = 0;
    }

    /**
     * The method writes the decoded base64 string to the
     * <var>out</var> stream when possible. If buffer is not encoded
     * completely than all the information in the current base64-block
     * will be stored in <var>chunk[]</var> array.
     *
     * @param buffer base64-string
     * @param off the begin index
     * @param len the length of the string to be decoded
     * @param out the stream into which the decoded binary data will be decoded
     * @throws java.io.IOException is thrown when an IO-Error occurs during the decoding
     */
    public void decode( byte[] buffer, int off, int len, OutputStream out ) throws IOException
    {
        // chunk and ready are fields and survive between calls, so a block split across two
        // buffers is completed by the next call. The parameter buffer hides the field of the same
        // name.
        int ch;
        int skiped = 0;

        while ( skiped < len )
        {
            while ( ready < CHUNK_SIZE )
            {
                // The partial block stays in chunk for the next call.
                if ( skiped >= len ) return;
                ch = check( buffer[ off + skiped++ ] );
                // Characters outside the alphabet, such as CR and LF, are dropped without counting
                // toward the block.
                if ( ch >= 0 ) chunk[ ready++ ] = (byte)ch;
            }

            //decode chunk, clear ready flag; 65 marks padding
            if ( chunk[2] == 65 )
            {
                // '=' in third place means the block holds one byte. Returning discards the rest
                // of this buffer, but decode(InputStream, OutputStream) still passes on later
                // reads.
                out.write( get1Dec( chunk, 0 ) );
                ready = 0;
                return;
            }
            if ( chunk[3] == 65 )
            {
                // '=' only in fourth place means the block holds two bytes.
                out.write( get1Dec( chunk, 0 ) );
                out.write( get2Dec( chunk, 0 ) );
                ready = 0;
                return;
            }
            out.write( get1Dec( chunk, 0 ) );
            out.write( get2Dec( chunk, 0 ) );
            out.write( get3Dec( chunk, 0 ) );
            ready = 0;
        }
    }

    /**
     * The method reads the base64-encoded contents of
     * <var>in</var> stream and writes the decoded data into a <var>out</var> stream.
     *
     * @param in the base64-encoded string
     * @param out the decoded binary data
     */
    public void decode( InputStream in, OutputStream out ) throws IOException
    {
        int len = 0;
        //decode the contents of the string and store it into the buffer
        while (( len = in.read( buffer ) ) > 0 )
        {
            decode( buffer, 0, len, out );
        }
    }

    /**
     * The method reads the base64-encoded contents of
     * <var>in</var> and returns the decoded stream.
     *
     * @param aData the base64-encoded string
     * @return the decoded binary data
     */
    public byte[] decode( byte[] aData, int off, int len ) throws IOException
    {
        // Only aData[off] to aData[off + len - 1] are decoded.
        ByteArrayInputStream in = new ByteArrayInputStream( aData, off, len );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        decode( in, out );
        return out.toByteArray();
    }

    /**
     * The method reads the base64-encoded contents of
     * <var>in</var> and returns the decoded stream. The method is a convenience method
     * that calls {@link #decode(byte[], int, int)} method.
     *
     * @param aData the base64-encoded string
     * @return the decoded binary data
     * @see #decode(byte[], int, int)
     */
    public byte[] decode( byte[] aData ) throws IOException
    {
        return decode( aData, 0, aData.length );
    }
}
