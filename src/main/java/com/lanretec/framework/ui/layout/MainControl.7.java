package com.lanretec.framework.ui.layout;

import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the layout controls. Holds nested helpers for item containers and text items:
 * transition effects, movement records, child layout descriptions, and text splitting,
 * truncation and sizing.
 */
public abstract class MainControl {
    /**
     * Screen dimensions; margins are given in thousandths of these.
     */
    protected static int screenWidth;
    protected static int screenHeight;

    /**
     * A container of Items.
     */
    public abstract static class ItemContainer extends Item
        implements SCTimer.SCTimerListener
    {
        public static class HorizLayout
        {
            int layoutType;
            int firstRef;
            int secondRef;

            HorizLayout (int layoutType, int firstRef, int secondRef)
            {
                this.layoutType = layoutType;
                this.firstRef = firstRef;
                this.secondRef = secondRef;
            }

            public String toString()
            {
                return CommonUtils.format ("{0} {1} {2}",
                                           new Object[] {
                                               LayoutItem.HORIZ_LAYOUT_LITERALS[layoutType],
                                               new Integer (firstRef),
                                               new Integer (secondRef)
                                           });
            }
        }

        public static class VertLayout
        {
            int layoutType;
            int firstRef;
            int secondRef;

            VertLayout (int layoutType, int firstRef, int secondRef)
            {
                this.layoutType = layoutType;
                this.firstRef = firstRef;
                this.secondRef = secondRef;
            }

            public String toString()
            {
                return CommonUtils.format ("{0} {1} {2}",
                                           new Object[] {
                                               LayoutItem.VERT_LAYOUT_LITERALS[layoutType],
                                               new Integer (firstRef),
                                               new Integer (secondRef)
                                           });
            }
        }

        protected static class ChildItemLayout
        {
            public Item item;
            public HorizLayout horizLayout;
            public VertLayout vertLayout;
            public int width;
            public int height;
            public Rect margins;
            public int itemFlags;
            public Rect calcedRect = new Rect();

            public ChildItemLayout (Item item,
                                    HorizLayout horizLayout, VertLayout vertLayout,
                                    int width, int height,
                                    Rect margins, int itemFlags)
            {
                this.item = item;
                this.horizLayout = horizLayout;
                this.vertLayout = vertLayout;
                this.width = width;
                this.height = height;
                this.margins = margins;
                this.itemFlags = itemFlags;
            }

            public String toString()
            {
                return CommonUtils.format ("({0}, {1}), Horiz({2}) Vert({3}) Margins({4}) Calced({5})",
                                           new Object[] {
                                               new Integer (width), new Integer (height),
                                               horizLayout, vertLayout, margins, calcedRect
                                           });
            }

            public boolean isDefined()
            {
                return calcedRect.left != Integer.MIN_VALUE &&
                    calcedRect.right != Integer.MIN_VALUE &&
                    calcedRect.top != Integer.MIN_VALUE &&
                    calcedRect.bottom != Integer.MIN_VALUE;
            }
            
            public int getCountHoriz()
            {
                return 1;
            }

            public int getCountVert()
            {
                return 1;
            }

            public int getOffsetHoriz()
            {
                return 0;
            }

            public int getOffsetVert()
            {
                return 0;
            }

            public int getAbsOffsetHoriz()
            {
                return 0;
            }

            public int getAbsOffsetVert()
            {
                return 0;
            }

            public int getFocusHoriz()
            {
                return 0;
            }

            public int getFocusVert()
            {
                return 0;
            }

            public void setFocusHoriz (int focusHoriz)
            {
            }

            public void setFocusVert (int focusVert)
            {
            }
        }
   
        protected static class ReplicaChildItemLayout
            extends ChildItemLayout
        {
            public int offsetHoriz;
            public int offsetVert;
            public int absOffsetHoriz;
            public int absOffsetVert;
            public int countHoriz;
            public int countVert;
            public int focusHoriz;
            public int focusVert;

            public ReplicaChildItemLayout (Item item,
                                           HorizLayout horizLayout, VertLayout vertLayout,
                                           int width, int height,
                                           Rect margins, int itemFlags)
            {
                super (item, horizLayout, vertLayout, width, height, margins, itemFlags);
            }

            public String toString()
            {
                return super.toString() + " Count(" + countHoriz + ", " + countVert + ")";
            }
            
            public int getCountHoriz()
            {
                return countHoriz;
            }

            public int getCountVert()
            {
                return countVert;
            }

            public int getOffsetHoriz()
            {
                return offsetHoriz;
            }

            public int getOffsetVert()
            {
                return offsetVert;
            }

            public int getAbsOffsetHoriz()
            {
                return absOffsetHoriz;
            }

            public int getAbsOffsetVert()
            {
                return absOffsetVert;
            }

            public int getFocusHoriz()
            {
                return focusHoriz;
            }

            public int getFocusVert()
            {
                return focusVert;
            }

            public void setFocusHoriz (int focusHoriz)
            {
                this.focusHoriz = focusHoriz;
            }

            public void setFocusVert (int focusVert)
            {
                this.focusVert = focusVert;
            }
        }

        protected static class Movement
        {
            public int itemIndex;
            public Rect sourceRect;
            public Rect targetRect;
            public long targetTime;
            public long timeout;

            public Movement (int itemIndex,
                             Rect sourceRect, Rect targetRect,
                             long targetTime, long timeout)
            {
                this.itemIndex = itemIndex;
                this.sourceRect = sourceRect;
                this.targetRect = targetRect;
                this.targetTime = targetTime;
                this.timeout = timeout;
            }
        }

        protected int xScrollOffset;
        protected int yScrollOffset;

        protected class EffectData
        {
            public int effectType;
            public Hashtable effectData;
            public long effectEndTime;
            public long effectTime;

            public EffectData (int effectType, long effectTime)
            {
                this.effectType = effectType;
                this.effectTime = effectTime;
            }

            public void init (boolean isEntrance)
            {
                effectEndTime = System.currentTimeMillis() + effectTime;

                // 0x400 marks a running entrance effect, 0x800 a running exit effect
                state = (isEntrance ? 0x400 : 0x800) | state & ~0xc00;
                startTimer();

                effectData = new Hashtable();

                Rect rect = null;
                int xOffset = xScrollOffset;
                int yOffset = yScrollOffset;

                // rect is the off-screen / collapsed position of the effect
                switch (effectType) {
                case 1:
                    // For an entrance the item starts at this rect and moves to its current
                    // bounds; for an exit it moves from its bounds to here. Cases 1 to 4 place it
                    // just outside the parent's top, bottom, left or right edge with its size
                    // kept.
                    rect = Rect.newRect (x, -height, width, height);
                    break;

                case 2:
                    rect = Rect.newRect (x, parent.getHeight(), width, height);
                    break;

                case 3:
                    rect = Rect.newRect (-width, y, width, height);
                    break;

                case 4:
                    rect = Rect.newRect (parent.getWidth(), y, width, height);
                    break;

                case 5:
                    // Cases 5 to 8 collapse the item to zero height or width instead. Cases 6 and
                    // 8 collapse towards the bottom or right edge, and move the scroll offset by
                    // the same amount so the content stays still while the edge moves.
                    rect = Rect.newRect (x, y, width, 0);
                    break;

                case 6:
                    rect = Rect.newRect (x, y + height, width, 0);
                    yOffset += height;
                    break;

                case 7:
                    rect = Rect.newRect (x, y, 0, height);
                    break;

                case 8:
                    rect = Rect.newRect (x + width, y, 0, height);
                    xOffset += width;
                    break;
                }

                if (isEntrance) {
                    effectData.put ("torect", Rect.newRect (x, y, width, height));
                    effectData.put ("fromrect", rect);
                    effectData.put ("toxoffset", new Integer (xScrollOffset));
                    effectData.put ("fromxoffset", new Integer (xOffset));
                    effectData.put ("toyoffset", new Integer (yScrollOffset));
                    effectData.put ("fromyoffset", new Integer (yOffset));

                    // An entrance jumps to the start rect and offsets at once, so the first frame
                    // drawn already shows the start position.
                    x = rect.left;
                    y = rect.top;
                    width = rect.getWidth();
                    height = rect.getHeight();
                    xScrollOffset = xOffset;
                    yScrollOffset = yOffset;
                } else {
                    effectData.put ("torect", rect);
                    effectData.put ("fromrect", Rect.newRect (x, y, width, height));
                    effectData.put ("toxoffset", new Integer (xOffset));
                    effectData.put ("fromxoffset", new Integer (xScrollOffset));
                    effectData.put ("toyoffset", new Integer (yOffset));
                    effectData.put ("fromyoffset", new Integer (yScrollOffset));
                }
            }

            public void doEffect()
            {
                long now = System.currentTimeMillis();
                // progress is the fraction of the effect still to run: 1 at the start, 0 at the
                // end time, so each value below is blended as from*progress + to*(1-progress).
                // With effectTime 400 and 100 ms left, progress is 0.25 and an x going from 0 to
                // 200 lands at 150.
                float progress = (float) (effectEndTime - now) / effectTime;

                redraw();

                Rect toRect = (Rect) effectData.get ("torect");
                Rect fromRect = (Rect) effectData.get ("fromrect");
                int fromXOffset = ((Integer) effectData.get ("fromxoffset")).intValue();
                int toXOffset = ((Integer) effectData.get ("toxoffset")).intValue();
                int fromYOffset = ((Integer) effectData.get ("fromyoffset")).intValue();
                int toYOffset = ((Integer) effectData.get ("toyoffset")).intValue();
                
                // The final step copies the target values exactly, so rounding in the blended
                // steps does not remain in the final bounds.
                if (now >= effectEndTime) {
                    x = toRect.left;
                    y = toRect.top;
                    width = toRect.getWidth();
                    height = toRect.getHeight();
                    xScrollOffset = toXOffset;
                    yScrollOffset = toYOffset;
                    state &= ~0xc00;
                } else {
                    Rect newRect = Rect.newRect (roundFloat (fromRect.left * progress +
                                                             (1 - progress) * toRect.left),
                                                 roundFloat (fromRect.top * progress +
                                                             (1 - progress) * toRect.top),
                                                 roundFloat (fromRect.getWidth() * progress +
                                                             (1 - progress) * toRect.getWidth()),
                                                 roundFloat (fromRect.getHeight() * progress +
                                                             (1 - progress) * toRect.getHeight()));

                    x = newRect.left;
                    y = newRect.top;
                    width = newRect.getWidth();
                    height = newRect.getHeight();
                    xScrollOffset = roundFloat (fromXOffset * progress + (1 - progress) * toXOffset);
                    yScrollOffset = roundFloat (fromYOffset * progress + (1 - progress) * toYOffset);

                    // These end callbacks run on every step before the end time, not only once.
                    // When now reaches effectEndTime the other branch clears both running bits
                    // instead and calls neither.
                    if ((state & 0x400) != 0)
                        entranceEffectEnded();
                    else if ((state & 0x800) != 0)
                        exitEffectEnded();
                }

                // This clears bit 0x10 of state after every step, whether or not the effect has
                // ended.
                state &= ~0x10;

                redraw();
            }
        }
    }

	public static abstract class ItemText extends Item 
		implements SCTimer.SCTimerListener
    {
        public static final int FLAG_TICKER = 1;
        public static final int FLAG_SHADOW = 2;
        public static final int FLAG_WRAP = 4;
        public static final int FLAG_UNDERLINE = 8;
        public static final int FLAG_BOLD = 16;
        public static final int FLAG_RESIZETOTEXT = 32;

        public static final int FLAG_EDIT_TEXT = 64;
        public static final int FLAG_EDIT_NUMBER = 128;
        public static final int FLAG_EDIT_PHONE = 256;
        public static final int FLAG_EDIT_SECRET = 512;
        public static final int FLAG_EDIT =
            FLAG_EDIT_TEXT | FLAG_EDIT_NUMBER | FLAG_EDIT_PHONE |
            FLAG_EDIT_SECRET;

        public static final int FLAG_STRIKE = 1024;

        public static final int ALIGN_LOCALE = 0;
        public static final int ALIGN_LEFT = 1;
        public static final int ALIGN_RIGHT = 2;
        public static final int ALIGN_CENTER = 3;

        public static final int FONT_NORMAL = 0;
        public static final int FONT_SMALL = 1;
        public static final int FONT_LARGE = 2;
        public static final int FONT_TINY = 3;
        public static final int FONT_NANOTINY = 4;

        public static final int EDITBUTTON_DEFAULT = 0;
        public static final int EDITBUTTON_DONE = 1;
        public static final int EDITBUTTON_GO = 2;
        public static final int EDITBUTTON_NEXT = 3;
        public static final int EDITBUTTON_SEND = 4;
        public static final int EDITBUTTON_SEARCH = 5;

        protected String text;
        protected String emptyText;
        protected int textColor;
        protected int emptyTextColor;
        protected int shadowColor;
        protected int flags;
        protected int font = FONT_NORMAL;
        protected int alignment;
        protected int maxLines;
        protected Rect margins;

        protected int maxWidth;
        protected int tickerPos;
        protected SCTimer tickerTimer;
        protected boolean resetTicker = false;

        protected int editButtonType;
        protected String editTextTitle;

        private String[] splitText;

        protected static final String TRUNCATION_MARK = "...";

        public String toString()
        {
            return super.toString() + " text:" +
                (text != null
                    ? (text.length() > 10
                        ? (text.substring (0, 10) + "...")
                        : text)
                    : "null");
        }

        public void setText(String text)
        {
            if (this.text != text) {
                this.text = text;
                splitText = null;
                
                // While bit 0x20 of state is set, the setters only clear splitText. setSize is
                // left to run later, since its early return does not apply with that bit set or
                // with splitText null.
                if ((state & 0x20) == 0) {
                    setSize(width, height);
                    setItemChanged();
                }
            }
        }

        public void setEmptyText(String emptyText)
        {
            if (this.emptyText != emptyText) {
                this.emptyText = emptyText;
                splitText = null;

                if ((state & 0x20) == 0) {
                    setSize(width, height);
                    setItemChanged();
                }
            }
        }

        public void setEditTextTitle (String editTextTitle)
        {
            this.editTextTitle = editTextTitle;
        }

        public void setEditButtonType (int editButtonType)
        {
            this.editButtonType = editButtonType;
        }

        public String getText()
        {
            return this.text;
        }

        public String getEmptyText()
        {
            return emptyText;
        }

        public void setTextColor(int textColor)
        {
            this.textColor = textColor;
        }

        public void setEmptyTextColor(int textColor)
        {
            this.emptyTextColor = textColor;
        }

        public void setShadowColor(int shadowColor)
        {
            this.shadowColor = shadowColor;
        }

        public void setAlignment(int alignment)
        {
            this.alignment = alignment;
        }

        public void setMaxLines(int maxLines)
        {
            this.maxLines = maxLines;
        }

        public void setMargins(Rect margins)
        {
            this.margins = margins;
        }

        public void setFlags(int flags)
        {
            this.flags = flags;
            splitText = null;

            if ((state & 0x20) == 0) {
                setSize(width, height);
                setItemChanged();
            }
        }

        public int getFlags()
        {
            return this.flags;
        }

        public void setFont(int font)
        {
            this.font = font;
            splitText = null;
            
            if ((state & 0x20) == 0) {
                setSize(width, height);
                setItemChanged();
            }
        }

        protected void startTimer()
        {
            tickerPos = 0;  // reset ticker position
            resetTicker = false;

            if (tickerTimer == null) {
                tickerTimer = new SCTimer(this);
            }
            tickerTimer.setTimer(2000);
        }

        protected void stopTimer()
        {
            if (tickerTimer != null) {
                tickerTimer.destroy();
                tickerTimer = null;
            }
        }

        /**
         * The ticker waits 2 s, scrolls 5 px every 100 ms until the end of the text is in view,
         * waits 2 s, then starts again from 0.
         */
        public void scTimerOnTimer(Object data)
        {
            int textWidth = width - (margins != null
                                     ? margins.left + margins.right : 0) *
                screenWidth / 1000;

            if (resetTicker) {
                startTimer();
            }
            else if (tickerPos < (maxWidth - textWidth)) {
                tickerPos += 5;
                tickerTimer.setTimer(100);
            } 
            else {
                resetTicker = true;
                tickerTimer.setTimer(2000);		
            }

            super.redraw();
        }

        protected void onRemove()
        {
            super.onRemove();
            stopTimer();
        }

        /**
         * Splits text, or emptyText when text is null or empty, into lines no wider than textWidth
         * and stores them in splitText. A null txt at this point throws; setSize only calls this
         * when txt is not null.
         */
        protected void splitString(int textWidth)
        {
            Vector strs = new Vector();
            String txt = text;
            if ((txt == null || txt.length() == 0) && emptyText != null) {
                txt = emptyText;
            }

            // split words-lines into lines
            Vector wordsV = new Vector();
            int startx = 0;
            int length = txt.length();
            for(int cursor = 0; cursor < length; cursor++){
                char ch = txt.charAt(cursor);
                // Each word keeps its trailing separator, so joined words keep their spacing and
                // punctuation. A newline is not kept in a word; it is stored as a separate "\n"
                // marker.
                if(ch == ' ' ||  ch == ',' || ch == '.' || ch == '\t' || ch == ';'){
                    String item = txt.substring(startx, cursor+1);
                    wordsV.addElement(item);
                    startx = cursor+1;
                }else if(ch == '\n'){
                    String item = txt.substring(startx, cursor);
                    wordsV.addElement(item);                    
                    wordsV.addElement("\n");
                    startx = cursor+1;
                }
            }
            if(startx < length){
                wordsV.addElement(txt.substring(startx));
            }

            // join words into lines
            String[] wordsArr = new String[wordsV.size()];
            wordsV.copyInto(wordsArr);
            StringBuffer line = new StringBuffer("");
            int lineLen = 0;
            for (int i = 0; i < wordsArr.length; i++) {
                if (wordsArr[i].equals("\n")) {
                    if (addLine(strs, line.toString(), textWidth, true)) {
                        splitText = new String[strs.size()];
                        strs.copyInto(splitText);
                        return;
                    }

                    line = new StringBuffer("");
                    lineLen = 0;
                } else {
                    int wordLen = getFontWidth(wordsArr[i]);

                    lineLen += wordLen;

                    // The word that goes past the width starts the next line. A single word wider
                    // than textWidth still gets a line of its own and is not broken up. If the
                    // first word is already too wide, an empty line is stored before it.
                    if (lineLen > textWidth) {
                        if (addLine(strs, line.toString(), textWidth, true)) {
                            splitText = new String[strs.size()];
                            strs.copyInto(splitText);
                            return;
                        }

                        line = new StringBuffer(wordsArr[i]);
                        lineLen = wordLen;
                    } else {
                        line.append(wordsArr[i]);
                    }
                }
            }

            if (line.length() > 0) {
                addLine(strs, line.toString(), textWidth, false);
            }

            splitText = new String[strs.size()];
            strs.copyInto(splitText);
        }

        private boolean addLine (Vector strs, String line,
                                 int textWidth, boolean hasMoreText)
        {
            // A line is the last one once maxLines is positive and it would bring the count up to
            // maxLines. With maxLines 3 that is the line added while 2 are already stored. A
            // maxLines of 0 or less never limits the count.
            boolean isLastLine = maxLines > 0 && strs.size() + 1 >= maxLines;

            // Text remains after the last allowed line, so chars are dropped from its end until
            // the line plus "..." fits in textWidth. If nothing fits, the line is just "...".
            if (isLastLine && hasMoreText) {
                int widthWithoutElipses =
                    textWidth - getFontWidth (TRUNCATION_MARK);
                int pos = line.length();
                int size = getFontWidth (line);

                while (pos > 0 && size > widthWithoutElipses)
                    size = getFontWidth (line.substring (0, --pos));

                line = line.substring (0, pos) + TRUNCATION_MARK;
            }

            strs.addElement (line.toString());

            // A true result tells splitString to stop, so splitText holds no more than maxLines
            // lines.
            return isLastLine;
        }

        /**
         * Lays out the text for the given size. The width that is stored becomes the text width
         * plus margins, not the width passed in, and the height only grows to fit the text.
         * Returns early when nothing has changed, so setters can call this freely.
         */
        public void setSize(int width, int height)
        {
            if (this.width == width && this.height == height &&
                splitText != null && !(getItemChanged()) &&
                (state & 0x20) == 0)
            {
                return;
            }

            state &= ~8; 

            this.width = width;
            this.height = height;

            // The ticker is stopped here and restarted below only if the single line still
            // overflows with FLAG_TICKER set.
            stopTimer();

            int lineHeight = getFontHeight();
            if ((flags & FLAG_SHADOW) != 0) {
                // A shadow is drawn one pixel lower, so each line needs one more pixel of height.
                lineHeight++;
            }

            // Margins are in thousandths of the screen size: with screenWidth 320 and left+right
            // 50, xMargins is 50*320/1000 = 16.
            int xMargins = (margins != null
                            ? margins.left + margins.right
                            : 0) * screenWidth / 1000;
            int yMargins = (margins != null
                            ? margins.top + margins.bottom
                            : 0) * screenHeight / 1000;

            int textWidth = width - xMargins;
            int textHeight = 0;

            String txt = this.text;
            if ((txt == null || txt.length() == 0) && emptyText != null) {
                txt = emptyText;
            }

            if (txt != null) {
                // FLAG_WRAP takes precedence over FLAG_RESIZETOTEXT, and both take precedence over
                // the single-line ticker or truncation path.
                if ((flags & FLAG_WRAP) != 0) {
                    // When the margins leave no width, wrapping is skipped. splitText then keeps
                    // its old value, and textHeight covers only the margins.
                    if (textWidth > 0) {
                        splitString(textWidth);

                        textHeight = (splitText.length) * lineHeight;
                    }
                } else if ((flags & FLAG_RESIZETOTEXT) != 0) { //! to text width
                    textHeight = lineHeight;
                    textWidth = getFontWidth(txt);

                    splitText = new String[1];
                    splitText[0] = txt;
                } else {
                    textHeight = lineHeight;
                    maxWidth = getFontWidth(txt);

                    splitText = new String[1];
                    splitText[0] = txt;

                    // maxWidth and tickerPos are set only on this path; the ticker in
                    // scTimerOnTimer and the truncation in getLine both read them.
                    tickerPos = 0;

                    if(textWidth > 0 && maxWidth > 0) {
                        if(maxWidth > textWidth) { //! larger than max width
                            if ((flags & FLAG_TICKER) != 0) {
                                startTimer();
                            } else {
                                // truncated lazily in getLine
                                splitText[0] = null;
                            }
                        }
                    }
                }
                textHeight += yMargins;
                textWidth += xMargins;
            } else {
                textWidth = 0;
            }

            this.width = textWidth;

            if(this.height < textHeight) {
                this.height = textHeight;
            }

            super.onSizeChanged();
        }

        protected int getLineCount() 
        {
            return splitText != null
                ? splitText.length
                : 0;
        }

        protected String getLine(int index) 
        {
            String s;
            
            if(splitText != null) {
                // A null entry means the line is too wide and has not yet been truncated; the
                // result is cached in splitText.
                if(splitText[index] == null) {
                    String txt = text;
                    if ((txt == null || txt.length() == 0) && emptyText != null) {
                        txt = emptyText;
                    }

                    int xMargins = (margins != null
                                    ? margins.left + margins.right
                                    : 0) * screenWidth / 1000;

                    int textWidth = width - xMargins;
                    int total = textWidth - getFontWidth(TRUNCATION_MARK);

                    if(total > 0) {
                        // The first guess assumes an even char width: with 40 chars, maxWidth 200
                        // and total 100, it starts at 20 chars. The two loops then move to the
                        // longest prefix that fits in total.
                        int pos = (txt.length() * total) / maxWidth;
                        int size = getFontWidth( txt.substring(0,pos) );

                        while(pos < txt.length() && size < total)
                            size = getFontWidth( txt.substring(0,++pos) );

                        while(pos > 0 && size > total)
                            size = getFontWidth( txt.substring(0,--pos) );

                        splitText[index] = txt.substring(0,pos) + TRUNCATION_MARK;
                    } else {
                        splitText[index] = "";
                    }
                }
                s = splitText[index];
            } else {
                s = null;
            }
            
            return s;
        }

        public abstract int getFontWidth(String s);
        public abstract int getFontHeight();
    }
}
