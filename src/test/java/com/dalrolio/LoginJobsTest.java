/*
 * Drives the login, splash, password-reset, registration and Facebook sign-in screens against the
 * backend replacement that the Backend rule starts for each test, and checks what each screen
 * opens, toasts or shows. Each test builds its screen with Robolectric, fills fields and clicks
 * buttons, then waits through Harness.await, which idles the main looper and polls up to 600
 * times, 25 ms apart, because the app's network calls run on real threads. Started activities are
 * read from the application's queue, and reading one consumes it, so the order of assertOpened
 * calls matters.
 */
package com.dalrolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dalrolio.rs.actvities.LoginActivity;
import com.dalrolio.rs.actvities.MainActivity;
import com.dalrolio.rs.actvities.RegisterActivity;
import com.dalrolio.rs.actvities.TabActivity;
import com.facebook.Session;
import com.facebook.model.GraphUser;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * Stops the server after each test and clears Facebook's active session and test profile, so
     * the profile set in the Facebook test does not reach later tests.
     */
    @Rule
    public final Harness.Backend backend = new Harness.Backend();

    @Test
    public void splashOpensLoginOrLogsSavedUserIn() throws Exception {
        // With no saved credentials the splash must open LoginActivity.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertOpened(LoginActivity.class);

        // Writes the same "SeeYou" keys that a login stores, so the second splash logs in and
        // passes the phone on as the "uName" extra.
        RuntimeEnvironment.getApplication().getSharedPreferences("SeeYou", 0).edit()
                .putString("uName", Harness.PHONE).putString("pWord", Harness.PASSWORD).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Harness.PHONE, assertOpened(TabActivity.class).getStringExtra("uName"));
    }

    @Test
    public void loginOpensTabsOrShowsError() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        text(login, R.id.et_login_mob, Harness.PHONE);
        text(login, R.id.et_login_pword, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        // A wrong password only toasts; nothing is started, so the queue is still empty for the
        // assertOpened below.
        awaitToast(R.string.msg_login_error);

        text(login, R.id.et_login_pword, Harness.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        assertOpened(TabActivity.class);
        assertEquals(Harness.PHONE, login.getSharedPreferences("SeeYou", 0).getString("uName", ""));
    }

    @Test
    public void forgotPasswordShowsWhereResetWent() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With an empty phone field the click only toasts, without asking the backend.
        login.findViewById(R.id.tv_login_forget_password).performClick();
        awaitToast(R.string.msg_enter_valid_phone);

        text(login, R.id.et_login_mob, Harness.PHONE);
        login.findViewById(R.id.tv_login_forget_password).performClick();
        AlertDialog alert = Harness.await(() -> ShadowAlertDialog.getLatestAlertDialog());
        // The reset reply appends the address the reset went to after the resource text.
        assertEquals(login.getString(R.string.msg_password_reset) + "maria@example.com",
                shadowOf(alert).getMessage().toString());
    }

    @Test
    public void registerLogsInOrShowsFieldErrors() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login_Register).performClick();
        // Kept, because the same intent is handed back at the end so the result is matched to the
        // request LoginActivity made.
        Intent toRegister = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), toRegister.getComponent().getClassName());
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();

        text(reg, R.id.et_reg_name, "Luis");
        text(reg, R.id.et_reg_last_name, "Gomez");
        text(reg, R.id.et_reg_email, "luis@");
        text(reg, R.id.et_reg_mob_no, "8095550199");
        text(reg, R.id.et_idNumber, "00199887766");
        // The password field opens a dialog instead of taking typing; both entries must match
        // before the positive button fills the field.
        reg.findViewById(R.id.et_reg_pWord).performClick();
        Dialog pword = ShadowDialog.getLatestDialog();
        text(pword.findViewById(R.id.et_chng_pword), "clave123");
        text(pword.findViewById(R.id.et_chng_confrm_pword), "clave123");
        pword.findViewById(R.id.bt_custom_dialog_positive).performClick();
        reg.findViewById(R.id.et_reg_gender).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_gender_male).performClick();
        reg.findViewById(R.id.et_reg_bday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 4 is May and the field must read 1990-05-12.
        picker.updateDate(1990, 4, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted date callback so the field holds the date before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) reg.findViewById(R.id.ch_termsConditions)).setChecked(true);
        assertEquals("clave123", field(reg, R.id.et_reg_pWord));
        assertEquals("Hombre", field(reg, R.id.et_reg_gender));
        assertEquals("1990-05-12", field(reg, R.id.et_reg_bday));

        // "luis@" fails the email check: a general toast appears and only the email field carries
        // an error, while the mobile number passes.
        submit(reg);
        awaitToast(R.string.msg_check_input_currectly);
        assertEquals(reg.getString(R.string.er_valid_email), error(reg, R.id.et_reg_email));
        assertNull(error(reg, R.id.et_reg_mob_no));

        // This address already belongs to a stored user, so the backend refuses it; the same
        // happens next with the stored phone.
        text(reg, R.id.et_reg_email, "maria@example.com");
        submit(reg);
        awaitToast(R.string.msg_email_alrdy);
        text(reg, R.id.et_reg_email, "luis@example.com");
        text(reg, R.id.et_reg_mob_no, Harness.PHONE);
        submit(reg);
        awaitToast(R.string.msg_phone_alrdy);

        text(reg, R.id.et_reg_mob_no, "8095550199");
        submit(reg);
        AlertDialog done = Harness.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Until the success dialog appears, the latest alert dialog is still the date picker,
            // so that one is skipped.
            return d != picker ? d : null;
        });
        assertEquals(reg.getString(R.string.msg_reg_success), shadowOf(done).getMessage().toString());
        // Confirming finishes registration with RESULT_OK and the new phone as "uName".
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        Intent result = shadowOf(reg).getResultIntent();
        assertEquals("8095550199", result.getStringExtra("uName"));

        // Feeding that result to LoginActivity logs the new user in and opens the tabs.
        shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, result);
        assertOpened(TabActivity.class);
    }

    @Test
    public void facebookSignInOpensFilledRegistration() throws Exception {
        // The Facebook birthday 05/12/1990 is month-first, so the form must show 1990-05-12, and
        // "female" becomes "Mujer".
        Session.setTestProfile(new GraphUser("1001", "Ana", "Perez", "05/12/1990", "ana@example.com", "female"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        Activity reg = Harness.next();
        assertTrue(reg instanceof RegisterActivity);
        assertEquals("ana@example.com", field(reg, R.id.et_reg_email));
        assertEquals("Ana", field(reg, R.id.et_reg_name));
        assertEquals("Perez", field(reg, R.id.et_reg_last_name));
        assertEquals("Mujer", field(reg, R.id.et_reg_gender));
        assertEquals("1990-05-12", field(reg, R.id.et_reg_bday));
    }

    /**
     * Waits for the next started activity, checks its class and returns its intent for extra
     * checks.
     */
    private static Intent assertOpened(Class<?> screen) throws Exception {
        Intent intent = Harness.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void awaitToast(int message) throws Exception {
        String expected = RuntimeEnvironment.getApplication().getString(message);
        // Polls until the newest toast has the resource's text, so earlier toasts in the same test
        // do not end the wait.
        Harness.await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void submit(Activity activity) {
        activity.findViewById(R.id.btn_register_submit).performClick();
    }

    private static void text(Activity activity, int id, String value) {
        text(activity.findViewById(id), value);
    }

    private static void text(android.view.View view, String value) {
        ((TextView) view).setText(value);
    }

    private static String field(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Null when the field passed validation.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
