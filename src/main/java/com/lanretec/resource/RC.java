/*
 * Builds a table of user-interface strings and colors: the constructor fills the inherited
 * resources table with key/value string pairs, one put call per entry, and does nothing else.
 * Values are plain strings. Some carry numbered placeholders such as {0} and {1}, newline escapes,
 * hexadecimal color text or inline link markup. Turning them into displayed text is left to
 * whoever reads the keys. Keys are grouped loosely by screen and purpose, and the order of the
 * calls only matters where a key appears more than once.
 */
package com.lanretec.resource;

/**
 * Because no import names a ResourceBundle, the superclass resolves to the one in this same
 * package, not java.util. All content is set up in the constructor, so each new RC instance
 * repeats the full sequence of puts.
 */
public class RC extends ResourceBundle {

    /**
     * Takes no arguments and only writes to the inherited resources table. The superclass part of
     * the object is built before this body runs, so that table must already exist by then or the
     * first put fails.
     */
    public RC() {


        // Application caption and the generic wait text shown while work is in progress; both are
        // fixed strings with no placeholders.
        resources.put("TXT_APP_CAPTION", "BOA Marketplace");
        resources.put("TXT_PLEASE_WAIT", "Please wait...");
        // COLOR_A through COLOR_I and COLOR_ERROR hold colors as hexadecimal text with a 0x prefix
        // and six hex digits. The stored value is a string, not an int, so it must be parsed
        // before use. Integer.decode, for example, accepts the 0x prefix and would turn 0xffffff
        // into 16777215.
        resources.put("COLOR_A", "0xffffff");
        resources.put("COLOR_B", "0xe5e5e5");
        resources.put("COLOR_C", "0x6a6a6a");
        resources.put("COLOR_D", "0x4a4a4a");
        resources.put("COLOR_E", "0x186c7f");
        resources.put("COLOR_F", "0x333333");
        resources.put("COLOR_G", "0x4d4d4d");
        resources.put("COLOR_H", "0x66B32F");
        resources.put("COLOR_I", "0xcccccb");
        resources.put("COLOR_F", "0xababab");
        resources.put("COLOR_ERROR", "0xFF0000");
        // Screen titles used as headers; several are repeated later under different keys with the
        // same wording, and each key is looked up on its own.
        resources.put("TXT_HOME_TITLE", "Home");
        resources.put("TXT_EXPLORE_TITLE", "Explore");
        resources.put("TXT_RECOMMENDED_TITLE", "Recommended");
        resources.put("TXT_CATEGORY_TITLE", "Category");
        resources.put("TXT_DETAILS_TITLE", "Details");
        resources.put("TXT_MY_APPS_TITLE", "My Apps");
        resources.put("TXT_TOP_TEN_TITLE", "Top 10");
        resources.put("TXT_NEW_RELEASES_TITLE", "New Releases");
        // Three numbered slots filled in index order: a count, a source and the search text. For
        // example 12, Games and chess give: 12 results from Games for "chess". The escaped quotes
        // become literal quote marks around slot {2}.
        resources.put("TXT_SEARCH_RESULT_TEXT", "{0} results from {1} for \"{2}\"");
        // Slot {0} is a download count and {1} an end date. The embedded newline splits the
        // message into two lines, so the widget showing it must render line breaks.
        resources.put("TXT_ITEM_DETAILS_SUBSCRIPTION_TEXT", "You have {0} downloads available in your subscription pack\n until {1}");
        resources.put("TXT_EXPLORE", "Explore More");
        resources.put("TXT_TOP_TEN", "Top 10 Apps");
        resources.put("TXT_NEW_RELEASES", "New Releases");
        resources.put("TXT_MY_APPS", "My Apps");
        resources.put("TXT_HOME", "Home");
        resources.put("TXT_SEARCH", "Search");
        resources.put("TXT_CURRENT_RATING", "Current rating");
        // The single slot takes the number of raters, so 27 gives "by 27 raters".
        resources.put("TXT_RATERS_TEXT", "by {0} raters");
        resources.put("TXT_SUBMIT_RATING", "Submit rating");
        resources.put("TXT_SUBMIT_SORT", "Sort");
        resources.put("TXT_CANCEL", "Cancel");
        // Labels for the search scope choices, plus the connecting word "in" placed between the
        // query and the chosen scope.
        resources.put("TXT_SEARCH_ALL", "All");
        resources.put("TXT_SEARCH_TITLE", "Title");
        resources.put("TXT_SEARCH_KEYWORD", "Keyword");
        resources.put("TXT_SEARCH_PROVIDER", "Provider");
        resources.put("TXT_SEARCH_IN", "in");
        resources.put("TXT_LOADING", "LOADING, PLEASE WAIT ...");
        resources.put("TXT_LOGIN", "Login");
        resources.put("TXT_LOGIN_BTN", "Sign-in");
        // The text contains two spaces after the first sentence; these are part of the value and
        // are displayed as stored.
        resources.put("TXT_NO_ITEMS_FOUND", "No results found.  Please try again");
        resources.put("TXT_LOGIN_WARNING", "Please login using your phone number and  my.telvora.example password OR disable Wi-Fi on your phone before continuing");
        resources.put("TXT_CURRENT_INSTALLED_VERSION", "Current Installed version:");
        resources.put("TXT_NEW_AVAILABLE_VERSION", "New Available version:");
        resources.put("TXT_RELEASE_DATE", "Release Date:");
        resources.put("TXT_UPDATE_DESCRIPTION", "Update Description:");
        resources.put("TXT_ERROR_TITLE", "Error occurred");
        // The TXT_ERROR_* messages are complete sentences without slots, so they can be shown
        // exactly as stored; each one names a different failure case (login, network, timeout,
        // suspension, device, file save).
        resources.put("TXT_ERROR_GENERAL", "Error occurred. Please try again later or contact your system administrator.");
        resources.put("TXT_ERROR_LOGIN", "Login failed. Please check your credentials or contact your system administrator.");
        resources.put("TXT_ERROR_LOGIN_DELETED", "Login credentials were deleted. Please check your credentials or contact your system administrator.");
        resources.put("TXT_ERROR_LOGIN_REQUIRED", "To continue, you must login using your my.telvora.example credentials or disable wi-fi on your device");
        resources.put("TXT_ERROR_MCM", "Server error. Please try again later or contact your system administrator.");
        resources.put("TXT_ERROR_NETWORK", "There was a network error processing your request. Please check the network connection and try again.");
        resources.put("TXT_ERROR_ACTION_TIMEOUT", "Unable to connect to server.  Please try again.");
        resources.put("TXT_ERROR_LOGIN_SUSPENDED", "You have been blocked from using this service at the moment. Please contact your system administrator.");
        resources.put("TXT_ERROR_UNKNOWN_DEVICE", "The system was unable to identify your device. Please contact your system administrator.");
        resources.put("TXT_ERROR_CANNOT_SAVE_FILE", "Cannot save a downloaded file");
        resources.put("TXT_SERVER_ERROR", "");
        resources.put("TXT_NO_FREE_DOWNLOADS", "The item has no free downloads");
        resources.put("TXT_MESSAGE_TITLE", "");
        resources.put("TXT_MESSAGE_NO_ITEMS_IN_CATEGORY", "No items to purchase.");
        resources.put("TXT_UPDATE", "Update");
        resources.put("TXT_UNSUBSCRIBE", "Unsubscribe");
        // The newline makes this a two-line label, Remove above bookmark.
        resources.put("TXT_REMOVE_BOOKMARK", "Remove\nbookmark");
        resources.put("TXT_DOWNLOAD", "Download");
        resources.put("TXT_PURCHASES", "Purchases");
        resources.put("TXT_SUBSCRIPTIONS", "Subscriptions");
        // Slot {0} takes the subscription end date. The newline puts that date sentence on its own
        // line under the confirmation.
        resources.put("TXT_SUBSCRIPTION_CANCELLED_MSG", "Subscription cancellation submitted successfully.\nSubscription will end on : {0}");
        resources.put("TXT_BOOKMARKS", "Bookmarks");
        resources.put("TXT_ALL_UPDATES", "All Updates");
        resources.put("TXT_SCREENSHOTS", "Screenshots");
        resources.put("TXT_ADD_TO_BOOKMARKS", "Add to Bookmarks");
        resources.put("TXT_DETAILS", "Details");
        resources.put("TXT_MORE_INFO", "More Info");
        resources.put("TXT_YOU_MAY_ALSO_LIKE", "You may also like");
        // Three slots in order: item name, days to renewal and remaining downloads. For example
        // Gold, 5 and 3 give: Purchased: Gold (renew in 5 days; 3 downloads left).
        resources.put("TXT_SUBSCRIPTION_PURCHASED", "Purchased: {0} (renew in {1} days; {2} downloads left)");
        resources.put("TXT_SUBSCRIPTION_RENEWED", "Subscription renewed successfully : Subscription will renew again on : {0}");
        resources.put("TXT_SUBSCRIPTION_CANCELED", "Subscription Cancelled ({0} downloads left)");
        resources.put("TXT_RENEW", "Renew");
        resources.put("TXT_SUBSCRIPTION_CANCELLED", "Subscription cancelled, active until {0}");
        // Repeats the key and value of the earlier TXT_SUBSCRIPTION_CANCELLED_MSG entry exactly,
        // so the stored text is the same whichever write is kept.
        resources.put("TXT_SUBSCRIPTION_CANCELLED_MSG", "Subscription cancellation submitted successfully.\nSubscription will end on : {0}");
        // Date pattern in its own percent-token syntax, not a java.text pattern; it is handed to
        // whatever date formatter reads this key, so its tokens must match that formatter.
        resources.put("TXT_DATE_FORMAT", "%F%M-%D-%Y");
        resources.put("TXT_MONTH", "/M");
        resources.put("TXT_NOT_RATED_YET", "Not rated");
        // Wraps a count in parentheses, so 27 gives "(27)".
        resources.put("TXT_RATES_COUNT", "({0})");
        resources.put("TXT_RATE", "Rate");
        resources.put("TXT_INSTALLED_ON_DEVICE", "Installed on device");
        resources.put("TXT_NOT_INSTALLED_ON_DEVICE", "Not installed on device");
        resources.put("TXT_DEFAULT_RINGTONE_SET", "Your ringtone has been set.");
        resources.put("TXT_RINGTONE_SET", "Ringtone for {0} has been set.");
        resources.put("TXT_WALLPAPER_SET", "Your wallpaper has been set.");
        resources.put("TXT_SET_PHONE_RINGTONE", "Phone Ringtone");
        resources.put("TXT_SET_CONTACT_RINGTONE", "Contact Ringtone");
        resources.put("TXT_SET_RINGTONE_FOR", "Set Ringtone For:");
        resources.put("TXT_CONTACTS", "Contacts:");
        resources.put("TXT_ODP_UPDATE_TITLE", "Update Available");
        // The update prompts come in two sets with the same shape: title, body, confirm button and
        // ignore button. The TXT_MH_ set takes the application name through slot {0}, while the
        // TXT_ODP_ body names the application in fixed text.
        resources.put("TXT_ODP_UPDATE_CONTENT_TEXT", "There is a new version of Telvora Music Hub available for your device.  Please update this application before continuing");
        resources.put("TXT_ODP_UPDATE_COMMAND_BUTTON", "Update");
        resources.put("TXT_ODP_UPDATE_IGNORE_COMMAND_BUTTON", "Ignore");
        resources.put("TXT_MH_UPDATE_TITLE", "Update Available");
        resources.put("TXT_MH_UPDATE_CONTENT_TEXT", "There is a new version of {0} available for your device.  Please update this application before continuing");
        resources.put("TXT_MH_UPDATE_COMMAND_BUTTON", "Update");
        resources.put("TXT_MH_UPDATE_IGNORE_COMMAND_BUTTON", "Ignore");


        resources.put("TXT_RESTRICTED_CONTENT_TITLE", "Restricted content");
        resources.put("TXT_RESTRICTED_CONTENT_TEXT", "There is a restricted content that currently cannot be viewed until 'Parental control' flag will be disabled in application settings");
        resources.put("TXT_RESTRICTED_CHANGE_SETTINGS", "Change settings");
        // The value starts with a space so it can be placed directly after another value, for
        // example 4 becoming "4 & Up".
        resources.put("TXT_AND_UP", " & Up");
        resources.put("TXT_CMDOK", "OK");
        resources.put("TXT_PROMOTION", "Buy via subscription or bundle and save!");

        // Dialogs messages
        resources.put("TXT_CBACANCEL", "Cancel");
        resources.put("TXT_CMDAGREE", "Yes, I agree");
        resources.put("TXT_CMDCLOSE", "Close");
        resources.put("TXT_CONFIRM_UNSUBSCRIBE_TITLE", "Confirm Unsubscribe");
        resources.put("TXT_CONFIRM_UNSUBSCRIBE_QUERY", "Are you sure you want to unsubscribe from {0}?");
        resources.put("TXT_CMDUNSUBSCRIBE", "Unsubscribe");
        resources.put("TXT_CONFIRM_SUBSCRIBE_TITLE", "Confirm Subscription Purchase");
        // Slot {0} takes leading text and {1} the subscription name. The two trailing newline
        // pairs leave blank lines at the end of the dialog body.
        resources.put("TXT_CONFIRM_SUBSCRIBE_QUERY", "{0}\n\nYou are about to purchase the subscription {1}.\n\n");
        resources.put("TXT_CMDSUBSCRIBE", "Subscribe");
        resources.put("TXT_UNSUBSCRIBE_COMPLETE_TITLE", "Unsubscribe complete");
        // Three slots: {0} is the subscription name, {1} the item that stays usable and {2} the
        // date it stays usable until.
        resources.put("TXT_UNSUBSCRIBE_COMPLETE", "You have successfully unsubscribed from {0}.\n{1} is still available to use until {2}");
        resources.put("TXT_REMOVE_BOOKMARK_COMPLETE_TITLE", "Bookmark Removed");
        resources.put("TXT_REMOVE_BOOKMARK_COMPLETE", "Application {0} was removed from your bookmarks");
        resources.put("TXT_ADD_BOOKMARK_COMPLETE_TITLE", "Bookmark Added");
        resources.put("TXT_ADD_BOOKMARK_COMPLETE", "Application {0} was added your bookmarks");
        resources.put("TXT_UPDATE_TITLE", "Confirm Update");
        resources.put("TXT_DOWNLOAD_TITLE", "Confirm Download");
        resources.put("TXT_PURCHASE_TITLE", "Confirm Purchase");
        // Slot {0} is the size in kilobytes and {1} the application name, so 512 and Chess give
        // "The update size is 512 KB." followed by the line naming Chess.
        resources.put("TXT_UPDATE_QUERY", "The update size is {0} KB.\n\nYou are about to download update to your application {1}.\n\n");
        // Same slot order as the update query: {0} is the size in kilobytes and {1} the
        // application name.
        resources.put("TXT_DOWNLOAD_QUERY", "This app is {0} KB.\n\nYou are about to download the application {1} that you previously purchased. You will not be billed to download this application again.\n\n");
        // This query shifts the slots: {0} is leading text, {1} the size in kilobytes and {2} the
        // item name. Code that reuses the update or download argument order here would put the
        // size in the wrong place.
        resources.put("TXT_PURCHASE_QUERY", "{0}\nThis app is {1} KB.\n\nYou are about to purchase {2}.\n\n");

        resources.put("TXT_FREE", "Free");
        resources.put("TXT_PREVIEW", "Preview");
        // The dollar sign is literal text placed before slot {0}, so 0.99 gives $0.99.
        resources.put("TXT_PRICE_USD", "${0}");
        resources.put("TXT_HOVER_FREE", "Get it for free");
        resources.put("TXT_HOVER_PRICE", "Select your price");
        resources.put("TXT_SORTED_BY_RELEVANCE", "Sorted by relevance");
        resources.put("TXT_INCORRECT_SEARCH_TITLE", "Improve your search");
        // The minimum length appears as fixed text, not a slot, so it does not follow any length
        // limit held in code.
        resources.put("TXT_INCORRECT_SEARCH", "Search string length must be at least 3 characters");
        resources.put("TXT_SEARCH_APPLICATION", "");

        resources.put("TXT_SEARCH_RESULTS_TITLE", "Search results");
        // Slot {0} takes the search result summary or count, shown after the colon.
        resources.put("TXT_SEARCH_RESULTS", "Search results: {0}");

        // Labels on screens
        resources.put("TXT_NO_SUBSCRIPTIONS", "You don't have any subscriptions at the moment.");
        resources.put("TXT_NO_BOOKMARKS", "You don't have any bookmarks at the moment.");
        resources.put("TXT_NO_PURCHASES", "You haven't purchased any items yet.");
        resources.put("TXT_NO_UPDATES", "There are no pending updates.");
        resources.put("TXT_NO_CATEGORIES", "There are no categories.");
        resources.put("TXT_USERNAME", "Username");
        resources.put("TXT_PASSWORD", "Password");
        resources.put("TXT_FORGOT_PASSWORD", "Forgot your Password?");
        resources.put("TXT_REGISTER", "Register to My Telvora");



        // Messages
        resources.put("TXT_DOWNLOAD_STARTED", "Download started");
        resources.put("TXT_THANK_YOU_TITLE", "Thank You");
        // The value ends with a space after "sent to", so text appended after it, such as a
        // recipient, stays separated from the last word.
        resources.put("TXT_THANK_YOU_GIFT", "Thank you - your purchase was completed successfully. A charge of{0} will appear on your next phone bill. You will not be charged until the recipient successfully receives the gift \n \n The item was sent to ");
        // Slot {0} follows "of" with no space between them, so any spacing before the amount must
        // come from the value passed in.
        resources.put("TXT_THANK_YOU_ITEM", "Thank you for your purchase. The total charge of{0} will appear on your next phone bill. Your download is starting automatically.");
        resources.put("TXT_THANK_YOU_ALBUM_BUNDLE", "Thank you for your purchase. The total charge of{0} will appear on your next phone bill. You can start the download of your purchase by clicking on the item and using the subsequent download buttons to download each item.");
        resources.put("TXT_THANK_YOU_SUBSCRIPTION", "Thank you for your purchase. The total charge of{0} will appear on your next phone bill. You can use your downloads immediately.");
        resources.put("TXT_UPDATE_START_DOWNLOAD", "Update is being downloaded, please wait");


        resources.put("TXT_THANK_YOU_PURCHASE_LINK", "Explore more applications");
        // Slot {0} takes the subscription name; the text ends with two blank lines made by the
        // trailing newlines.
        resources.put("TXT_THANK_YOU_SUBSCRIBE", "Thank you - purchase completed.\n\nYou have successfully subscribed to {0}.\n\nYour subscription is available to use immediately.\n\n");
        // Slot {0} takes the name of the item to return to after subscribing.
        resources.put("TXT_THANK_YOU_SUBSCRIBE_LINK", "Return to {0} and buy it as part of the subscription you've just purchased");
        resources.put("TXT_EXPLORE_MORE_LINK", "Explore more applications");


        // Dialogs
        resources.put("TXT_CMDOK", "OK");
        resources.put("TXT_CBACANCEL", "Cancel");

        resources.put("TXT_SELECT_CONTACT", "Select contact");
        resources.put("TXT_CONTACT_NO_PHONE_ERROR", "Contact has no phone");
        resources.put("TXT_CONTACT_NO_EMAIL_ERROR", "Contact has no email");
        // Contact-selection and sending errors are fixed sentences; TXT_EMPTY_VALUE is the text
        // shown in place of a missing value.
        resources.put("TXT_ERR_NO_SDCARD", "Error: Required SD card is missing");
        resources.put("TXT_INVOKE_ERROR", "Invocation error");
        resources.put("TXT_NO_EMAIL_ACCOUNT", "Email account is not configured");
        resources.put("TXT_SENDBY", "Send By");
        resources.put("TXT_EMPTY_VALUE", "(none)");
        resources.put("TXT_DURATION", "Duration");

        resources.put("TXT_AM", "AM");
        resources.put("TXT_PM", "PM");

        // Full month names, then three-letter short forms; each month and weekday has its own key
        // rather than an indexed list.
        resources.put("TXT_JANUARY", "January");
        resources.put("TXT_FEBRUARY", "February");
        resources.put("TXT_MARCH", "March");
        resources.put("TXT_APRIL", "April");
        resources.put("TXT_MAY", "May");
        resources.put("TXT_JUNE", "June");
        resources.put("TXT_JULY", "July");
        resources.put("TXT_AUGUST", "August");
        resources.put("TXT_SEPTEMBER", "September");
        resources.put("TXT_OCTOBER", "October");
        resources.put("TXT_NOVEMBER", "November");
        resources.put("TXT_DECEMBER", "December");

        resources.put("TXT_SHORT_JANUARY", "Jan");
        resources.put("TXT_SHORT_FEBUARY", "Feb");
        resources.put("TXT_SHORT_MARCH", "Mar");
        resources.put("TXT_SHORT_APRIL", "Apr");
        resources.put("TXT_SHORT_MAY", "May");
        resources.put("TXT_SHORT_JUNE", "Jun");
        resources.put("TXT_SHORT_JULY", "Jul");
        resources.put("TXT_SHORT_AUGUST", "Aug");
        resources.put("TXT_SHORT_SEPTEMBER", "Sep");
        resources.put("TXT_SHORT_OCTOBER", "Oct");
        resources.put("TXT_SHORT_NOVEMBER", "Nov");
        resources.put("TXT_SHORT_DECEMBER", "Dec");

        // Full weekday names from Sunday to Saturday, followed by their three-letter short forms
        // in the same order.
        resources.put("TXT_SUNDAY", "Sunday");
        resources.put("TXT_MONDAY", "Monday");
        resources.put("TXT_TUESDAY", "Tuesday");
        resources.put("TXT_WEDNESDAY", "Wednesday");
        resources.put("TXT_THURSDAY", "Thursday");
        resources.put("TXT_FRIDAY", "Friday");
        resources.put("TXT_SATURDAY", "Saturday");

        resources.put("TXT_SUN", "Sun");
        resources.put("TXT_MON", "Mon");
        resources.put("TXT_TUE", "Tue");
        resources.put("TXT_WED", "Wed");
        resources.put("TXT_THU", "Thu");
        resources.put("TXT_FRI", "Fri");
        resources.put("TXT_SAT", "Sat");
        resources.put("TXT_LOGIN_TITLE", "");
        resources.put("TXT_THANK_YOU_TITLE", "");
        resources.put("TXT_NO_CONTACTS_FIT_ERROR", "No contacts found");

        // Labels for the SMS and MMS send screens; both use the same three-part layout of title,
        // phone field and text field.
        resources.put("TXT_SMS_SEND", "Send SMS");
        resources.put("TXT_SEND_LOOKUP_QUERY", "You can look for recipient in address book");

        resources.put("TXT_CONTINUE", "Continue");
        resources.put("TXT_SMS_PHONE", "SMS Phone");
        resources.put("TXT_SMS_TEXT", "SMS Text");
        resources.put("TXT_SEND_ERROR", "Error sending message");
        resources.put("TXT_MMS_SEND", "Send MMS");
        resources.put("TXT_MMS_PHONE", "MMS Phone");
        resources.put("TXT_MMS_TEXT", "MMS Text");


        resources.put("TXT_OPTIONS", "Options");
        resources.put("TXT_SELECT", "Select");

        // Each sort option has a short label key and a matching _DESC key explaining the order it
        // gives, for example highest rated first.
        resources.put("TXT_SORT_POPULARITY", "Popularity");
        resources.put("TXT_SORT_POPULARITY_DESC", "Most downloaded first");
        resources.put("TXT_SORT_PRICE", "Price");
        resources.put("TXT_SORT_PRICE_DESC", "Lowest to highest");
        resources.put("TXT_SORT_RATING", "Rating");
        resources.put("TXT_SORT_RATING_DESC", "Highest rated first");
        resources.put("TXT_SORT_TITLE", "Name");
        resources.put("TXT_SORT_TITLE_DESC", "Alphabetical");


        resources.put("TXT_IPHONE_GET_HOVER", "Purchase via iTunes");
        resources.put("TXT_BUY", "Buy");
        resources.put("TXT_SEE_PRICE", "See Price");
        resources.put("TXT_SUBSCRIBE", "Subscribe");
        resources.put("TXT_APP_OWNED", "Owned");
        resources.put("TXT_FEATURED", "Featured");
        resources.put("TXT_EXPLORE_IPHONE", "Explore");
        resources.put("TXT_EXTERNAL_DOWNLOAD_ANDROID", "Download from Android Market");
        resources.put("TXT_EXTERNAL_DOWNLOAD_BB", "Download from Blackberry Market");

        resources.put("TXT_PARENTAL_TITLE", "Parental Control");
        resources.put("TXT_PARENTAL_DISCRIPTION", "The content can not be shown");
        resources.put("TXT_SLIDERSHOW_TITLE1", "App of the week");
        resources.put("TXT_SLIDERSHOW_TITLE2", "Ring of the week");
        resources.put("TXT_SLIDERSHOW_TITLE3", "Game of the week");

        resources.put("TXT_SLIDER_NEW_RELEASES", "New Releases");
        resources.put("TXT_SLIDER_MOST_POPULAR", "Most Popular");
        resources.put("TXT_SLIDER_SPECIAL_OFFERS", "Special Offers");
        resources.put("TXT_SPECIAL_OFFERS_HEADER_TEXT", "Save money by purchasing one of the offers below!");
        resources.put("TXT_CONFIRM", "Confirm");
        // Slot {0} takes the bundle name, so Puzzle gives "Puzzle Bundle".
        resources.put("TXT_LIST_BUNDLE_TITLE", "{0} Bundle");
        // Slot {0} is an item count and {1} a price, so 5 and $2.99 give "5 items for $2.99".
        resources.put("TXT_LIST_SUBTITLE_BUNDLE", "{0} items for {1}");
        resources.put("TXT_LIST_BUNDLE_BUY_BUTTON", "Buy");
        resources.put("TXT_LIST_SUBSCRIPTION_TITLE", "Subscription {0}");
        // Same slots as the bundle subtitle, with a fixed per-month suffix after the price.
        resources.put("TXT_LIST_SUBTITLE_SUBSCRIPTION", "{0} items for {1}/Month");
        resources.put("TXT_LIST_SUBSCRIPTION_BUY_BUTTON", "Subscribe");
        resources.put("TXT_ITEM_TITLE", "Item Title");
        resources.put("TXT_PROVIDER_NAME", "Provider Name");
        resources.put("TXT_STORE_NAME", "0 - 1");
        resources.put("TXT_SLIDER_NR", "New Releases");
        resources.put("TXT_SLIDER_MP", "Most Popular");
        resources.put("TXT_SLIDER_SO", "Special Offer");
        resources.put("TXT_MY_STUFF", "My Stuff");
        resources.put("TXT_MY_PURCHASES", "My Purchases");
        resources.put("TXT_PERSONAL_SETTINGS", "Personal Settings");
        resources.put("TXT_ABOUT", "About");
        resources.put("TXT_HELP", "Help");
        resources.put("TXT_SEARCH", "Search");
        // Home and icon labels for the store sections; each pair keeps a longer Home form and a
        // shorter icon form of the same name.
        resources.put("TXT_TMOBILE", "Mall Home");
        resources.put("TXT_TMOBILE_HUB", "Music Hub Home");
        resources.put("TXT_TMOBILE_MALL", "Telvora Mall Home");
        resources.put("TXT_ICON_TMOBILE_HUB", "Music Hub");
        resources.put("TXT_ICON_TMOBILE_MALL", "Telvora Mall");

        resources.put("TXT_FAQ", "FAQ");
        resources.put("TXT_EXIT", "Exit");
        resources.put("TXT_BACK", "Back");
        resources.put("TXT_NO_ITEMS", "No items");
        resources.put("TXT_NO_SUGGESTIONS", "No suggestions");

        // Download and install button labels; each key matches one button state, such as in queue,
        // download again or upgrade.
        resources.put("TXT_BTN_TO_INSTALL", "Install");
        resources.put("TXT_BTN_TO_UNINSTALL", "Uninstall");
        resources.put("TXT_BTN_LAUNCH", "Launch");
        resources.put("TXT_SET_RINGTONE", "Set Ringtone");
        resources.put("TXT_SET_WALLPAPER", "Set Wallpaper");
        resources.put("TXT_BTN_CANCEL", "Cancel");
        resources.put("TXT_BTN_IN_QUEUE", "In queue");

        resources.put("TXT_BTN_PLAY", "Play");
        resources.put("TXT_BTN_TO_DOWNLOAD", "Download");
        resources.put("TXT_BTN_TO_DOWNLOAD_AGAIN", "Download again");
        resources.put("TXT_BTN_UPGRADE", "Upgrade");
        resources.put("TXT_BTN_UPDATE", "Update");
        resources.put("TXT_BTN_MORE", "More");
        resources.put("TXT_BTN_LESS", "Less");

        // Unit suffixes for sizes; the numbers are formatted elsewhere and these labels are placed
        // after them.
        resources.put("TXT_KILOBYTE", "KB");
        resources.put("TXT_MEGABYTE", "MB");
        resources.put("TXT_BUNDLE", "Bundle");
        resources.put("TXT_REMAINING_DOWNLOADS", "items");
        resources.put("TXT_TRACK_NUMBERS", "Track numbers");

        // Settings screen texts: a menu label, a heading, an intro line and one label for each of
        // the two options.
        resources.put("TXT_PERSONAL_SETTINGS_MENU", "Settings");
        resources.put("TXT_PERSONAL_SETTINGS_FIRST_LINE", "Personal Settings");
        resources.put("TXT_PERSONAL_SETTINGS_TEXT", "Customize your Telvora Music Hub settings below");
        resources.put("TXT_PERSONAL_SETTINGS_TEXT_RADIO_1", "Alert me periodically about new content offers and deals from Telvora");
        resources.put("TXT_PERSONAL_SETTINGS_TEXT_RADIO_2", "Disable Explicit Lyrics MP3s");

        resources.put("TXT_TITLE_GIFTS", "Gifts");
        resources.put("TXT_TITLE_TAB_SENT", "Sent to Friends");
        resources.put("TXT_TITLE_TAB_RECEIVED", "Received from Friends");

        // Gift history lines end with "on " and a trailing space so a date can be appended
        // directly. The _SENT and _RECEIVED_ variants take the other person's name in slot {0}.
        resources.put("TXT_TEXT_ACCEPTED", "Accepted from friend's name on ");
        resources.put("TXT_TEXT_SENT", "Sent to {0} on ");
        resources.put("TXT_TEXT_RECEIVED_ACCEPTED", "Accepted from {0} on ");
        resources.put("TXT_TEXT_RECEIVED_REJECTED", "Received from {0} on ");

        resources.put("TXT_TEXT_CALLERTUNES", "Manage CallerTunes\u00ae");
        resources.put("TXT_TEXT_MANAGE_CALLERTUNES", "Manage CallerTunes\u00ae");
        // Several terms-and-conditions labels end in a trailing space, which is kept as part of
        // the displayed text.
        resources.put("TXT_TEXT_EULA_TITLE", "Terms and conditions ");
        resources.put("TXT_TEXT_EULA_CHECK_BTN", "I agree to the terms and conditions ");
        resources.put("TXT_TEXT_EULA_ACCEPT_BTN", "Accept");
        resources.put("TXT_TEXT_EULA_DECLINE_BTN", "Decline");
        resources.put("TXT_TEXT_REFILL_BTN", "Refill Account");
        resources.put("TXT_TEXT_REFILL_TXT", "You do not have sufficient funds to complete your purchase.");
        resources.put("TXT_TEXT_TITLE_MALL", "Mall");

        resources.put("TXT_RECOMMEND_TO_FRIEND", "Recommend to a friend");
        resources.put("TXT_GIFT_ITEM_TO_FRIEND", "Gift the item to a friend");
        resources.put("TXT_GIFT_CONFIRM_QUESTION", "Are you sure?");
        resources.put("TXT_VIEW_REVIEWS_ON_ITEMS", "View the reviews on the items");
        resources.put("TXT_VIEW_CROSS_SELL_ITEMS", "View the cross sell recommended items");
        resources.put("TXT_FREE_TRIAL", "Free trial");
        resources.put("TXT_RATE_OWNED_ITEMS", "Rate for owned items");
        resources.put("TXT_MORE_OPTIONS", "More Options");
        // Inline links use the markup {L^label^target}, with the visible label and the link target
        // separated by carets. The targets here use tel:, mailto: and http: schemes, so whatever
        // renders this text must parse that markup rather than show it raw.
        resources.put("TXT_ABOUT_TEXT", "This is Telvora online software store, allowing users to browse and download apps published by third-party developers. Enjoy this application! For any question or comment, call Quillbyte support{L^ +10000000000^tel:+10000000000} or send your email to {L^support@quillbyte.example^mailto:support@quillbyte.example} Visit company site on{L^www.quillbyte.example^http://www.quillbyte.example}");

        resources.put("TXT_RECOMMEND_MSG", "Please input short message");
        // Default message prefilled for a recommendation, next to the prompt asking the user to
        // write one; the gifting pair below follows the same pattern.
        resources.put("TXT_DEFAULT_RECOMMEND_MSG", "You must try it!");

        resources.put("TXT_GIFTING_MSG", "Please input short message");
        resources.put("TXT_DEFAULT_GIFTING_MSG", ":)");

        // for help menu
        resources.put("TXT_HELP_USER_GUIDE", "User Guide");
        resources.put("TXT_HELP_USER_GUIDE_2", "Searchable User Manual");
        resources.put("TXT_HELP_ACCOUNT_FEEDBACK", "My Account Feedback");
        resources.put("TXT_HELP_ACCOUNT_FEEDBACK_2", "Post your comments about the application");
        resources.put("TXT_HELP_TMOBILE_FORUMS", "Telvora Forums");
        resources.put("TXT_HELP_TMOBILE_FORUMS_2", "View the Telvora forums on your device");
        resources.put("TXT_HELP_TMOBILE_ON_TWITTER", "Telvora On Twitter");
        resources.put("TXT_HELP_TMOBILE_ON_TWITTER_2", "News and offers. Follow @Telvora");
        resources.put("TXT_HELP_TITLE", "Help");
        resources.put("TXT_HELP_SUB_TITLE", "Find answers");
        resources.put("TXT_MYSTUFF_TITLE", "My Stuff");
        resources.put("TXT_MYSTUFF_SUB_TITLE", "");

        resources.put("TXT_GIFT_ACCEPTED_ALREADY", "Gift accepted already");
        // Gift and recommendation screen texts; the title keys end with a colon and the item
        // details follow them on screen.
        resources.put("TXT_GIFT_BUY_SEND_TITLE", "You are about to purchase and send the following item:");
        resources.put("TXT_GIFT_BUY_SEND_BUTTON", "Buy and Send ");
        resources.put("TXT_GIFT_STORE_NAME", "Gifts");
        resources.put("TXT_RECOMMEND_TITLE", "You are about to recommend the following item:");
        resources.put("TXT_SEND_BUTTON", "Send");
        resources.put("TXT_RECOMMEND_TITLE_1", "Your recommendation will be sent to Telvora user:");
        // Joined in order, TXT_RECOMMEND_TITLE_11 and TXT_RECOMMEND_TITLE_12 give the same text as
        // TXT_RECOMMEND_TITLE_1, so the heading can be shown on one line or split across two.
        resources.put("TXT_RECOMMEND_TITLE_11", "Your recommendation will be sent to ");
        resources.put("TXT_RECOMMEND_TITLE_12", "Telvora user:");
        resources.put("TXT_ERROR_WRONG_NUMBER_TITLE", "Incorrect Mobile Number");
        // The required length of ten digits is fixed text here and does not follow any check held
        // in code.
        resources.put("TXT_ERROR_WRONG_NUMBER", "The mobile number you have entered is not correct or is not a valid Telvora number.  Please enter a valid 10 digit Telvora number.");

        resources.put("TXT_MENU_NEW_NUMBER", "New Number");
        resources.put("TXT_MENU_NEW_SEL_ADDR", "Select From Address Book");
        resources.put("TXT_RECOMMENDED_SUC_BODY", "Your recommendation was sent successfully to ");

        resources.put("TXT_MYSTUFF_SUB_TITLE", "");

        resources.put("TXT_TOP_ALBUM", "Top Albums");
        resources.put("TXT_TOP_TRACKS", "Top Tracks");
        resources.put("TXT_FULL_LIST", "Show Full List");
        // Differs from TXT_DATE_FORMAT only by the asterisk before Y, so the two patterns are not
        // interchangeable.
        resources.put("TXT_DATE_MEDIUM", "%F%M-%D-%*Y");
        resources.put("TXT_ALBUM", "Album");
        resources.put("TXT_DOWNLOADALL", "Download All");
        resources.put("TXT_DISCOUNT", "Discount ");
        resources.put("TXT_GIFT_RECV_TITLE1", "You have received a gift from ");
        resources.put("TXT_GIFT_RECV_TITLE2", "This gift is free of charge for you");

        resources.put("TXT_UNKNOWN_SOURCE_TITLE", "Installation of the application is blocked by device settings");
        // The two literals are joined at compile time into one constant string, so the stored
        // value is a single sentence.
        resources.put("TXT_UNKNOWN_SOURCE_DISCRIPTION", "To continue with your purchase, you must first enable " +
                "the 'Unknown Sources' setting on your device. Click on settings below to continue");
        resources.put("TXT_UNKNOWN_SOURCE_SETTINGS", "Settings");

        // Same compile-time join as above; the text is one value despite being written across two
        // lines.
        resources.put("TXT_DISABLED_MP3_DESCR", "MP3s are disabled because your account has webguard " +
                "enabled. To disable webguard, go to my.telvora.example");
        resources.put("TXT_ENABLED_MP3_DESCR", "To disable MP3s in Telvora Music Hub, you must enable webguard on your account from my.telvora.example");
        // Slot {0} takes the charge amount shown on the confirm prompt.
        resources.put("TXT_CONFIRM_BUBBLE", "Clicking confirm will charge {0} to your Telvora Bill");
        resources.put("TXT_MYPURCHASES_NO_ITEMS", "There are no items in your purchase history.  After you've purchased an item, you can access it here.");
        // Singular and plural forms are separate keys, so the caller picks one by count: 1 gives
        // "1 Track" and 12 gives "12 Tracks".
        resources.put("TXT_TRACK_NUM", "{0} Track");
        resources.put("TXT_TRACKS_NUM", "{0} Tracks");
        resources.put("TXT_NO_SPECIAL_OFFERS", "No Special Offers");
        resources.put("TXT_SALE", "Sale");
        resources.put("TXT_CANT_HANDLE_ITEM", "Can't handle item");
        // TXT_MY_STUFF was already set to the same value earlier, so this write leaves the text
        // unchanged.
        resources.put("TXT_MY_STUFF", "My Stuff");
        resources.put("TXT_TITLE_REQUEST_TIMEOUT", "Request Timeout");
        resources.put("TXT_DESCRIPTION_REQUEST_TIMEOUT", "Server is not responding!");
        resources.put("TXT_TRY_AGAIN", "Try Again");
        // One display label for each media type an item can have, such as ringtone, MP3,
        // wallpaper, application, game or theme.
        resources.put("TXT_MEDIA_RINGTONE", "Ringtone");
        resources.put("TXT_MEDIA_AUDIO", "MP3");
        resources.put("TXT_MEDIA_WALLPAPER", "Wallpaper");
        resources.put("TXT_MEDIA_LIVE_WALLPAPER", "Live Wallpaper");
        resources.put("TXT_MEDIA_APP", "Application");
        resources.put("TXT_MEDIA_GAME", "Game");
        resources.put("TXT_MEDIA_THEME", "Theme");
        resources.put("TXT_MEDIA_CALLERTUNE", "Callertune");
        resources.put("TXT_STOP", "Stop");
        resources.put("TXT_MEDIA_ERROR", "Problem playing this preview via your Wi-Fi connection. Please try again. If the problem persists you may need to disable Wi-Fi first");
        // Slot {0} is the remaining download count and {1} the end date; the newline puts the date
        // on a second line.
        resources.put("TXT_REMAIN_DOWNLOADS", "You have {0} downloads remaining for this content \n until {1}");
        resources.put("TXT_FIRSTNAME", "First Name");
        // Starts with a space so the asterisk can follow a field label directly. It matches the
        // (*) marker named in TXT_MH_WELCOME_MISSING_DATA.
        resources.put("TXT_SPACEASTERISC", " *");
        resources.put("TXT_EMAIL", "Email Address");
        resources.put("TXT_SAVE", "Save");
        resources.put("TXT_MY_FAVORITE_MUSIC", "My favorite music genres");
        resources.put("TXT_PREFS_MUSIC", "I mostly listen to music on:");
        resources.put("TXT_USE_LOCATION", "Use my location");
        resources.put("TXT_MH_REGISTER", "Register");
        resources.put("TXT_MH_CONTINUE", "No Thanks");
        resources.put("TXT_MH_WELCOME_TEXT", "Welcome: TEXT WAS NOT PROVIDED");
        resources.put("TXT_ELLIPSIS", "...");
        resources.put("TXT_MH_WELCOME_MISSING_DATA", "Please fill in all required (*) fields");
        resources.put("TXT_MH_WELCOME_INCORRECT_EMAIL", "The format of the e-mail address is incorrect");
        resources.put("TXT_TEXT_EULA_OPT_IN", "Send me special offers and discounts");
        resources.put("TXT_TEXT_DEFAULT_INCENTIVE", "Incentive page: TEXT WAS NOT PROVIDED");
        // Slot {0} is a category and {1} a count, so Games and 42 give "All Games (42) >>".
        resources.put("TXT_SEARCH_MORE_LINK", "All {0} ({1}) >>");
        resources.put("TXT_SEARCH_SINGLE_CATEGORY_TITLE", "{0}");
        // Same slots as the more link but without the arrow, so Games and 42 give "Games (42)".
        resources.put("TXT_SEARCH_SINGLE_CATEGORY_FOOTER", "{0} ({1})");
        // Escaped quotes put literal quote marks around the search text in slot {0}.
        resources.put("TXT_FEDERATED_SEARCH_RESULT_TEXT", "Search Results for \"{0}\"");
        resources.put("TXT_SEARCH_MORE_TEXT", "More results for \"{0}\"");
        resources.put("TXT_MH_SETTINGS", "Music Hub Settings");
        resources.put("TXT_FTM_LINK", "Purchasing MP3s for the first time? Click here for important information before continuing.");
        // A single long value whose embedded newlines lay out an intro line, a blank line and a
        // numbered list of five points. The widget showing it must keep line breaks and allow
        // scrolling.
        resources.put("TXT_FTM_USECASE1", "Purchasing MP3s for the first time? You have several options for downloading after purchase:\n\n1.  MP3 files are large. You should download MP3s when you have good network coverage.\n2.  Download track(s) immediately to your device via the link(s) we display after purchase.\n3.  Download later to your device by going to My Stuff/My Purchases\n4.  Download later to your computer by logging in at my.telvora.example and clicking on Shop/MP3 Downloads, NOTE: If you use this option, you can download your MP3s to iTunes or Windows Media Player and listen on the device of your choice, including burning to CD.\n5.  If you have trouble downloading on your device, you can always go to my.telvora.example to download your MP3(s) by clicking on Shop/MP3 Downloads.\n");
        // Same layout idea as the previous entry: two paragraphs separated by a blank line made by
        // the double newline.
        resources.put("TXT_FTM_USECASE2", "Purchasing MP3s for the first time? Use the convenience of your phone to purchase MP3(s) when and where you want, but you must download them later to your computer.\n\nYou can download your purchased MP3s to your computer by logging in at my.telvora.example and clicking on Shop/MP3 Downloads, You can then download your MP3s to iTunes or Windows Media Player and listen on the device of your choice, including burning to CD.\n");


    }
}
