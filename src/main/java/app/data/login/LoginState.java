package app.data.login;

/**
 * State of the login return API call.
 */
public class LoginState {
    // set while a login waits for its return API
    public static volatile boolean loginPending = false;
}
