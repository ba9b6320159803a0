/*
 * Starts a new SiteConfigRequest on each call; nothing is kept between calls, so two calls send
 * two requests.
 */
package welbemex.kurogo.activity;

import app.request.SiteConfigRequest;

/**
 * Reloads the site config. The request itself runs off the main thread.
 */
public class ConfigTask {
    public void execute() {
        new SiteConfigRequest().execute();
    }
}
