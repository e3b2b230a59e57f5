/*
 * Drives a two-step music-hub registration flow: a welcome query dialog offering to register or
 * continue, then a layout dialog where the user enters a first name and email, toggles location
 * use and picks genres and preferences from pop-up lists. onActivate takes the page data from
 * StoreApp.Params, and onLayout then either shows the welcome dialog, asks StoreApp for
 * registration options, or rebuilds the second dialog when the view comes back. StoreApp answers
 * through onUpdate: received options fill the genre and preference vectors and open the second
 * dialog, and a finished registration closes it and navigates on. readParams and setParams copy
 * values between the dialog widgets and the view's own fields, so typed data survives the dialog
 * being torn down and rebuilt. Four ItemsModel instances render the dialog's lists straight from
 * the shared genres, prefs and selected-name vectors.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutTextEditItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.resource.ResourceBundle;

import java.util.Vector;

public class MHRegistrationView extends ViewBase implements ControlLayout.LayoutListener, StoreApp.PageUpdateListener  {

    /**
     * Page data taken from PageInfo.userData; isUpdate makes onLayout fetch options at once
     * instead of showing the welcome dialog, and the name vectors hold Strings that become Genre
     * entries.
     */
    static class MHRParamsWrapper {
        String welcomeTitle;
        boolean isUpdate;
        String welcomeText;
        String firstname;
        String email;
        boolean useLocation;
        Vector genresNames;
        Vector selectedGenresNames;
        Vector prefNames;
        Vector selectedPrefsNames;
    }

    /**
     * One checkable list entry, used for both genres and preferences; the selected flag is what
     * sendToServer reads.
     */
    private static class Genre {
        String name;
        boolean selected;
    }

    private static final String LOG_TAG = "MHR_VIEW";

    /**
     * Also the key passed to removeContainer in deactivateDialog, so the container appended in
     * doShowSecondDialog is found and removed by this id.
     */
    private static final String LAYOUT_DIALOG_ID = "registration_dialog";
    private static final String LAYOUT_DIALOG_REGISTRATION = "registration_dialog";

    /**
     * Caps how many items can be selected, and is the exact row count the selected-name vectors
     * are padded to with empty strings.
     */
    private static final int SELECTED_GENRES_DISPLAY_COUNT = 5;
    private static final int SELECTED_PREFS_DISPLAY_COUNT = 5;

    /**
     * Each value is both an index into itemsModel and the modelType that tells ItemsModel which
     * vector to render.
     */
    private static final int LIST_GENRES = 0;
    private static final int SELECTED_LIST_GENRES = 1;
    private static final int LIST_PREFS = 2;
    private static final int SELECTED_LIST_PREFS = 3;

    /**
     * Single Back entry; its id 7 is what onMenu reacts to and what getMenu adjusts.
     */
    private MenuItemWrapper[] menu  = new MenuItemWrapper[] {
        new MenuItemWrapper(8194, 7, ResourceBundle.getString("TXT_BACK"), null)
    };

    private ControlLayout control;
    private LayoutContainerItem dialogContainer;
    private LayoutListItem genresList;
    private LayoutContainerItem genresBuble;
    private LayoutListItem prefsList;
    private LayoutContainerItem prefsBuble;
    /**
     * Recreated on every doShowSecondDialog and set to null by deactivateDialog, so callers check
     * it before use.
     */
    private ItemsModel[] itemsModel;
    private LayoutListItem selectedGenresNamesList;
    private LayoutListItem selectedPrefsNamesList;
    private Vector genres;
    private Vector prefs;
    /**
     * Rows shown in the summary lists, rebuilt by the update methods; once populated they always
     * hold exactly five entries.
     */
    private Vector selectedGenresNames;
    private Vector selectedPrefsNames;

    /**
     * True while the welcome dialog is up; it decides whether Back skips registration or goes
     * home.
     */
    private boolean isRegDialogShow;
    /**
     * Bubble open states, toggled by the press handlers and read by the dialog's touch listener.
     */
    private boolean genresOpened;
    private boolean prefsOpened;
    /**
     * Set once the second dialog is appended; onLayout then rebuilds that dialog instead of
     * restarting the flow. Only a fresh, non-reentry activation resets it.
     */
    private boolean secondDialogShown;

    StoreApp.PageInfo currentPage;
    MHRParamsWrapper mhParams;
    /**
     * Working copies of the form values, filled from params on first activation and from the
     * widgets by readParams.
     */
    private String firstname;
    private String email;
    private boolean useLocation;

    /**
     * Number of selected items found by the last summary rebuild, at most cap plus one; selecting
     * more is refused once it reaches the cap.
     */
    int genreCounter = 0;
    int prefsCounter = 0;

    //-----------------------------------------------------------------------
    //                     MOBILE LISTENERS
    //-----------------------------------------------------------------------
    public int getId() {
        return UIDefines.VIEW_ID_MH_REGISTRATION;
    }

    /**
     * A new control layout is created on every activation, but params are read only when reentry
     * is false. With null params the fields keep their earlier values.
     */
    public void onActivate(Object objParams) {
        control = getUIManager().createControlLayout(ResourceBundle.getString("TXT_HOME_TITLE"), "mh_registration", this);
        control.initControl();
        
        if(objParams != null) {
            StoreApp.Params params = (StoreApp.Params) objParams;
            if ( !params.reentry) {
                secondDialogShown = false;
                // Marking the Params as reentered means a later activation with the same object
                // keeps secondDialogShown and the edited values.
                params.reentry = true;
                currentPage = params.pageInfo;
                mhParams = (MHRParamsWrapper) currentPage.userData;
                firstname = mhParams.firstname;
                email = mhParams.email;
                useLocation = mhParams.useLocation;
                
            }
        }
    }

    public void onDeactivate() {
        // Must run before deactivateDialog, which nulls dialogContainer; in the other order the
        // typed name and email would be lost.
        readParams();
        control = null;
        deactivateDialog();
        StoreApp.getStoreApp().onViewClosedCleanup();
    }

    public boolean onKey(int keyEvent, int keyCode) {
        return false;
    }

    public boolean onAction(String commandId, int controlEventType) {
        return false;
    }

    public boolean onTouch(int touchEvent, int x, int y) {
        return false;
    }

    public void onMenuOpened() {
    }

    public void onMenuClosed() {
    }

    public void onMenu(int menuId, Object selection) {
        // When the welcome dialog is showing, Back counts as skipping registration; otherwise it
        // just continues to home.
        if (menuId == 7) {
            if (isRegDialogShow) {
                StoreApp.getStoreApp().setSkipRegister();
                isRegDialogShow = false;
            } else {
                StoreApp.getStoreApp().continueToHome();
            }
        }
    }
    /**
     * Linear search with equals on elements cast to String; a null name or null vector gives
     * false.
     */
    private static boolean isNameInVector(String name, Vector v) {
        if (name != null && v != null) {
            for (int i = 0; i < v.size(); i++) {
                if (name.equals((String) v.elementAt(i))) return true;
            }
        }
        return false;
    }

    public ControlBase getControl() {
        return control;
    }

    /**
     * Picks one of three paths. When the view returns with secondDialogShown set, readParams does
     * nothing if the container is already gone, and doShowSecondDialog restores the saved values
     * via setParams.
     */
    public void onLayout() {
        StoreApp.getStoreApp().setHeaderLogo(control, null);

        if(secondDialogShown) {
            readParams();
            doShowSecondDialog();
        } else if(mhParams != null) {
            if(mhParams.isUpdate) {
                // For an update the welcome dialog is skipped; the options reply arrives in
                // onUpdate as UPDATE_MH_REG_OPTIONS.
                StoreApp.getStoreApp().fetchMusicHubRegistrationOptions(currentPage);
            } else {
                showMHRegistration(mhParams.welcomeTitle, mhParams.welcomeText);
            }
        }
    }

    public MenuItemWrapper[] getMenu(Object listItemWrapper) {
        // On manufacturer code 1 the Back item's 0x2000 flag bit is cleared; clearing is
        // idempotent, so repeated calls leave the flags unchanged.
        if(UtilsOS.getManufacturer() == 1) {
            for(int i = 0; i < menu.length; i++) {
                if (menu[i].id == 7) {
                    menu[i].flags &= ~0x2000;
                }
            }
        }
        return menu;
    }

    public void onUpdate(int updateType, StoreApp.PageInfo updatedPage) {
        switch(updateType) {
            case UPDATE_MH_REG_OPTIONS:
                // Replaces page and params with the reply, then builds the vectors before the
                // dialog so the new models find them filled.
                currentPage = updatedPage;
                mhParams = (MHRParamsWrapper) currentPage.userData;

                populateGenres();
                populatePrefs();

                showSecondMHRegistrationDialog();
                break;

            case UPDATE_MH_REGISTRATION:
                // Registration finished: the dialog is removed; an update returns to the previous
                // view or falls back to home, while a first registration goes home.
                deactivateDialog();
                if (mhParams.isUpdate) {
                    if(!StoreApp.getStoreApp().setPreviousView()) {
                        ((StoreApp)StoreApp.getStoreApp()).continueToHome();
                    }
                } else {
                    ((StoreApp)StoreApp.getStoreApp()).continueToHome();
                }
                break;
        }
    }

    //-----------------------------------------------------------------------
    //                   	LOGIC
    //-----------------------------------------------------------------------    
    private boolean validateParams() {        
        // Checks for a missing name or email first, then the email format, and shows only the
        // first failing message before returning false.
        boolean result = true;
        if ((firstname == null || firstname.length() == 0) ||
            (email == null || email.length() == 0)) {
            StoreApp.getStoreApp().showQueryDialog(ResourceBundle.getString("TXT_ERROR_TITLE"), ResourceBundle.getString("TXT_MH_WELCOME_MISSING_DATA"),
                ResourceBundle.getString("TXT_CMDOK"), null, null, null);
            result = false;
        } else {
            if (!validateEmail(email)) {
                StoreApp.getStoreApp().showQueryDialog(ResourceBundle.getString("TXT_ERROR_TITLE"), ResourceBundle.getString("TXT_MH_WELCOME_INCORRECT_EMAIL"),
                    ResourceBundle.getString("TXT_CMDOK"), null, null, null);
                result = false;
            }
        }
        return result;
    }

    private void showMHRegistration(String title, String text) {
        // A null text shows nothing. If showQueryDialog returns false, the view continues to home
        // directly and isRegDialogShow stays unchanged.
        if(text != null) {
            if(!StoreApp.getStoreApp().showQueryDialog("welcome_dialog", title, text,
                ResourceBundle.getString("TXT_MH_REGISTER"), ResourceBundle.getString("TXT_MH_CONTINUE"),
                new DialogBase.DialogListener() {
                    public boolean onResult(int result, Object userData) {
                        // Result 0 fetches registration options; any other result shows the wait
                        // dialog and records a skip.
                        if(result == 0) {
                            StoreApp.getStoreApp().fetchMusicHubRegistrationOptions(currentPage);

                        } else {
                            StoreApp.getStoreApp().showWaitDialog();
                            StoreApp.getStoreApp().setSkipRegister();
                        }
                        // Cleared on either answer, so a later Back goes home instead of skipping
                        // again.
                        isRegDialogShow = false;
                        return true;
                    }
                }, null)) {
                StoreApp.getStoreApp().continueToHome();
            } else {
                isRegDialogShow = true;
            }
        }
    }

    private void showSecondMHRegistrationDialog() {
        StoreApp app = StoreApp.getStoreApp();

        app.hideWaitDialog();
        // The second dialog is built only when hideDialog reports true; otherwise nothing is
        // shown.
        if(app.hideDialog()) {
            doShowSecondDialog();
        }
    }

    private void readParams() {
        // Does nothing without a dialog; a widget missing from the layout leaves its field
        // unchanged.
        if(dialogContainer != null) {
        	LayoutTextEditItem editFirstName = (LayoutTextEditItem)dialogContainer.findItem("firstname");
            if (editFirstName != null) {
                firstname = editFirstName.getText();
            }
            LayoutTextEditItem editEmail = (LayoutTextEditItem)dialogContainer.findItem("email");
            if (editEmail != null) {
                email = editEmail.getText();
            }

            LayoutButtonItem  lbi = (LayoutButtonItem) dialogContainer.findItem("check_location");
            if (lbi != null) {
                useLocation = lbi.getValue();
            }   
        }
    }

    private void setParams() {
    	if(dialogContainer != null) {            
            LayoutTextEditItem editFirstName = (LayoutTextEditItem)dialogContainer.findItem("firstname");
            // A null value leaves the widget's laid-out text in place, while the location checkbox
            // is always set.
            if (editFirstName != null && firstname != null) {
                editFirstName.setText(firstname);
            }
            LayoutTextEditItem editEmail = (LayoutTextEditItem)dialogContainer.findItem("email");
            if (editEmail != null && email != null) {
                editEmail.setText(email);
            }

            LayoutButtonItem  lbi = (LayoutButtonItem) dialogContainer.findItem("check_location");
            if (lbi != null) {
                lbi.setValue(useLocation); 
            }
    	}    	
    }
    

    /**
     * Builds the layout, looks up its sub-items by id, binds one model per list, restores the form
     * values, installs the listener and appends the container. If layout creation fails it logs
     * and returns, leaving secondDialogShown unchanged.
     */
    private void doShowSecondDialog() {
        final StoreApp app = StoreApp.getStoreApp();
        
        try {
            dialogContainer = (LayoutContainerItem) LayoutItem.createLayout(LAYOUT_DIALOG_ID, LAYOUT_DIALOG_REGISTRATION);
        } catch (Exception err) {
            FactoryLogger.getLogger().write(LOG_TAG, "Error creating dialog");
            FactoryLogger.getLogger().write(err);
            return;
        }
        
        genresBuble = (LayoutContainerItem) dialogContainer.findItem("genres_buble_container");      
        genresList = (LayoutListItem) dialogContainer.findItem("genres_list");
        selectedGenresNamesList = (LayoutListItem) dialogContainer.findItem("selected_genres_list");
        prefsBuble = (LayoutContainerItem) dialogContainer.findItem("prefs_buble_container");       
        prefsList = (LayoutListItem) dialogContainer.findItem("prefs_list");     
        selectedPrefsNamesList = (LayoutListItem) dialogContainer.findItem("selected_prefs_list");
        
        
        // New models on each build so they bind to the newly created list items; each is given its
        // list item and its vector, and calculateElementAt reads the view's fields directly.
        itemsModel = new MHRegistrationView.ItemsModel[4];
        itemsModel[LIST_GENRES] = new ItemsModel(LIST_GENRES);
        itemsModel[SELECTED_LIST_GENRES] = new ItemsModel(SELECTED_LIST_GENRES);
        itemsModel[LIST_PREFS] = new ItemsModel(LIST_PREFS);
        itemsModel[SELECTED_LIST_PREFS] = new ItemsModel(SELECTED_LIST_PREFS);

        if(genresList != null) {
            genresList.setModel(itemsModel[LIST_GENRES]);
            itemsModel[LIST_GENRES].listItem = genresList;
            itemsModel[LIST_GENRES].setOtherItems(genres);
        }
        
        if(selectedGenresNamesList != null) {
            selectedGenresNamesList.setModel(itemsModel[SELECTED_LIST_GENRES]);
            itemsModel[SELECTED_LIST_GENRES].listItem = selectedGenresNamesList;
            itemsModel[SELECTED_LIST_GENRES].setOtherItems(selectedGenresNames);
        }
        
        if(prefsList != null) {
            prefsList.setModel(itemsModel[LIST_PREFS]);
            itemsModel[LIST_PREFS].listItem = prefsList;
            itemsModel[LIST_PREFS].setOtherItems(prefs);
        }

        if(selectedPrefsNamesList != null) {
            selectedPrefsNamesList.setModel(itemsModel[SELECTED_LIST_PREFS]);
            itemsModel[SELECTED_LIST_PREFS].listItem = selectedPrefsNamesList;
            itemsModel[SELECTED_LIST_PREFS].setOtherItems(selectedPrefsNames);
        }

        // Runs after the lookups and before appending, so restored values show when the dialog
        // first appears.
        setParams();

        dialogContainer.setListener(new LayoutItem.LayoutItemListener() {
            public boolean onTouch(int touchEvent, int x, int y) {
                boolean result = true;

                // a touch outside an open bubble closes it
                if(touchEvent == 0) {
                    // The prefs bubble is checked first, so when both are open one touch closes
                    // only prefs; returning true consumes the touch.
                    if(prefsOpened && !touchOnControl(x, y, prefsBuble)) {
                        handlePrefsPress();
                    } else if(genresOpened && !touchOnControl(x, y, genresBuble)) {
                        handleGenresPress();
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
                return result;
            }

            public boolean onAction(String command, int controlEventType) {
                boolean result = true;

                FactoryLogger.getLogger().write(LOG_TAG, "Action " + command);

                // Only event type 2 is handled; result stays true for every command.
                if(controlEventType == 2) {
                    if (command.equals("positive")) {
                        // Widgets are read again first, because the fields may still hold values
                        // from before the latest edits.
                        readParams();
                        if(validateParams()) {
                            sendToServer();
                        }
                    } else if(command.equals("negative")) {
                        // A first registration is recorded as skipped; an update goes back,
                        // recording a skip only when no previous view exists.
                        deactivateDialog();
                        if (!mhParams.isUpdate) {
                            StoreApp.getStoreApp().setSkipRegister();
                        } else {
                            if(!app.setPreviousView()) {
                                StoreApp.getStoreApp().setSkipRegister();
                            }
                        }

                    } else if(command.equals("firstname_edit")) {
                        // Both edit commands only drop focus from the matching field.
                        LayoutTextEditItem editFirstName = (LayoutTextEditItem)dialogContainer.findItem("firstname");
                        if (editFirstName != null) {
                            editFirstName.setFocused(false);
                        }
                    }else if(command.equals("email_edit")) {
                        LayoutTextEditItem editEmail = (LayoutTextEditItem)dialogContainer.findItem("email");
                        if (editEmail != null) {
                            editEmail.setFocused(false);
                        }
                    } else if(command.equals("genres_button")) {
                        handleGenresPress();
                    } else if(command.equals("prefs_button")) {
                        handlePrefsPress();
                    } else if(command.equals("check_button0")) {
                        // Button 0 deselects and button 1 selects the highlighted row, matching
                        // the button slots calculateElementAt sets.
                        selectGenre(false);
                    } else if(command.equals("check_button1")) {
                        selectGenre(true);
                    } else if(command.equals("prefs_check_button0")) {
                        selectPref(false);
                    } else if(command.equals("prefs_check_button1")) {
                        selectPref(true);
                    }else if(command.equals("set_check_location")) {
                        // Toggles the checkbox directly; its value reaches useLocation only
                        // through readParams.
                        LayoutButtonItem lbi = (LayoutButtonItem) dialogContainer.findItem("check_location");
                        if (lbi != null) {
                            lbi.setValue(!lbi.getValue());
                        }
                    }
                }
                return result;
            }
        });

        MainControl.getInstance().appendContainer(dialogContainer.getContainer(), true);

        // Set only after a successful build, so a failed layout creation never marks the dialog as
        // shown.
        secondDialogShown = true;
    }

    /**
     * Collects names of selected entries in list order; an empty selection sends [""] instead of
     * an empty vector, e.g. nothing selected gives [""], two selected gives those two names.
     */
    private void sendToServer() {
        StoreApp app = StoreApp.getStoreApp();
        
        Vector selectedPrefs = new Vector();
        int i;
        for (i = 0; prefs != null && i < prefs.size(); i++) {
            Genre g = (Genre) prefs.elementAt(i);
            if (g.selected) {
                selectedPrefs.addElement(g.name);
            }
        }
        if (selectedPrefs.size() == 0) selectedPrefs.addElement("");
        Vector selectedGenres = new Vector();
        for (i = 0; genres != null && i < genres.size(); i++) {
            Genre g = (Genre) genres.elementAt(i);
            if (g.selected) {
                selectedGenres.addElement(g.name);
            }
        }
        if (selectedGenres.size() == 0) selectedGenres.addElement("");
        
        app.registerMusicHub(firstname, email, selectedPrefs, selectedGenres, useLocation);
    }

    /**
     * Half-open bounds test: with absolute x 10 and width 100, x 10 to 109 is inside and 110 is
     * outside. A null control gives false, so an open bubble missing from the layout closes on any
     * touch.
     */
    private boolean touchOnControl(int x, int y, LayoutItem control) {
        if(control != null) {
            MainControl.Item item = control.getItem();
            if( x >= item.getAbsoluteX() && x < item.getAbsoluteX() + item.getWidth() &&
                y >= item.getAbsoluteY() && y < item.getAbsoluteY() + item.getHeight()) {
                return true;
            }
        }
        return false;
    }

    private void selectGenre(boolean doSelect) {
        // Selecting is refused once the cap is reached, but deselecting always goes through; the
        // counter is recomputed in updateSelectedGenresNames.
        if(doSelect && genreCounter >= SELECTED_GENRES_DISPLAY_COUNT) {
            return;
        }
        if (genresList == null || genres == null) {
            return;
        }
        // Acts on the list's highlighted row; no row or a stale index leaves everything unchanged.
        int i = genresList.getSelectedIndex();
        if (i < 0 || i >= genres.size()) {
            return;
        }
        Genre g = (Genre) genres.elementAt(i);
        g.selected = doSelect;
        if (itemsModel != null && itemsModel[LIST_GENRES] != null) {
            // Both the model element and the drawn row are refreshed so the new button state shows
            // at once.
            itemsModel[LIST_GENRES].updateElementAt(i);
        }

        genresList.refreshElement(i);
        
        updateSelectedGenresNames();
    }

    private void updateSelectedGenresNames() {
    	
    	// Example: seven genres with rows 1 and 4 selected give names [g1, g4, "", "", ""] and a
    	// counter of 2.
    	if (selectedGenresNames != null && genres != null) {
    		selectedGenresNames.removeAllElements();
    		genreCounter = 0;
    		for (int i = 0; i < genres.size(); i++) {
    			Genre g = (Genre) genres.elementAt(i);
    			if (g.selected) {
    				// When a sixth selected item is met the counter becomes 6 and the loop stops,
    				// so the names never exceed five but the counter still shows the overflow.
    				if(genreCounter >= SELECTED_GENRES_DISPLAY_COUNT) {
                        genreCounter++;
                        break;
                    }
    				selectedGenresNames.addElement(g.name);
                    genreCounter++;
                }
    		}
    		for (int i = selectedGenresNames.size(); i < SELECTED_GENRES_DISPLAY_COUNT; i++) {
    			selectedGenresNames.addElement("");
    		}
    	}
    	
    	// Before the dialog exists, such as during populate, only the vectors are rebuilt; the
    	// list is refreshed once models are bound.
    	if(itemsModel != null && itemsModel[SELECTED_LIST_GENRES] != null && selectedGenresNamesList != null) {
    		
    		itemsModel[SELECTED_LIST_GENRES].setOtherItems(selectedGenresNames);
    		
    		selectedGenresNamesList.refresh();
    	}
    }
    
    private void selectPref(boolean doSelect) {
        // Same rules as selectGenre, applied to the preference list and prefsCounter.
        if(doSelect && prefsCounter >= SELECTED_PREFS_DISPLAY_COUNT) {
            return;
        }
    	if (prefsList == null || prefs == null) {
            return;
        }
        int i = prefsList.getSelectedIndex();
        if (i < 0 || i >= prefs.size()) {
            return;
        }
        Genre g = (Genre) prefs.elementAt(i);
        g.selected = doSelect;
        if (itemsModel != null && itemsModel[LIST_PREFS] != null) {
            itemsModel[LIST_PREFS].updateElementAt(i);
        }

        prefsList.refreshElement(i);
        
        updateSelectedPrefsNames();
    }
    
    private void updateSelectedPrefsNames() {
    	
    	// Same rebuild as for genres: up to five names in list order, padding with "", counter
    	// capped at six.
    	if (selectedPrefsNames != null && prefs != null) {
            selectedPrefsNames.removeAllElements();
            prefsCounter = 0;
            for (int i = 0; i < prefs.size(); i++) {
            	Genre g = (Genre) prefs.elementAt(i);
            	if (g.selected) {
            		if(prefsCounter >= SELECTED_PREFS_DISPLAY_COUNT) {
                        prefsCounter++;
                        break;
                    }
            		selectedPrefsNames.addElement(g.name);
                    prefsCounter++;
            	}
            }
            for (int i = selectedPrefsNames.size(); i < SELECTED_PREFS_DISPLAY_COUNT; i++) {
            	selectedPrefsNames.addElement("");
            }
    	}
    	if(itemsModel != null && itemsModel[SELECTED_LIST_PREFS] != null && selectedPrefsNamesList != null) {
    		
    		itemsModel[SELECTED_LIST_PREFS].setOtherItems(selectedPrefsNames);
            
    		selectedPrefsNamesList.refresh();
    	}
    }
    
    private void deactivateDialog() {
        // Hides the app dialog and removes the container by id. The genres, prefs and
        // selected-name vectors are kept, so a rebuild shows the same selections.
        StoreApp app = StoreApp.getStoreApp();

        app.hideDialog();
        
        MainControl.getInstance().removeContainer(LAYOUT_DIALOG_ID);
        dialogContainer = null;
        genresBuble = null;
        genresList = null;
        itemsModel = null;
    }

    private void handleGenresPress() {
        // Enabled and visible change together; the list is refreshed on opening so its marks match
        // current selections. It relies on control being non-null, as set in onActivate.
        if(genresBuble != null) {
            genresOpened = !genresOpened;
            genresBuble.setEnabled(genresOpened);
            genresBuble.setVisible(genresOpened);

            if(genresOpened && genresList != null) {
                genresList.refresh();
            }
            // The whole control container is laid out again because the bubble's visibility
            // changed.
            control.getContainer().getContainer().layoutItems();
        }
    }
    
    private void handlePrefsPress() {
    	// Same toggle as handleGenresPress, for the preferences bubble.
    	if(prefsBuble != null) {
    		prefsOpened = !prefsOpened;
    		prefsBuble.setEnabled(prefsOpened);
    		prefsBuble.setVisible(prefsOpened);
    		
    		if(prefsOpened && prefsList != null) {
    			prefsList.refresh();
    		}
    		
    		control.getContainer().getContainer().layoutItems();
    	}
    }

    private void populateGenres() {
        // A null genresNames gives an empty vector. Example: names [A, B, C] with selected [C]
        // give only C selected, summary [C, "", "", "", ""] and counter 1.
        genres = new Vector();
        for (int i = 0; mhParams.genresNames != null && i < mhParams.genresNames.size(); i++) {
            Genre g = new Genre();
            g.name = (String) mhParams.genresNames.elementAt(i);
            g.selected = MHRegistrationView.isNameInVector(g.name, mhParams.selectedGenresNames); 
            genres.addElement(g);
        }
        selectedGenresNames = new Vector();
        updateSelectedGenresNames();
    }

    private void populatePrefs() {
    	// Same construction as populateGenres, from prefNames and selectedPrefsNames.
    	prefs = new Vector();
    	for (int i = 0; mhParams.prefNames != null && i < mhParams.prefNames.size(); i++) {
    		Genre g = new Genre();
    		g.name = (String) mhParams.prefNames.elementAt(i);
    		g.selected = MHRegistrationView.isNameInVector(g.name, mhParams.selectedPrefsNames);
    		prefs.addElement(g);
    	}
    	selectedPrefsNames = new Vector();
    	updateSelectedPrefsNames();
    }
    
    private static boolean validateEmail(String email) {
    	// Rejects null, empty, a missing @ or any space, then splits at the first @.
    	if (email == null || email.length() == 0 ||
            email.indexOf("@") == -1 || email.indexOf(" ") != -1) {
            return false;
        }
        int emailLenght = email.length();
        int atPosition = email.indexOf("@");
        String beforeAt = email.substring(0, atPosition);
        String afterAt = email.substring(atPosition + 1, emailLenght);
        
        if ((beforeAt.length() == 0) || (afterAt.length() == 0)) {
            return false;
        } else if (email.charAt(atPosition - 1) == '.') {
            return false;
        } else if (email.charAt(atPosition + 1) == '.') {
            return false;
        } else if(afterAt.indexOf(".") == -1) {
            return false;
        } else {
            // dotCh holds the previous character, so two dots in a row fail; the zero start value
            // cannot match a dot.
            char dotCh = 0;
            char ch;
            for ( int i = 0; i < afterAt.length(); i++) {
                ch = afterAt.charAt(i);
                if(ch == '.' && ch == dotCh) {
                    return false;
                }
                dotCh = ch;
            }
            if(afterAt.indexOf("@") != -1) {
                return false;
            }
            
            // Finds the last dot in the domain; e.g. "mail.example.com" has dots at 4 and 12, so
            // ind ends at 12 and the label is "com".
            int ind = 0 ;
            while(true) {
                int newInd = afterAt.indexOf(".", ind + 1);
                if(newInd == ind || newInd == -1) {
                    break;
                }
                ind = newInd;
            }
            String prefix = afterAt.substring(ind+1);
            if(prefix.length() <= 1 || prefix.length() >= 6) {
                return false;
            }
            
            dotCh = 0;
            // The local part allows only ASCII letters, digits, '.', '-' and '_', again with no
            // two dots in a row.
            for ( int i = 0; i < beforeAt.length(); i++) {
                ch = beforeAt.charAt(i);
                if (!((ch >= '0' && ch <= '9') ||
                      (ch >= 'A' && ch <= 'Z') ||
                      (ch >= 'a' && ch <= 'z') ||
                      ch == '.' || ch == '-'  || ch == '_')) {
                    return false;
                }
                if(ch == '.' && ch == dotCh) {
                    return false;
                }
                dotCh = ch;
            }
            return true;
        }
    }

    /**
     * One class serves all four lists; modelType, set once in the constructor, picks which vector
     * calculateElementAt reads.
     */
    private class ItemsModel extends ListModelEx {
        public ItemsModel(int modelType) {
            super(null);
            this.modelType = modelType;
        }

        /**
         * Builds a new element on every call from the current vector contents, so updateElementAt
         * plus refreshElement is enough to show a changed selection. Out-of-range indices give
         * null.
         */
        public LayoutItem.ListElement calculateElementAt(int index, boolean addToCache) {
            if (modelType == LIST_GENRES) {
                if (genres == null || index >= genres.size()) {
                    return null;
                }
                
                LayoutItem.ListElement element = new LayoutItem.ListElement();

                Genre g = (Genre) genres.elementAt(index);
                element.texts = new String[]{g.name};
                if (g.selected) {
                    element.buttons = new String[]{"", null}; // highlighted button -> selected
                } else {
                    element.buttons = new String[]{null, ""}; // highlighted button -> unselected
                }
                return element;
            
            } else if(modelType == SELECTED_LIST_GENRES) {
                // Summary rows hold a single text, and the blank padding rows render as empty
                // entries.
                if (selectedGenresNames == null || index < 0 || index >= selectedGenresNames.size())  {
                    return null;
                }
                
                LayoutItem.ListElement element = new LayoutItem.ListElement();

                element.texts = new String[]{(String) selectedGenresNames.elementAt(index)};
                return element;
            } else if (modelType == LIST_PREFS) {
            	if (prefs == null || index >= prefs.size()) {
                	return null;
                }
            	LayoutItem.ListElement element = new LayoutItem.ListElement();
            	
            	Genre g = (Genre) prefs.elementAt(index);
            	element.texts = new String[] {g.name};
            	if (g.selected) {
            		element.buttons = new String[] { "", null }; // highlighted button -> selected
            	} else {
            		element.buttons = new String[] { null, "" }; // highlighted button -> unselected
            	}
            	return element;

            } else if (modelType == SELECTED_LIST_PREFS) {
        		if (selectedPrefsNames == null || index < 0 || index >= selectedPrefsNames.size())  {
                    return null;
                }
            	LayoutItem.ListElement element = new LayoutItem.ListElement();
            	
        		element.texts = new String[]{(String) selectedPrefsNames.elementAt(index)};
            	return element;
        	}
            
            return null;
        }
    }
}
