/*
 * Turns a marked-up content string into a sequence of TextElement records and hands them to a
 * concrete subclass. setContent first clears old elements with removeAll and takes the first line
 * as the title. It then splits the body, up to the first '[', into plain, styled, link, icon and
 * button elements. Last, it reads up to three bracketed commands, calling addElement for each
 * piece and refresh once at the end. Subclasses decide how the elements are drawn and which soft
 * keys they expose.
 */
package com.lanretec.framework.ui;

import com.lanretec.framework.utils.CommonUtils;

import java.util.Vector;

public abstract class ControlText extends ControlBase {
	public static interface TextListener extends ControlListener{
		public void onLink(String url);
	}

	/**
	 * Prepended to every picture name parsed from a {P^name} marker, so "{P^home}" yields the icon
	 * name "dyn_iconhome".
	 */
	private static String ICON_PREFIX = "dyn_icon";
	protected ControlText(TextListener listener, UIManager uiManager) {
		super(listener, uiManager);
	}

	protected abstract void removeAll();
	protected abstract void addElement(TextElement te);
	protected abstract void refresh();
	public abstract MenuItemWrapper[] getSoftKeys();

	/**
	 * The expected layout is "Title\nbody [neg|cmd][pos|icon|cmd][skip|cmd]". Content without any
	 * newline produces no title, no elements and no refresh; only removeAll runs.
	 */
	public void setContent(String contentString){
		removeAll();

		//find title
		int indTitleEnd = contentString.indexOf('\n');
		if (indTitleEnd >= 0){
			String title = contentString.substring(0, indTitleEnd);
			title = title.trim();
			setTitle(title);

			int start = indTitleEnd + 1;

			// The command section starts at the first '[' anywhere in the string; without one, the
			// whole remaining body is parsed as text.
			int startSquareBracket = contentString.indexOf('[');
			if (startSquareBracket < 0)
				startSquareBracket = contentString.length();

			while (start < startSquareBracket){//parse special characters {X} {L^label^link}
				int startBraceInd = contentString.indexOf('{', start);
				// With no more markers, the rest of the body up to the command section becomes one
				// plain text element; empty runs are not added.
				if (startBraceInd < 0){//just text
					TextElement te = new TextElement();
					te.displayData = contentString.substring(start, startSquareBracket);
					te.type = TextElement.TEXT_ELEMENT_TEXT;
					if (te.displayData.length() > 0)
						addElement(te);
					start = startSquareBracket;
				}else{
					TextElement te = new TextElement();
					te.type = TextElement.TEXT_ELEMENT_TEXT;
					// Text before the marker is emitted first so element order follows the string.
					te.displayData = contentString.substring(start, startBraceInd);
					if (te.displayData.length() > 0)
						addElement(te);
				
					// Markers are recognised by their first three characters, e.g. "{B}" or "{L^".
					String specialString = contentString.substring(startBraceInd, startBraceInd + 3);

					if (specialString.equals("{B}")
						|| specialString.equals("{I}")
						|| specialString.equals("{U}")
						|| specialString.equals("{C}")){
						start = startBraceInd + 3;
						int endBraceInd = contentString.indexOf('}', start);
						// With no closing brace, parsing stops here and neither the commands nor
						// refresh are processed.
						if (endBraceInd < 0)
							return;

						te = new TextElement();
						te.type = TextElement.TEXT_ELEMENT_TEXT;
						// Styled text ends two characters before the next '}', so a
						// three-character closing marker is dropped: in "{B}Hi{B}" start is 3, the
						// '}' is at 7, and the text is "Hi".
						te.displayData = contentString.substring(start, endBraceInd - 2);
						// Each styled element carries exactly one style flag.
						if (specialString.equals("{B}"))
							te.flags = TextElement.TEXT_ELEMENT_FLAG_BOLD;
						else if (specialString.equals("{I}"))
							te.flags = TextElement.TEXT_ELEMENT_FLAG_ITALIC;
						else if (specialString.equals("{U}"))
							te.flags = TextElement.TEXT_ELEMENT_FLAG_UNDERLINE;
						else if (specialString.equals("{C}"))
							te.flags = TextElement.TEXT_ELEMENT_FLAG_CENTER;

						if (te.displayData.length() > 0)
							addElement(te);

						start = endBraceInd + 1;
					}else if (specialString.startsWith("{L^")){
						te = new TextElement();
						te.type = TextElement.TEXT_ELEMENT_LINK;
						start = startBraceInd + 3;
						int endBraceInd = contentString.indexOf('}', start);
						// For "{L^Help^help.html}" the label is "Help" and commandData is
						// "help.html".
						String link = contentString.substring(start, endBraceInd);
						String[] parts = CommonUtils.split(link, '^');
						if (parts.length > 0)
							te.displayData = parts[0];
						if (parts.length > 1)
							te.commandData = parts[1];
						addElement(te);
						start = endBraceInd + 1;
					}else if (specialString.startsWith("{P^")){
						int endBraceInd = contentString.indexOf('}', start);
						int commandCharInd = contentString.indexOf('^', start);
						// The picture name is everything between the '^' and the closing brace.
						String picName = contentString.substring(commandCharInd + 1, endBraceInd);
						picName = ICON_PREFIX + picName;

						te = new TextElement();
						te.type = TextElement.TEXT_ELEMENT_ICON;
						te.iconName = picName;
						addElement(te);
						start = endBraceInd + 1;
					}else if (specialString.startsWith("{A^")){
						te = new TextElement();
						te.type = TextElement.TEXT_ELEMENT_BUTTON;
						start = startBraceInd + 3;
						int endBraceInd = contentString.indexOf('}', start);
						// For "{A^Go^a^b^c^run}" the label is "Go", iconName is "a,b,c" and
						// commandData is "run"; fewer than four parts leave iconName unset, and
						// fewer than five leave commandData unset.
						String button = contentString.substring(start, endBraceInd);
						String[] parts = CommonUtils.split(button, '^');
						if (parts.length > 0)
							te.displayData = parts[0];
						if (parts.length > 3)
							te.iconName = parts[1] + "," + parts[2] + "," + parts[3];
						if (parts.length > 4)
							te.commandData = parts[4];
						addElement(te);
						start = endBraceInd + 1;
					}else{
						// An unrecognised marker skips the brace and the next two characters, and
						// scanning resumes after them.
						start = startBraceInd + 3;
						continue;
					}
				}
			}

			if (startSquareBracket < contentString.length()){//only if there are commands [label|command] or [label|icon|command]
				Vector commandsContent = new Vector(3); //0 - negative, 1 - positive, 2 - skip

				// Up to three bracket groups are read, each search continuing after the previous
				// ']'; a group's position in the list decides the command's role.
				int endSquareBracket = contentString.indexOf(']');
				commandsContent.addElement(contentString.substring(startSquareBracket + 1, endSquareBracket));
				String s = contentString.substring(endSquareBracket + 1);
				startSquareBracket = s.indexOf('[');
				if (startSquareBracket >= 0){
					endSquareBracket = s.indexOf(']');
					commandsContent.addElement(s.substring(startSquareBracket + 1, endSquareBracket));
					
					s = s.substring(endSquareBracket + 1);
					startSquareBracket = s.indexOf('[');
					if (startSquareBracket >= 0){
						endSquareBracket = s.indexOf(']');
						commandsContent.addElement(s.substring(startSquareBracket + 1, endSquareBracket));
					}
				}

				int size = commandsContent.size();
				for (int i = 0; i < size; i++){
					String content = (String)commandsContent.elementAt(i);
					if (content != null){
						TextElement te = new TextElement();
						te.type = TextElement.TEXT_ELEMENT_COMMAND;

						// Empty brackets "[]" still add a command element with its slot's flag but
						// no label or command.
						if (content.length() > 0){
							// "Back|back" gives label "Back" and command "back"; in "OK|ok|accept"
							// the middle part goes to iconName.
							int sep = content.indexOf('|');
							te.displayData = content.substring(0, sep);
							int secSep = content.indexOf('|', sep + 1);
							if (secSep >= 0){
								te.iconName = content.substring(sep + 1, secSep);
								sep = secSep;
							}
							te.commandData = content.substring(sep + 1);
						}
						switch (i){
							case 0:
								te.flags = TextElement.TEXT_ELEMENT_COMMAND_FLAG_NEGATIVE;
								break;
							case 1:
								te.flags = TextElement.TEXT_ELEMENT_COMMAND_FLAG_POSITIVE;
								break;
							case 2:
								te.flags = TextElement.TEXT_ELEMENT_COMMAND_FLAG_SKIP;
								break;
							default:
								return;
						}
						addElement(te);
					}
				}
			}

			// refresh runs once, after all elements have been added.
			refresh();
		}

	}
	
	/**
	 * One parsed piece of content, whose type selects the fields that matter: displayData for
	 * text, links, buttons and commands; iconName for icons, buttons and commands; commandData for
	 * links, buttons and commands.
	 */
	protected class TextElement{
		public static final int TEXT_ELEMENT_COMMAND = 4;
		public static final int TEXT_ELEMENT_BUTTON = 3;
		public static final int TEXT_ELEMENT_LINK = 2;
		public static final int TEXT_ELEMENT_ICON = 1;
		public static final int TEXT_ELEMENT_TEXT = 0;

		/**
		 * Command flags record which bracket slot a command came from: first, second or third.
		 */
		public static final int TEXT_ELEMENT_COMMAND_FLAG_NEGATIVE = 419585;
		public static final int TEXT_ELEMENT_COMMAND_FLAG_POSITIVE = 419586;
		public static final int TEXT_ELEMENT_COMMAND_FLAG_SKIP = 2;

		public static final int TEXT_ELEMENT_FLAG_NORMAL = 0;
		/**
		 * Style flags are distinct bits, though the parser sets only one per element.
		 */
		public static final int TEXT_ELEMENT_FLAG_BOLD = 1;
		public static final int TEXT_ELEMENT_FLAG_ITALIC = 2;
		public static final int TEXT_ELEMENT_FLAG_UNDERLINE = 4;
		public static final int TEXT_ELEMENT_FLAG_CENTER = 8;

		public int type;
		public int flags;
		public String commandData;
		public String iconName;
		public String displayData;
	}

}
