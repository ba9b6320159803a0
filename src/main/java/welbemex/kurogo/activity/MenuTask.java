/*
 * Sends two independent MenuRequests, for the menus named "navigation" and "user"; they share no
 * state here.
 */
package welbemex.kurogo.activity;

import app.request.MenuRequest;

/**
 * Reloads the navigation and user menus. The requests themselves run off the main thread.
 */
public class MenuTask {
    public void execute() {
        new MenuRequest("navigation").execute();
        new MenuRequest("user").execute();
    }
}
