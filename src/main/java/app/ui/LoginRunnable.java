package app.ui;

import android.os.Bundle;

import app.AppIds;
import app.url.AppUrl;
import app.core.util.LoginBundles;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;

public class LoginRunnable implements Runnable {
  public final ModuleActivity.LoadPageTask loginRequest;
  public final ModuleActivity activity;
  
  public LoginRunnable(ModuleActivity.LoadPageTask loginRequest, ModuleActivity activity) {
    this.loginRequest = loginRequest;
    this.activity = activity;
  }
  
  @Override public void run() {
    // A request without its own url falls back to the page url stored as the toolbar tag.
    if (loginRequest.pageUrl == null) loginRequest.pageUrl = (String)activity.getToolbar().getTag(AppIds.content_frame);
    AppUrl fromUrl = AppUrl.parseOrNull(loginRequest.pageUrl);
    if (fromUrl != null) {
      activity.loginBundle = LoginBundles.fromUrl(fromUrl.getAbsoluteUrl());
    } else {
      // no page url: a login with no parameters, which ends without a return API
      activity.loginBundle = new Bundle();
    }
    if (loginRequest.reload) {
      // From API 23 EncryptServiceV23 is used. Older versions use EncryptService, which also needs
      // the activity.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        activity.loginBundle.putString("_kgologin_return_api",
            EncryptServiceV23.decrypt(activity.loginBundle.getString("_kgologin_authority")));
      } else {
        activity.loginBundle.putString("_kgologin_return_api",
            EncryptService.decrypt(activity, activity.loginBundle.getString("_kgologin_authority")));
      }
    }
    // The extras must be in place before startLoginRequest. They are cleared afterwards, together
    // with the content-frame tag, so the next login starts with no leftover state.
    activity.startLoginRequest();
    activity.getToolbar().setTag(AppIds.content_frame, null);
    activity.loginBundle = null;
  }
}
