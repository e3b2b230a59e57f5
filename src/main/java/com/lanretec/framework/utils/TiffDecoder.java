/*
 * Reads a whole TIFF stream into memory, checks its byte-order mark and the number 42, then walks
 * the chain of image file directories and records each directory's size, sample layout,
 * compression, photometric type, strip table and colour map in a Subfile. setSubfile chooses which
 * Subfile the getters and decodeScanline use. decodeScanline finds the strip that holds the
 * requested row and has readStrip expand it (raw copy, PackBits or lzw) into a cache kept in that
 * Subfile, then turns its samples into ARGB through sample and scale. u16, u32 and values read
 * numbers from the buffered bytes in the file's byte order.
 */
package com.lanretec.framework.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Baseline TIFF decoder: every subfile (IFD) of the file, bilevel, grey, palette or RGB images
 * (chunky, up to 16 bits per sample), uncompressed, PackBits or LZW (no predictor) strips.
 * Other compressions (e.g. CCITT fax) are refused when the file is opened.
 */
public class TiffDecoder
{
    /**
     * The whole file; every offset read from a directory entry indexes into this array.
     */
    private byte[] data;
    /**
     * Set from the "II" or "MM" mark; u16 and u32 depend on it, and so does sample for 16-bit
     * samples.
     */
    private boolean littleEndian;
    /**
     * Subfiles in the order the directory chain links them; setSubfile takes an index into this
     * list.
     */
    private Vector<Subfile> subfiles = new Vector<Subfile>();
    /**
     * The constructor sets this to the first subfile.
     */
    private Subfile current;

    /**
     * The field initialisers are the values used when a tag is absent: no compression (1),
     * photometric 1, one strip for the whole image, and a single 1-bit sample.
     */
    private static class Subfile
    {
        int width, height, compression = 1, photometric = 1, rowsPerStrip = Integer.MAX_VALUE;
        int[] bitsPerSample = { 1 };
        int samplesPerPixel = 1;
        int[] stripOffsets, stripByteCounts, colorMap;
        /**
         * Index of the strip held in strip; -1 means none is decoded yet, so the first
         * decodeScanline call always reads one.
         */
        int cachedStrip = -1;
        byte[] strip;
    }

    /**
     * Reads the stream to its end; throws IOException for a bad header, a compression or image
     * type it cannot decode, or a chain without any directory.
     */
    public TiffDecoder(InputStream in) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
        {
            bos.write(buf, 0, n);
        }
        data = bos.toByteArray();
        // An 8-byte header is needed: two equal bytes that are 'I' or 'M', the magic number, and
        // the offset of the first directory.
        if (data.length < 8 || data[0] != data[1] || (data[0] != 'I' && data[0] != 'M'))
        {
            throw new IOException("Not a TIFF file");
        }
        littleEndian = data[0] == 'I';
        // The magic number is read in the byte order just chosen, so a file with the wrong mark
        // fails here.
        if (u16(2) != 42)
        {
            throw new IOException("Not a TIFF file");
        }
        // The offset of the first directory is stored at byte 4.
        int ifd = u32(4);
        // The loop ends at offset 0 (end of chain), at an offset with no room for the entry count,
        // or after 1000 directories, which bounds a chain that points back at itself.
        while (ifd > 0 && ifd + 2 <= data.length && subfiles.size() < 1000)
        {
            Subfile sf = new Subfile();
            int count = u16(ifd);
            for (int i = 0; i < count; i++)
            {
                // Entries are 12 bytes each (tag, type, count, value or offset) and follow the
                // 2-byte entry count.
                int e = ifd + 2 + i * 12;
                // values reads every value of the entry; tags holding a single value use v[0], and
                // tags not listed in the switch are ignored.
                int[] v = values(e);
                switch (u16(e))
                {
                    case 256: sf.width = v[0]; break;
                    case 257: sf.height = v[0]; break;
                    case 258: sf.bitsPerSample = v; break;
                    case 259: sf.compression = v[0]; break;
                    case 262: sf.photometric = v[0]; break;
                    case 273: sf.stripOffsets = v; break;
                    case 277: sf.samplesPerPixel = v[0]; break;
                    case 278: sf.rowsPerStrip = v[0]; break;
                    case 279: sf.stripByteCounts = v; break;
                    case 320: sf.colorMap = v; break;
                }
            }
            // One subfile with any other compression makes the whole file fail, even when the
            // other subfiles could be decoded.
            if (sf.compression != 1 && sf.compression != 5 && sf.compression != 32773)
            {
                throw new IOException("TIFF compression " + sf.compression + " not supported");
            }
            // Photometric values 0 to 3 are accepted; a palette image (3) also needs a colour map,
            // and every image needs strip offsets and a positive size.
            if (sf.photometric > 3 || sf.stripOffsets == null || sf.width <= 0 || sf.height <= 0
                    || (sf.photometric == 3 && sf.colorMap == null))
            {
                throw new IOException("TIFF image type not supported");
            }
            // A short BitsPerSample list is widened by repeating its first value, e.g. {8} with 3
            // samples per pixel becomes {8, 8, 8}.
            if (sf.bitsPerSample.length < sf.samplesPerPixel)
            {
                int[] bps = new int[sf.samplesPerPixel];
                java.util.Arrays.fill(bps, sf.bitsPerSample[0]);
                sf.bitsPerSample = bps;
            }
            subfiles.addElement(sf);
            // The offset of the next directory is stored right after the last entry.
            ifd = u32(ifd + 2 + count * 12);
        }
        if (subfiles.isEmpty())
        {
            throw new IOException("TIFF file has no image");
        }
        current = subfiles.elementAt(0);
    }

    /**
     * Vector.elementAt throws for an index outside 0..getSubfileCount()-1; each Subfile keeps its
     * own strip cache, so switching back and forth does not drop it.
     */
    public void setSubfile(int index)
    {
        current = subfiles.elementAt(index);
    }

    public int getSubfileCount()
    {
        return subfiles.size();
    }

    public int getSubfileWidth()
    {
        return current.width;
    }

    public int getSubfileHeight()
    {
        return current.height;
    }

    /**
     * @return bits per sample of each channel of the current subfile
     */
    public int[] getBitDepth()
    {
        // Returns the stored array itself, so a caller that writes to it changes what the decoder
        // uses.
        return current.bitsPerSample;
    }

    /**
     * Decodes source row y of the current subfile into ARGB pixels: the w1 source pixels from
     * column x are sampled (nearest neighbour) onto w2 pixels written to out from outOff.
     */
    public void decodeScanline(int[] out, int outOff, int x, int y, int w1, int w2) throws IOException
    {
        Subfile sf = current;
        // RowsPerStrip is read as unsigned and capped at the height, so the default gives a single
        // strip; e.g. height 100 and 16 rows per strip put row 37 at row 5 of strip 2.
        int rows = (int)Math.min(sf.rowsPerStrip & 0xffffffffL, sf.height);
        int stripIndex = y / rows;
        // A strip is decoded only when the row lies in a different strip, so rows read in order
        // reuse the cached buffer.
        if (sf.cachedStrip != stripIndex)
        {
            sf.strip = readStrip(sf, stripIndex, rows);
            sf.cachedStrip = stripIndex;
        }
        // The first channel's depth is used for every channel.
        int bps = sf.bitsPerSample[0];
        int spp = sf.samplesPerPixel;
        // Rows are padded to whole bytes: width 10 at one 1-bit sample is 10 bits, so 2 bytes.
        int rowBytes = (sf.width * spp * bps + 7) / 8;
        int rowBit = (y % rows) * rowBytes * 8;
        for (int i = 0; i < w2; i++)
        {
            // Nearest-neighbour mapping, computed in long so i * w1 cannot overflow; w1 100 onto
            // w2 50 gives sx = x + 6 for i = 3.
            int sx = x + (int)((long)i * w1 / w2);
            int bit = rowBit + sx * spp * bps;
            int argb;
            if (sf.photometric == 3)
            {
                // The colour map holds every red, then every green, then every blue as 16-bit
                // values; >> 8 keeps their high byte, and an 8-bit palette has 768 entries, so
                // colors is 256.
                int idx = sample(sf.strip, bit, bps);
                int colors = sf.colorMap.length / 3;
                argb = 0xff000000 | ((sf.colorMap[idx] >> 8) << 16) | ((sf.colorMap[colors + idx] >> 8) << 8)
                        | (sf.colorMap[2 * colors + idx] >> 8);
            }
            else if (sf.photometric == 2)
            {
                // Samples are chunky: a pixel's red, green and blue follow one another, bps bits
                // apart.
                int r = scale(sample(sf.strip, bit, bps), bps);
                int g = scale(sample(sf.strip, bit + bps, bps), bps);
                int b = scale(sample(sf.strip, bit + 2 * bps, bps), bps);
                // A fourth sample is taken as alpha; with three samples the pixel is opaque.
                int a = spp > 3 ? scale(sample(sf.strip, bit + 3 * bps, bps), bps) : 0xff;
                argb = (a << 24) | (r << 16) | (g << 8) | b;
            }
            else
            {
                int v = scale(sample(sf.strip, bit, bps), bps);
                if (sf.photometric == 0)
                {
                    // Photometric 0 stores white as zero, so the value is inverted; photometric 1
                    // is used as read.
                    v = 255 - v;
                }
                argb = 0xff000000 | (v << 16) | (v << 8) | v;
            }
            out[outOff + i] = argb;
        }
    }

    /**
     * Returns a buffer of rowBytes * rows bytes, the size of a full strip; bytes that the stored
     * data does not fill stay zero, which also covers a shorter last strip.
     */
    private byte[] readStrip(Subfile sf, int index, int rows) throws IOException
    {
        int rowBytes = (sf.width * sf.samplesPerPixel * sf.bitsPerSample[0] + 7) / 8;
        byte[] strip = new byte[rowBytes * rows];
        int off = sf.stripOffsets[index];
        // Without StripByteCounts the strip is assumed to be as long as the buffer; either length
        // is clipped to the end of the file.
        int len = (sf.stripByteCounts != null) ? sf.stripByteCounts[index] : strip.length;
        len = Math.min(len, data.length - off);
        if (sf.compression == 1)
        {
            System.arraycopy(data, off, strip, 0, Math.min(len, strip.length));
        }
        else if (sf.compression == 32773)
        {
            // PackBits: a header n from 0 to 127 copies n + 1 literal bytes, n from -1 to -127
            // repeats the next byte 1 - n times (n = -3 writes it 4 times), and -128 is skipped.
            int o = 0, end = off + len;
            while (off < end && o < strip.length)
            {
                int n = data[off++];
                if (n >= 0)
                {
                    for (int i = 0; i <= n && off < end && o < strip.length; i++)
                    {
                        strip[o++] = data[off++];
                    }
                }
                else if (n != -128 && off < end)
                {
                    byte b = data[off++];
                    for (int i = 0; i <= -n && o < strip.length; i++)
                    {
                        strip[o++] = b;
                    }
                }
            }
        }
        else
        {
            lzw(off, off + len, strip);
        }
        return strip;
    }

    /**
     * TIFF-style LZW with most-significant-bit-first codes of 9 to 12 bits: 256 clears the table,
     * 257 ends the data, and new entries start at 258; decoding stops when out is full, the input
     * runs out or 257 arrives.
     */
    private void lzw(int off, int end, byte[] out) throws IOException
    {
        byte[][] table = new byte[4096][];
        int size = 258, codeLen = 9, o = 0;
        long bits = 0;
        int nBits = 0;
        byte[] prev = null;
        while (o < out.length)
        {
            // Fills the bit buffer a byte at a time until it holds a whole code.
            while (nBits < codeLen && off < end)
            {
                bits = (bits << 8) | (data[off++] & 0xff);
                nBits += 8;
            }
            // Fewer bits than one code remain, so the data is cut short and the rest of out stays
            // zero.
            if (nBits < codeLen)
            {
                break;
            }
            // Takes the top codeLen bits of those buffered, then drops them from the count.
            int code = (int)((bits >> (nBits - codeLen)) & ((1 << codeLen) - 1));
            nBits -= codeLen;
            if (code == 257)
            {
                break;
            }
            if (code == 256)
            {
                size = 258;
                codeLen = 9;
                // With prev cleared, the code after a clear adds no table entry.
                prev = null;
                continue;
            }
            byte[] entry;
            if (code < 256)
            {
                entry = new byte[] { (byte)code };
            }
            else if (code < size && table[code] != null)
            {
                entry = table[code];
            }
            else if (code == size && prev != null)
            {
                entry = new byte[prev.length + 1];
                System.arraycopy(prev, 0, entry, 0, prev.length);
                entry[prev.length] = prev[0];
            }
            else
            {
                throw new IOException("Bad LZW code");
            }
            // Each code after the first adds prev plus the first byte of the current string; the
            // table stops growing at 4096 entries.
            if (prev != null && size < 4096)
            {
                byte[] added = new byte[prev.length + 1];
                System.arraycopy(prev, 0, added, 0, prev.length);
                added[prev.length] = entry[0];
                table[size++] = added;
                // The width grows when the next free code reaches 511, 1023 or 2047, one code
                // before the table fills at that width.
                if (size + 1 >= (1 << codeLen) && codeLen < 12)
                {
                    codeLen++;
                }
            }
            // Output is clipped to the buffer, so a string longer than the space left is cut.
            int n = Math.min(entry.length, out.length - o);
            System.arraycopy(entry, 0, out, o, n);
            o += n;
            prev = entry;
        }
    }

    /**
     * Reads one sample at a bit offset: a 16-bit sample keeps only its more significant byte,
     * which is the second byte of the pair in little-endian files.
     */
    private int sample(byte[] buf, int bit, int bps)
    {
        if (bps == 16)
        {
            // high byte only
            return buf[bit / 8 + (littleEndian ? 1 : 0)] & 0xff;
        }
        if (bps == 8)
        {
            return buf[bit / 8] & 0xff;
        }
        // Samples under 8 bits are taken from the high bits down: bit 5 with bps 2 shifts byte 0
        // right by 1 and masks with 3.
        return ((buf[bit / 8] & 0xff) >> (8 - bps - bit % 8)) & ((1 << bps) - 1);
    }

    /**
     * Stretches values under 8 bits to 0..255, e.g. 4-bit 15 gives 255 and 7 gives 119; 8-bit
     * values, and 16-bit ones already cut to a byte, pass unchanged.
     */
    private static int scale(int v, int bps)
    {
        return (bps >= 8) ? v : v * 255 / ((1 << bps) - 1);
    }

    /**
     * Type 3 values are read as 2 bytes, type 4 as 4, and any other type as single bytes; values
     * that fit in 4 bytes sit in the entry at e + 8, otherwise e + 8 holds their offset.
     */
    private int[] values(int e)
    {
        int type = u16(e + 2);
        int count = u32(e + 4);
        int size = (type == 3) ? 2 : (type == 4) ? 4 : 1;
        int pos = (count * size <= 4) ? e + 8 : u32(e + 8);
        // At least one element, so v[0] reads as 0 for a count of 0; values lying past the end of
        // the file also stay 0.
        int[] v = new int[Math.max(count, 1)];
        for (int i = 0; i < count && pos + (i + 1) * size <= data.length; i++)
        {
            v[i] = (size == 2) ? u16(pos + 2 * i) : (size == 4) ? u32(pos + 4 * i) : data[pos + i] & 0xff;
        }
        return v;
    }

    /**
     * Unsigned 16-bit value at p in the file's byte order.
     */
    private int u16(int p)
    {
        int a = data[p] & 0xff, b = data[p + 1] & 0xff;
        return littleEndian ? (b << 8) | a : (a << 8) | b;
    }

    private int u32(int p)
    {
        // Joins two 16-bit halves; a value of 2^31 or more comes out negative.
        return littleEndian ? (u16(p + 2) << 16) | u16(p) : (u16(p) << 16) | u16(p + 2);
    }
}
