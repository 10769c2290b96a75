/*
 * Exercises the tabbed home, profile, settings and push-notification flows for a logged-in user
 * against the backend replacement. openTab logs the stored user in before creating TabActivity,
 * then switches tabs through the TabHost and idles the main looper. Checks read screen texts and
 * drawable resource ids, and they read server state in two ways: through UserManager as the app
 * would, or straight from the server's records by reflection. Steps that wait on network replies
 * go through Harness.await.
 */
package com.dalrolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dalrolio.bl.UserManager;
import com.dalrolio.common.dtos.LoginDto;
import com.dalrolio.common.dtos.MyDealsDto;
import com.dalrolio.common.dtos.UserDto;
import com.dalrolio.customviews.CirclePageIndicator;
import com.dalrolio.rs.actvities.EditUserActivity;
import com.dalrolio.rs.actvities.LoginActivity;
import com.dalrolio.rs.actvities.MyDealListActivity;
import com.dalrolio.rs.actvities.TabActivity;
import com.dalrolio.rs.adapters.ViewPageAdapter;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * All four keys are set false before the settings tab opens; after the instruction button, tab
     * 2 shows a tutorial popup.
     */
    private static final String[] TUTORIALS = {"show_my_deal_list", "show_shop_list", "show_shop_deal", "show_my_deal"};
    @Rule
    public final Harness.Backend backend = new Harness.Backend();
    /**
     * Kept so the push test can hand a new intent to the running TabActivity.
     */
    private ActivityController<TabActivity> controller;
    private TabActivity tab;
    private final Application app = RuntimeEnvironment.getApplication();


    @Test
    public void homeShowsNameAndWelcomePager() throws Exception {
        openTab(0);
        assertEquals("Maria Perez", ((TextView) tab.findViewById(R.id.tv_welcome_name)).getText().toString());
        ViewPager pager = (ViewPager) tab.findViewById(R.id.myViewPager);
        assertTrue(pager.getAdapter() instanceof ViewPageAdapter);
        // The welcome pager has three pages; selecting index 2 on the indicator must move the
        // pager to the third.
        assertEquals(3, pager.getAdapter().getCount());
        CirclePageIndicator indicator = (CirclePageIndicator) tab.findViewById(R.id.circlePageIndicator1);
        assertTrue(indicator.isShown());
        indicator.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void profileShowsUserAndEditSavesAndWrongPasswordIsRefused() throws Exception {
        openTab(3);
        List<String> texts = Harness.texts(tab.getWindow().getDecorView());
        // The zip code is shown after a " : " prefix, so " : 10101" appears as a text of its own.
        for (String s : new String[] {"Maria Perez", "maria1", "maria@example.com", Harness.PHONE, " : 10101", "Mujer"})
            assertTrue(s + " in " + texts, texts.contains(s));

        tab.findViewById(R.id.bt_profile_edit).performClick();
        ShadowActivity.IntentForResult request = shadowOf(tab).getNextStartedActivityForResult();
        assertEquals(EditUserActivity.class.getName(), request.intent.getComponent().getClassName());
        final EditUserActivity edit = Robolectric.buildActivity(EditUserActivity.class, request.intent).setup().get();

        // The current password "wrong1" does not match, so the dialog only produces the
        // er_pword_changd toast and the password stays as it was.
        edit.findViewById(R.id.et_edit_prof_pWord).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_chng_crnt_pword)).setText("wrong1");
        ((TextView) dialog.findViewById(R.id.et_chng_pword)).setText("nueva1");
        ((TextView) dialog.findViewById(R.id.et_chng_confrm_pword)).setText("nueva1");
        dialog.findViewById(R.id.bt_custom_dialog_positive).performClick();
        awaitToast(edit.getString(R.string.er_pword_changd));

        ((TextView) edit.findViewById(R.id.et_edit_prof_name)).setText("Mariela");
        ((TextView) edit.findViewById(R.id.et_edit_prof_zip)).setText("20202");
        edit.findViewById(R.id.btn_edit_prof_submit).performClick();
        // Saving goes to the backend on another thread, and the screen finishes only after the
        // reply.
        Harness.await(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        shadowOf(tab).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        texts = Harness.texts(tab.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Mariela Perez") && texts.contains(" : 20202"));
        assertEquals("Mariela", serverUser().getFirst_name());
    }

    @Test
    public void pictureShowsWithoutAnAliasAndEditWaitsForAUser() throws Exception {
        ((ObjectNode) storedUsers().get(0)).remove("alias");
        openTab(3);
        final ImageView picture = (ImageView) tab.findViewById(R.id.iv_profile_image);
        Harness.await(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the picture is no longer the placeholder resource.
                return drawable(picture) != R.drawable.profile_pic;
            }
        });

        tab = Robolectric.buildActivity(TabActivity.class).setup().get();
        // Unparseable stored details leave no user to edit, so the edit button must start nothing.
        tab.getSharedPreferences("SeeYou", 0).edit().putString("userDetails", "{").commit();
        selectTab(3);
        tab.findViewById(R.id.bt_profile_edit).performClick();
        assertNull(shadowOf(tab).getNextStartedActivityForResult());
    }

    @Test
    @Config(shadows = NoMediaScanner.class)
    public void photoTakenWhileTheEditScreenWasRecreatedIsShown() throws Exception {
        openTab(3);
        tab.findViewById(R.id.bt_profile_edit).performClick();
        ActivityController<EditUserActivity> edit = Robolectric.buildActivity(EditUserActivity.class,
                shadowOf(tab).getNextStartedActivityForResult().intent).setup();
        edit.get().findViewById(R.id.btn_edit_prof_change_pic).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pic_camera).performClick();
        // The camera request names the file the photo must be written to; a 7 by 5 PNG stands in
        // for the shot.
        Uri photo = shadowOf(edit.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        FileOutputStream out = new FileOutputStream(photo.getPath());
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        edit.recreate();
        // After recreation the result arrives with no data intent, so the screen must find the
        // photo by its saved file address; the width of 7 proves the written image was loaded.
        shadowOf(edit.get()).callOnActivityResult(1888, Activity.RESULT_OK, null);
        ImageView shown = (ImageView) edit.get().findViewById(R.id.iv_edit_prof_prof_pic);
        assertEquals(7, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void facebookAndTwitterConnectAndDisconnect() throws Exception {
        Session.setTestProfile(new GraphUser("fb1", "Maria", "Perez", "05/14/1990", "maria@example.com", "female"));
        openTab(3);
        ImageView fb = (ImageView) tab.findViewById(R.id.iv_profile_fb_switch);
        ImageView tw = (ImageView) tab.findViewById(R.id.iv_profile_tw_switch);
        // Each switch starts off; every click asks the backend, and the icon changes only after
        // the reply, so each change is awaited before its token is checked.
        assertEquals(R.drawable.social_off, drawable(fb));

        fb.performClick();
        awaitSwitch(fb, R.drawable.social_on);
        assertEquals(tab.getString(R.string.msg_fb_log_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotNull(serverUser().getFb_auth_token());
        fb.performClick();
        awaitSwitch(fb, R.drawable.social_off);
        assertNull(serverUser().getFb_auth_token());

        tw.performClick();
        awaitSwitch(tw, R.drawable.social_on);
        assertNotNull(serverUser().getTwitter_auth_token());
        tw.performClick();
        awaitSwitch(tw, R.drawable.social_off);
        assertNull(serverUser().getTwitter_auth_token());
    }

    @Test
    public void instructionsBringTutorialsBackAndLogoutReturnsToLogin() throws Exception {
        SharedPreferences.Editor seen = app.getSharedPreferences("SeeYou", 0).edit();
        for (String key : TUTORIALS)
            seen.putBoolean(key, false);
        seen.commit();
        openTab(4);
        tab.findViewById(R.id.bt_setting_instruction).performClick();
        assertEquals(tab.getString(R.string.txt_instructn_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        selectTab(2);
        assertNotNull(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_up_backround));

        selectTab(4);
        tab.findViewById(R.id.bt_setting_logout).performClick();
        // Logout starts LoginActivity, finishes the tabs and removes the saved phone.
        assertTrue(Harness.next() instanceof LoginActivity);
        assertTrue(tab.isFinishing());
        assertFalse(app.getSharedPreferences("SeeYou", 0).contains("uName"));
    }

    @Test
    public void pushRegistersOnServerAndNoticeOpensMerchantDeals() throws Exception {
        openTab(0);
        // Creating the tabs starts the push registration service; handling its intent yields a
        // registration id that must reach the server as the first user's "push_token".
        Intent registration = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
        String regId = GCMRegistrar.getRegistrationId(app);
        assertFalse(regId.isEmpty());
        assertEquals(regId, storedUsers().get(0).path("push_token").getTextValue());

        // Both notices use notification id 0, so the second, for merchant 2, replaces the first.
        for (String merchant : new String[] {"1", "2"}) {
            Intent message = new Intent(GCMBaseIntentService.ACTION_MESSAGE)
                    .putExtra("message", "Nueva oferta").putExtra("merchant_id", merchant);
            Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(nm).getNotification(0);
        assertEquals("Nueva oferta", notice.tickerText.toString());

        // Delivers the notice's saved intent to the running tabs; the wait skips any other started
        // activity until MyDealListActivity appears with merchant 2's deals.
        controller.newIntent(shadowOf(notice.contentIntent).getSavedIntent());
        Intent opened = Harness.await(new Callable<Intent>() {
            public Intent call() {
                Intent i = shadowOf(app).getNextStartedActivity();
                return i != null && i.getComponent().getClassName().equals(MyDealListActivity.class.getName()) ? i : null;
            }
        });
        assertEquals("2", ((MyDealsDto) opened.getSerializableExtra("my_deals")).getMerchant_info().getMerchant_id());
    }

    /**
     * The host has no media provider, which the platform asks to scan the camera's output file
     * when it turns a file address into a content one; the file address is kept as it is.
     */
    @Implements(MediaStore.class)
    public static class NoMediaScanner {
        @Implementation
        protected static Uri scanFile(ContentResolver resolver, File file) {
            return Uri.fromFile(file);
        }
    }

    /**
     * Logs in on the not yet created activity so session and credentials exist before setup runs
     * its creation.
     */
    private void openTab(int index) throws Exception {
        controller = Robolectric.buildActivity(TabActivity.class);
        Harness.login(controller.get());
        tab = controller.setup().get();
        selectTab(index);
    }

    private void selectTab(int index) {
        ((TabHost) tab.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        // Lets the chosen tab's posted work run before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int drawable(ImageView view) {
        // The resource id the current drawable was built from, for comparing against R.drawable
        // values.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void awaitSwitch(final ImageView view, final int resId) throws Exception {
        Harness.await(new Callable<Boolean>() {
            public Boolean call() {
                return drawable(view) == resId;
            }
        });
    }

    private static void awaitToast(final String text) throws Exception {
        Harness.await(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private UserDto serverUser() throws Exception {
        LoginDto login = new LoginDto();
        login.setPhone(Harness.PHONE);
        login.setPassword(Harness.PASSWORD);
        // Fetches the user afresh from the backend on each call, so it reflects changes made
        // since.
        return new UserManager().getUser(login);
    }

    /** The server keeps push tokens only in its user records, which no action answers with. */
    private ArrayNode storedUsers() throws Exception {
        // The server's own live list, so changes to its records alter what the backend serves.
        return Harness.records(backend.server, "users");
    }
}
