package app.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.lang.ref.WeakReference;

import app.data.login.LoginState;
import app.error.AppError;
import app.model.LoginResult;
import app.config.AppConfig;
import app.url.AppUrl;
import app.core.util.LoginBundles;
import app.navigation.NavigationHandler;
import app.webpage.PrefKeys;
import welbemex.kurogo.application.KurogoApplication;

/**
 * Sends the login return API and routes the outcome to a LoginCallback. The callback is also cast
 * to Context, so it must be an Activity.
 */
public class LoginRequest implements Callback
{
	public final Bundle arguments;
	public final WeakReference<LoginCallback> activityRef;
	public final SharedPreferences preferences;

	// The application provides an interface for objects deriving from Activity
	// so that we know when a login result is available
	public interface LoginCallback {
		void onLoginResult(String returnUrl, boolean success);
	}

	public LoginRequest(LoginCallback callback, Bundle args, SharedPreferences prefs) {
		arguments = args;
		// to protect against memory leaks
		activityRef = new WeakReference<>(callback);
		preferences = prefs;
	}

	/**
	 * Clears loginPending before anything else, so it ends false even if building the URL throws.
	 */
	public void returnFromLogin() {
		try {
			LoginState.loginPending = false;
			AppUrl returnUrl = AppUrl.parseOrNull(arguments.getString("_kgologin_return_api"));

			if (returnUrl == null) {
				Log.e("LoginRequest", "Login return API not specified");

			} else {
				// Values from the arguments win over saved preferences. A saved value is removed
				// once used so a later login does not reuse it.
				String fromUrlValue = LoginBundles.getString(arguments, "_kgologin_from_url");

				if (TextUtils.isEmpty(fromUrlValue)) {
					// fall back to the saved value
					fromUrlValue = preferences.getString("_kgologin_from_url", "");
				}

				if (!TextUtils.isEmpty(fromUrlValue)) {
					returnUrl.addParam("_kgologin_from_url", fromUrlValue);
					preferences.edit().remove("_kgologin_from_url").apply();
				}

				String refererUrlValue = LoginBundles.getString(arguments, "_kgologin_referer_url");

				if (TextUtils.isEmpty(refererUrlValue)) {
					refererUrlValue = preferences.getString("_kgologin_referer_url", null);
				}

				if (!TextUtils.isEmpty(refererUrlValue)) {
					returnUrl.addParam("_kgologin_referer_url",	refererUrlValue);
					preferences.edit().remove("_kgologin_referer_url").apply();
				}

				// if there isn't really an activity to return to, we end here
				Context context = (Context) activityRef.get();

				if (context == null) {
					return;
				}

				// Only sent when the callback is still alive to receive the result.
				Network.enqueue(returnUrl.getAbsoluteUrl(), this);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("LoginRequest", e.getMessage());
		}
	}

	/**
	 * Returns false only for "cancel", which reports the result at once. "logout" saves the
	 * authority only when saveLogoutAuthority is set and the bundle reports success.
	 */
	public static boolean handleLoginAction(boolean saveLogoutAuthority, LoginCallback callback,
											Bundle arguments, SharedPreferences prefs) {
		String action = arguments.getString("_kgologin_action");
		if (action != null) {
			switch (action) {
				case "logout":
					LoginState.loginPending = false;
					if (saveLogoutAuthority && LoginBundles.isSuccess(arguments)) {
						LoginBundles.saveAuthority(
								prefs, arguments.getString("_kgologin_authority"));
					}
					break;

				case "cancel":
					LoginState.loginPending = false;
					finishLogin(callback, arguments);
					return false; // Do not allow it to continue further processing the intent
			}
		}

		return true;
	}

	/**
	 * A success without a success URL is reported as a failure with a null URL.
	 */
	public static void finishLogin(LoginCallback context, Bundle arguments) {
		if (LoginBundles.isSuccess(arguments)) {
			String okValue = LoginBundles.getString(arguments, "_kgologin_success_url");
			if (TextUtils.isEmpty(okValue)) {
				context.onLoginResult(null, false);

			} else {
				context.onLoginResult(okValue, true);
			}

		} else {
			String failedUrl = LoginBundles.getString(arguments, "_kgologin_failure_url");
			context.onLoginResult(failedUrl, false);
		}
	}

	@Override
	public void onFailure(Call call, IOException e) {
		Log.w("LoginRequest", "onFailure");
        // check if we're still in the foreground
		if (! KurogoApplication.isInForeground()) {
			// nothing to do unless we restore the previous activity
			Log.w("LoginRequest", "user left app, no way to return");
		} else {
            // show an error about network connections
            AppError.show((Context) activityRef.get());
        }
	}

	/**
	 * Hands the login result back to the callback, or drops it if the callback is gone.
	 */
	@Override
	public void onResponse(Call call, Response response) throws IOException {
		if (ApiException.handleError(response)) return;

		// get the result and return the data to the original calling activity
		LoginCallback context = activityRef.get();

		// if there is nobody to return to, nothing to do
		if (context == null) {
			Log.w("LoginRequest", "user left activity, no way to return");
			response.close();
			return;
		}

		// Marked before any outcome is reported, including failures.
		NavigationHandler.setReturningFromLogin(true);

		if (!response.isSuccessful()) {
			Log.w("LoginRequest", "login connection error: " + response.code()
					+ ": " + response.message());

			if (arguments.containsKey("_kgologin_status")) {
				String failurePath = LoginBundles.getString(arguments, "_kgologin_failure_url");
				context.onLoginResult(failurePath, false);
			} else {
				context.onLoginResult(null, false);
			}

			response.close();

		} else {
			ResponseBody body = response.body();
			if (body != null) {
				String json = body.string();
				// The body is read before the response is closed.
				response.close();
				LoginResult result = new LoginResult(json);

				Bundle args = arguments;
				// Checked up front; a saved key for this authority suppresses the opt-out dialog
				// below.
				boolean savedDetails = preferences.contains(PrefKeys.forAuthority(result.authority));

				LoginState.loginPending = false;
				Context ctx = (Context) context;

				// A failed "login" on a secure keyguard records the authority, falling back to the
				// bundle's value. It then jumps straight to returnUrl when one is given.
				if (NavigationHandler.isKeyguardSecure(ctx)) {
					Boolean success = result.success;
					if (success != null && !success && "login".equals(result.action)) {

						// set the authority of the previous authentication attempt
						SharedPreferences prefs = AppConfig.getPreferences();
						String authority = result.authority;
						LoginBundles.saveAuthority(prefs, authority == null
								? args.getString("_kgologin_authority") : authority);

						// if there is a returnUrl, then abort everything and jump right there
						if (!TextUtils.isEmpty(result.returnUrl)) {
							context.onLoginResult(result.returnUrl, false);
							return;
						}
						Log.e("LoginRequest", "login api return url empty");
					}
				}

				// offer the opt-out dialog after a successful login with a login token
				if (!TextUtils.isEmpty(result.loginTokenApi) && result.action.equals("login")
						&& NavigationHandler.isKeyguardSecure(ctx) && result.success) {

					// Gives the dialog a destination when the API returned none.
					if (TextUtils.isEmpty(result.returnUrl)) {
						result.returnUrl = LoginBundles.getString(args, "_kgologin_success_url");
					}

					// The dialog is offered only when no details are saved for this authority.
					if (!savedDetails ) {

						try {

							String aKey = result.authority;
							String loginTokenApi = result.loginTokenApi;
							String returnUrl = result.returnUrl;

							PrefKeys dialog = new PrefKeys();
							Bundle bundle = new Bundle();
							bundle.putString(PrefKeys.OPT_OUT_TAG, aKey);
							bundle.putString("loginTokenAPI", loginTokenApi);
							bundle.putString("returnURL", returnUrl);
							dialog.setArguments(bundle);
							// The dialog reports through this static reference instead of
							// onLoginResult.
							PrefKeys.dialogActivity = new WeakReference<>(context);
							dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), PrefKeys.OPT_OUT_TAG);

						} catch (Exception e) {
							String errorMessage = "Exception creating OptOutDialog: " + e.getMessage();
							Log.e("LoginRequest", errorMessage);
							// without the dialog, the login result goes to the callback
							context.onLoginResult(result.returnUrl, result.success);
						}

						return;
					}
				}

				// normal return url
				if (!TextUtils.isEmpty(result.returnUrl)) {
					// Priority: the API's returnUrl, then the arguments bundle, else a failure
					// with a null URL.
					context.onLoginResult(result.returnUrl, result.success);

				} else if (args.containsKey("_kgologin_status")) {
					// accept the arguments bundle
					finishLogin(context, args);

				} else {
					Log.e("LoginRequest", "error with API call, no URL provided");
					context.onLoginResult(null, false);
				}
			}
		}
	}
}
