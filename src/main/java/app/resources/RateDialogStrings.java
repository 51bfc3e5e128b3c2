/*
 * Five consecutive int constants serve as identifiers for the rate dialog texts; the class holds
 * no methods or state.
 */
package app.resources;

public final class RateDialogStrings {
    public static final int rate_dialog_cancel = 2131886198;
    public static final int rate_dialog_message = 2131886199;
    public static final int rate_dialog_no = 2131886200;
    public static final int rate_dialog_ok = 2131886201;
    public static final int rate_dialog_title = 2131886202;
}
