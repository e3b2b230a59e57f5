/*
 * Shows a text control built from the "text_control" layout: content elements are drawn into a
 * text view, and labelled command elements become positive and negative buttons below it.
 * addElement sorts incoming elements into two vectors. refresh rebuilds the text view and the
 * button row from those vectors, then hands this control to the UI manager. Link and inline button
 * taps come back carrying a prefix that the text view's listener dispatches on, while bottom
 * button taps go through onMenu to the owner's listener. onShow and onHide attach and detach the
 * built layout inside a host container.
 */
package com.lanretec.framework.ui.impl;

import android.view.ViewGroup;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlText;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutTextViewItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.utils.CommonUtils;

import java.util.Vector;

public class OSControlText extends ControlText implements OSUIManager.OSShowable {

	protected static final String LAYOUT = "text_control";

	protected static final String ITEM_ID = "text";

	protected static final String ITEM_POSITIVE = "positive";
	protected static final String ITEM_NEGATIVE = "negative";

	protected static final String TWO_BUTTONS = "two_buttons";
	protected static final String SINGLE_POSITIVE = "single_positive";
	protected static final String SINGLE_NEGATIVE = "single_negative";

	protected static final String BUTTONS_CONTAINER = "buttons_cont";

	protected LayoutTextViewItem textViewItem;
	protected LayoutContainerItem buttonsContainer;
	protected LayoutContainerItem containerItem;
	private LayoutContainerItem twoButtons;

	private LayoutButtonItem singlePositive;
	private LayoutButtonItem singleNegative;

	/**
	 * Holds the layout path array the layout was built from; initControl compares it by reference,
	 * so the layout is rebuilt only when MainControl returns a different array instance.
	 */
	private String[] currentLayoutPath;

	protected static final String	LINK_SCHEME_TEL			= "tel:";
	protected static final String	LINK_SCHEME_SMSTO		= "smsto:";
	protected static final String	LINK_SCHEME_MAILTO		= "mailto:";
	protected static final String	LINK_SCHEME_HTTP		= "http:";

	/**
	 * Prepended to link command data in refresh and stripped again by the text view listener,
	 * which uses it to tell links from inline buttons.
	 */
	protected static final String	LINK_ACTION_PREFIX		= "LinkData:";
	protected static final String	BUTTON_ACTION_PREFIX	= "ButtonData:";

	/**
	 * Elements of type 4 go to commands and all others to elements, each kept in insertion order;
	 * refresh reads both.
	 */
	private Vector	commands 	= new Vector();
	private Vector	elements 	= new Vector();

	/**
	 * Shared by whichever bottom button layout refresh adds, so its handler tells positive from
	 * negative by action name.
	 */
	LayoutItem.LayoutItemListener listener;

	protected OSControlText(ControlText.TextListener listener,
			UIManager uiManager) {
		super(listener, uiManager);

		// The element vectors already exist here, since field initialisers run after the super
		// constructor returns and before this call.
		initControl();
	}

	protected void initControl() {
		// When the path is unchanged nothing is rebuilt or refreshed, so the listeners and text
		// view keep their earlier state.
		if(currentLayoutPath != MainControl.getInstance().getLayoutPath()) {
			try {
				currentLayoutPath = MainControl.getInstance().getLayoutPath();
				containerItem 	= LayoutItem.createLayout(null, LAYOUT);
			} catch (Exception e) {
				// A failed layout creation is only logged; the lookups below still run against
				// containerItem.
				FactoryLogger.getLogger().write(e);
			}

			buttonsContainer = (LayoutContainerItem) containerItem.getContainer().findItem(BUTTONS_CONTAINER);

			listener = new LayoutItem.LayoutItemListener() {
				public boolean onAction(String action, int actionEvent) {
					// Only action event 2 is handled here; other events fall through to the
					// default handling at the end.
					if(actionEvent == 2) {
						for(int index = 0; index < commands.size(); index ++) {
							ControlText.TextElement command = (TextElement) commands.elementAt(index);
							// Commands without a label are skipped, matching refresh, which shows
							// no button for them.
							if(command.displayData == null) {
								continue;
							}
							switch (command.flags) {
							// Flags 419586 mark the positive command and 419585 the negative one;
							// the tapped button's action name must match the role, so a positive
							// command never fires from the negative button.
							case 419586:
								if(action.equals(ITEM_POSITIVE)) {
									// onMenu finds the first command with these flags and passes
									// its commandData to the owner's listener.
									OSControlText.this.onMenu(command.flags);
									return true;
								}
								break;
							case 419585:
								if(action.equals(ITEM_NEGATIVE)) {
									OSControlText.this.onMenu(command.flags);
									return true;
								}
							}
						}
					}
					return super.onAction(action, actionEvent);
				}
				public boolean onKey(int keyEvent, int keyCode) {
					return OSControlText.this.getListener().onKey(keyEvent, keyCode);
				}
				public boolean onTouch(int touchEvent, int x, int y) {
					return OSControlText.this.getListener().onTouch(touchEvent, x, y);
				}
			};

			textViewItem = (LayoutTextViewItem) containerItem.getContainer().findItem(ITEM_ID);
			textViewItem.setListener(new LayoutItem.LayoutItemListener() {
				public boolean onAction(String action, int actionEvent) {
					if (actionEvent == 2) {
						// Example: "LinkData:tel:555" loses the prefix to become "tel:555" and
						// dials "555"; the scheme test ignores case, but the original text is
						// passed on.
						if (action.startsWith(LINK_ACTION_PREFIX)) {
							action = action.substring(LINK_ACTION_PREFIX.length());

							// "https:" does not start with "http:", so https links reach onLink
							// instead of the browser.
							if (action.toLowerCase().startsWith(
									LINK_SCHEME_HTTP)) {
								UtilsOS.invokeNativeBrowser(action);
							} else if (action.toLowerCase().startsWith(
									LINK_SCHEME_TEL)) {
								UtilsOS.callNumber(action
										.substring(LINK_SCHEME_TEL.length()), 0);
							} else if (action.toLowerCase().startsWith(
									LINK_SCHEME_SMSTO)) {
								UtilsOS
										.invokeNativeSend(
												1,
												action
														.substring(LINK_SCHEME_SMSTO
																.length()),
												"", "", null,
												null);
							} else if (action.toLowerCase().startsWith(
									LINK_SCHEME_MAILTO)) {
								UtilsOS
										.invokeNativeSend(
												4,
												action
														.substring(LINK_SCHEME_MAILTO
																.length()),
												"", "", null,
												null);
							} else {
								((ControlText.TextListener) OSControlText.this.getListener()).onLink(action);
							}
							// A link is consumed once its prefix matches, whichever branch handled
							// it.
							return true;
						} else if (action.startsWith(BUTTON_ACTION_PREFIX)) {
							// Inline button data from refresh is forwarded to onLink without any
							// scheme checks.
							action = action.substring(BUTTON_ACTION_PREFIX
									.length());
							((ControlText.TextListener) OSControlText.this.getListener()).onLink(action);
							return true;
						}
					}
					return super.onAction(action, actionEvent);
				}

				public boolean onKey(int keyEvent, int keyCode) {
					return OSControlText.this.getListener().onKey(keyEvent, keyCode);
				}

				public boolean onTouch(int touchEvent, int x, int y) {
					return OSControlText.this.getListener().onTouch(touchEvent, x, y);
				}
			});

			// Builds content from any elements already added, then registers this control with the
			// UI manager.
			refresh();
		}
	}

	protected void addElement(TextElement te) {
		if(te.type == 4) {
			commands.addElement(te);
		} else {
			elements.addElement(te);
		}
	}

	public void setTitle(String title) {
		// The title is also passed to the UI manager, which must be an OSUIManager for the cast to
		// succeed.
		super.setTitle(title);
		((OSUIManager)getUIManager()).setTitle(title);
	}

	/**
	 * Falls back to the superclass when no command carries the given id.
	 */
	public void onMenu(int id) {
		int size = commands.size();
		for(int index = 0; index < size; index ++) {
			ControlText.TextElement te = (ControlText.TextElement) commands.elementAt(index);
			if(te.flags == id) {
				getListener().onMenu(id, te.commandData);
				return;
			}
		}
		super.onMenu(id);
	}

	public MenuItemWrapper[] getSoftKeys() {
		return null;
	}

	public MenuItemWrapper[] getFullMenu() {
		// add positive command here
		Vector menuItems = new Vector();

		// Only positive commands are offered, even those without a label, and they come before the
		// regular menu entries; negative commands are left out.
		int size = commands.size();
		for(int index = 0; index < size; index ++) {
			ControlText.TextElement te = (ControlText.TextElement) commands.elementAt(index);
			if (te.flags == 419586) {
				MenuItemWrapper mw = new MenuItemWrapper(
					4,
					te.flags, 
					te.displayData, 
					null
					);
				menuItems.addElement(mw);
			}
		}

		// Null entries of the regular menu are dropped, so the result holds no nulls; with no
		// positive command and no regular menu it is an empty array.
		MenuItemWrapper [] regular = getMenu();
		if (regular != null) {
			for(int i = 0; i < regular.length; i++) {
				if (regular[i] != null) {
					menuItems.addElement(regular[i]);
				}
			}
		}
		MenuItemWrapper [] ret = new MenuItemWrapper[menuItems.size()];
		menuItems.copyInto(ret);
		return ret;
	}

	/**
	 * Clears both vectors without touching the display, which keeps its old content until refresh
	 * runs.
	 */
	protected void removeAll() {
		elements.removeAllElements();
		commands.removeAllElements();
	}

	private void hideButtons() {
		if(buttonsContainer != null) {
			buttonsContainer.removeAllAddedItems();
		}
	}

	protected void refresh() {
		// Removing earlier button layouts first keeps a second refresh from stacking another
		// button row.
		hideButtons();

		textViewItem.clearContent();

		// Add elements
		int size = elements.size();
		for(int index = 0; index < size; index ++) {
			TextElement te = (TextElement) elements.elementAt(index);
			if(te.type == 0) {
				// Each CR-LF pair becomes a single line feed before the text is added.
				String data = CommonUtils.replace(te.displayData, "\r\n", (char) 0x0A);
				// Only flag bits 1, 2, 4 and 8 are copied, so flags 0x13 give the text 0x3.
				int textFlags = 0;
				if ((te.flags & 1) != 0) {
					textFlags |= 1;
				}
				if ((te.flags & 4) != 0) {
					textFlags |= 4;
				}
				if ((te.flags & 2) != 0) {
					textFlags |= 2;
				}
				if ((te.flags & 8) != 0) {
					textFlags |= 8;
				}
				textViewItem.addTextElement(data, textFlags);
			} else if(te.type == 2) {
				// The prefix routes taps on this link through the text view listener's scheme
				// handling.
				textViewItem.addLinkElement(te.displayData, LINK_ACTION_PREFIX + te.commandData);
			} else if(te.type == 1) {
				textViewItem.addImageElement(te.iconName);
			} else if(te.type == 3) {
				// iconName holds comma-separated image names: "a,b,c" supplies three images, while
				// "a,b" or a single name gives a button with none.
				String [] images = CommonUtils.split(te.iconName, ',');

				if(images.length == 3) {
					textViewItem.addButtonElement(te.displayData, images[0], images[1], images[2], BUTTON_ACTION_PREFIX + te.commandData);
				} else {
					textViewItem.addButtonElement(te.displayData, null, null, null, BUTTON_ACTION_PREFIX + te.commandData);
				}
			}
		}

		// Show buttons
		TextElement positive 	= null;
		TextElement negative 	= null;

		// Lookup for commands
		size = commands.size();
		// When several commands share a role, the last labelled one supplies the button.
		for(int index = 0; index < size; index ++) {
			ControlText.TextElement command = (ControlText.TextElement) commands.elementAt(index);
			switch (command.flags) {
				case 419586:
					if(command.displayData != null) {
						positive = command;
					}
					break;
				case 419585:
					if(command.displayData != null) {
						negative = command;
					}
					break;
			}
		}

		// At most one button layout is added: both roles give the two-button row, one role gives
		// its single button, and none leaves the row empty.
		if(positive != null && negative != null) {
			buttonsContainer.addItem(TWO_BUTTONS, TWO_BUTTONS);

			// The added item is looked up from the layout's root container, not from
			// buttonsContainer.
			twoButtons = (LayoutContainerItem) 
			containerItem.getContainer().findItem(TWO_BUTTONS);

			if(twoButtons != null) {
				twoButtons.setListener(listener);
				twoButtons.setEnabled(true);
				twoButtons.setVisible(true);

				LayoutButtonItem posButton = (LayoutButtonItem) 
				twoButtons.getContainer().findItem(ITEM_POSITIVE);
				if(posButton != null) {
					posButton.setLabel(positive.displayData);
				}

				LayoutButtonItem negButton = (LayoutButtonItem) 
				twoButtons.getContainer().findItem(ITEM_NEGATIVE);

				if(negButton != null) {
					negButton.setLabel(negative.displayData);
				}
			}
		} else if (positive != null) {
			buttonsContainer.addItem(SINGLE_POSITIVE, SINGLE_POSITIVE);

			singlePositive = (LayoutButtonItem) 
			containerItem.getContainer().findItem(SINGLE_POSITIVE);  

			singlePositive.setListener(listener);
			singlePositive.setEnabled(true);
			singlePositive.setVisible(true);
			singlePositive.setLabel(positive.displayData);
		} else if (negative != null) {
			buttonsContainer.addItem(SINGLE_NEGATIVE, SINGLE_NEGATIVE);

			singleNegative = (LayoutButtonItem) 
			containerItem.getContainer().findItem(SINGLE_NEGATIVE);
			singleNegative.setListener(listener);
			singleNegative.setEnabled(true);
			singleNegative.setVisible(true);
			singleNegative.setLabel(negative.displayData);     		
		}

		// Runs after every rebuild, including the first one from initControl.
		getUIManager().setControl(this);
	}

	public LayoutContainerItem getLayoutItem() {
		return containerItem;
	}

	public void onShow(LayoutContainerItem controlItem, ViewGroup parent) { 

		MainControl.Item item = containerItem.getItem();
		// Skips the work when the layout is already a child of the host item, so repeated onShow
		// calls leave the container as it is.
		if (item.parent() != controlItem.getItem()) {

			MainControl.ItemContainer container = controlItem.getContainer();			 
			// The host container is emptied first, so afterwards it shows only this control.
			container.clearItems();

			container.appendItem(item, container.newHorizLayout(5), container.newVertLayout(5), 1000, 1000, null, 2);
			// Layout and redraw are skipped while the container has zero width or height.
			if (container.getWidth() != 0 && container.getHeight() != 0) {
				container.layoutItems();
				container.redraw();
			}       
		}        
	}


	public void onHide() {
		// Detaching clears the parent, so a later onShow attaches the layout again.
		getLayoutItem().removeFromParent();
	}

}
