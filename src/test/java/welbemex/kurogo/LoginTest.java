/*
 * Follows the login flows. An in-app login page ends at a URL naming the return API, whose result
 * opens the returned page and, after the opt-out dialog, stores the login. A tab login runs in
 * TabLoginActivity and is relayed back. A kept login is confirmed with the device credential, or
 * through a dialog when there is no secure lock screen. Cancelled and failed logins fall back to
 * the referer, the failure URL or home. MemoryKeyStore, Generator and Store provide the key store
 * the kept login needs, registered before each test and removed after.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.security.keystore.KeyGenParameterSpec;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.config.AppConfig;
import app.url.AppUrl;
import app.webpage.LoginFragment;
import app.webpage.PrefKeys;
import welbemex.kurogo.activity.LoginActivity;
import welbemex.kurogo.activity.TabLoginActivity;
import welbemex.kurogo.login.EncryptService;

/** Job 7: login page, return API and its result, opt-out dialog, tab login, device-credential retry, cancel, failure. */
public class LoginTest extends SiteTest {

    @Before
    public void addKeyStore() {
        // Security providers are process-wide, so adding before each test and removing by name
        // afterwards keeps the registration to one test at a time.
        Security.addProvider(new MemoryKeyStore());
    }

    @After
    public void removeKeyStore() {
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void loginPageEndsThroughTheReturnApiOnTheReturnedPageAndKeepsTheLogin() throws Exception {
        launchHome();
        // Both keyguard and device are made secure, which this flow needs to keep the login.
        lockScreen(true);
        tap(url("news/index.html"));
        waitForPage(url("news/index.html"));
        tap(url("about/index.html?_kgologin_action=login"));
        LoginFragment login = loginPage();
        String loginUrl = shadowOf(login.webView).getLastLoadedUrl();
        // The referer is the page the login was opened from, news, not home.
        assertEquals(url("news/index.html"), AppUrl.parseOrNull(loginUrl).getParam("_kgologin_referer_url"));
        // the login page ends at a URL naming the return API
        String end = url("about/index.html?_kgologin_action=login&_kgologin_referer_url=" + enc(url("news/index.html"))
                + "&_kgologin_return_api=" + enc(url("kurogo/login_return.json?_kgologin_status=success&_kgologin_authority=x")));
        WebView view = login.webView;
        // true means the WebView does not load the end URL; the app takes over and calls the
        // return API.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, end));
        click(PrefKeys.OPT_OUT_TAG, DialogInterface.BUTTON_POSITIVE);
        waitForPage(url("news/index.html"));
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /kurogo/login_return.json")));
        // The stored key is derived from the authority named in the return API, x.
        assertTrue(AppConfig.getPreferences().contains(PrefKeys.forAuthority("x")));
    }

    @Test
    public void cancelledLoginGoesBackToTheRefererOrHome() throws Exception {
        launchHome();
        tap(url("news/index.html"));
        waitForPage(url("news/index.html"));
        tap(url("about/index.html?_kgologin_action=login"));
        loginPage();
        // Back on the login page returns to its referer, news.
        activity.onBackPressed();
        waitForPage(url("news/index.html"));
        // a login in a tab, left with back
        tap(url("about/index.html?_kgologin_action=login&_kgologin_mode=tab"));
        IntentForResult tab = tabLogin();
        TabLoginActivity tabLogin = Robolectric.buildActivity(TabLoginActivity.class, tab.intent).setup().get();
        tabLogin.onBackPressed();
        // The tab activity's own result is handed to the main activity; after back it leads home,
        // not to news.
        shadowOf(activity).receiveResult(tab.intent, shadowOf(tabLogin).getResultCode(), shadowOf(tabLogin).getResultIntent());
        waitForPage(url("home/index.html"));
        // a login that ends with the cancel action goes to its failure URL without the return API
        tap(url("about/index.html?_kgologin_action=login"));
        LoginFragment login = loginPage();
        assertTrue(shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView,
                url("about/index.html?_kgologin_action=cancel&_kgologin_failure_url=" + enc(url("news/index.html"))
                        + "&_kgologin_return_api=" + enc(url("kurogo/login_return.json")))));
        waitForPage(url("news/index.html"));
        // The cancel action skips the return API entirely: no login_return request reaches the
        // server.
        assertFalse(server.requests.stream().anyMatch(r -> r.contains("login_return")));
    }

    @Test
    public void aPageThatRedirectsToALoginShowsItAndACancelBringsThePageBack() {
        launchHome();
        tap(url("account/index.html"));
        IntentForResult tab = tabLogin();
        assertEquals("tab", AppUrl.parseOrNull(tab.intent.getStringExtra(LoginActivity.EXTRA_LOGIN_URL)).getParam("_kgologin_mode"));
        // While the tab login is open, the shown page stays home; the redirecting page is not
        // displayed.
        assertEquals(url("home/index.html"), page().getTag());
        // A cancelled result with no data brings back the page that redirected.
        shadowOf(activity).receiveResult(tab.intent, Activity.RESULT_CANCELED, null);
        waitForPage(url("account/index.html"));
    }

    @Test
    public void tabLoginEndsThroughTheReturnApiOnTheReturnedPage() throws Exception {
        launchHome();
        tap(url("about/index.html?_kgologin_action=login&_kgologin_mode=tab"));
        IntentForResult tab = tabLogin();
        TabLoginActivity tabLogin = Robolectric.buildActivity(TabLoginActivity.class, tab.intent).setup().get();
        String end = url("about/index.html?_kgologin_action=login&_kgologin_referer_url=" + enc(url("news/index.html"))
                + "&_kgologin_return_api=" + enc(url("kurogo/login_return.json?_kgologin_status=success")));
        assertTrue(shadowOf(tabLogin.webView).getWebViewClient().shouldOverrideUrlLoading(tabLogin.webView, end));
        shadowOf(activity).receiveResult(tab.intent, shadowOf(tabLogin).getResultCode(), shadowOf(tabLogin).getResultIntent());
        // After relaying the result, the activity TabLoginActivity started is delivered as a new
        // intent; that is what opens news.
        controller.pause().newIntent(shadowOf(tabLogin).getNextStartedActivity()).resume();
        waitForPage(url("news/index.html"));
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /kurogo/login_return.json")));
    }

    IntentForResult tabLogin() {
        // The tab login may be started after a delay, so the test waits for it before taking it
        // off the queue.
        waitFor("tab login", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult tab = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TabLoginActivity.REQUEST_CODE, tab.requestCode);
        return tab;
    }

    @Test
    public void keptLoginIsConfirmedThenRetriedThroughTheKeptReturnApi() throws Exception {
        launchHome();
        lockScreen(true);
        // the login token API that the login return API names
        EncryptService.keep(activity, "site", url("kurogo/login_token.json?_kgologin_authority=site"));
        String login = url("about/index.html?_kgologin_action=login&_kgologin_authority=site&_kgologin_from_url="
                + enc(url("news/index.html")));
        tap(login);
        IntentForResult confirm = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(21, confirm.requestCode);
        // A confirmed credential retries the kept token API and then opens from_url, news.
        shadowOf(activity).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        waitForPage(url("news/index.html"));
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /kurogo/login_token.json")));
        // confirmation cancelled: the site's own authority goes home
        tap(login);
        confirm = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(confirm.intent, Activity.RESULT_CANCELED, null);
        waitForPage(url("home/index.html"));
        // no secure lock screen: the login dialog asks instead
        lockScreen(false);
        tap(login);
        // Without a secure lock screen the kept login is offered through this dialog, and its
        // positive button still reaches news.
        click(LoginActivity.OPT_LATENT, DialogInterface.BUTTON_POSITIVE);
        waitForPage(url("news/index.html"));
        // a secure lock screen without a device credential to confirm: the login page
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        tap(login);
        loginPage();
    }

    @Test
    public void failedReturnApiShowsTheErrorAndGoesHome() throws Exception {
        launchHome();
        tap(url("news/index.html"));
        waitForPage(url("news/index.html"));
        // A return API at a path the server lacks makes the login fail with the generic error
        // toast and a fall back to home.
        tap(url("about/index.html?_kgologin_action=login&_kgologin_return_api=" + enc(url("kurogo/missing/login_return"))));
        waitForPage(url("home/index.html"));
        assertEquals(activity.getString(R.string.generic_error_description), ShadowToast.getTextOfLatestToast());
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    void lockScreen(boolean secure) {
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        // Both flags are always set together, so callers switch between fully secure and fully
        // insecure.
        shadowOf(keyguard).setIsKeyguardSecure(secure);
        shadowOf(keyguard).setIsDeviceSecure(secure);
    }

    LoginFragment loginPage() {
        // The fragment can become current before its WebView exists, so both conditions are
        // awaited.
        waitFor("login page", () -> activity.getCurrentFragment() instanceof LoginFragment
                && ((LoginFragment) activity.getCurrentFragment()).webView != null);
        return (LoginFragment) activity.getCurrentFragment();
    }

    void click(String dialogTag, int button) {
        // Dialog fragments are shown asynchronously, so the test waits for the tag before
        // clicking.
        waitFor("dialog " + dialogTag, () -> activity.getSupportFragmentManager().findFragmentByTag(dialogTag) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogTag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
    }

    /** The "AndroidKeyStore" that Robolectric lacks: AES keys kept in memory. */
    public static class MemoryKeyStore extends Provider {
        /**
         * Shared by Generator and Store; being static, the keys outlive one test, since only the
         * provider is removed.
         */
        static final Map<String, Key> KEYS = new HashMap<>();

        public MemoryKeyStore() {
            // The name must be "AndroidKeyStore" so that lookups of that provider find this one.
            super("AndroidKeyStore", "1", "test");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }
    }

    public static class Generator extends KeyGeneratorSpi {
        String alias;

        protected void engineInit(SecureRandom r) {}
        protected void engineInit(int size, SecureRandom r) {}
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            // Only this init records an alias; the other two leave it null, so a key made after
            // them is stored under null.
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }
        protected SecretKey engineGenerateKey() {
            // generateSeed(32) gives 32 random bytes, an AES-256 key, which is stored under the
            // alias before it is returned.
            SecretKey key = new SecretKeySpec(new SecureRandom().generateSeed(32), "AES");
            MemoryKeyStore.KEYS.put(alias, key);
            return key;
        }
    }

    public static class Store extends KeyStoreSpi {
        /**
         * Reads come only from KEYS and the set and delete methods do nothing, so keys enter the
         * store only through Generator.
         */
        public Key engineGetKey(String a, char[] p) { return MemoryKeyStore.KEYS.get(a); }
        public boolean engineContainsAlias(String a) { return MemoryKeyStore.KEYS.containsKey(a); }
        public void engineLoad(InputStream s, char[] p) {}
        public Certificate[] engineGetCertificateChain(String a) { return null; }
        public Certificate engineGetCertificate(String a) { return null; }
        public Date engineGetCreationDate(String a) { return null; }
        public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) {}
        public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) {}
        public void engineSetCertificateEntry(String a, Certificate c) {}
        public void engineDeleteEntry(String a) {}
        public Enumeration<String> engineAliases() { return null; }
        public int engineSize() { return MemoryKeyStore.KEYS.size(); }
        public boolean engineIsKeyEntry(String a) { return true; }
        public boolean engineIsCertificateEntry(String a) { return false; }
        public String engineGetCertificateAlias(Certificate c) { return null; }
        public void engineStore(OutputStream s, char[] p) {}
    }
}
