/*
 * Holds Android string resource ids as int constants for contact actions, their descriptions,
 * sharing and the floating toolbar overflow buttons.
 */
package app.purchase;

/**
 * Helper class to access Android string ids
 */
public final class StringIds {

    public static final int dial;

    public static final int dial_desc;

    public static final int email;

    public static final int email_desc;

    public static final int add_contact;

    public static final int add_contact_desc;

    public static final int browse;

    public static final int browse_desc;

    public static final int sms;

    public static final int sms_desc;

    /**
     * This field is set in its declaration, so it is a compile-time constant that javac copies
     * into each class that reads it.
     */
    public static final int abc_share = 2131820576;

    public static final int floating_toolbar_close_overflow_description = 2131820826;

    public static final int floating_toolbar_open_overflow_description = 2131820827;

    static {
        // The ten fields assigned in this block are not compile-time constants, so code that reads
        // them loads them from this class at run time.
        add_contact = 2131820602;
        add_contact_desc = 2131820603;
        browse = 2131820676;
        browse_desc = 2131820677;
        dial = 2131820748;
        dial_desc = 2131820749;
        email = 2131820803;
        email_desc = 2131820804;
        sms = 2131821151;
        sms_desc = 2131821152;
    }
}
