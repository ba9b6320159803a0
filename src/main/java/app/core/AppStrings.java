/*
 * Republishes the string ids for site switch failures, the options title and the credential
 * confirmation message as constants.
 */
package app.core;

/**
 * String ids, taken from the generated R.
 */
public class AppStrings {
    public static final int error_site_switch_failed = R.string.error_site_switch_failed;
    public static final int error_site_switch_failed_description = R.string.error_site_switch_failed_description;
    public static final int opt_title = R.string.opt_title;
    public static final int confirm_credential_msg = R.string.confirm_credential_msg;
}
