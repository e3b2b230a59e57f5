package com.lanretec.framework.os.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class ConvertTo3GP
{
    public ConvertTo3GP()
    {
    }

    /* 3GPP major brand used in the ftyp box */
    static final String FtypBox_3GP4 = "3gp4";
    static final int HDLR_VIDEO = 0;
    static final int HDLR_AUDIO = 1;
    static final int HDLR_HINT = 2;
    static final int HDLR_META = 3;
    private static final String AMR_SIGNATURE = "#!AMR\n";
    private static final short AMR_BLOCK_SIZE[] = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };
    int frameSize;

    /**
     * Converts an AMR stream into a single-track 3GP file. Frames are first copied to a temporary
     * file beside the output, then the box tree is built and streamed to out3gp. Errors are only
     * printed.
     */
    public void convertAMR(InputStream amr, String out3gp)
    {
	try
	{
	    // The mark is set before anything is read. Nothing here calls reset, so the stream is
	    // consumed once.
	    amr.mark(Integer.MAX_VALUE);
	    Date creationTime = new Date();
	    Date modificationTime = new Date();
	    // The temp name swaps the extension of out3gp for ".tmp". The output path must contain a
	    // '.', or substring throws.
	    String tempFile = out3gp.substring(0, out3gp.lastIndexOf('.')) + ".tmp";
	    int sampleOffsets[] = analyzeAMR(amr, tempFile);
	    amr.close();
	    int samples = sampleOffsets.length;
	    InputStream tempStream = new FileInputStream(tempFile);
	    // The durations use an 8000 timescale and 160 ticks per frame, so 50 frames give 8000,
	    // which is one second. The sample size comes from the last frame seen, plus its header
	    // byte.
	    StreamsDataElement output = new StreamsDataElement(new DataElement[] { writeFtyp(FtypBox_3GP4),
		    new BoxDataElement("moov", new DataElement[] {
		            writeMvhd(creationTime, modificationTime, 8000, samples * 160),
		            writeTrak(creationTime, modificationTime, 1, 8000, samples * 160, 0, 0, HDLR_AUDIO,
		                    "SoundHandler", 0, "", samples, 160, frameSize + 1, sampleOffsets) }),
		    writeMdat(tempStream) });
	    // The offsets in sampleOffsets are relative to the start of the temp data. They are
	    // shifted here by the byte position of the mdat payload. The stco box wraps the same array and
	    // converts it to bytes only on its first read, so the shift must happen before streaming
	    // starts.
	    int pos = output.findBoxPos("mdat");
	    for (int i = 0; i < samples; i++)
		sampleOffsets[i] += pos + 8; // skip the mdat size and type header

	    FileOutputStream os = new FileOutputStream(out3gp);
	    byte buf[] = new byte[1024];
	    // Elements emit at most one child's bytes per read, so this loop keeps calling until every
	    // nested element reports end of stream.
	    while (!output.isEos())
	    {
		int len = output.read(buf);
		os.write(buf, 0, len);
	    }
	    os.close();
	    tempStream.close();
	    (new File(tempFile)).delete();
	}
	catch (FileNotFoundException e)
	{
	    e.printStackTrace();
	}
	catch (IOException e)
	{
	    e.printStackTrace();
	}
    }

    /**
     * abstract class to hand both single data box and more box-generated data
     * 
     * @see DataElement getLength(), read(), isEos()
     */
    static abstract class DataElement
    {
	/**
	 * Byte length of the element's output. Boxes use it to compute their size header before any
	 * data is read.
	 */
	public abstract int getLength();

	/**
	 * read
	 * 
	 * @param buf
	 *            byte[] - buffer to receive data from the data element
	 * @return int - how much bytes reads and stored into buf
	 */
	public abstract int read(byte buf[]);

	/**
	 * isEos - byte stream end detect
	 * 
	 * @return boolean - end of stream
	 */
	public abstract boolean isEos();

	/**
	 * Read cursor, shared by the subclasses. It holds a byte index in values and a child index in
	 * containers.
	 */
	int pos = 0;
    }

    /**
     * DataElement implementation holding fixed byte or int data
     */
    static class ValueDataElement extends DataElement
    {
	byte dataByte[];
	int dataInt[];

	/**
	 * constructor
	 * 
	 * @param data
	 *            long
	 * @param bitCount
	 *            int
	 */
	public ValueDataElement(long data, int bitCount)
	{
	    // Writes the low bitCount/8 bytes of data, most significant byte first. For example,
	    // 0x0100 with 16 bits becomes 01 00.
	    dataByte = new byte[bitCount / 8];
	    for (int i = 0; i < dataByte.length; i++)
		dataByte[i] = (byte) (0xffL & (data >> ((dataByte.length - 1 - i) * 8)));
	}

	/**
	 * constructor
	 * 
	 * @param data
	 *            String
	 */
	public ValueDataElement(String data)
	{
	    dataByte = data.getBytes();
	}

	/**
	 * constructor
	 * 
	 * @param data
	 *            String
	 * @param alignment
	 *            int
	 */
	public ValueDataElement(String data, int alignment)
	{
	    // Rounds the length up to a multiple of the alignment and zero-pads the tail. For example,
	    // 5 chars with alignment 4 give 8 bytes.
	    dataByte = new byte[((data.length() - 1) / alignment + 1) * alignment];
	    System.arraycopy(data.getBytes(), 0, dataByte, 0, data.length());
	}

	/**
	 * constructor
	 * 
	 * @param data
	 *            byte[]
	 */
	public ValueDataElement(byte data[])
	{
	    dataByte = data;
	}

	/**
	 * constructor
	 * 
	 * @param data
	 *            int[]
	 */
	public ValueDataElement(int data[])
	{
	    dataInt = data;
	}

	/**
	 * getLength
	 * 
	 * @return int
	 */
	public int getLength()
	{
	    return (dataInt == null) ? dataByte.length : dataInt.length * 4;
	}

	/**
	 * @see DataElement.read
	 */
	public int read(byte[] buf)
	{
	    // Int data is converted to big-endian bytes lazily on the first read. Values changed in
	    // the int array before that read are therefore still written.
	    if (dataByte == null) // convert integer to byte
	    {
		dataByte = new byte[dataInt.length * 4];
		for (int i = 0; i < dataByte.length; i++)
		    dataByte[i] = (byte) ((dataInt[i / 4] >> ((3 - i % 4) * 8)) & 0xff);
		dataInt = null;
	    }
	    int len = dataByte.length - pos;
	    if (len > buf.length)
		len = buf.length;
	    System.arraycopy(dataByte, pos, buf, 0, len);
	    pos += len;
	    return len;
	}

	/**
	 * @see DataElement.isEos
	 */
	public boolean isEos()
	{
	    // While int data has not been converted, the element is never at its end.
	    return (dataInt == null) && (pos >= dataByte.length);
	}

    }

    /**
     * DataElement implementation for streaming data
     */
    static class StreamDataElement extends DataElement
    {
	InputStream data;

	public StreamDataElement(InputStream data)
	{
	    this.data = data;
	    try {
	    // The length is whatever available() reports at construction. Boxes rely on it for their
	    // size, so the stream must report its full remaining size here.
	    this.len = data.available();
	    } catch(IOException e) {}
	}

	int len;

	public int getLength()
	{
	    return len;
	}

	public int read(byte[] buf)
	{
	    try
	    {
		int count = buf.length;
		// Reads are capped at available(), so a stream that reports 0 early ends the element.
		if (data.available() < buf.length)
		    count = data.available();
		return data.read(buf, 0, count);
	    } catch (IOException e)
	    {
	    }
	    return 0;
	}

	public boolean isEos()
	{
	    try
	    {
		return data.available() == 0;
	    } catch (IOException e)
	    {
	    }
	    return true;
	}

    }

    /**
     * DataElement to hold any number of stacked DataElement
     * 
     * @see BoxDataElement
     */
    static class StreamsDataElement extends DataElement
    {
	DataElement data[];

	public StreamsDataElement()
	{
	}

	public StreamsDataElement(DataElement data[])
	{
	    this.data = data;
	}

	public int getLength()
	{
	    int len = 0;
	    for (int i = 0; i < data.length; i++)
		len += data[i].getLength();
	    return len;
	}

	/**
	 * Returns data from the current child only. A short or zero-length read does not mean the
	 * whole stream has ended.
	 */
	public int read(byte[] buf)
	{
	    int len = 0;
	    if (pos < data.length)
	    {
		len = data[pos].read(buf);
		if (data[pos].isEos())
		    pos++;
	    }
	    return len;
	}

	public boolean isEos()
	{
	    return pos >= data.length;
	}

	public BoxDataElement findBox(String boxType)
	{
	    for (int i = 0; i < data.length; i++)
	    {
		DataElement elem = data[i];
		if (elem instanceof BoxDataElement)
		{
		    BoxDataElement b = (BoxDataElement) elem;
		    if (b.getBoxType().equals(boxType))
			return b;
		    b = b.findBox(boxType);
		    if (b != null)
			return b;
		}
	    }
	    return null;
	}

	/**
	 * Returns the byte offset of the first box of the given type, counted from this element's
	 * start. It returns -1 if no such box exists. Lengths of the children before it are added as
	 * the search goes.
	 */
	public int findBoxPos(String boxType)
	{
	    int pos = 0;
	    for (int i = 0; i < data.length; i++)
	    {
		DataElement elem = data[i];
		if (elem instanceof BoxDataElement)
		{
		    BoxDataElement b = (BoxDataElement) elem;
		    // The offset points at the box's size header, not at its payload.
		    if (b.getBoxType().equals(boxType))
			return pos;
		    int r = b.findBoxPos(boxType);
		    if (r != -1)
		    {
			pos += r;
			return pos;
		    }
		}
		pos += elem.getLength();
	    }
	    return -1;
	}
    }

    /**
     * DataElement to hold atom information
     */
    static class BoxDataElement extends StreamsDataElement
    {
	String boxType;

	public String getBoxType()
	{
	    return boxType;
	}

	/**
	 * constructor
	 * 
	 * @param boxType
	 *            String
	 * @param data
	 *            DataElement[]
	 */
	public BoxDataElement(String boxType, DataElement data[])
	{
	    this.boxType = boxType;
	    // The 32-bit size covers the 8-byte header plus all children, measured at construction
	    // time.
	    int boxSize = 8; // size and type header
	    for (int i = 0; i < data.length; i++)
		boxSize += data[i].getLength();
	    this.data = new DataElement[] { new ValueDataElement(boxSize, 32), new ValueDataElement(boxType),
		    new StreamsDataElement(data) };
	}

    }

    /**
     * helper function to generate data tag for specified data DataElement
     * 
     * @param data
     *            InputStream
     * @return StreamsDataElement
     */
    static StreamsDataElement writeMdat(InputStream data)
    {
	return new BoxDataElement("mdat", new DataElement[] { new StreamDataElement(data) });
    }

    /**
     * helper function to generate ftyp tag along with specified major brand
     * 
     * @param type
     *            String
     * @return StreamsDataElement
     */
    static StreamsDataElement writeFtyp(String type)

    {
	// The ftyp payload is the major brand, a zero minor version, and the brand repeated as the
	// single compatible brand.
	return new BoxDataElement("ftyp",
	        new DataElement[] { new ValueDataElement(type), new ValueDataElement(0l, 32), new ValueDataElement(type) });
    }

    /**
     * convert java date format to ISO format
     * 
     * The values are stored in seconds since 1904/1/1
     * 
     * @param d
     *            Date
     * @return int
     */
    static int convertDate(Date d)
    {
	// Calendar.set keeps the current time of day and zone, so the base is not exactly midnight.
	// The result is truncated to int seconds.
	Calendar base = Calendar.getInstance();
	base.set(1904, 0, 1);
	Calendar date = Calendar.getInstance();
	date.setTime(d);
	return (int) ((date.getTimeInMillis() - base.getTimeInMillis()) / 1000);
    }

    /**
     * This generates "mvhd" movie header box data
     * 
     * @param creationTime
     *            Date
     * @param modificationTime
     *            Date
     * @param timeScale
     *            int
     * @param duration
     *            int
     * @return StreamsDataElement
     */
    static StreamsDataElement writeMvhd(Date creationTime, Date modificationTime, int timeScale, int duration)
    {
	return new BoxDataElement("mvhd", new DataElement[] { new ValueDataElement(0l, 8), // version
	        new ValueDataElement(0l, 24), // flags
	        new ValueDataElement(convertDate(creationTime), 32), new ValueDataElement(convertDate(modificationTime), 32),
	        new ValueDataElement(timeScale, 32), new ValueDataElement(duration, 32),
	        new ValueDataElement(0x00010000L, 32), // rate
	        new ValueDataElement(0x0100, 16), // volume
	        new ValueDataElement(0, 16), // reserved
	        new ValueDataElement(new int[] { 0, 0 }), // reserved
	        new ValueDataElement(new int[] { 0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000 }), // matrix
	        new ValueDataElement(new int[] { 0, 0, 0, 0, 0, 0 }), // pre defined
	        new ValueDataElement(-1, 32), // next track id
	});
    }

    /**
     * Generate "trak" and related boxes
     * 
     * @param creationTime
     *            Date
     * @param modificationTime
     *            Date
     * @param trackId
     *            int
     * @param timeScale
     *            int
     * @param duration
     *            int
     * @param width
     *            int
     * @param height
     *            int
     * @param handlerType
     *            int
     * @param handlerName
     *            String
     * @param balance
     *            int
     * @param url
     *            String
     * @param sampleCount
     *            int
     * @param SampleDelta
     *            int
     * @param sampleSize
     *            int
     * @param sampleOffsets
     *            int[]
     * @return StreamsDataElement
     */
    static StreamsDataElement writeTrak(Date creationTime, Date modificationTime, int trackId, int timeScale,
            int duration, int width, int height, int handlerType, String handlerName, int balance, String url,
            int sampleCount, int SampleDelta, int sampleSize, int sampleOffsets[])
    {
	return new BoxDataElement("trak", new DataElement[] {
	        writeTkhd(creationTime, modificationTime, trackId, duration, width, height),
	        writeMdia(creationTime, modificationTime, timeScale, duration, handlerType, handlerName, balance, url,
	                sampleCount, SampleDelta, sampleSize, sampleOffsets) });
    }

    /**
     * This generates boxes under "mdia" box all about media contained in a track
     * 
     * @param creationTime
     *            Date
     * @param modificationTime
     *            Date
     * @param timeScale
     *            int
     * @param duration
     *            int
     * @param handlerType
     *            int
     * @param handlerName
     *            String
     * @param balance
     *            int
     * @param url
     *            String
     * @param sampleCount
     *            int
     * @param SampleDelta
     *            int
     * @param sampleSize
     *            int
     * @param sampleOffsets
     *            int[]
     * @return StreamsDataElement
     */
    static StreamsDataElement writeMdia(Date creationTime, Date modificationTime, int timeScale, int duration,
            int handlerType, String handlerName, int balance, String url, int sampleCount, int SampleDelta,
            int sampleSize, int sampleOffsets[])
    {
	return new BoxDataElement("mdia", new DataElement[] { writeMdhd(creationTime, modificationTime, timeScale, duration),
	        writeHdlr(handlerType, handlerName),
	        writeMinf(balance, url, timeScale, sampleCount, SampleDelta, sampleSize, sampleOffsets) });
    }

    /**
     * This generates boxes under "minf" box media information container within a track
     * 
     * @param balance
     *            int
     * @param url
     *            String
     * @param timeScale
     *            int
     * @param sampleCount
     *            int
     * @param SampleDelta
     *            int
     * @param sampleSize
     *            int
     * @param sampleOffsets
     *            int[]
     * @return StreamsDataElement
     */
    static StreamsDataElement writeMinf(int balance, String url, int timeScale, int sampleCount, int SampleDelta,
            int sampleSize, int sampleOffsets[])
    {
	return new BoxDataElement("minf", new DataElement[] { writeSmhd(balance), writeDinf(url),
	        writeStbl(timeScale, sampleCount, SampleDelta, sampleSize, sampleOffsets) });
    }

    /**
     * This generates boxes under "stbl" sample table box
     * 
     * @param timeScale
     *            int
     * @param sampleCount
     *            int
     * @param SampleDelta
     *            int
     * @param sampleSize
     *            int
     * @param sampleOffsets
     *            int[]
     * @return StreamsDataElement
     */
    static StreamsDataElement writeStbl(int timeScale, int sampleCount, int SampleDelta, int sampleSize,
            int sampleOffsets[])
    {
	return new BoxDataElement("stbl",
	        new DataElement[] { writeStsd(timeScale), writeStts(sampleCount, SampleDelta), writeStsc(),
	                writeStsz(sampleSize, sampleOffsets), writeStco(sampleOffsets) });
    }

    /**
     * helper function to generate stsd (sample descriptions) tag
     * 
     * @param timeScale
     *            int
     * @return StreamsDataElement
     */
    static StreamsDataElement writeStsd(int timeScale)
    {
	// The entry count of 1 matches the single samr entry that follows.
	return new BoxDataElement("stsd", new DataElement[] { new ValueDataElement(0, 8), // version
	        new ValueDataElement(0, 24), // flags
	        new ValueDataElement(1, 32), // entry count
	        writeSamr(timeScale) });
    }

    /**
     * This generates "samr" audio descriptions
     * 
     * @param timeScale
     *            int
     * @return StreamsDataElement
     */
    static StreamsDataElement writeSamr(int timeScale)
    {
	return new BoxDataElement("samr", new DataElement[] { new ValueDataElement(new byte[] { // reserved
	                0, 0, 0, 0, 0, 0 }), new ValueDataElement(1, 16), // data reference index
	        new ValueDataElement(new int[] { 0, 0 }), // version,revision lvl.s,vendor
	        new ValueDataElement(1, 16), // number of channels
	        new ValueDataElement(16, 16), // sample size
	        new ValueDataElement(0, 32), new ValueDataElement(timeScale, 16), new ValueDataElement(0, 16), // sample rate
	        writeDamr() });
    }

    /**
     * This generates "damr" data
     * 
     * @return StreamsDataElement
     */
    static StreamsDataElement writeDamr()
    {
	return new BoxDataElement("damr", new DataElement[] { new ValueDataElement("slnt"), // vendor
	        new ValueDataElement(1, 8), // decoder version
	        new ValueDataElement(0x83ff, 16), // mode set (15:0)
	        new ValueDataElement(0, 8), // mode change period
	        new ValueDataElement(1, 8) // frames per sample
	});
    }

    /**
     * This generates "stts" data
     * 
     * @param sampleCount
     *            int
     * @param SampleDelta
     *            int
     * @return StreamsDataElement
     */
    static StreamsDataElement writeStts(int sampleCount, int SampleDelta)
    {
	// A single entry gives every sample the same duration, SampleDelta.
	return new BoxDataElement("stts", new DataElement[] { new ValueDataElement(0, 8), // version
	        new ValueDataElement(0, 24), // flags
	        new ValueDataElement(1, 32), // entry count
	        new ValueDataElement(sampleCount, 32), // sample count
	        new ValueDataElement(SampleDelta, 32) // sample delta
	});
    }

    /**
     * This generates "stsc" data
     * 
     * @return StreamsDataElement
     */
    static StreamsDataElement writeStsc()
    {
	// Each chunk holds exactly one sample, so stco carries one offset per frame.
	return new BoxDataElement("stsc", new DataElement[] { new ValueDataElement(0, 8), // version
	        new ValueDataElement(0, 24), // flags
	        new ValueDataElement(1, 32), // entry count
	        new ValueDataElement(1, 32), // first chunk
	        new ValueDataElement(1, 32), // samples pre chunk
	        new ValueDataElement(1, 32) // sample description index
	});
    }

    /**
     * Generates "stsz" data with one size per sample. Sizes come from the gaps between offsets; the
     * last sample uses lastSize.
     */
    private static StreamsDataElement writeStsz(int lastSize, int sampleOffsets[])
    {
	int sizes[] = new int[sampleOffsets.length];
	for (int i = 0; i < sizes.length; i++)
	    sizes[i] = (i + 1 < sizes.length) ? sampleOffsets[i + 1] - sampleOffsets[i] : lastSize;
	return new BoxDataElement("stsz", new DataElement[] { new ValueDataElement(0, 8), // version
	        new ValueDataElement(0, 24), // flags
	        new ValueDataElement(0, 32), // sample size
	        new ValueDataElement(sizes.length, 32), // sample count
	        new ValueDataElement(sizes) // entry sizes
	});
    }

    /**
     * This generates "stco" data
     * 
     * @param sampleOffsets
     *            int[]
     * @return StreamsDataElement
     */
    static StreamsDataElement writeStco(int sampleOffsets[])
    {
	return new BoxDataElement("stco", new DataElement[] { new ValueDataElement(0, 8), // version
	        new ValueDataElement(0, 24), // flags
	        new ValueDataElement(sampleOffsets.length, 32), // entry count
	        new ValueDataElement(sampleOffsets) // offsets
	});
    }

    /**
     * Generate "dinf" data
     * 
     * @param url
     *            String
     * @return StreamsDataElement
     */
    static StreamsDataElement writeDinf(String url)
    {
	return new BoxDataElement("dinf",
	        new DataElement[] { new BoxDataElement("dref", new DataElement[] { new ValueDataElement(0, 8), // version
	                new ValueDataElement(0, 24), // flags
	                new ValueDataElement(1, 32), // entry count
	                new BoxDataElement("url ", new DataElement[] { new ValueDataElement(0, 8), // version
	                        new ValueDataElement(0, 24), // flags
	                        new ValueDataElement(url), // url
	                }) }) });
    }

    /**
     * Generate SoundMediaHeaderBox data
     * 
     * @param balance
     *            int
     * @return StreamsDataElement
     */
    static StreamsDataElement writeSmhd(int balance)
    {
	return new BoxDataElement("smhd", new DataElement[] { new ValueDataElement(0, 8), // version
	        new ValueDataElement(0, 24), // flags
	        new ValueDataElement(balance, 16), // balance
	        new ValueDataElement(0, 16) // reserved
	});
    }

    /**
     * Generate handler reference box data
     * 
     * @param handlerType
     *            int
     * @param handlerName
     *            String
     * @return StreamsDataElement
     */
    static StreamsDataElement writeHdlr(int handlerType, String handlerName)
    {
	// An unknown handlerType leaves type null, and the ValueDataElement built from it then fails.
	String type = null;
	switch (handlerType)
	{
	case HDLR_AUDIO:
	    type = "soun";
	    break;
	case HDLR_HINT:
	    type = "hint";
	    break;
	case HDLR_VIDEO:
	    type = "vide";
	    break;
	case HDLR_META:
	    type = "meta";
	    break;
	}
	return new BoxDataElement("hdlr", new DataElement[] { new ValueDataElement(0, 8), // version
	        new ValueDataElement(0, 24), // flags
	        new ValueDataElement(0, 32), // pre defined
	        new ValueDataElement(type), new ValueDataElement(new int[] { 0, 0, 0 }), // reserved
	        new ValueDataElement((char) handlerName.length() + handlerName)

	});
    }

    /**
     * Generate media header data
     * 
     * @param creationTime
     *            Date
     * @param modificationTime
     *            Date
     * @param timeScale
     *            int
     * @param duration
     *            int
     * @return StreamsDataElement
     */
    static StreamsDataElement writeMdhd(Date creationTime, Date modificationTime, int timeScale, int duration)
    {
	return new BoxDataElement("mdhd", new DataElement[] { new ValueDataElement(0, 8), // version
	        new ValueDataElement(0, 24), // flags
	        new ValueDataElement(convertDate(creationTime), 32), new ValueDataElement(convertDate(modificationTime), 32),
	        new ValueDataElement(timeScale, 32), new ValueDataElement(duration, 32), new ValueDataElement(0, 16), // padding
	        new ValueDataElement(0, 16) // pre defined
	});
    }

    /**
     * This generates "Track header box" data
     * 
     * @param creationTime
     *            Date
     * @param modificationTime
     *            Date
     * @param trackId
     *            int
     * @param duration
     *            int
     * @param width
     *            int
     * @param height
     *            int
     * @return StreamsDataElement
     */
    static StreamsDataElement writeTkhd(Date creationTime, Date modificationTime, int trackId, int duration, int width,
            int height)
    {
	return new BoxDataElement("tkhd", new DataElement[] { new ValueDataElement(0, 8), // version
	        new ValueDataElement(1, 24), new ValueDataElement(convertDate(creationTime), 32), // flags: track enabled
	        new ValueDataElement(convertDate(modificationTime), 32), new ValueDataElement(trackId, 32),
	        new ValueDataElement(0, 32), new ValueDataElement(duration, 32), new ValueDataElement(new int[] { 0, 0 }), // reserved
	        new ValueDataElement(0, 16), // layer
	        new ValueDataElement(0, 16), // alternative group
	        new ValueDataElement(0x0100, 16), // volume
	        new ValueDataElement(0, 16), // reserved
	        new ValueDataElement(new int[] { 0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000 }), // matrix
	        new ValueDataElement(width, 32), // width
	        new ValueDataElement(height, 32) // height
	});
    }

    /**
     * analyzeAMR
     * 
     * @param stream
     *            InputStream
     * @param tempFile
     *            String
     * @return int[]
     */
    private int[] analyzeAMR(InputStream stream, String tempFile) throws FileNotFoundException
    {
	// On any failure null is returned, and convertAMR then throws a NullPointerException on the
	// array's length.
	int[] offsets = null;
	FileOutputStream os = new FileOutputStream(tempFile);
	Vector samples = new Vector();
	try
	{
	    int pos = 0;
	    // This skips the six-byte AMR file header without checking it.
	    stream.skip(AMR_SIGNATURE.length());
	    byte buf[] = new byte[32];
	    int read;
	    while ((read = stream.read()) != -1)
	    {
		buf[0] = (byte) read;
		// Bits 3 to 6 of the frame header select the payload size from the table. Entries of 0
		// give header-only frames.
		frameSize = AMR_BLOCK_SIZE[(read >> 3) & 15];
		// The return value of read is ignored, so a short read still writes a full frame from the
		// buffer.
		stream.read(buf, 1, frameSize);
		os.write(buf, 0, frameSize + 1);
		samples.addElement(new Integer(pos));
		pos += frameSize + 1;
	    }
	    os.close();
	    offsets = new int[samples.size()];
	    for (int i = 0; i < offsets.length; i++)
		offsets[i] = ((Integer) samples.elementAt(i)).intValue();

	} catch (Exception e)
	{
	    e.printStackTrace();
	    offsets = null;
	}
	return offsets;
    }

}
