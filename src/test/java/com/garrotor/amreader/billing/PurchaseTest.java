package com.garrotor.amreader.billing;

import static com.garrotor.amreader.executor.DataLayerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.database.ReaderDatabase;
import com.garrotor.amreader.download.DownloadTaskManager;
import com.garrotor.amreader.settings.AccountSettingsActivity;
import com.garrotor.amreader.settings.SettingsFragment;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.view.SlidingMenuItems;
import com.garrotor.amreader.view.issueitem.IssueItemView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stub.backend.BackendServer;
import stub.store.PlayBillingStore;

/**
 * Buying an issue from its card with each store (0 Google, 1 Samsung, 3 the app's server with a
 * card), the card form, restoring purchases from the settings screen and resuming a purchase at the
 * next start. The stores and the backend answer unpaid unless a test's own call says paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private static final String EMAIL = "reader@example.org";
    private static BackendServer server;
    private static String user;
    private final List<ActivityController<HomeActivity>> screens = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        server = BackendServer.start(new File("stubs/backend-data"));
        user = server.accounts().addAccount(EMAIL, "secret");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshStart() throws Exception {
        server.reset();
        AppConfig.setServer(server.url());
        freshApp();
        ReaderApplication app = ReaderApplication.getInstance();
        ReaderApplication.database = ReaderDatabase.getInstance(app);
        // The Google and Samsung stores are offered with a Google account on the device.
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
    }

    /**
     * Signs in on the account screen with an account the server keeps, as the user does from the
     * settings screen; gives its user id.
     */
    public static String signIn(BackendServer server, String email) {
        String id = server.accounts().addAccount(email, "secret");
        ActivityController<AccountSettingsActivity> screen = Robolectric.buildActivity(AccountSettingsActivity.class).setup();
        View account = screen.get().getWindow().getDecorView();
        ((EditText) view(account, "edit_login_email")).setText(email);
        ((EditText) view(account, "edit_login_password")).setText("secret");
        view(account, "btn_login").performClick();
        waitFor(() -> id.equals(ReaderApplication.userId));
        close(List.of(screen));
        return id;
    }

    @After
    public void closeScreens() throws Exception {
        close(screens);
        freshApp();
    }

    /** Lets the app's requests under way end while its screens are open, then closes them. */
    public static void close(List<? extends ActivityController<?>> screens) {
        ThreadPoolExecutor requests = DownloadTaskManager.getSecondaryExecutor();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return requests.getActiveCount() == 0 && requests.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
        });
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What outlives a test's application in one run: the billing manager keeps the store it was
     * first made for, the database the application it was first opened with, the stores and the
     * store type their settings. Each test starts from the defaults (store type 3).
     */
    public static void freshApp() throws Exception {
        for (Class<?> singleton : new Class<?>[] { BillingManager.class, ReaderDatabase.class }) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        com.sec.android.iap.lib.a.a.reset();
        AppConfig.storeType = 3;
        ReaderApplication.braintreeKey = "";
    }

    /** The Google store, bound where the app binds the billing service, selling issue 102. */
    private static PlayBillingStore googleStore() {
        AppConfig.storeType = 0;
        ReaderApplication app = ReaderApplication.getInstance();
        PlayBillingStore store = new PlayBillingStore(app);
        store.offerProduct("issue_102", "inapp", "$2.99", "Summer 2024", "");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /** Signs in, then starts the home screen. */
    private HomeActivity startSignedIn() {
        signIn(server, EMAIL);
        return start();
    }

    /** Starts the home screen as Android does and waits for issue 102's card. */
    private HomeActivity start() {
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class);
        screens.add(screen);
        HomeActivity activity = screen.setup().get();
        waitFor(() -> card(activity, "102") != null);
        return activity;
    }

    /** The issue's card in the list, or null while the list has none for it. */
    public static IssueItemView card(HomeActivity activity, String issueId) {
        return find(activity.getWindow().getDecorView(), IssueItemView.class,
                v -> v.getData() != null && v.getData().getId().equals(issueId));
    }

    private static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View view(View root, String id) {
        return root.findViewById(AppUtils.getResourceId(id, "id"));
    }

    /** The text of issue 102's action button: "Buy issue" while unpaid, "Download" once it is owned. */
    private static String action(HomeActivity activity) {
        return ((TextView) view(card(activity, "102"), "issuelist_action")).getText().toString();
    }

    private static void buy(HomeActivity activity) {
        view(card(activity, "102"), "issuelist_action").performClick();
    }

    /** Whether a dialog showing this message was opened. */
    private static boolean shown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog
                    && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains(message)) {
                return true;
            }
        }
        return false;
    }

    /** Accepts the dialog open: the purchase's confirmation. */
    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The purchase the server got: kind, issue, product, store type, user and its answer. */
    private static String record() {
        BackendServer.PurchaseCall call = server.purchases().get(0);
        return String.join(" ", call.kind, call.form.get("IssueID"), call.form.get("ProductID"),
                call.form.get("StoreType"), call.form.get("UserID"), call.status);
    }

    /** Opens a screen from the home screen's side menu. */
    private static void menu(HomeActivity activity, String tag) {
        activity.findViewById(AppUtils.getResourceId("sliding_menu", "id")).findViewWithTag(tag).performClick();
    }

    /** Buys issue 102 from its card with the app's server: the card form opens. */
    private static View cardForm(HomeActivity activity) {
        buy(activity);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.PAYMENT) != null);
        return activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.PAYMENT).getView();
    }

    /** Fills the card form, with an expiry date next year. */
    public static void fill(View form, String first, String last, String number, String cvv) {
        ((EditText) view(form, "edit_firstName")).setText(first);
        ((EditText) view(form, "edit_lastName")).setText(last);
        ((EditText) view(form, "edit_cardNumber")).setText(number);
        ((EditText) view(form, "edit_ccv_number")).setText(cvv);
        ((Spinner) view(form, "spin_yeard")).setSelection(1);
    }

    /** Buys issue 102 from its card in Google's store: the store's purchase screen ends and gives its result back. */
    private static void buyFromGoogle(HomeActivity activity, PlayBillingStore store) {
        Object before = shadowOf(activity).getLastIntentSenderRequest();
        buy(activity);
        waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != before);
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        PlayBillingStore.PurchaseResult screen = store.finishPurchase();
        activity.onActivityResult(1001, screen.resultCode, screen.data);
    }

    @Test
    public void issueTheAccountOwnsShowsAtAStartSignedIn() {
        server.grantEntitlement(user, "102");
        HomeActivity activity = startSignedIn();
        waitFor(() -> "Download".equals(action(activity)));
    }

    @Test
    public void issueTheAccountOwnsShowsOnceTheUserSignsIn() {
        server.grantEntitlement(user, "102");
        HomeActivity activity = start();
        assertEquals("Buy issue", action(activity));
        signIn(server, EMAIL);
        waitFor(() -> "Download".equals(action(activity)));
    }

    @Test
    public void buyFromGooglesStore() {
        PlayBillingStore store = googleStore();
        HomeActivity activity = startSignedIn();
        assertEquals("Buy issue", action(activity));

        buyFromGoogle(activity, store);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.purchases().isEmpty());
        assertEquals("Buy issue", action(activity));

        store.completePurchases(true);
        server.acceptPurchases(true);
        buyFromGoogle(activity, store);
        waitFor(() -> "Download".equals(action(activity)));
        assertEquals("record 102 issue_102 2 " + user + " success", record());
        assertTrue(ReaderApplication.getInstance().isPurchased("102"));
    }

    @Test
    public void buyFromSamsungsStore() {
        AppConfig.storeType = 1;
        com.sec.android.iap.lib.c.d item = new com.sec.android.iap.lib.c.d();
        item.a("issue_102");
        item.b("Summer 2024");
        item.c("$2.99");
        com.sec.android.iap.lib.a.a.offerItem("00", item);
        HomeActivity activity = startSignedIn();

        buy(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.purchases().isEmpty());
        assertEquals("Buy issue", action(activity));

        com.sec.android.iap.lib.a.a.completePayments(true);
        server.acceptPurchases(true);
        buy(activity);
        waitFor(() -> "Download".equals(action(activity)));
        assertEquals("record 102 issue_102 3 " + user + " success", record());
        assertTrue(ReaderApplication.getInstance().isPurchased("102"));
    }

    @Test
    public void buyWithACardOnTheAppsServer() {
        HomeActivity activity = startSignedIn();
        View form = cardForm(activity);
        fill(form, "Ada", "Reader", "4111111111111111", "123");
        view(form, "btn_purchase_payment").performClick();
        confirm();
        waitFor(() -> shown("The card was declined."));
        assertEquals("Buy issue", action(activity));
        assertFalse(ReaderApplication.getInstance().isPurchased("102"));

        server.billing().acceptTransactions(true);
        view(form, "btn_purchase_payment").performClick();
        confirm();
        waitFor(() -> "Download".equals(action(activity)));
        assertTrue(shown("Thank you: your payment went through."));
        assertTrue(ReaderApplication.getInstance().isPurchased("102"));
        assertEquals(201, server.billing().transactions().get(1).status);
    }

    @Test
    public void cardFormChecksEachFieldTheGatewayRefusesABadCardAndCancelCloses() {
        HomeActivity activity = startSignedIn();
        View form = cardForm(activity);
        fill(form, "Ada", "", "", "");
        view(form, "btn_purchase_payment").performClick();
        assertNull(((EditText) view(form, "edit_firstName")).getError());
        for (String field : new String[] { "edit_lastName", "edit_cardNumber", "edit_ccv_number" }) {
            assertEquals(field, "*All fields are required", String.valueOf(((EditText) view(form, field)).getError()));
        }
        assertFalse(shown("Buy Summer 2024"));

        // a number the gateway can't take (its check digit is wrong): no nonce, no transaction
        fill(form, "Ada", "Reader", "4111111111111112", "123");
        view(form, "btn_purchase_payment").performClick();
        confirm();
        waitFor(() -> shown("Check your card details"));
        assertTrue(server.billing().transactions().isEmpty());

        view(form, "btn_cancel_payment").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.PAYMENT));
    }

    @Test
    public void storedCardIsChargedWithoutTheGateway() throws Exception {
        server.billing().addCustomer(user, "Ada", "Reader", EMAIL, "4111111111111111", "12", "2099");
        HomeActivity activity = startSignedIn();
        View form = cardForm(activity);
        waitFor(() -> "Visa 411111******1111".equals(((TextView) view(form, "tv_info_card_restore")).getText().toString()));
        view(form, "btn_purchase_payment").performClick();
        confirm();
        waitFor(() -> shown("The card was declined."));
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("/client_api/")));
        assertEquals("", new JSONObject(server.billing().transactions().get(0).body).optString("payment_method_nonce"));
    }

    @Test
    public void restorePurchasesFromTheSettingsScreen() throws Exception {
        PlayBillingStore store = googleStore();
        HomeActivity activity = startSignedIn();
        menu(activity, SlidingMenuItems.SETTINGS);
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SlidingMenuItems.SETTINGS);
        View restore = view(settings.getView(), "restore_purchase");

        // nothing owned: nothing to send, the entitlements are read again
        int before = entitlementReads();
        restore.performClick();
        waitFor(() -> !settings.progressDialog.isShowing());
        assertTrue(server.purchases().isEmpty());
        int entitlementReads = entitlementReads();
        assertEquals(before + 1, entitlementReads);
        // the issue list the restore reloads is in again before the next restore reads it
        close(List.of());

        // issue 102 bought before (a test's own purchase in the store): it goes to the server; a
        // server that doesn't confirm it ends the restore
        store.completePurchases(true);
        store.getBuyIntent(3, activity.getPackageName(), "issue_102", "inapp", "");
        store.finishPurchase();
        restore.performClick();
        waitFor(() -> !settings.progressDialog.isShowing());
        assertEquals("unverified", server.purchases().get(0).status);
        assertEquals(entitlementReads, entitlementReads());

        server.acceptPurchases(true);
        restore.performClick();
        waitFor(() -> !settings.progressDialog.isShowing());
        BackendServer.PurchaseCall sent = server.purchases().get(1);
        assertEquals("restore success", sent.kind + " " + sent.status);
        assertEquals("issue_102", new JSONObject(sent.form.get("BillingData")).getString("productId"));
        assertEquals(entitlementReads + 1, entitlementReads());
        assertTrue(ReaderApplication.getInstance().isPurchased("102"));
    }

    private static int entitlementReads() {
        return (int) server.requests().stream().filter(r -> r.contains("/entitlements/")).count();
    }

    @Test
    public void purchaseStoredBeforeACrashIsResumedAtTheNextStart() {
        PlayBillingStore store = googleStore();
        HomeActivity activity = startSignedIn();
        // bought in the store, but the server can't confirm it yet: it stays stored on the device
        store.completePurchases(true);
        buyFromGoogle(activity, store);
        waitFor(() -> server.purchases().size() == 1);
        assertEquals("unverified", server.purchases().get(0).status);
        assertFalse(ReaderApplication.database.getPurchasedItems().isEmpty());

        // the app closes before the server confirms
        close(List.of(screens.remove(0)));
        server.acceptPurchases(true);
        start();
        waitFor(() -> ReaderApplication.getInstance().isPurchased("102"));
        assertEquals("success", server.purchases().get(1).status);
        assertTrue(ReaderApplication.database.getPurchasedItems().isEmpty());
    }
}
