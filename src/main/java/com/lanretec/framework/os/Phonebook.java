/*
 * Base for the platform contact store: lookup, picking and change observation are abstract or
 * empty hooks for subclasses. The class itself holds the shared phone and email checks. Phone
 * numbers are compared by stripping them to digits without leading zeros, then matching on a
 * common suffix of a minimum length.
 */
package com.lanretec.framework.os;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;

import java.util.Vector;

public abstract class Phonebook {

    public static final int CONTACT_SUPPORT_NONE = 0;
    public static final int CONTACT_SUPPORT_ADD = 1;
    public static final int CONTACT_SUPPORT_EDIT = 2;
    public static final String CONTACT_PICTURE_PREFIX = "contact://";
    protected static final String LOG_TAG = "FW_PB";
    protected static final int MIN_PHONE_LENGTH = 6;

    public static class Field {

        /**
         * TYPE_PHONE and TYPE_EMAIL name the kind of field; the smaller values name its label.
         */
        public static final int TYPE_PHONE = 4096;
        public static final int TYPE_EMAIL = 8192;
        public static final int TYPE_DEFAULT = 0;
        public static final int TYPE_HOME = 1;
        public static final int TYPE_WORK = 2;
        public static final int TYPE_OTHER = 4;
        public static final int TYPE_MOBILE = 8;
        public static final int TYPE_ID = 16;
        public int type;
        public String value;

        public Field(int type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    public void onDestroy() {
    }

    public abstract String getDisplayName(String contactId);

    public abstract Vector getPhones(String contactId);

    public abstract Vector getEmails(String sContactId);

    public abstract String getStatus(String sContactId);

    public String getPicture(String sContactId, String sPhone) {
        return sContactId != null ? (CONTACT_PICTURE_PREFIX + sContactId) : null;
    }

    public abstract void chooseContact(int fields, ContactListener listener);

    public abstract boolean openContact(String sContactId, ContactListener listener);

    public abstract void cleanPictureCache();

    public abstract int getAbilities();

    public abstract void addContactDialog(Field field, ContactListener listener);

    public void startLookingForChanges(ContactsChangeObserver observer) {
    }
    
    public void stopLookingForChanges(ContactsChangeObserver observer) {
    }
    
    public abstract String findByNumber(String sNumber);

    public abstract String findByEmail(String sEmail);

    public void chooseContactReturnField(int fields, ContactListener listener) {
        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG,
                "method chooseContactReturnField not implemented");
        // Throws Error unless a subclass overrides it.
        throw new Error("not implemented on this platform");
    }

    public boolean isEmail(String sEmail) {
        // Needs an '@' after at least one character: "a@b" passes, "@b" does not.
        return sEmail != null &&
               sEmail.length() != 0 &&
               sEmail.indexOf('@') > 0;
    }

    /**
     * Accepts only digits and the characters + * # - and space, and needs at least one digit: "+1
     * 555-0100" passes, while "--" and "12a" fail.
     */
    public boolean isPhoneNumber(String sPhone) {
        boolean bRes = false;
        if (sPhone == null || sPhone.length() == 0)
            return false;
        for (int i = 0; i < sPhone.length(); i++) {
            char c = sPhone.charAt(i);
            boolean bNumber = Character.isDigit(c);
            if (bNumber || c == '+' || c == '*' || c == '#' || c == '-'|| c == ' ') {
                if (bNumber)
                    bRes = true;
            } else
                return false;
        }
        return bRes;
    }

    /**
     * Both numbers must be non-null, because stripPhone calls length() on them. Example:
     * "555-1234567" strips to "5551234567" and "1234567" stays "1234567"; the shorter has 7 digits
     * (at least 6), and one ends with the other, so the result is true.
     */
    public boolean comparePhones(String sPhone1, String sPhone2) {
        String s1 = stripPhone(sPhone1);
        String s2 = stripPhone(sPhone2);
        int nLen1 = s1.length();
        int nLen2 = s2.length();
        int nMin = nLen1 > nLen2 ? nLen2 : nLen1;
        int minLength = MIN_PHONE_LENGTH;
        String mpnl = UtilsOS.getConfigParameter("MIN_PHONE_NUMBER_LENGTH");
        if (mpnl != null && mpnl.length() > 0) {
            // A non-numeric config value makes Integer.valueOf throw NumberFormatException.
            minLength = Integer.valueOf(mpnl);
        }
        return nMin >= minLength &&
               (s1.endsWith(s2) || s2.endsWith(s1));
    }

    protected String stripPhone(String sPhone) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < sPhone.length(); i++) {
            char c = sPhone.charAt(i);
            if (Character.isDigit(c)) {
                // Drops zeros only while nothing has been kept yet: "+0044 20" becomes "4420".
                if (c != '0' || sb.length() > 0)
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    public interface ContactListener {

        public void onContactResult(String sContactId, int nOperationCode, Object data);
    }

    public interface ContactsChangeObserver {
        public void onContactAdded(String sContactId);
        public void onContactDeleted(String sContactId);
        public void onContactUpdated(String sContactId);
    }
}
