/*
 * Robolectric tests that drive the shops tab and a shop's pages through their views against the
 * harness backend. Each test logs a user in through Harness, builds TabActivity, switches to tab 1
 * and waits until all five SHOPS names show. It then clicks, types or scrolls, and polls the view
 * tree until the expected texts or icons appear. Activities opened along the way are picked up
 * with Harness.next. Server-side results are checked by fetching the shop again through
 * ShopManager. The class config gives a very tall screen so every shop row is laid out, a
 * last-known GPS location is planted before each test, and NoGeocoder stands in for Geocoder.
 */
package com.dalrolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.dalrolio.bl.RegisterManager;
import com.dalrolio.bl.ShopManager;
import com.dalrolio.common.dtos.RegisterDto;
import com.dalrolio.common.dtos.ShopArgsDto;
import com.dalrolio.common.dtos.ShopDto;
import com.dalrolio.customviews.MyScrollView;
import com.dalrolio.rs.actvities.LocationActivity;
import com.dalrolio.rs.actvities.ShopDealsActivity;
import com.dalrolio.rs.actvities.ShopDeatailsActivity;
import com.dalrolio.rs.actvities.TabActivity;
import com.google.android.gms.maps.SupportMapFragment;

/** Jobs 9-12: the shops tab, its map, and a shop's page with favourite, notices, deals and details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp", shadows = ShopJobsTest.NoGeocoder.class)
public class ShopJobsTest {

    /**
     * The names awaitOnly checks; it never looks at a shop outside this array.
     */
    private static final String[] SHOPS = {"Café Aroma", "Cine Estrella", "Salón Bella", "Librería Letras", "Moda Viva"};
    @Rule
    public final Harness.Backend backend = new Harness.Backend();

    @Before
    public void setUp() throws Exception {
        // Planted as the GPS provider's last known location before each test; the shops tab is
        // expected to show a distance of 0.0 from this point for at least one shop.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(18.4734);
        here.setLongitude(-69.8849);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void shopListFiltersSearchAndFavourites() throws Exception {
        final TabActivity tab = shopsTab();
        assertTrue(shown(tab).contains("0.0"));
        Spinner category = (Spinner) tab.findViewById(R.id.sp_shop_by_category);
        // Category position 1 leaves only Café Aroma and position 2 only Cine Estrella; position 0
        // brings all five back.
        category.setSelection(1);
        awaitOnly(tab, "Café Aroma");
        category.setSelection(2);
        awaitOnly(tab, "Cine Estrella");
        category.setSelection(0);
        awaitShown(tab, SHOPS);
        // Salón Bella is starred and Café Aroma unstarred, so the favourites filter at the end
        // leaves Salón Bella alone.
        star(tab, "Salón Bella", R.drawable.icon_star_press);
        star(tab, "Café Aroma", R.drawable.icon_star);

        EditText search = (EditText) tab.findViewById(R.id.et_shop_search);
        search.setText("bella");
        // The search runs on the keyboard's search action, and the lower-case query still finds
        // "Salón Bella".
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitOnly(tab, "Salón Bella");

        tab.findViewById(R.id.iv_shop_fvrtes).performClick();
        awaitOnly(tab, "Salón Bella");
    }

    @Test
    public void userRegisteredWithoutZipCodeSeesShopsOnListAndMap() throws Exception {
        RegisterDto user = new RegisterDto();
        user.setFirst_name("Luis");
        user.setEmail("luis@example.com");
        user.setCellphone("8095550199");
        user.setPassword("clave123");
        // Registers through the manager with no zip code before the tab is built, then logs in as
        // that user.
        new RegisterManager(Robolectric.buildActivity(Activity.class).get()).register(user, null, null);
        TabActivity tab = shopsTab("8095550199", "clave123");
        assertTrue(shown(tab).contains("0.0"));
        TabActivity.bt_Showmap.performClick();
        View map = ((SupportMapFragment) tab.getSupportFragmentManager().findFragmentById(R.id.shop_map_fragment)).getView();
        // Marker titles are read as plain texts of the map view: the shop name, then a comma.
        assertTrue(Harness.texts(map).toString().contains("Café Aroma,"));
    }

    @Test
    public void mapShowsShopsAndInfoWindowOpensDeals() throws Exception {
        TabActivity tab = shopsTab();
        TabActivity.bt_Showmap.performClick();
        ViewGroup map = (ViewGroup) ((SupportMapFragment) tab.getSupportFragmentManager()
                .findFragmentById(R.id.shop_map_fragment)).getView();
        List<String> titles = Harness.texts(map);
        for (String shop : SHOPS)
            assertTrue(titles.toString(), titles.toString().contains(shop + ","));
        // The title text joins the shop name and its merchant id, which the deals page intent
        // later carries as "2".
        View title = find(map, "Cine Estrella,2");
        title.performClick();
        // After the click, the info window is taken as the last child of the title's parent.
        ViewGroup list = (ViewGroup) title.getParent();
        View window = list.getChildAt(list.getChildCount() - 1);
        assertTrue(Harness.texts(window).contains("Cine Estrella"));
        window.performClick();
        Activity deals = Harness.next();
        assertTrue(deals instanceof ShopDealsActivity);
        // The shop passed in the "shop_data" extra is the one whose marker was tapped.
        assertEquals("2", ((ShopDto) deals.getIntent().getSerializableExtra("shop_data")).getMerchant_id());
        awaitShown(deals, "Cine Estrella", "Movie night");
    }

    @Test
    public void favouriteAndNoticesOnAndOff() throws Exception {
        TabActivity tab = shopsTab();
        row(tab, "Cine Estrella").findViewById(R.id.bt_shop_view_deals).performClick();
        Activity deals = Harness.next();
        ImageView star = (ImageView) deals.findViewById(R.id.iv_shop_deal_fvrt);
        ImageView bell = (ImageView) deals.findViewById(R.id.iv_shop_deal_notification);

        // Each tap must reach the server: after the star turns on, a fresh fetch shows a fav_id,
        // and after it turns off the id is null.
        star.performClick();
        awaitIcon(star, R.drawable.icon_star_large_on);
        assertNotNull(serverShop("Cine").getFav_id());
        // The tab still behind the deals page updates that shop's row star too.
        awaitIcon((ImageView) row(tab, "Cine Estrella").findViewById(R.id.iv_shop_fvrt), R.drawable.icon_star_press);
        star.performClick();
        awaitIcon(star, R.drawable.icon_star_large_off);
        assertNull(serverShop("Cine").getFav_id());

        // The bell works the same way on notification_id.
        bell.performClick();
        awaitIcon(bell, R.drawable.noti_on_lrg);
        assertNotNull(serverShop("Cine").getNotification_id());
        bell.performClick();
        awaitIcon(bell, R.drawable.noti_off_lrg);
        assertNull(serverShop("Cine").getNotification_id());
    }

    @Test
    public void shopPageShowsDealsDetailsMapAndPlace() throws Exception {
        TabActivity tab = shopsTab();
        // The shop picture opens the deals page, as the view-deals button does.
        row(tab, "Café Aroma").findViewById(R.id.iv_shop_pic).performClick();
        Activity deals = Harness.next();
        awaitShown(deals, "Café Aroma", "Free coffee", "Breakfast coupon");
        List<String> loyalty = Harness.texts(deals.findViewById(R.id.tab_Loyalty));
        List<String> coupons = Harness.texts(deals.findViewById(R.id.tab_coupons));
        // Loyalty deals and coupons go to separate tabs: each deal shows in one tab only.
        assertTrue(loyalty.contains("Free coffee") && !loyalty.contains("Breakfast coupon"));
        assertTrue(coupons.contains("Breakfast coupon") && !coupons.contains("Free coffee"));

        deals.findViewById(R.id.iv_shop_deal_show_more).performClick();
        final Activity details = Harness.next();
        assertTrue(details instanceof ShopDeatailsActivity);
        // The address joins street, city, region and country code with spaces.
        awaitShown(details, "Café Aroma", "Calle El Conde 101 Santo Domingo Distrito Nacional DO", "809-555-0101", "Comida");
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll advances the main looper's clock by half a second, so delayed posts
                // get to run before the texts are read again.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return shown(details).toString().contains("Café Aroma, Food");
            }
        });

        details.findViewById(R.id.tv_shop_details_address).performClick();
        Activity place = Harness.next();
        assertTrue(place instanceof LocationActivity);
        // The place page gets the shop's latitude as the double extra "lati".
        assertEquals(18.4734, place.getIntent().getDoubleExtra("lati", 0), 1e-9);
        awaitShown(place, "Café Aroma");
    }

    @Test
    public void shopPageRefreshShowsTheCouponsPlaceholderOnceTheCouponIsGone() throws Exception {
        row(shopsTab(), "Café Aroma").findViewById(R.id.iv_shop_pic).performClick();
        Activity deals = Harness.next();
        awaitShown(deals, "Free coffee", "Breakfast coupon");
        // Deal "2" is removed on the backend only; the page keeps showing it until it is
        // refreshed.
        backend.server.removeDeal("2");
        // Pulling the scroll view down reloads the deals; after that the coupons tab shows its
        // empty-state text while the loyalty deal stays.
        Harness.pullDown(deals.findViewById(R.id.myScrollView1));
        awaitShown(deals, "Free coffee", deals.getString(R.string.lbl_no_coupons));
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void reachingTheEndOfTheDealsAsksForTheNextPage() throws Exception {
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class);
        Harness.login(controller.get());
        // The tab is set up only to have a context for the intent; the deals page is then built
        // directly with the shop fetched from the server, position 0 and user id "1".
        Intent intent = new Intent(controller.setup().get(), ShopDealsActivity.class)
                .putExtra("shop_data", serverShop("Café")).putExtra("pos", 0).putExtra("user_id", "1");
        final ShopDealsActivity deals = Robolectric.buildActivity(ShopDealsActivity.class, intent).setup().get();
        awaitShown(deals, "Free coffee");
        // isDataAvailable goes from true to false once the scroll reaches the bottom; the test
        // takes that change as the request for the next page.
        assertTrue(deals.isDataAvailable);
        ((MyScrollView) deals.findViewById(R.id.myScrollView1)).getRefreshableView().scrollTo(0, 100000);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !deals.isDataAvailable;
            }
        });
    }

    /** TabActivity of the logged-in user on the shops tab, once the list shows every seeded shop. */
    private TabActivity shopsTab() throws Exception {
        return shopsTab(Harness.PHONE, Harness.PASSWORD);
    }

    private TabActivity shopsTab(String phone, String password) throws Exception {
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class);
        Harness.login(controller.get(), phone, password);
        // Login is done on the activity before setup() runs its lifecycle.
        TabActivity tab = controller.setup().get();
        ((TabHost) tab.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        awaitShown(tab, SHOPS);
        return tab;
    }

    private static List<String> shown(Activity activity) {
        return Harness.texts(activity.getWindow().getDecorView());
    }

    private static void awaitShown(final Activity activity, final String... texts) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Texts must match whole view texts exactly, not as substrings.
                return shown(activity).containsAll(java.util.Arrays.asList(texts));
            }
        });
    }

    /** Waits until shop is the only seeded shop the list shows. */
    private static void awaitOnly(final Activity activity, final String shop) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                List<String> texts = shown(activity);
                // Fails the poll if a shop is shown when it should not be, or is missing when it
                // should be shown.
                for (String s : SHOPS)
                    if (texts.contains(s) != s.equals(shop))
                        return false;
                return true;
            }
        });
    }

    private static <T> T await(Callable<T> check) throws Exception {
        return Harness.await(check);
    }

    private static void awaitIcon(final ImageView view, final int resId) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Compares the resource id the current drawable was loaded from, as Robolectric's
                // drawable shadow records it.
                return shadowOf(view.getDrawable()).getCreatedFromResId() == resId;
            }
        });
    }

    /** Taps the star on the shop's row and waits until the row shows it as resId. */
    private static void star(final Activity tab, final String shop, final int resId) throws Exception {
        row(tab, shop).findViewById(R.id.iv_shop_fvrt).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The row is looked up again on each poll, since the list may rebuild its rows
                // after the click.
                ImageView star = (ImageView) row(tab, shop).findViewById(R.id.iv_shop_fvrt);
                return shadowOf(star.getDrawable()).getCreatedFromResId() == resId;
            }
        });
    }

    /** The shop list's row showing name. */
    private static View row(Activity tab, String name) {
        // The shop list view wraps a ListView with the platform list id. Only rows laid out as its
        // children are searched, which is why the class uses a tall screen.
        ListView list = (ListView) tab.findViewById(R.id.lv_shop_list).findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.tv_shop_name);
            if (tv != null && name.contentEquals(tv.getText()))
                return list.getChildAt(i);
        }
        // Throws instead of returning null, so a missing row fails the test at once.
        throw new AssertionError("no row " + name);
    }

    /**
     * Depth-first search for the first TextView whose whole text equals text; null when none does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * The host has no geocoding service: Robolectric's ShadowGeocoder leaves the sdk 35 path of
     * getFromLocationName(String, int) to wait for a callback that never comes (a timeout per call).
     */
    @Implements(Geocoder.class)
    public static class NoGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            if (name == null) // as the platform's ForwardGeocodeRequest does
                throw new IllegalArgumentException("locationName must not be null");
            // An empty list means no address was found, and it comes back at once instead of after
            // a wait.
            return new ArrayList<Address>();
        }
    }

    /** The seeded user's view of the shop named like name, fetched anew from the server. */
    private static ShopDto serverShop(String name) {
        ShopArgsDto args = new ShopArgsDto();
        args.setUser_id("1");
        args.setBusiness_name(name);
        // A part of the name such as "Cine" is enough here; get(0) takes the first shop returned
        // and throws when there is none.
        return new ShopManager().getShops(args).getShopDtos().get(0);
    }
}
