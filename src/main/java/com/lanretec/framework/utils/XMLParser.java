package com.lanretec.framework.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * XMLParser is a small XML parser that can be used to extract XML document from a stream. 
 * Parsed elements can also be serialized to and deserialized from a compact binary form.
 */
public class XMLParser
{
	private InputStream stream;
	private int line, pos;
	
	/**
	 * Construct a new XMLParser instance
	 * @param stream the inputstream to read XML from.
	 */
	public XMLParser(InputStream stream)
	{
		this.stream = stream;
		line = 1;
		pos = 0;
	}
	
	private boolean isSpace(int ch)
	{
		return ch==' ' || ch=='\r' || ch=='\n' || ch=='\t';
	}
	
	private boolean isNameChar(int ch)
	{
		// '?' counts as a name character so the name of a '<?xml' declaration can be read. ':'
		// allows prefixed names.
		return (ch>='a' && ch<='z') || (ch>='A' && ch<='Z') || (ch>='0' && ch<='9') || (ch=='_') || ch==':' || ch=='?';
	}
	
	private int readNext() throws IOException
	{
		int ch = stream.read();
		if(ch=='\n')
		{
			line++;
			pos=0;
		}
		pos++;
		return ch;
	}
	
	private int eatSpace(int ch) throws IOException, XMLException
	{
		while(isSpace(ch) && ch!=-1)
			ch = readNext();
		assertEos(ch);
		return ch;
	}
	
	private int readName(int ch, StringBuffer sb) throws IOException, XMLException
	{
		while(isNameChar(ch) && ch!=-1)
		{
			sb.append((char)ch);
			ch = readNext();
		}
		assertEos(ch);
		return ch;	
	}
	
	private int readData(int ch, ByteArrayOutputStream ba, int endChar) throws IOException, XMLException
	{
		while(ch!=endChar && ch!=-1)
		{
			if(ba!=null) ba.write(ch);
			ch = readNext();
		}
		assertEos(ch);
		return ch;	
	}
	
	private void assertEos(int ch) throws XMLException
	{
		// The position counts characters on the current line, starting at 1 and reset at each
		// newline.
		if(ch==-1) throw new XMLException("Unexpected end of file at line "+line+" position "+pos);
	}
	
	private int assertChars(int ch, String expectedChars) throws XMLException, IOException
	{
		if(expectedChars.indexOf(ch)==-1) throw new XMLException("One of expected chars '"+expectedChars+"' not found at line "+line+" position "+pos);
		return readNext();
	}
	
	/**
	 * Parse the xml element and returns the rootElement with nested InnerElement children.
	 * This function is not the fastest one but it's suitable when the entire xml has to be loaded in memory.
	 * @return the root XMLElement of the parsed XML document.
	 * @throws XMLException
	 * @throws IOException
	 */
	public XMLElement parseXMLElement() throws XMLException, IOException
	{
		final Vector elements = new Vector();
		final XMLElement root = new XMLElement();
		elements.addElement(root);
		
		parse(new XMLListener()
		{
			private boolean xmlHeader;
			private XMLElement topElement = root;
			public void onElementOpen(String name)
			{
				// Names starting with '?' mark the XML declaration. Its attributes and its close
				// event are ignored and no element is built for it.
				if(name.startsWith("?"))
				{
					xmlHeader = true;
				}
				else 
				{
					XMLElement current = new XMLElement();
					current.name = name;
					// After a close, topElement is reset and taken again from the stack top. That
					// is the parent of the element that just closed.
					if(topElement==null)
						topElement = ((XMLElement)elements.elementAt(elements.size()-1));
					if(topElement.children==null)
						topElement.children = new Vector();
					topElement.children.addElement(current);
					elements.addElement(current);
					topElement = current;
				}
			}
			public void onAttribute(String name, String value)
			{
				if(xmlHeader)
				{
					return;
				}
				if(topElement==null)
					topElement = ((XMLElement)elements.elementAt(elements.size()-1));
				if(topElement.attributes==null)
					topElement.attributes = new Hashtable();
				// Keys are stored in upper case, so lookups through getStringAttribute are
				// case-insensitive.
				topElement.attributes.put(name.toUpperCase(), xmlDecode(value));
			}
			public void onData(String data)
			{
				if(xmlHeader)
				{
					return;
				}				
				if(topElement==null)
					topElement = ((XMLElement)elements.elementAt(elements.size()-1));
				if(topElement.data==null)
					topElement.data = new StringBuffer();
				topElement.data.append(data);
			}
			public void onElementClose(String name)
			{
				if(xmlHeader)
				{
					xmlHeader = false;
				}
				else 
				{
					// Pops the element that just closed. The parser already checked that the close
					// name matches.
					elements.removeElementAt(elements.size()-1);
					topElement = null;
				}
			}
		});
		
		// null unless the document has exactly one top-level element
		return root.countChildren()==1 ?root.getChild(0) : null;
	}
	
	/**
	 * Parse the XML inputstream just emitting XML events thought XMLListener interface callbacks
	 * @param listener
	 * @throws XMLException
	 * @throws IOException
	 */
	public void parse(XMLListener listener) throws XMLException, IOException
	{
		Vector elements = new Vector();
		int ch = readNext();
		boolean xmlHeader = false;
		while(ch!=-1)
		{
			// open tag
			ch = assertChars(ch, "<");
			StringBuffer sb = new StringBuffer();
			if(ch=='!')
			{
				// read comment
				ch = assertChars(ch, "!");
				ch = assertChars(ch, "-");
				ch = assertChars(ch, "-");
				// Reads until a '-' is found, then looks for a second '-' and then '>'. A lone '-'
				// or a '--' not followed by '>' just continues the scan inside the comment.
				while(true) {
					ch = readData(ch, null, '-');
					ch = assertChars(ch, "-");
					if(ch=='-')
					{
						ch = assertChars(ch, "-");
						if(ch=='>')
						{
							ch = assertChars(ch, ">");
							break;
						}
					}
				}
			}
			else if(ch=='/')
			{
				ch = assertChars(ch, "/");
				ch = readName(ch, sb);
				ch = assertChars(ch, ">");
				String closedElement = sb.toString();
				
				// check if still exist open tags
				if(elements.size()==0)
				{
					throw new XMLException("Unexpected closing element '"+closedElement+"' at line "+line+" position "+pos);
				}
				// Tags must close in strict nesting order; a mismatched name fails here instead of
				// closing an outer element.
				if(!closedElement.equals(elements.elementAt(elements.size()-1)))
				{
					throw new XMLException("Unclosed element '"+elements.elementAt(elements.size()-1)+"' at line "+line+" position "+pos);
				}			
				listener.onElementClose(closedElement);
				elements.removeElementAt(elements.size()-1);
			}
			else 
			{
				// element name
				ch = readName(ch, sb);
				String elemName = sb.toString();
					
				// listener notification
				listener.onElementOpen(elemName);
				elements.addElement(elemName);

				if(elemName.startsWith("?"))
					xmlHeader = true;
				
				// read attributes
				ch = eatSpace(ch);
				// Inside a '<?...?>' header, '?' also ends the attribute list, because '?' counts
				// as a name character.
				while(ch!='/' && ch!='>' && (!xmlHeader || ch!='?'))
				{
					sb = new StringBuffer();
					ch = readName(ch, sb);
					
					String attName = sb.toString();
					
					ch = eatSpace(ch);
					ch = assertChars(ch, "=");
					ch = eatSpace(ch);
					
					ByteArrayOutputStream ba = new ByteArrayOutputStream();
					// The opening quote, single or double, is remembered so that the other quote
					// kind may appear inside the value.
					int closingChar = ch;
					ch = assertChars(ch, "'\"");
					ch = readData(ch, ba, closingChar);
					ch = assertChars(ch, ""+(char)closingChar);

					// listener notification
					listener.onAttribute(attName, new String(ba.toByteArray(), "UTF-8"));
					ch = eatSpace(ch);
				}
					
				// end tag
				if(ch=='/' || (ch=='?' && xmlHeader))
				{
					xmlHeader = false;
					ch = assertChars(ch, "/?");
					ch = assertChars(ch, ">");
						
					// listener notification
					listener.onElementClose((String)elements.elementAt(elements.size()-1));
					
					elements.removeElementAt(elements.size()-1);
				}
				else
				{
					ch = assertChars(ch, ">");
				}
			}
			
			// read character data
			if(elements.size()>0)
			{
				ByteArrayOutputStream ba = new ByteArrayOutputStream();
				ch = readData(ch, ba,'<');
				if(ba.size()>0)
				{
					listener.onData(new String(ba.toByteArray(), "UTF-8"));
				}
			}
			else 
			{
				// skip to the next tag
				while(ch!=-1 && ch!='<')
				{
					ch = readNext();
				}
			}
		}		

		// check unclosed elements
		if(elements.size()>0)
		{
			throw new XMLException("Unclosed element '"+ elements.elementAt(elements.size()-1) +"' at line "+line+" position "+pos);
		}			
	}
	
	/**
	 * Construct an XMLElement tree from a byte descriptor boby. Reads all the content of the stream and iterates recursively
	 * deserialization of nested element.
	 * @return XMLElement root of XMLElement tree nested children
	 */
	public XMLElement deserializeXMLElement() throws IOException
	{
		XMLElement element = new XMLElement();
		// Reads only what available() reports and ignores the count returned by read, so the
		// stream must already hold the whole descriptor.
		byte[] data = new byte[stream.available()];
		stream.read(data);
		element.deserialize(data, 0);
		return element;
	}
	
	/**
	 * Represent a small XML document as tree containing attributes and data
	 */
	public static class XMLElement
	{
		private StringBuffer data;
		private String processedData;
		
		private String name;
		private Hashtable attributes;
		private Vector children; 

		/**
		 * Deserialize a small XML document from byte array
		 * @param data the array containing the XML document descriptor
		 * @param offset the offset where to start reading from
		 * @return the end offset of the xmlelement serialized
		 * @throws IOException
		 */
		public int deserialize(byte[] data, int offset) throws IOException {
			// name
			int end = fieldEnd(data, offset);
			name = readString(data, offset);
			offset = end;
			// content
			end = fieldEnd(data, offset);
			processedData = readString(data, offset);
			offset = end;
			// attributes
			int attCount = readLength(data, offset);
			// Counts are two bytes with no payload, so the offset moves by exactly 2.
			offset += 2;
			if(attCount>0)
			{
				attributes = new Hashtable();
				for(int i=0; i<attCount; i++)
				{
					end = fieldEnd(data, offset);
					String key = readString(data, offset);
					offset = end;
					end = fieldEnd(data, offset);
					String value = readString(data, offset);
					offset = end;
					attributes.put(key, value);
				}
			}
			// children
			int childCount = readLength(data, offset);
			offset += 2;
			if(childCount>0)
			{
				children = new Vector();
				for(int i=0; i<childCount; i++)
				{
					XMLElement child = new XMLElement();
					// Children are nested inline and in order, so each child's end offset is where
					// the next child starts.
					offset = child.deserialize(data, offset);
					children.addElement(child);
				}
			}
			return offset;
		}
		
		/**
		 * Serialize a complete XMLElement and nested children in a binary stream.
		 * @param dos the destination to write the XMLElement descriptor
		 * @throws IOException
		 */
		public void serialize(ByteArrayOutputStream dos) throws IOException {
			// write name
			byte[] buf = new byte[2];
			// A length above 32767 wraps when cast to short, but readers mask it back to 0..65535.
			// Lengths above 65535 do not fit the 2-byte prefix. The bytes use the platform default
			// encoding, the same one deserialize's String constructor uses.
			byte[] nameBytes = name.getBytes();
			writeShort((short)nameBytes.length, buf, 0);
			dos.write(buf);
			dos.write(nameBytes);
			// write data
			byte[] contentBytes = getContent().getBytes();
			writeShort((short)contentBytes.length, buf, 0);
			dos.write(buf);
			dos.write(contentBytes);
			// write attributes
			if(attributes!=null)
			{
				writeShort((short)attributes.size(), buf, 0);
				dos.write(buf);
				// Attribute order follows Hashtable enumeration, so two serializations of equal
				// elements may differ byte by byte.
				Enumeration keys = attributes.keys();
				while(keys.hasMoreElements())
				{
					String key = (String)keys.nextElement();
					byte[] keyBytes = key.getBytes();
					writeShort((short)keyBytes.length, buf, 0);
					dos.write(buf);
					dos.write(keyBytes);
					byte[] valueBytes = ((String)attributes.get(key)).getBytes();
					writeShort((short)valueBytes.length, buf, 0);
					dos.write(buf);
					dos.write(valueBytes);
				}	
			}
			else
			{
				writeShort((short)0, buf, 0);
				dos.write(buf);
			}
			// write children
			if(children!=null)
			{
				writeShort((short)children.size(), buf, 0);
				dos.write(buf);
				Enumeration childs = children.elements();
				while(childs.hasMoreElements())
				{
					XMLElement child = (XMLElement)childs.nextElement();
					child.serialize(dos);
				}						
			}
			else
			{
				writeShort((short)0, buf, 0);
				dos.write(buf);
			}
		}
		
		/**
		 * Get the name of the element.
		 */
		public String getName()
		{
			return this.name;
		}
		
		/**
		 * Get the content of the element. This function as side effect of building the decoded content
		 */
		public String getContent()
		{
			// The decoded text is cached the first time. Data appended to the buffer after that is
			// not reflected.
			String processedData = "";
			if(this.processedData!=null)
			{
				processedData = this.processedData;
			}
			else if(data!=null)
			{
				this.processedData = xmlDecode(data.toString());
				processedData = this.processedData;
			}
			return processedData; 
		}
		
		/**
		 * Enumerate all the attribute names of the XML element.
		 */
		public Enumeration enumerateAttributeNames()
		{
			return attributes!=null ? attributes.keys() : null;
		}

		/**
		 * Gets the string attribute named with name.
		 * @param name the attribute name
		 * @param defValue a default value in case that attribute name is not present
		 * @return attribute value if found or defaultValue
		 */
		public String getStringAttribute(String name, String defValue)
		{
			String value = getStringAttribute(name);
			return value!=null ? value : defValue;
		}

		/**
		 * Returns the string attribute if present otherwise null
		 * @param name the attribute name
		 * @return the string value or null
		 */
		public String getStringAttribute(String name)
		{
			// The name is upper-cased to match the keys stored at parse time.
			return attributes!=null ? (String)attributes.get(name.toUpperCase()) : null;
		}
		
		/**
		 * Returns the attribute converted to an int value or defaultValue if the attribute is not present
		 * @param name the attribute name
		 * @param defValue the default value
		 * @return the integer value
		 */
		public int getIntAttribute(String name, int defValue)
		{
			String value = getStringAttribute(name);
			// A value that is present but not numeric throws NumberFormatException instead of
			// returning defValue.
			return value!=null ? Integer.parseInt(value) : defValue;
		}
		
		/**
		 * Returns the attribute converted to an int value or 0 if the attribute is not present
		 * @param name the attribute name
		 * @return the int value or 0 if not found
		 */
		public int getIntAttribute(String name)
		{
			return getIntAttribute(name, 0);
		}

		public String getStringAttributeUpperCaseName(String name, String defValue)
		{
			String value = getStringAttributeUpperCaseName(name);
			return value!=null ? value : defValue;
		}

		/**
		 * Returns the string attribute if present otherwise null
		 * @param name the attribute name in uppercase format
		 * @return the string value or null
		 */
		public String getStringAttributeUpperCaseName(String name)
		{
			// The name is used as given; it must already be in upper case to match parsed keys.
			return attributes!=null ? (String)attributes.get(name) : null;
		}
		
		/**
		 * Returns the attribute converted to an int value or defaultValue if the attribute is not present
		 * @param name the attribute name in uppercase format
		 * @param defValue the default value
		 * @return the integer value
		 */
		public int getIntAttributeUpperCaseName(String name, int defValue)
		{
			String value = getStringAttributeUpperCaseName(name);
			return value!=null ? Integer.parseInt(value) : defValue;
		}
		
		/**
		 * Returns the attribute converted to an int value or 0 if the attribute is not present
		 * @param name the attribute name in uppercase format
		 * @return the int value or 0 if not found
		 */
		public int getIntAttributeUpperCaseName(String name)
		{
			return getIntAttributeUpperCaseName(name, 0);
		}

		/**
		 * Return the number of children of current XMLElement
		 */
		public int countChildren()
		{
			return this.children!=null ? children.size() : 0;
		}
		
		/**
		 * Returns the child of position index
		 * @param index the index od the child to retrieve
		 * @return the XMLElement of the child; throws ArrayIndexOutOfBoundsException when index is not below countChildren.
		 */
		public XMLElement getChild(int index)
		{
			// Throws NullPointerException when the element has no children, because children stays
			// null until the first child is added.
			return (XMLElement)children.elementAt(index);
		}
		
		/**
		 * Enumerate all the XMLElement children of the current XMLElement
		 */
		public Enumeration enumerateChildren()
		{
			return children!=null ? children.elements() : null;
		}
		
		/**
		 * Returns a copy of the Vector containing XMLElement children
		 */
		public Vector getChildren()
		{
			// Returns a new Vector even when there are no children. The child elements themselves
			// are shared, not copied.
			Vector clone = new Vector();
			if(children!=null)
			{
				int nSize =children.size();
				clone = new Vector(nSize);
				for(int i=0; i<nSize; i++)
				{
					clone.addElement(children.elementAt(i));
				}
			}
			return clone;
		}
	}

	public static class XMLException extends Exception
	{
		public XMLException(String msg)
		{
			super(msg);
		}
	}
			
	/**
	 * Just an interface notifying to parser events. The function onElementOpen and onElementClose are called also for each xml tag, 
	 * also when the tag does not contains nested children.
	 * In case of text nested child, the function onData is called.
	 */
	public interface XMLListener
	{
		void onElementOpen(String name);
		void onElementClose(String name);
		void onAttribute(String name, String value);
		void onData(String text);
	}

	/**
	 * Escapes the XML special characters of a string
	 */
	public static String xmlEncode(String text)
	{
		StringBuffer xml = new StringBuffer();
		for(int i=0; i<text.length(); i++)
		{
			char c = text.charAt(i);
			switch(c)
			{
				case '<':
					xml.append("&lt;");
					break;
				case '>':
					xml.append("&gt;");
					break;
				case '&':
					xml.append("&amp;");
					break;
				case '\"':
					xml.append("&quot;");
					break;
				case '\'':
					xml.append("&apos;");
					break;
				default:
					xml.append(c);
					break;	
			}
		}
		return xml.toString();
	}
	
	/**
	 * Transform an XML representation of a character in the relative corret string
	 */
	public static String xmlDecode(String xml)
	{
		StringBuffer text = new StringBuffer();
		
		// Only the five predefined entities are replaced. An unknown entity such as '&#65;' is
		// dropped entirely. A '&' with no later ';' stops the scan, and the rest of the text is
		// kept as is.
		int start = xml.indexOf("&");
		int pos = 0;
		while(start>=0)
		{
			text.append(xml.substring(pos, start));
			int end = xml.indexOf(";", start);
			if(end<0)
			{
				pos = start;
				break;
			}
			end++;
			String lit = xml.substring(start, end);
			if(lit.equals("&lt;"))
				text.append("<");
			else if(lit.equals("&gt;"))
				text.append(">");
			else if(lit.equals("&amp;"))
				text.append("&");
			else if(lit.equals("&quot;"))
				text.append("\"");
			else if(lit.equals("&apos;"))
				text.append("'");
			start = xml.indexOf("&", end);
			pos = end;
		}
		
		text.append(xml.substring(pos));
		
		return text.toString();
		
	}
	
	private static short readShort(byte[] buf, int offset)
	{
		// Combines two bytes big-endian; masking the low byte with 0xFF stops sign extension from
		// setting the high bits. Example: bytes 0x01, 0x2C give 300.
		return (short)(((short)(buf[offset ] << 8)) | ((short)(buf[offset + 1] & 0x00FF)));
	}			
	
	private static String readString(byte[] data, int offset)
	{
		// The length is masked to 0..65535 so a stored length of 0x8000 or more is not read as
		// negative.
		int len = readShort(data, offset) & 0xFFFF;
		return new String(data, offset + 2, len);
	}

	private static int readLength(byte[] data, int offset) throws IOException
	{
		// The 2-byte prefix must lie fully inside the array; an offset of data.length-1 would
		// leave only one byte.
		if(offset<0 || offset>data.length-2)
			throw new IOException("Truncated element data at offset "+offset);
		return readShort(data, offset) & 0xFFFF;
	}

	/**
	 * Checks that the 2-byte length prefix and the whole payload fit inside data before any string
	 * is built. Returns the offset just past the field, e.g. a 5-byte name at offset 0 ends at 7.
	 */
	private static int fieldEnd(byte[] data, int offset) throws IOException
	{
		int len = readLength(data, offset);
		if(len>data.length-offset-2)
			throw new IOException("Field length "+len+" exceeds element data at offset "+offset);
		return offset + 2 + len;
	}

    /**
     * Writes big-endian, high byte first, to match readShort. Returns the offset after the two
     * bytes.
     */
    private static int writeShort(short value, byte[] buf, int offset)
    {
    	buf[offset++] = (byte)((value >> 8) & 0xFF);
		buf[offset++] = (byte)(value & 0xFF);
		return offset;
    }
}
