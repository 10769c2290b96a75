/*
 * Robolectric tests of the deal screens against the Harness backend replacement. They cover a
 * shop's detail and punch popups with the QR code and grabbing a deal. They also cover the
 * my-deals tab's merchant list, category filter, search and notification bell, pull-to-refresh on
 * a merchant's cards, a notice reaching the tab, and sharing on Facebook and Twitter. Most tests
 * log in and open TabActivity through openTabs, then reach a screen with real clicks and use
 * Harness.await for loads that finish off the main thread. find matches only text that is on
 * screen, so hidden tabs and views never satisfy a wait.
 */
package com.dalrolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dalrolio.bl.ShopManager;
import com.dalrolio.common.dtos.ShopArgsDto;
import com.dalrolio.common.dtos.ShopDto;
import com.dalrolio.rs.actvities.ShopDealsActivity;
import com.dalrolio.rs.actvities.TabActivity;
import com.dalrolio.twitter.PrepareRequestTokenActivity;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

@RunWith(RobolectricTestRunner.class)
public class DealJobsTest {

    /**
     * JUnit makes a new test instance, and so a new rule, for each test method;
     * dealsWithoutADealTypeShowAsPunchCards edits records through backend.server.
     */
    @Rule
    public final Harness.Backend backend = new Harness.Backend();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dealDetailsPunchQrAndGrab() throws Exception {
        Activity shop = openShop();
        shop.findViewById(R.id.bt_deal_details).performClick();
        // The details popup must list the deal's title, description, hours, expiry date and notes.
        List<String> detail = Harness.texts(popup().getContentView());
        assertTrue(detail.toString(), detail.containsAll(List.of("Sixth haircut free",
                "Get 5 haircuts and the 6th is free", "09:00 AM-06:00 PM", "30/09/2030", "Appointments recommended.")));

        shop.findViewById(R.id.bt_deal_punch).performClick();
        ImageView qr = popup().getContentView().findViewById(R.id.iv_puch_redeem_qrCode);
        // The QR code is read back from the bitmap in the punch popup and compared with the
        // expected text.
        assertEquals("maria1-4-3-0-3", decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));

        // The first grab of the deal gets the success title, and the second grab of the same deal
        // gets the oops title.
        assertEquals(shop.getString(R.string.txt_success), grab(shop));
        assertEquals(shop.getString(R.string.txt_oops), grab(shop));
    }

    @Test
    public void myDealsListMerchantsAndOpenTheirCards() throws Exception {
        Activity tabs = openTabs();
        Activity list = openMyDeals(tabs, "Cine Estrella");
        // The merchant list stays in the tab activity's window after the card screen opens over
        // it.
        assertNotNull(find(tabs.getWindow().getDecorView(), "Café Aroma"));
        View root = list.getWindow().getDecorView();
        Harness.await(() -> find(root, "Movie night"));
        assertNotNull(find(root, "Cine Estrella"));
        assertEquals(30, ((ProgressBar) list.findViewById(R.id.pb_deal_progress)).getProgress());
    }

    @Test
    public void myDealsRefreshBuildsEachCardOnceAndKeepsTheChosenEntry() throws Exception {
        Activity list = openMyDeals(openTabs(), "Cine Estrella");
        View root = list.getWindow().getDecorView();
        Harness.await(() -> find(root, "Movie night"));
        PullToRefreshScrollView pull = list.findViewById(R.id.plrsv_mydeal_deal_scrollView);
        Spinner entry = list.findViewById(R.id.sp_mydeal_deal_spinner);
        // For each spinner entry, the first showing a card and the second the empty-entry text,
        // ten pulls must each refresh and finish. Each pull must keep the chosen entry and leave
        // exactly one copy of the shown text, so cards built again on every refresh would fail.
        for (int chosen = 0; chosen < 2; chosen++) {
            entry.setSelection(chosen);
            String shown = chosen == 0 ? "Movie night" : list.getString(R.string.txt_oopsLeftMydeals);
            Harness.await(() -> find(root, shown));
            for (int i = 0; i < 10; i++) {
                Harness.pullDown(pull);
                assertTrue(pull.isRefreshing());
                Harness.await(() -> !pull.isRefreshing());
                // Idling the main looper runs the posts queued as the refresh ends before the
                // texts are counted.
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(chosen, entry.getSelectedItemPosition());
                // The second entry has no cards, so "Movie night" must be gone there.
                assertEquals(chosen == 0 ? 1 : 0, Collections.frequency(Harness.texts(root), "Movie night"));
                assertEquals(1, Collections.frequency(Harness.texts(root), shown));
            }
        }
    }

    @Test
    public void dealsWithoutADealTypeShowAsPunchCards() throws Exception {
        // Records "4" and "1" lose their deal_type, yet the shop must still show 5 cards and Café
        // Aroma 8.
        Harness.record(backend.server, "deals", "4").remove("deal_type");
        Harness.record(backend.server, "deals", "1").remove("deal_type");
        assertEquals(5, ((GridView) openShop().findViewById(R.id.gv_deal_gridView)).getAdapter().getCount());
        Activity list = openMyDeals(openTabs(), "Café Aroma");
        Harness.await(() -> find(list.getWindow().getDecorView(), "Free coffee"));
        assertEquals(8, ((GridView) list.findViewById(R.id.gv_deal_gridView)).getAdapter().getCount());
    }

    @Test
    public void myDealsCategoryShowsOnlyTheChosenOne() throws Exception {
        Activity tabs = myDealsTab();
        Spinner category = tabs.findViewById(R.id.sp_mydeal_by_category);
        // The category filter reloads the list: entry 1 must drop Cine Estrella, and entry 2 must
        // show it without Café Aroma.
        category.setSelection(1);
        Harness.await(() -> find(tabs.getWindow().getDecorView(), "Cine Estrella") == null);
        category.setSelection(2);
        Harness.await(() -> find(tabs.getWindow().getDecorView(), "Cine Estrella"));
        assertNull(find(tabs.getWindow().getDecorView(), "Café Aroma"));
    }

    @Test
    public void noticeTurnedOnWhileASearchRunsGoesToItsOwnMerchant() throws Exception {
        Activity tabs = myDealsTab();
        EditText search = tabs.findViewById(R.id.et_shop_search);
        search.setText("Cine");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The bell is tapped on Café Aroma's row while the "Cine" search is still loading, so the
        // row is replaced after the tap.
        myDealsRow(tabs, "Café Aroma").findViewById(R.id.iv_my_deal_notification).performClick();
        Harness.await(() -> find(tabs.getWindow().getDecorView(), "Café Aroma") == null);
        Intent sent = Harness.await(() -> shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.dalrolio.shoplist.ACTION_REFRESH".equals(i.getAction())).findFirst().orElse(null));
        // The refresh broadcast must carry the tapped row's merchant, not the one that takes its
        // place.
        assertEquals("1", ((ShopDto) sent.getSerializableExtra("shop_data")).getMerchant_id());
        shadowOf(Looper.getMainLooper()).idle();
        ImageView bell = myDealsRow(tabs, "Cine Estrella").findViewById(R.id.iv_my_deal_notification);
        // After the search, Cine Estrella's bell must still be off, so the toggle did not move to
        // the new row.
        assertEquals(R.drawable.notiffy_off, shadowOf(bell.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void myDealsTabTakesANoticeBeforeItsFirstLoadAndCanBeLeftWhileLoading() throws Exception {
        ActivityController<TabActivity> first = Robolectric.buildActivity(TabActivity.class);
        // The login is stored before setup, because TabActivity.onCreate reads the saved user.
        Harness.login(first.get());
        ((TabHost) first.setup().get().findViewById(android.R.id.tabhost)).setCurrentTab(2);
        Harness.await(() -> find(first.get().getWindow().getDecorView(), "Cine Estrella"));
        first.pause().stop().destroy();

        ActivityController<TabActivity> second = Robolectric.buildActivity(TabActivity.class).setup();
        // Kept so the loading dialog can be told apart from any dialog shown earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        ((TabHost) second.get().findViewById(android.R.id.tabhost)).setCurrentTab(2);
        Intent notice = new Intent("com.dalrolio.shoplist.ACTION_REFRESH").putExtra("shop_data", new ShopDto());
        List<BroadcastReceiver> receivers;
        // The looper is stepped one task at a time, so the notice arrives as soon as the tab's
        // receiver registers, before its first load ends.
        while ((receivers = shadowOf(app).getReceiversForIntent(notice)).isEmpty())
            shadowOf(Looper.getMainLooper()).runOneTask();
        // Calling onReceive directly delivers the notice at once instead of through the broadcast
        // queue.
        receivers.get(0).onReceive(app, notice);
        // Steps the looper until a new dialog appears, then destroys the activity while it loads;
        // the loading dialog must still close.
        while (ShadowDialog.getLatestDialog() == before)
            shadowOf(Looper.getMainLooper()).runOneTask();
        Dialog loading = ShadowDialog.getLatestDialog();
        second.pause().stop().destroy();
        Harness.await(() -> !loading.isShowing());
    }

    @Test
    public void shareOnFacebookAndTwitter() throws Exception {
        // A Facebook session is opened with a test profile before sharing.
        Session.setTestProfile(new GraphUser("77", "Maria", "Perez", "05/14/1990", "maria@example.com", "female"));
        Session.openActiveSession(app, null, true, null);
        Activity shop = openShop();
        shop.findViewById(R.id.bt_deal_details).performClick();
        popup().getContentView().findViewById(R.id.bt_deal_detail_share).performClick();
        popup().getContentView().findViewById(R.id.btn_share_fb).performClick();
        AlertDialog feed = ShadowAlertDialog.getLatestAlertDialog();
        // The feed dialog's message must name the shop being shared.
        assertTrue(shadowOf(feed).getMessage().toString().contains("Salón Bella"));
        // awaitToast waits for a toast beyond this count, and toasts++ moves the count on past the
        // Facebook toast: from 3, the waits need more than 3, then more than 4, 5 and 6.
        int toasts = ShadowToast.shownToastCount();
        feed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Published successfully\t", awaitToast(toasts++));

        tweet(shop, null);
        // With no stored token, tweeting starts PrepareRequestTokenActivity, which is built here
        // from that intent.
        ActivityController<PrepareRequestTokenActivity> signIn = Robolectric.buildActivity(
                PrepareRequestTokenActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent page = Harness.await(() -> shadowOf(app).getNextStartedActivity());
        // The authorization page is fetched without following redirects; its Location header is
        // the callback URL, delivered with newIntent as a browser would.
        HttpURLConnection conn = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        conn.setInstanceFollowRedirects(false);
        signIn.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(conn.getHeaderField("Location"))));
        assertEquals("Tweet updated...", awaitToast(toasts));

        tweet(shop, "Nueva oferta en Salón Bella");
        assertEquals("Tweet updated...", awaitToast(toasts + 1));
        // The same text tweeted a second time must be rejected as a duplicate.
        tweet(shop, "Nueva oferta en Salón Bella");
        assertEquals("Whoops! You already tweeted that.", awaitToast(toasts + 2));
    }

    /** Logs the seeded user in and opens the tabs, as after LoginActivity. */
    private Activity openTabs() throws Exception {
        // The login only needs a context for preferences, so a plain Activity serves.
        Harness.login(Robolectric.buildActivity(Activity.class).setup().get());
        return Robolectric.buildActivity(TabActivity.class).setup().get();
    }

    /** Logs in and opens the my-deals tab once its list shows the seeded user's merchants. */
    private Activity myDealsTab() throws Exception {
        Activity tabs = openTabs();
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        Harness.await(() -> find(tabs.getWindow().getDecorView(), "Cine Estrella"));
        return tabs;
    }

    /** The my-deals list's row showing merchant. */
    private static View myDealsRow(Activity tabs, String merchant) {
        ListView list = tabs.findViewById(R.id.lv_my_deals_list).findViewById(android.R.id.list);
        // Only the list's child views are searched, so the merchant's row must be on screen.
        for (int i = 0; i < list.getChildCount(); i++)
            if (find(list.getChildAt(i), merchant) != null)
                return list.getChildAt(i);
        throw new AssertionError("no row " + merchant);
    }

    /** Opens the merchant's cards from the my-deals tab of tabs. */
    private static Activity openMyDeals(Activity tabs, String merchant) throws Exception {
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        View name = Harness.await(() -> find(tabs.getWindow().getDecorView(), merchant));
        ((View) name.getParent()).performClick();
        return Harness.next();
    }

    /** Opens Salón Bella's deals (one loyalty deal) with the extras ShopListAdapter gives, found by the shops search. */
    private Activity openShop() throws Exception {
        Activity tabs = openTabs();
        // The user id saved by the login is sent with the search, as the app would send it.
        String userId = tabs.getSharedPreferences("SeeYou", 0).getString("uId", null);
        ShopArgsDto args = new ShopArgsDto();
        args.setBusiness_name("Bella");
        args.setUser_id(userId);
        args.setStart("0");
        args.setCount("10");
        // Takes the first of up to ten shops whose business name matches "Bella", fetched on the
        // test thread.
        ShopDto shop = new ShopManager().getShops(args).getShopDtos().get(0);
        Intent intent = new Intent(tabs, ShopDealsActivity.class).putExtra("shop_data", shop)
                .putExtra("pos", 0).putExtra("user_id", userId);
        Activity activity = Robolectric.buildActivity(ShopDealsActivity.class, intent).setup().get();
        // Returns only once the deal's title shows, so callers can click the deal buttons at once.
        Harness.await(() -> find(activity.getWindow().getDecorView(), "Sixth haircut free"));
        return activity;
    }

    private PopupWindow popup() {
        // The latest popup, so callers must first click the button that opens it.
        return shadowOf(app).getLatestPopupWindow();
    }

    /** Adds the shop's deal through its add button and answers Yes; the title of the answer shown. */
    private String grab(Activity shop) throws Exception {
        shop.findViewById(R.id.bt_deal_add).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for a dialog other than the question, which is the answer to it.
        AlertDialog answer = Harness.await(() -> ShadowAlertDialog.getLatestAlertDialog() != ask
                ? ShadowAlertDialog.getLatestAlertDialog() : null);
        return shadowOf(answer).getTitle().toString();
    }

    /** Tweets from the deal's share popup, with the text changed to text unless it is null. */
    private void tweet(Activity shop, String text) {
        shop.findViewById(R.id.bt_deal_share).performClick();
        popup().getContentView().findViewById(R.id.btn_share_tweet).performClick();
        // The latest dialog is the tweet composer opened by the share button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text != null)
            ((EditText) dialog.findViewById(R.id.et_tweetMessage)).setText(text);
        dialog.findViewById(R.id.bt_custom_dialog_positive).performClick();
    }

    private String awaitToast(int before) throws Exception {
        // Gives the latest toast's text once the count passes before, and null until then so the
        // wait goes on.
        return Harness.await(() -> ShadowToast.shownToastCount() > before ? ShadowToast.getTextOfLatestToast() : null);
    }

    private static View find(View view, String text) {
        // isShown needs the view and all its ancestors visible and attached; the search is
        // depth-first and returns the first match.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // QRCodeReader throws when no code is found, which fails the calling test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))))
                .getText();
    }
}
