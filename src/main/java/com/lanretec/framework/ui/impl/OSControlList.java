/*
 * Shows a ControlList on Android as a ListView inside a RelativeLayout, with an empty-list prompt
 * and, when the UI manager reports an ad proxy size, an ad view pinned below the list. The
 * constructor builds the views once; onShow places the root view in the container at the layout
 * item's absolute position and onHide detaches it. Rows come from the inner adapter, which reads
 * entries through the base class's position lookups and fills recycled row views from each entry's
 * view container. Taps and long presses set currentContext, which onMenu uses to route menu ids to
 * the listener with the chosen entry.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.os.Build;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlList;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.resource.ResourceBundle;

class OSControlList extends ControlList implements OSUIManager.OSShowable {
    static final String COLOR_LISTITEM_TITLE = "COLOR_LISTITEM_TITLE";
    static final String COLOR_LISTITEM_DETAILS = "COLOR_LISTITEM_DETAILS";
    private RelativeLayout mainView;
    private ListView listView;
    private ListAdapter adapter;
    /**
     * Entry whose context menu was last built, or null after getMenu so that options-menu ids go
     * to the base class.
     */
    private ListEntryImpl currentContext;
    /**
     * Uptime in milliseconds of the last onShow; the key listener installed by
     * notifyDataSetChanged compares event times against it, and it stays 0 until the first show.
     */
    long showStartTime = 0;
    private TextView emptyTextView;

    /**
     * createView runs here, so getUIManager must already return an OSUIManager whose activity is
     * available, or the casts and view construction fail.
     */
    public OSControlList(String title, ListListener l, ItemRecognizer recognizer, UIManager uiManager) {
        super(title, l, recognizer, uiManager);
        createView();
    }

    @Override
    public void setTitle(String title) {
        // The title is kept in the base class and also pushed to the UI manager so the visible
        // title follows it.
        super.setTitle(title);
        ((OSUIManager) getUIManager()).setTitle(title);
    }

    public void onShow(LayoutContainerItem controlItem, ViewGroup container) {
        if (mainView != null) {
            ((OSUIManager) getUIManager()).setTitle(getTitle());

            // Width, height and absolute x/y come from the layout item, so each show can move or
            // resize the list.
            AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(controlItem.getWidth(), controlItem.getHeight(),
                controlItem.getAbsoluteX(), controlItem.getAbsoluteY());
            // A view may have only one parent, so it is added on the first show and only given new
            // layout params when still attached.
            if (mainView.getParent() == null ) {
                container.addView(mainView, layoutParams);
            } else {
                container.updateViewLayout(mainView, layoutParams);
            }
            // Recorded after the view is attached and before focus is requested, so key events
            // stamped up to this moment count as belonging to an earlier screen.
            showStartTime = SystemClock.uptimeMillis();

            listView.requestFocus();
            // Relayout through the runSerially queue.
            UtilsOS.runSerially(new Runnable() {

                public void run() {
                    mainView.requestLayout();
                    mainView.invalidate();
                }
            });
        }
    }

    public void onHide() {
        // Safe to call when never shown: with no parent there is nothing to remove.
        if ((mainView != null) && (mainView.getParent() != null)) {
            ((ViewGroup) mainView.getParent()).removeView(mainView);
        }
    }

    protected void notifyDataSetChanged() {
        if (adapter != null) {

            // Selection and scroll position are read before the adapter changes, since the old
            // positions may point to other entries afterwards.
            int pos = listView.getSelectedItemPosition();
            int firstVisible = listView.getFirstVisiblePosition();
            // The listener is reinstalled on every data change; returning true consumes the key,
            // so only events newer than showStartTime reach the list.
            listView.setOnKeyListener(new View.OnKeyListener() {

                public boolean onKey(View arg0, int arg1, KeyEvent keyEvent) {
                    // Swallow key events that arrived before the list was shown.
                    return keyEvent.getEventTime() <= showStartTime;
                }
            });

            // The entry, not the index, is kept so the selection can follow it if rows are
            // inserted or removed above it.
            ListEntryImpl le = pos == -1 ? null : getListEntryByListPosition(pos);

            adapter.notifyDataSetChanged();

            // If the entry is still listed its new index is selected, e.g. selected at 5 with two
            // rows added above gives 7; if it has gone, the selection is left as is. With no
            // selection the first visible row index is restored at the top edge instead.
            if (le != null) {
                int newPos = getListPositionByListEntry(le);
                if (newPos != -1)
                    listView.setSelection(newPos);
            } else {
                listView.setSelectionFromTop(firstVisible, 0);
            }
        }
    }

    /**
     * Returns the ListView's selected position, or -1 when nothing is selected or the view was
     * never built.
     */
    protected int getSelection() {
        int ret = -1;

        if (listView != null) {
            ret = listView.getSelectedItemPosition();
            if (ret == AdapterView.INVALID_POSITION)
                ret = -1;
        }

        return ret;
    }

    protected void setSelection(int pos) {
        if (listView != null)
            listView.setSelection(pos);
    }

    /**
     * Returns -1 when there is no ListView, matching the value getSelection uses for no selection.
     */
    protected int getFirstVisible() {
        if (listView != null)
            return listView.getFirstVisiblePosition();
        return -1;
    }

    protected void setFirstVisible(int pos) {
        if (listView != null)
            listView.setSelectionFromTop(pos, 0);
    }

    private void createView() {
        adapter = new ListAdapter();

        OSUIManager uiManager = (OSUIManager) getUIManager();
        Activity activity = uiManager.getActivity();
        listView = new ListView(activity);
        // Transcript mode is disabled so new data does not auto-scroll to the bottom, and
        // setCacheColorHint(0) makes the scrolling cache transparent so the background shows
        // through.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        listView.setFocusableInTouchMode(true);
        listView.setAdapter(adapter);
        listView.setCacheColorHint(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                itemClick(parent, view, pos, id);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                return itemLongClick(parent, view, pos, id);
            }
        });

        mainView = new RelativeLayout(uiManager.getActivity());
        mainView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // create empty text view
        LayoutInflater inflater = LayoutInflater.from(((OSUIManager) getUIManager()).getActivity());
        // The prompt is added to the root layout and registered as the list's empty view; the
        // ListView then toggles its visibility against the list's own depending on whether the
        // adapter has rows.
        View prompt = inflater.inflate(UtilsOS.getAndroidLayoutId("empty_list_view"), null);
        emptyTextView = (TextView) prompt.findViewById(UtilsOS.getAndroidId("empty_text"));
        emptyTextView.setText(emptyText);
        // A colour string is used only when it is non-empty and is not just the key name; its
        // first two characters are skipped and the rest parsed as hex with alpha forced opaque,
        // e.g. "0x336699" gives 0xff336699.
        String color = ResourceBundle.getString(COLOR_LISTITEM_DETAILS);
        if(color.length() > 0 && !color.equals(COLOR_LISTITEM_DETAILS)){
            int c = Integer.parseInt(color.substring(2), 16);
            c |= 0xff000000;
            emptyTextView.setTextColor(c);
        }
        prompt.setVisibility(View.VISIBLE);
        mainView.addView(prompt);
        listView.setEmptyView(prompt);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        // ad proxy support
        int[] adDimensions = new int[2];
        // adProxySize is handed a two-element array and its boolean result decides whether an ad
        // view is added at all.
        if (uiManager.adProxySize(adDimensions)) {
            RelativeLayout.LayoutParams ads = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            ads.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ads.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            View adView = uiManager.adProxyView();
            // Id 1 lets the list's layout rule below refer to the ad view, so the list fills the
            // space above the bottom-aligned ad instead of overlapping it.
            adView.setId(1);
            mainView.addView(adView, ads);

            lp.addRule(RelativeLayout.ABOVE, 1);
        }

        // The list is added last, after the empty prompt and the ad view.
        mainView.addView(listView, lp);

        mainView.invalidate();
    }

    /**
     * Records the tapped entry and asks the listener for its menu now; the menu itself is built
     * later, when the ListView requests the context menu.
     */
    private boolean itemLongClick(AdapterView<?> parent, View view, int pos, long id) {
        currentContext = (ListEntryImpl) adapter.getItem(pos);
        final MenuItemWrapper[] menuItems = getListener().getMenu(currentContext);

        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Create the menu from the menuItems
                if (menuItems != null) {
                    for (MenuItemWrapper element : menuItems) {
                        // Only items with flag bit 0x1000 set, bit 0x2000 clear and non-null text
                        // are added to the context menu.
                        if ((element.flags & 0x1000) > 0 && (element.flags & 0x2000) == 0) {
                            if (element.text != null) {
                                menu.add(0, element.id, 0, element.text);
                            }
                        }
                    }
                }
                // Invoke menu only if we have elements
                if (menu.size() > 0) {
                    onMenuOpened();
                }
            }
        });
        // Returning false leaves the long press unhandled, so the ListView goes on to open the
        // context menu through the creator just installed.
        return false;
    }

    private void itemClick(AdapterView<?> parent, View view, int pos, long id) {
        currentContext = (ListEntryImpl) adapter.getItem(pos);
        // When handleContextClick does not handle the entry, a plain tap builds the same menu as a
        // long press and opens it explicitly.
        if (!handleContextClick(currentContext)) {
            itemLongClick(parent, view, pos, id);
            listView.showContextMenu();
        }
    }

    public MenuItemWrapper[] getMenu() {
        /*
         * Reset the currentContext.
         */
        currentContext = null;
        return super.getMenu();
    }

    /**
     * With a context entry the id goes to the listener together with that entry; otherwise the
     * base class handles it as an options-menu id.
     */
    public void onMenu(int id) {
        if (currentContext != null)
            getListener().onMenu(id, currentContext);
        else
            super.onMenu(id);
    }

    public void setEmptyText(String text) {
        super.setEmptyText(text);
        // emptyTextView is null only before createView has run, when the base class alone holds
        // the text.
        if (emptyTextView != null) {
            emptyTextView.setText(text);
            emptyTextView.requestLayout();
        }
    }

    /**
     * Serves list rows from the base class's visible entries; row views are recycled, so each bind
     * first resets every child view.
     */
    private class ListAdapter extends BaseAdapter {
        /**
         * Caches the child views of one inflated row so recycled rows skip repeated findViewById
         * lookups.
         */
        private class ViewHolder {
            ImageView imageViewLeft;
            ImageView imageViewRight;
            View titleOnlyLayout;
            View titleAndLowerLayout;
            TextView textViewTitle;
            TextView textViewTitleMid;

            TextView textViewTitleRight;
            TextView textViewTitleRightMid;
            TextView textMid;
            TextView textViewLowerLeft;
            TextView textViewLowerRight;
        }

        public View getView(int pos, View view, ViewGroup parent) {
            ViewHolder holder = null;
            if (view == null) {
                // Without an activity no row can be inflated, and null is returned instead of a
                // view.
                if (((OSUIManager) getUIManager()).getActivity() == null) {
                    return null;
                }
                holder = new ViewHolder();

                LayoutInflater inflater = LayoutInflater.from(((OSUIManager) getUIManager()).getActivity());
                // On these device checks a "list_view_unaligned" layout is preferred, falling back
                // to "list_view" when getAndroidLayoutId returns -1 for it.
                if (Build.BRAND.equalsIgnoreCase("Samsung") && Build.MODEL.equalsIgnoreCase("GT-S5570I")) {
                    int id = UtilsOS.getAndroidLayoutId("list_view_unaligned");
                    if (id == -1)
                        id = UtilsOS.getAndroidLayoutId("list_view");
                    view = inflater.inflate(id, null);
                } else if (Build.BRAND.toUpperCase().startsWith("TCT") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    int id = UtilsOS.getAndroidLayoutId("list_view_unaligned");
                    if (id == -1)
                        id = UtilsOS.getAndroidLayoutId("list_view");
                    view = inflater.inflate(id, null);
                } else {
                    view = inflater.inflate(UtilsOS.getAndroidLayoutId("list_view"), null);
                }

                holder.imageViewLeft = (ImageView) view.findViewById(UtilsOS.getAndroidId("icon"));
                holder.imageViewRight = (ImageView) view.findViewById(UtilsOS.getAndroidId("icon_right"));
                holder.titleOnlyLayout = view.findViewById(UtilsOS.getAndroidId("title_only_layout"));
                holder.textViewTitle = (TextView) view.findViewById(UtilsOS.getAndroidId("title"));
                holder.textViewTitleRight = (TextView) view.findViewById(UtilsOS.getAndroidId("title_right"));
                holder.textViewTitleMid = (TextView) view.findViewById(UtilsOS.getAndroidId("title_mid"));
                holder.textViewTitleRightMid = (TextView) view.findViewById(UtilsOS.getAndroidId("title_right_mid"));
                holder.titleAndLowerLayout = view.findViewById(UtilsOS.getAndroidId("title_and_lower_layout"));
                holder.textViewLowerLeft = (TextView) view.findViewById(UtilsOS.getAndroidId("text_left"));
                holder.textViewLowerRight = (TextView) view.findViewById(UtilsOS.getAndroidId("text_right"));
                holder.textMid = (TextView) view.findViewById(UtilsOS.getAndroidId("text_mid"));
                
                // Row colours are applied once per inflated view, using the same parsing rule as
                // the empty prompt: title colours go to the title and middle texts, detail colours
                // to the right-hand and lower texts.
                String color = ResourceBundle.getString(COLOR_LISTITEM_TITLE);
                if(color.length() > 0 && !color.equals(COLOR_LISTITEM_TITLE)){
                    int c = Integer.parseInt(color.substring(2), 16);
                    c |= 0xff000000;

                    holder.textViewTitle.setTextColor(c);
                    holder.textViewTitleMid.setTextColor(c);
                    holder.textMid.setTextColor(c); 
                }
                
                color = ResourceBundle.getString(COLOR_LISTITEM_DETAILS);
                if(color.length() > 0 && !color.equals(COLOR_LISTITEM_DETAILS)){
                    int c = Integer.parseInt(color.substring(2), 16);
                    c = c | 0xff000000;
                    holder.textViewTitleRight.setTextColor(c);
                    holder.textViewTitleRightMid.setTextColor(c);
                    holder.textViewLowerLeft.setTextColor(c);
                    holder.textViewLowerRight.setTextColor(c);
                }

                // The holder is stored as the tag so a recycled view passed back in later can
                // reach its cached children.
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            final ListEntryImpl le = getListEntryByListPosition(pos);
            if (le != null) {
                // The row view is also stored on the entry as user data; rows with no entry at
                // this position are returned without being rebound.
                view = setItemView(holder, view, le);
                le.setUserData(view);
            }
            return view;
        }
        
        /**
         * Hides every child so no text or icon from a row's earlier entry stays visible after
         * recycling.
         */
        private void resetHolder(ViewHolder holder){
            holder.imageViewLeft.setVisibility(View.GONE);
            holder.imageViewRight.setVisibility(View.GONE);
            holder.titleOnlyLayout.setVisibility(View.GONE);
            holder.textViewTitle.setVisibility(View.GONE);
            holder.textViewTitleRight.setVisibility(View.GONE);
            holder.textViewTitleMid.setVisibility(View.GONE);
            holder.textViewTitleRightMid.setVisibility(View.GONE);
            holder.titleAndLowerLayout.setVisibility(View.GONE);
            holder.textViewLowerLeft.setVisibility(View.GONE);
            holder.textViewLowerRight.setVisibility(View.GONE);
            holder.textMid.setVisibility(View.GONE);
        }

        private View setItemView(ViewHolder holder, View view, ListEntryImpl listEntry) {
            resetHolder(holder);

            ListEntryViewContainer cont = getListEntryViewContainer(listEntry);
            if (cont.imageLeft != null) {
                holder.imageViewLeft.setVisibility(View.VISIBLE);
                if (cont.imageLeft.startsWith("contact://")) {
                    OSContactDrawable contactDrawable = new OSContactDrawable(cont.imageLeft);
                    holder.imageViewLeft.setImageDrawable(contactDrawable);
                } else {
                    int res = OSImages.getIcon(cont.imageLeft);
                    holder.imageViewLeft.setImageResource(res);
                }
            }

            // With neither lower text set, the single-line layout is used and textMid is never
            // shown; otherwise the two-line layout shows the upper, middle and lower texts that
            // are non-null.
            if (cont.textLowerLeft == null && cont.textLowerRight == null) {
                holder.titleOnlyLayout.setVisibility(View.VISIBLE);

                if (cont.textUpper != null) {
                    holder.textViewTitleMid.setVisibility(View.VISIBLE);
                    holder.textViewTitleMid.setText(cont.textUpper);
                }
                if (cont.textUpperRight != null) {
                    holder.textViewTitleRightMid.setVisibility(View.VISIBLE);
                    holder.textViewTitleRightMid.setText(cont.textUpperRight);
                }
            } else {
                holder.titleAndLowerLayout.setVisibility(View.VISIBLE);

                if (cont.textUpper != null) {
                    holder.textViewTitle.setVisibility(View.VISIBLE);
                    holder.textViewTitle.setText(cont.textUpper);
                }
                if (cont.textUpperRight != null) {
                    holder.textViewTitleRight.setVisibility(View.VISIBLE);
                    holder.textViewTitleRight.setText(cont.textUpperRight);
                }

                if (cont.textMid != null) {
                    holder.textMid.setVisibility(View.VISIBLE);
                    holder.textMid.setText(cont.textMid);
                }

                if (cont.textLowerLeft != null) {
                    holder.textViewLowerLeft.setVisibility(View.VISIBLE);
                    holder.textViewLowerLeft.setText(cont.textLowerLeft);
                }

                if (cont.textLowerRight != null) {
                    holder.textViewLowerRight.setVisibility(View.VISIBLE);
                    holder.textViewLowerRight.setText(cont.textLowerRight);
                }
            }

            if (cont.imageRight != null) {
                holder.imageViewRight.setVisibility(View.VISIBLE);
                if (cont.imageRight.startsWith("contact://")) {
                    OSContactDrawable contactDrawable = new OSContactDrawable(cont.imageRight);
                    holder.imageViewRight.setImageDrawable(contactDrawable);
                } else {
                    int res = OSImages.getIcon(cont.imageRight);
                    holder.imageViewRight.setImageResource(res);
                }
            }
            return view;
        }

        public int getCount() {
            return getVisibleEntriesCount();
        }

        public Object getItem(int pos) {
            return getListEntryByListPosition(pos);
        }

        /**
         * Ids come from the entries, not their positions, so the ListView can keep track of rows
         * across data changes.
         */
        public boolean hasStableIds() {
            return true;
        }

        public long getItemId(int pos) {
            ListEntryImpl le = getListEntryByListPosition(pos);
            // A position with no entry reports id 0.
            return le != null ? le.getId() : 0;
        }
    }
}
