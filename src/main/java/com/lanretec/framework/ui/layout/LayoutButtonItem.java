/*
 * Builds a button from an XML layout element and wraps it in an item container that holds an
 * optional background image, an optional icon and optional on and off labels. init reads the
 * attributes and child elements once, and setState then picks the background and icon images from
 * the current state and the on/off value. Key and touch handlers move the button into and out of
 * the pressed state, post its action, flip the value when off images or an off label exist, and
 * open or close an optional drop-down container. Choosing a row in that drop-down list copies the
 * row's text or image onto the button and reposts the button's action. While a touch is held, a
 * timer reposts the action every 250 units until release or cancel.
 */
package com.lanretec.framework.ui.layout;

import com.lanretec.framework.utils.SCTimer;
import com.lanretec.framework.utils.XMLParser;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implements the timer listener so that scTimerOnTimer can repost the action for as long as a
 * touch press is held.
 */
public class LayoutButtonItem extends LayoutItem implements SCTimer.SCTimerListener {
    
    /**
     * These values drive the switch in setState; the STATE attribute read at the end of init maps
     * only normal, pressed and dimmed, so a button can never start out focused.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_PRESSED = 1;
    public static final int STATE_DIMMED = 2;
    public static final int STATE_FOCUSED = 3;
    
    /**
     * openDropDown tests this bit to move the drop-down down by the button's height; it lies above
     * the 0x1f fit bits, so setting only this flag still lets the background define the size.
     */
    public static final int FLAG_DROP_DOWN_BELOW = 0x10000;
    
    /**
     * Literal and value tables are parallel arrays: the literal at index i is turned into the
     * value at index i by parseFlags. The horizontal and vertical tables share the same values, so
     * "left" and "top" both give 2.
     */
    static final String[] ICONHORIZALIGN_LITERALS = {"left", "right", "center"};
    static final int[] ICONHORIZALIGN_VALUES = {2, 1, 4};
    static final String[] ICONVERTALIGN_LITERALS = {"top", "bottom", "center"};
    static final int[] ICONVERTALIGN_VALUES = {2, 1, 4};
    
    /**
     * The parsed flags word goes whole to backItem.setFlags, and its low five bits also decide
     * whether the background sets the button size.
     */
    static final String FLAG_LITERALS[] = {"dontkeepratio", "cutleftovers", "forceresize", "forceresizecenter", "tile", "dontdither", "dropdownbelow"};
    static final int FLAG_VALUES[] = {1, 2, 4, 8, 16, 32, FLAG_DROP_DOWN_BELOW};
    
    /**
     * The container is created under this id and later removed by the same id through
     * removeContainer, so both uses must match.
     */
    protected static final String DROP_DOWN_CONTAINER_ID = "drop_down";
    /**
     * The drop-down XML must hold a list item with this id, and the id also serves as the action
     * name that the drop-down listener filters on.
     */
    protected static final String DROP_DOWN_LIST_ID = "drop_down_list";

    /**
     * Container that owns every visual part of the button; init creates it first because every
     * later appendItem targets it.
     */
    protected MainControl.ItemContainer item;
    
    /**
     * Last state passed to setState; setValue, setImages and setOffImages pass it back in so that
     * the images follow a change.
     */
    protected int state;
    /**
     * On/off toggle: true selects the plain images and the label, and false selects the Off images
     * and the off label.
     */
    protected boolean value;
    protected int flags;
    
    /**
     * Background image ids for each state while value is true; a null id makes setState clean the
     * background in that state.
     */
    protected String normal;
    protected String focused;
    protected String pressed;
    protected String dimmed;
    
    /**
     * Background ids used while value is false; a non-null normalOff also makes a completed press
     * flip the value.
     */
    protected String normalOff;
    protected String focusedOff;
    protected String pressedOff;
    protected String dimmedOff;
    
    /**
     * Created only when at least one of the four on-images is set, so Off images alone never
     * create a background.
     */
    protected MainControl.ItemImage backItem;
    protected MainControl.ItemImage iconItem;
    protected LayoutTextItem labelItem;
    protected LayoutTextItem labelItemOff;
    protected Hashtable actions;

    /**
     * Fixed icon set through the IMAGE attribute; while it is non-null, setState leaves the icon
     * alone and ignores the per-state icon ids.
     */
    protected String iconImage;    
    protected String iconNormal;
    protected String iconFocused;
    protected String iconPressed;
    protected String iconDimmed;
    
    protected String iconNormalOff;
    protected String iconFocusedOff;
    protected String iconPressedOff;
    protected String iconDimmedOff;
    
    protected String text;
    
    /**
     * Present only when the element has a DropDownContainer child; every drop-down method checks
     * it for null first.
     */
    protected LayoutContainerItem dropDownContainer;
    protected LayoutListItem dropDownList;
    /**
     * Row copied onto the button by updateButton; it starts at 0, and a negative value makes
     * updateButton do nothing.
     */
    protected int dropDownSelectedIndex;
    
    /**
     * Created on the first touch press that has an action, then reused and re-armed on later
     * presses.
     */
    protected SCTimer timer;
    
    public MainControl.Item getItem() {
        return item;
    }
    
    /**
     * Order matters: action is read before the children, so ActionItem entries can fall back to
     * it, and setState runs last, once labelItem and iconItem exist.
     */
    protected void init(String id, XMLParser.XMLElement layout) {
        item = MainControl.getInstance().createItemContainer(id);
        item.setLayoutItem(this);
        
        MainControl mc = MainControl.getInstance();
        normal = layout.getStringAttributeUpperCaseName("NORMAL");
        pressed = layout.getStringAttributeUpperCaseName("PRESSED");
        dimmed = layout.getStringAttributeUpperCaseName("DIMMED");
        focused = layout.getStringAttributeUpperCaseName("FOCUSED");
        
        normalOff = layout.getStringAttributeUpperCaseName("NORMALOFF");
        pressedOff = layout.getStringAttributeUpperCaseName("PRESSEDOFF");
        dimmedOff = layout.getStringAttributeUpperCaseName("DIMMEDOFF");
        focusedOff = layout.getStringAttributeUpperCaseName("FOCUSEDOFF");
        
        // VALUE defaults to the literal "true"; the button starts on when parseFlags returns a
        // nonzero result.
        value = parseFlags(layout.getStringAttributeUpperCaseName("VALUE", "true"), 
                new String[] {"false", "true"}, new int[] {0, 1}) != 0;
        
        action = layout.getStringAttributeUpperCaseName("ACTION");
        
        flags = parseFlags(layout.getStringAttributeUpperCaseName("FLAGS"), FLAG_LITERALS, FLAG_VALUES);
        
        // These defaults stay in force unless the frame is empty and an alignment attribute is
        // given.
        int backHorizLayout = 5;
        int backVertLayout = 5;
        MainControl.Rect backMargins = new MainControl.Rect(layout.getIntAttributeUpperCaseName("MARGINL"),
                layout.getIntAttributeUpperCaseName("MARGINR"),
                layout.getIntAttributeUpperCaseName("MARGINT"),
                layout.getIntAttributeUpperCaseName("MARGINB"));
        
        boolean sizeDefinedByBack = false;
        int itemFlags = 3;
        // Only the on-images count here; a button with no on-image has no background at all.
        if (normal != null || pressed != null || dimmed != null || focused != null) {
            backItem = mc.createItemImage(null);
            MainControl.Rect frame = new MainControl.Rect(layout.getIntAttributeUpperCaseName("FRAMEL"),
                    layout.getIntAttributeUpperCaseName("FRAMER"),
                    layout.getIntAttributeUpperCaseName("FRAMET"),
                    layout.getIntAttributeUpperCaseName("FRAMEB"));
            backItem.setFrame(frame);
            backItem.setFlags(flags);
            String horizAlign = layout.getStringAttributeUpperCaseName("HORIZALIGN", null);
            String vertAlign = layout.getStringAttributeUpperCaseName("VERTALIGN", null);
            // Alignment attributes are honoured only for an empty frame; with a frame set, both
            // layouts stay at their default.
            if (frame.isEmpty()) {
                if (horizAlign != null) {
                    backHorizLayout = parseFlags(horizAlign, ICONHORIZALIGN_LITERALS, ICONHORIZALIGN_VALUES);
                    itemFlags &= ~1;
                }
                if (vertAlign != null) {
                    backVertLayout = parseFlags(vertAlign, ICONVERTALIGN_LITERALS, ICONVERTALIGN_VALUES);
                    itemFlags &= ~2;
                }
            }
            if (frame.isEmpty() && horizAlign == null && (flags & 0x1f) == 0) { // 0x1f: image fit flags; with none set the background defines the size
                sizeDefinedByBack = true;
            } else {
                sizeDefinedByBack = false;
            }
            // A size-defining background is appended now, before any child. Otherwise it waits
            // until after the child loop and is appended there with a different last argument.
            if (sizeDefinedByBack) {
                item.appendItem(backItem, item.newHorizLayout(backHorizLayout), item.newVertLayout(backVertLayout), 0, 0, backMargins, 1);
            }
        }
        item.setFlags(itemFlags);
        
        actions = new Hashtable();
        
        Enumeration children = layout.enumerateChildren();
        // The null check covers an element that returns no enumeration.
        while (children != null && children.hasMoreElements()) {
            XMLParser.XMLElement el = (XMLParser.XMLElement) children.nextElement();
            // Label and LabelOff are both centred; when both exist, setState shows exactly one of
            // them depending on value.
            if (el.getName().equalsIgnoreCase("Label")) {
                labelItem = (LayoutTextItem)createLayoutItem("TextItem", "label", el);
                item.appendItem(labelItem.getItem(), item.newHorizLayout(5), item.newVertLayout(5), 0, 0, null, 1);
            }
            if (el.getName().equalsIgnoreCase("LabelOff")) {
                labelItemOff = (LayoutTextItem)createLayoutItem("TextItem", "labeloff", el);
                item.appendItem(labelItemOff.getItem(), item.newHorizLayout(5), item.newVertLayout(5), 0, 0, null, 1);
            }
            // A second Icon child replaces the iconItem reference, and the one appended earlier
            // stays in the container.
            if (el.getName().equalsIgnoreCase("Icon")) {
                iconItem = mc.createItemImage(null);
                iconItem.setForcedMask(el.getStringAttributeUpperCaseName("FORCEDMASK"));
                
                iconImage = el.getStringAttributeUpperCaseName("IMAGE");
                iconItem.setImage(iconImage);
                
                iconNormal = el.getStringAttributeUpperCaseName("NORMAL");
                iconPressed = el.getStringAttributeUpperCaseName("PRESSED");
                iconDimmed = el.getStringAttributeUpperCaseName("DIMMED");
                iconFocused = el.getStringAttributeUpperCaseName("FOCUSED");
                
                iconNormalOff = el.getStringAttributeUpperCaseName("NORMALOFF");
                iconPressedOff = el.getStringAttributeUpperCaseName("PRESSEDOFF");
                iconDimmedOff = el.getStringAttributeUpperCaseName("DIMMEDOFF");
                iconFocusedOff = el.getStringAttributeUpperCaseName("FOCUSEDOFF");
                
                // The icon defaults to left and top alignment, unlike the background, which
                // defaults to 5 on both axes.
                int horizLayout = parseFlags(el.getStringAttributeUpperCaseName("HORIZALIGN", "left"), 
                        ICONHORIZALIGN_LITERALS, ICONHORIZALIGN_VALUES);
                int vertLayout = parseFlags(el.getStringAttributeUpperCaseName("VERTALIGN", "top"), 
                        ICONVERTALIGN_LITERALS, ICONVERTALIGN_VALUES);

                MainControl.Rect margins = new MainControl.Rect(el.getIntAttributeUpperCaseName("MARGINL"),
                        el.getIntAttributeUpperCaseName("MARGINR"),
                        el.getIntAttributeUpperCaseName("MARGINT"),
                        el.getIntAttributeUpperCaseName("MARGINB"));                
                
                item.appendItem(iconItem, item.newHorizLayout(horizLayout), item.newVertLayout(vertLayout), 0, 0, margins, 0);
            }
            if (el.getName().equalsIgnoreCase("ActionItem")) {
                String keyStr = el.getStringAttributeUpperCaseName("KEY");
                if (keyStr != null && keyStr.length() > 0) {
                    // A KEY that matches no literal gives 0 and falls back to the character code
                    // of its first character; for example KEY="7" maps to 55. A repeated key
                    // overwrites the earlier Hashtable entry.
                    int key = parseFlags(keyStr, KEY_LITERALS, KEY_VALUES);
                    if (key == 0) key = keyStr.charAt(0); 
                    // An ActionItem without its own ACTION uses the button's action, which was
                    // read before this loop.
                    actions.put(new Integer(key), el.getStringAttributeUpperCaseName("ACTION", action));
                }
            }
            if (el.getName().equalsIgnoreCase("DropDownContainer")) {
                dropDownContainer = (LayoutContainerItem)createLayoutItem("ContainerItem", DROP_DOWN_CONTAINER_ID, el);                

                dropDownContainer.getContainer().setFlags(1538);

                // The list is looked up by its fixed id inside the newly built container, and
                // setAction makes its events arrive at the listener below under that id.
                dropDownList = (LayoutListItem)dropDownContainer.findItem(DROP_DOWN_LIST_ID);
                
                dropDownList.setAction(DROP_DOWN_LIST_ID);
                
                // When the list reports event 4, the listener stores the chosen row, copies its
                // text or image onto the button, closes the drop-down and then posts the button's
                // own action with event 3.
                dropDownContainer.setListener(new LayoutItemListener() {
                    public boolean onAction(String action, int actionEvent) {
                        if (action.equals(DROP_DOWN_LIST_ID) && actionEvent == 4) {
                            dropDownSelectedIndex = dropDownList.getSelectedIndex();
                            updateButton();
                            closeDropDown();
                            if (LayoutButtonItem.this.action != null) {
                                LayoutButtonItem.this.item.postAction(LayoutButtonItem.this.action, 3);
                            }
                        }
                        return super.onAction(action, actionEvent);
                    }
                    // Losing focus on the drop-down container closes it.
                    public boolean onFocusedChanged() {
                        if (!dropDownContainer.getFocused()) {
                            closeDropDown();
                        }
                        return super.onFocusedChanged();
                    }
                });
            }
        }
        
        // A background that does not set the size is appended after the labels, icon and drop-down
        // have been handled.
        if (backItem != null && !sizeDefinedByBack) {
            item.appendItem(backItem, item.newHorizLayout(backHorizLayout), item.newVertLayout(backVertLayout), 0, 0, backMargins, 17);
        }
        
        // The first setState also applies value to the label visibility and selects the starting
        // images.
        setState(parseFlags(layout.getStringAttributeUpperCaseName("STATE"), new String[] {"normal", "pressed", "dimmed"}, new int[] {STATE_NORMAL, STATE_PRESSED, STATE_DIMMED}));        
    }
    
         
    public boolean getValue() {
        return value;
    }
    
    /**
     * Calling setState with the unchanged state swaps the images and labels for the new value.
     */
    public void setValue(boolean value) {
        this.value = value;
        setState(state);
    }
    
    public int getState() {
        return state;
    }
    
    /**
     * Each case picks the on or off background id for its state and the matching icon id, cleaning
     * a part whose id is null. For example, value false, state PRESSED and pressedOff null clean
     * the background even when pressed is set. Only DIMMED disables the item, and a value that
     * matches no case still gets stored and redrawn.
     */
    public void setState(int state) {
        // Label visibility changes only when both labels exist; a single label stays visible
        // whatever the value.
        if (labelItem != null && labelItemOff != null) {
            labelItem.setVisible(value);
            labelItemOff.setVisible(!value);
        }
        switch (state) {
            case STATE_NORMAL:
                item.setEnabled(true);
                if (backItem != null || iconItem != null) {
                    if (value) {
                        if (normal != null && backItem != null) {
                            backItem.setImage(normal);
                        } else if (backItem != null) {
                            backItem.clean();
                        }
                        if (iconItem != null && iconImage == null) {
                            if (iconNormal != null) {
                                iconItem.setImage(iconNormal);
                            } else {
                                iconItem.clean();
                            }
                        }
                    } else {
                        if (normalOff != null && backItem != null) {
                            backItem.setImage(normalOff);
                        } else if (backItem != null) {
                            backItem.clean();
                        }
                        if (iconItem != null && iconImage == null) {
                            if (iconNormalOff != null) {
                                iconItem.setImage(iconNormalOff);
                            } else {
                                iconItem.clean();
                            }
                        }
                    }
                }
                break;
            case STATE_PRESSED:
                item.setEnabled(true);
                if (backItem != null || iconItem != null) {
                    if (value) {
                        if (pressed != null && backItem != null) {
                            backItem.setImage(pressed);
                        } else if (backItem != null) {
                            backItem.clean();
                        }
                        if (iconItem != null && iconImage == null) {
                            if (iconPressed != null) {
                                iconItem.setImage(iconPressed);
                            } else {
                                iconItem.clean();
                            }
                        }
                    } else {
                        if (pressedOff != null && backItem != null) {
                            backItem.setImage(pressedOff);
                        } else if (backItem != null) {
                            backItem.clean();
                        }
                        if (iconItem != null && iconImage == null) {
                            if (iconPressedOff != null) {
                                iconItem.setImage(iconPressedOff);
                            } else {
                                iconItem.clean();
                            }
                        }
                    }
                }
                break;
            case STATE_DIMMED:
                item.setEnabled(false);
                if (backItem != null || iconItem != null) {
                    if (value) {
                        if (dimmed != null && backItem != null) {
                            backItem.setImage(dimmed);
                        } else if (backItem != null) {
                            backItem.clean();
                        }
                        if (iconItem != null && iconImage == null) {
                            if (iconDimmed != null) {
                                iconItem.setImage(iconDimmed);
                            } else {
                                iconItem.clean();
                            }
                        }
                    } else {
                        if (dimmedOff != null && backItem != null) {
                            backItem.setImage(dimmedOff);
                        } else if (backItem != null) {
                            backItem.clean();
                        }
                        if (iconItem != null && iconImage == null) {
                            if (iconDimmedOff != null) {
                                iconItem.setImage(iconDimmedOff);
                            } else {
                                iconItem.clean();
                            }
                        }
                    }
                }
                break;
            case STATE_FOCUSED:
                item.setEnabled(true);
                if (backItem != null || iconItem != null) {
                    if (value) {
                        if (focused != null && backItem != null) {
                            backItem.setImage(focused);
                        } else if (backItem != null) {
                            backItem.clean();
                        }
                        if (iconItem != null && iconImage == null) {
                            if (iconFocused != null) {
                                iconItem.setImage(iconFocused);
                            } else {
                                iconItem.clean();
                            }
                        }
                    } else {
                        if (focusedOff != null && backItem != null) {
                            backItem.setImage(focusedOff);
                        } else if (backItem != null) {
                            backItem.clean();
                        }
                        if (iconItem != null && iconImage == null) {
                            if (iconFocusedOff != null) {
                                iconItem.setImage(iconFocusedOff);
                            } else {
                                iconItem.clean();
                            }
                        }
                    }
                }
                break;
        }
        // The state is stored after the switch, so the switch works only from the argument.
        this.state = state;
        item.redraw();
    }
    
    /**
     * Parameters come in the order normal, pressed, focused, dimmed, and the current state is
     * reapplied at once.
     */
    public void setImages(String normal, String pressed, String focused, String dimmed) {
        this.normal = normal;
        this.pressed = pressed;
        this.focused = focused;
        this.dimmed = dimmed;
        setState(state);
    }

    public void setOffImages(String normal, String pressed, String focused, String dimmed) {
        this.normalOff = normal;
        this.pressedOff = pressed;
        this.focusedOff = focused;
        this.dimmedOff = dimmed;
        setState(state);
    }
    
    /**
     * Changes only the drawn icon and not iconImage, so when iconImage is null the next setState
     * puts the per-state icon back.
     */
    public void setIcon(String imageId) {
        if (iconItem != null) {
            iconItem.setImage(imageId);
            iconItem.redraw();
        }
    }
    
    public String getIcon() {
        if (iconItem != null) {
            return iconItem.getImage();
        }
        return null;
    }
    
    /**
     * Matches names case-insensitively and returns null for an unknown name; a null stateName
     * throws NullPointerException when equalsIgnoreCase is called on it.
     */
    public String getButtonStateImage(String stateName) {
        // Use equalsIgnoreCase
        return  stateName.equalsIgnoreCase("NORMAL") ? normal : 
                stateName.equalsIgnoreCase("PRESSED") ? pressed : 
                stateName.equalsIgnoreCase("DIMMED") ? dimmed :
                stateName.equalsIgnoreCase("FOCUSED") ? focused :
                stateName.equalsIgnoreCase("NORMALOFF") ? normalOff : 
                stateName.equalsIgnoreCase("PRESSEDOFF") ? pressedOff : 
                stateName.equalsIgnoreCase("DIMMEDOFF") ? dimmedOff : 
                stateName.equalsIgnoreCase("FOCUSEDOFF") ? focusedOff :                
                null;
    }
    
    /**
     * Does nothing when the element had no Label child.
     */
    public void setLabel(String label) {
        if (labelItem != null) {
            labelItem.setText(label);
        }
    }
    
    public String getLabel() {
        if (labelItem != null) {
            return labelItem.getText();
        }
        return null;
    }

    public void setOffLabel(String label) {
        if (labelItemOff != null) {
            labelItemOff.setText(label);
        }
    }
    
    public String getOffLabel() {
        if (labelItemOff != null) {
            return labelItemOff.getText();
        }
        return null;
    }
    
    public LayoutListItem getDropDownList() {
        return dropDownList;
    }

    /**
     * The drop-down counts as open for as long as its container has a parent, that is, between
     * appendContainer and removeContainer.
     */
    public boolean isDropDownOpened() {
        return dropDownContainer != null && dropDownContainer.item.parent() != null;
    }
    
    /**
     * Returns to the resting look, which is focused when the item holds focus and normal
     * otherwise.
     */
    private void setNormalOrFocused() {
        if (item.getFocused()) {
            setState(LayoutButtonItem.STATE_FOCUSED);
        } else {
            setState(LayoutButtonItem.STATE_NORMAL);
        }
    }
    
    /**
     * A pressed button keeps its look through focus changes. Losing focus while not pressed clears
     * wasPressed, so a later release posts nothing. The drop-down closes only when neither the
     * button nor the container is focused, and the listener's answer is returned when one exists.
     */
    public boolean onFocusedChanged(MainControl.Item item) {
        boolean handled = false;
        if (item.getEnabled() && state != STATE_PRESSED) {
            setNormalOrFocused();
            if (!item.getFocused()) {
                wasPressed = false;
            }
        }
        if (!getFocused() && dropDownContainer != null && !dropDownContainer.getFocused()) {
            closeDropDown();
        }
        return listener != null ? listener.onFocusedChanged() : handled;
    }

    /**
     * Looks the key up in the ActionItem map; code -5 on a focused button with an action takes the
     * button's action over any mapped one. Event 0 presses and posts 0, event 1 posts 4 only after
     * a press, and event 2 restores the look, may flip the value, and posts 2. Every other event
     * for a bound key is still consumed.
     */
    public boolean onKey(MainControl.Item item, int keyEvent, int keyCode) {
        if (state != STATE_DIMMED) {
            if (actions.size() > 0 || action != null) {
                Integer key = new Integer(keyCode);
                String actionToTrigger = (String)actions.get(key);
                if (action != null && item.getFocused() && keyCode == -5) {
                    actionToTrigger = action;
                }
                if (actionToTrigger != null) {
                    switch (keyEvent) {
                        case 0:
                            setState(STATE_PRESSED);
                            wasPressed = true;
                            item.postAction(actionToTrigger, 0);
                            return true;
                        case 1:
                            if (wasPressed) {
                                item.postAction(actionToTrigger, 4);
                            }
                            return true;
                        case 2:
                            setNormalOrFocused();
                            if (wasPressed) {
                                if (normalOff != null || labelItemOff != null) {
                                    setValue(!value);
                                }
                                // The drop-down is toggled only when postAction returns false.
                                if (!item.postAction(actionToTrigger, 2)) {
                                    if (isDropDownOpened()) {
                                        closeDropDown();
                                    } else {
                                        openDropDown();
                                    }
                                }
                            }
                            return true;
                    }
                    return true;
                }
            }
        }
        return false; // Dimmed or no action bound to this key
    }

    /**
     * The listener gets each event first and consumes it by returning true. Press events take
     * effect only in touch mode 1 or as event 3, and release events only in touch mode 1 or as
     * event 4. A release always returns to NORMAL, not FOCUSED, and fires only if the press
     * started here and the release point lies inside item.rect().
     */
    public boolean onTouch(MainControl.Item item, int touchEvent, int x, int y) {
        boolean swallow = false;
        if (listener == null || !listener.onTouch(touchEvent, x, y)) {
            if (state != STATE_DIMMED) {
                switch (touchEvent) {
                    case 0:
                    case 3:
                        if (MainControl.getInstance().getTouchMode() == 1 || touchEvent == 3) {
                            setState(STATE_PRESSED);
                            item.setTouchCapture(true);
                            wasPressed = true;
                            if (action != null) {
                                item.postAction(action, 0);
                                // Both event 0 and event 4 are posted on touch-down, and the timer
                                // then keeps reposting 4 until release or cancel stops it.
                                item.postAction(action, 4);
                                if (timer == null) {
                                    timer = new SCTimer(this);
                                }
                                timer.setTimer(250L);
                            }
                        }
                        break;
                    case 2:                            
                    case 4:
                        if (MainControl.getInstance().getTouchMode() == 1 || touchEvent == 4) {
                            swallow = true;
                            setState(STATE_NORMAL);
                            item.setTouchCapture(false);
                            if (timer != null) {
                                timer.resetTimer();
                            }
                            if (action != null && wasPressed && item.rect().contains(x, y)) {
                                if (normalOff != null || labelItemOff != null) {
                                    setValue(!value);
                                }
                                if (!item.postAction(action, 2)) {
                                    if (isDropDownOpened()) {
                                        closeDropDown();
                                    } else {
                                        openDropDown();
                                    }
                                }
                            }
                        }
                        break;
                    case -1:
                    case 1:
                    case 5:
                        // Event 1 only cancels the press once the touch is outside the item
                        if (touchEvent != 1 || !item.contains(x, y)) {
                            // Cancelling drops focus first, so setNormalOrFocused then shows
                            // NORMAL unless the item still reports focus.
                            setFocused(false);
                            setNormalOrFocused();
                            item.setTouchCapture(false);
                            wasPressed = false;
                            if (timer != null) {
                                timer.resetTimer();
                            }
                        }
                        break;
                }
            } else {
                swallow = false; // dimmed: event is not consumed
            }
        } else {
            swallow = true;
        }
        return swallow;
    }

    /**
     * Reposts event 4 and re-arms with the same delay, so the repeat runs until resetTimer is
     * called on release or cancel.
     */
    public void scTimerOnTimer(Object data) {
        item.postAction(action, 4);
        timer.setTimer(250L);
    }
    
    /**
     * Switches the button to its off look, first closes any drop-down still attached so the
     * container is never appended twice, and restores the stored row. The target rectangle is the
     * button's absolute position and width with zero height; FLAG_DROP_DOWN_BELOW moves it down by
     * getHeight().
     */
    public void openDropDown() {
        if (dropDownContainer != null) {
            setValue(false);
            closeDropDown();
            dropDownList.setSelectedIndex(dropDownSelectedIndex);
            MainControl.Rect targetRect = MainControl.Rect.newRect(item.getAbsoluteX(), item.getAbsoluteY(), item.getWidth(), 0);
            if ((flags & FLAG_DROP_DOWN_BELOW) != 0) {
                targetRect.move(0, getHeight());
            }
            MainControl.getInstance().appendContainer(dropDownContainer.getContainer(), targetRect, true);
            dropDownContainer.getContainer().startEntranceEffect();
        }
    }
    
    /**
     * Does nothing unless the container is attached; it turns the value back on and starts the
     * exit effect. A zero effect time removes the container at once; otherwise a one-shot timer
     * removes it after that time, and this local timer is separate from the hold-repeat field
     * timer.
     */
    public void closeDropDown() {
        if (dropDownContainer != null && dropDownContainer.item.parent() != null) {
            setValue(true);
            long effectTime = dropDownContainer.getContainer().startExitEffect();
            if (effectTime == 0) {
                MainControl.getInstance().removeContainer(DROP_DOWN_CONTAINER_ID);
            } else {
                SCTimer timer = new SCTimer(new SCTimer.SCTimerListener() {
                    public void scTimerOnTimer(Object data) {
                        MainControl.getInstance().removeContainer(DROP_DOWN_CONTAINER_ID);
                    }
                });
                timer.setTimer(effectTime);
            }
        }
    }
    
    /**
     * Ignored when there is no drop-down; the index goes to the list unchecked and is then copied
     * onto the button.
     */
    public void setDropDownSelection(int index) {
        if (dropDownContainer != null) {
            dropDownSelectedIndex = index;
            dropDownList.setSelectedIndex(index);
            updateButton();
        }
    }

    /**
     * The label takes priority: a row with texts {"Red"} sets the label to "Red" when a label
     * exists. The icon gets the row's first image only when there is no label or the row has no
     * text.
     */
    protected void updateButton() {
        if (dropDownSelectedIndex >= 0) {
            ListElement element = dropDownList.model.getElementAt(dropDownSelectedIndex);
            if (labelItem != null && element.texts != null && element.texts.length > 0) {
                setLabel(element.texts[0]);
            } else if (iconItem != null && element.images != null && element.images.length > 0) {
                setIcon(element.images[0]);
            }
        }
    }
}
