/*
 * Assigns each application view a distinct int identifier, which the view returns from getId; the
 * values run from 1 to 24, with 6 and 13 not assigned.
 */
package com.lanretec.silentstore;

/**
 * List of constants which define unique identifiers for all available views in
 * the application
 * 
 */
public class UIDefines
{

    public static final int VIEW_ID_HOME = 1;

    public static final int VIEW_ID_STORE_ITEMS = 2;

    public static final int VIEW_ID_BUNDLE = 3;

    public static final int VIEW_ID_PREVIEW = 4;

    public static final int VIEW_ID_SEARCH = 5;

    public static final int VIEW_ID_MY_STAFF_PURCHASES = 7;

    public static final int VIEW_ID_ITEM_DETAIL = 8;

    public static final int VIEW_ID_SETTINGS = 9;

    public static final int VIEW_ID_MY_STAFF_GIFTS = 10;

    public static final int VIEW_ID_MY_STAFF = 11;

    public static final int VIEW_ID_EULA = 12;

    public static final int VIEW_ID_ALBUM_DETAILS = 14;

    public static final int VIEW_ID_HELP = 15;

    public static final int VIEW_ID_SPECIAL_OFFERS = 16;

    public static final int VIEW_ID_GIFT_RECOMMENDED = 17;

    /**
     * Returned by StoreMainView.getId, which also passes it to fillPage when requesting its page
     * data.
     */
    public static final int VIEW_ID_STORE_MAIN = 18;
    
    public static final int VIEW_ID_STORE_CATEGORIES = 19;

    public static final int VIEW_ID_MH_REGISTRATION = 20;
    
    public static final int VIEW_ID_FEDERATED_SEARCH = 21;
    
    public static final int VIEW_ID_HOME_MALL = 22;
    
    public static final int VIEW_ID_DUMMY = 23;
    
    public static final int VIEW_ID_HOME_HUB = 24;
}
