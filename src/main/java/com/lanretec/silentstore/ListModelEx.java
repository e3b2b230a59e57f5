/*
 * Backs a store list view with a cache of rows. Rows come either from an array of store items or
 * from a vector of other items, and an elements array of the same length holds one ListElement per
 * row. Setting or appending data resizes that cache. getElementAt fills each slot on first access
 * through the subclass's calculateElementAt, and updateElementAt recomputes a slot. The
 * constructor takes the list's empty text and blanks it, and the setters put it back when they
 * receive an empty, non-null collection.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.ui.layout.LayoutItem.ListElement;
import com.lanretec.framework.ui.layout.LayoutItem.ListModel;
import com.lanretec.framework.ui.layout.LayoutItem.ProgressValues;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.resource.ResourceBundle;

import java.util.Vector;

abstract class ListModelEx implements ListModel
{
    /**
     * Rows are read from here only while appStoreItems is null, as getAppStoreItemAt shows.
     */
    private Vector otherItems = null;
    
    private StoreEngine.AppStoreItem[] appStoreItems = null;
    
    
    
    /**
     * Stays null until a setter runs, so getElementCount reports 0 before any data arrives.
     */
    private ListElement[] elements;
    
    public LayoutListItem listItem = null;
    public int modelType;
    
    private String andUpStr = ResourceBundle.getString("TXT_AND_UP");
    private String emptyText;
    
    /** Creates a new instance of ListModelEx */
    public ListModelEx(LayoutListItem list)
    {
        // With a null list, emptyText stays null and the setters skip restoring it.
        if (list != null)
        {
            this.listItem = list;
            emptyText = listItem.getEmptyText();
            listItem.setEmptyText("");
        }
    }
    
    public Object getOtherItem(int i)
    {
        return otherItems.elementAt(i);
    }
    
    public StoreEngine.AppStoreItem[] getAppStoreItems()
    {
        return appStoreItems;
    }
    
    public void setAppStoreItems(StoreEngine.AppStoreItem[] items)
    {
        appStoreItems = items;
        
        // Replacing the items drops every cached element, and null items give zero rows.
        elements = new ListElement[items != null ? items.length : 0];
        
        if (items != null && items.length == 0 && listItem != null)
        {
            listItem.setEmptyText(emptyText);
        }
    }
    
    public StoreEngine.AppStoreItem[] appendAppStoreItems(StoreEngine.AppStoreItem[] items)
    {
        if (appStoreItems == null)
        {
            // The first append behaves like setAppStoreItems and keeps the passed array itself.
            appStoreItems = items;
            elements = new ListElement[items != null ? items.length : 0];
            
            if (items != null && items.length == 0 && listItem != null)
            {
                listItem.setEmptyText(emptyText);
            }
        }
        else if (items != null)
        {
            // For example, 3 existing items plus 2 new ones give 5 rows; cached elements 0 to 2
            // are kept, and slots 3 and 4 stay null until they are first read.
            StoreEngine.AppStoreItem[] newItemList = new StoreEngine.AppStoreItem[appStoreItems.length + items.length];
            
            System.arraycopy(appStoreItems, 0, newItemList, 0, appStoreItems.length);
            System.arraycopy(items, 0, newItemList, appStoreItems.length, items.length);
            
            appStoreItems = newItemList;
            
            ListElement[] newElements = new ListElement[newItemList.length];
            
            System.arraycopy(elements, 0, newElements, 0, elements.length);
            elements = newElements;
        }
        
        return appStoreItems;
    }
    
    protected void setOtherItems(Vector vector)
    {
        otherItems = vector;
        
        elements = new ListElement[vector != null ? vector.size() : 0];
        
        if (vector != null && vector.size() == 0 && listItem != null)
        {
            listItem.setEmptyText(emptyText);
        }
    }
    
    public StoreEngine.AppStoreItem getAppStoreItemAt(int i)
    {
        // Without a store array, a row from otherItems is returned only if it is an AppStoreItem
        // and null otherwise; with the array, an index past its end throws.
        return appStoreItems == null ? (otherItems.elementAt(i) instanceof StoreEngine.AppStoreItem ? (StoreEngine.AppStoreItem) otherItems.elementAt(i) : null) : appStoreItems[i];
    }
    
    public int getElementCount()
    {
        return elements == null ? 0 : elements.length;
    }
    
    // elements are calculated lazily on first access
    public ListElement getElementAt(int i)
    {
        try
        {
            if (elements[i] == null)
            {
                elements[i] = calculateElementAt(i, false);
            }
            return elements[i];
        }
        catch (Exception e)
        {
            // Any exception here, whether a bad index or one thrown by calculateElementAt, is
            // logged and then rethrown wrapped in a RuntimeException.
            FactoryLogger.getLogger().write("Asked index " + i + " doesn't match returned count");
            FactoryLogger.getLogger().write(e);
            throw new RuntimeException(e);
        }
    }
    
    public void updateElementAt(int i)
    {
        // This form always asks the subclass to reload.
        elements[i] = calculateElementAt(i,true);
    }
         
    
    
    public void updateElementAt(int i,boolean reload)
    {
      elements[i] = calculateElementAt(i,reload);
    }
    
    /**
     * Subclasses build row i here; the cache calls it lazily with reload false and from
     * updateElementAt with the given flag.
     */
    public abstract ListElement calculateElementAt(int i,boolean reload);
    
    
    public ListElement calculateItemTemplate(StoreEngine.AppStoreItem item,int index)
    {
        boolean showRanking = false;
        
        ListElement entry = new ListElement();
        
        // set data
        if (item.type != 14 && item.type != 15 && item.hasRankingInfo)
        {
            // Items of type 14 or 15 never show ranking, even when they have ranking info.
            showRanking = true;
        }
        
        ProgressValues rateProgr = null;
        String ranking = " ";
        if (showRanking)
        {
            rateProgr = StoreApp.getStoreApp().formatRateProgress(item);
            ranking = StoreApp.getStoreApp().formatRate(item);
        }
        
        // selects which title slot shows the item name
        int variant = 0;
        
        // Variant 0 is a special offer and 1 is a regular item. Variant 2 means suggestedPrice is
        // -1, but that case fails the fixed-price test below and ends as variant 0 or 3.
        if (!item.hasSpecialOffer)
        {
            variant = 1;
            if (item.suggestedPrice == -1)
            {
                variant = 2;
            }
        }
        
        String price = null;
        String priceFrom = null;
        
        // A fixed price is used only when suggestedPrice is non-negative and additionalPrice is
        // negative; otherwise a "from … and up" string is built from additionalPrice.
        if (item.suggestedPrice >= 0 && item.additionalPrice < 0)
        {
            price = StoreApp.getStoreApp().formatPrice("", item.suggestedPrice);
        }
        else
        {
            priceFrom = StoreApp.getStoreApp().formatPrice("", item.additionalPrice,andUpStr);
            if (item.hasSpecialOffer)
            {
                variant = 0;
            }
            else
            {
                variant = 3;
            }
        }
        
        StoreApp imgr = StoreApp.getStoreApp();
        
        String images[] = new String[2];
        // The first image comes from StoreApp for this list, model and row; the second is a sale
        // badge only on offers.
        images[0] = imgr .getItemImage(listItem, this,index,item.image);
        images[1] = item.hasSpecialOffer ? "discount_sale" : null;
        
        
        
        
        
        String text[] = new String[11];
        
        text[0] = (variant == 0 ? item.name : " ");
        text[1] = (variant == 1 ? item.name : " ");
        text[2] = (variant == 2 ? item.name : " ");
        
        text[3] = item.company != null ? item.company : "";
        
        
        // The price sits in slot 4 normally and in slot 5 on offers. It is null when the "from"
        // price branch was taken.
        text[4] = item.hasSpecialOffer ? "" : price;
        text[5] = item.hasSpecialOffer ? price : "";
        
        // Ranking is shown as text only for items that are not rate-eligible; eligible items get
        // the rate label and the user-rating bar instead.
        text[6] = !item.rateEligible ? ranking : null; // ranking
        text[7] = item.hasSpecialOffer ? "Sale " : null;
        
        text[8] = StoreApp.getMediaTypeName(item.type);
        
        text[9] = priceFrom;
        
        // used when we show "from # and up" text
        text[10] = (variant == 3 ? item.name : " ");
        
        
        String labelsNoIndent[] = new String[1];
        // The rate label appears only when the item is eligible and a rating bar was computed.
        labelsNoIndent[0] = item.rateEligible ? (rateProgr != null ? ResourceBundle.getString("TXT_RATE") : null) : null; // rate this item
        
        // rate user
        ProgressValues[] progrs = new ProgressValues[2];
        // user rating
        progrs[0] = item.rateEligible ? rateProgr : null;
        // remote rating
        progrs[1] = item.rateEligible ? null : rateProgr;
        
        entry = new ListElement(images, text, labelsNoIndent, progrs);
        
        return entry;
    }
}
