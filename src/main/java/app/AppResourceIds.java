/*
 * Republishes R ids for error texts, the share dialog title and the refresh key as public
 * constants, so callers reach them through one class.
 */
package app;

/**
 * String ids and the refresh tag key, taken from the generated R.
 */
public class AppResourceIds {
    /**
     * refresh is an R.id value, not R.string; every other constant here is a string id.
     */
    public static final int refresh = R.id.refresh;
    public static final int generic_error_description = R.string.generic_error_description;
    public static final int error_connection_not_established_detail = R.string.error_connection_not_established_detail;
    public static final int error_unsupported_bridge = R.string.error_unsupported_bridge;
    public static final int error_unsupported_bridge_detail = R.string.error_unsupported_bridge_detail;
    public static final int error_webbridge = R.string.error_webbridge;
    public static final int share_dialog_title = R.string.share_dialog_title;
}
