/*
 * Drives the account screens end to end under Robolectric. Each test launches real activities,
 * types into their fields by resource id and clicks their buttons. It then checks what the app
 * showed, such as the next started intent, dialog or toast text, or finishing state, and what the
 * shared ApiServer recorded: issued tokens, stored users and received requests. The logIn and fill
 * helpers only enter data and click. Waiting is left to the await helpers from AppTest, because
 * replies arrive on other threads.
 */
package org.quavemex.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.quavemex.android.activity.ActivityChangePassword;
import org.quavemex.android.activity.ActivityForgotPassword;
import org.quavemex.android.activity.ActivityLogin;
import org.quavemex.android.activity.ActivityRegister;
import org.quavemex.android.activity.ActivityRegisterOlder;
import org.quavemex.android.activity.MainActivity;
import org.quavemex.android.utils.UtilApps;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AccountTest extends AppTest {

    /** The start job; the README's start command runs this test and shows what it prints. */
    @Test
    public void startShowsLoginScreen() throws Exception {
        // Confirms Robolectric created the app's own MyApplication class rather than a plain
        // Application.
        assertTrue(app() instanceof MyApplication);
        // The manifest's launcher intent decides the first screen, so the test follows the same
        // entry the home screen would use instead of naming ActivityLogin directly.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The class name comes from the launcher's component; asSubclass fails at once if that
        // class is not an Activity, and setup() runs it through create, start and resume.
        Activity screen = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        assertTrue(screen instanceof ActivityLogin);
        StringBuilder out = new StringBuilder("API stand-in at " + server.base() + "\n" + app().getClass().getSimpleName()
                + " created; first screen " + screen.getClass().getSimpleName() + ":\n");
        // root is the window's decor view, so the walk sees every view the login screen laid out.
        describe(root(screen), out);
        System.out.println(out);
        // The login field must be listed by its resource name, as a line containing "EditText
        // edt_login".
        assertTrue(out.toString().contains("EditText edt_login"));
    }

    /**
     * Depth-first walk that appends one line per leaf text view with an app id, in layout order;
     * container views add nothing themselves.
     */
    private static void describe(View view, StringBuilder out) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
        } else if (view instanceof TextView && view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            TextView t = (TextView) view;
            // Every text view that is not an EditText is labelled Button, and an empty field
            // prints its hint in brackets instead of its text.
            out.append("  ").append(view instanceof EditText ? "EditText " : "Button ")
                    .append(view.getResources().getResourceEntryName(view.getId())).append(": ")
                    .append(t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]").append('\n');
        }
    }

    /**
     * Fills and submits the login form without waiting; callers wait for the started intent or the
     * dialog themselves.
     */
    private ActivityLogin logIn(String user, String password) {
        ActivityLogin login = launch(ActivityLogin.class, null);
        type(root(login), R.id.edt_login, user);
        type(root(login), R.id.edt_pass, password);
        click(root(login), R.id.btnLogin);
        return login;
    }

    @Test
    public void loginSavesTokenCachesProfileAndOpensMain() throws Exception {
        ActivityLogin login = logIn("demo", "demo1234");
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
        // The saved token must be one the server issued for demo, since server.tokens maps each
        // token to its user name.
        assertEquals("demo", server.tokens.get(UtilApps.getToken(login)));
        // The profile is parsed from the cached JSON, which shows the login flow also stored the
        // profile reply.
        assertEquals("demo", UtilApps.getProfile(login).username);
        assertTrue(login.isFinishing());
    }

    @Test
    public void refusedLoginShowsServerError() throws Exception {
        ActivityLogin login = logIn("demo", "wrong");
        assertEquals("Username or password is incorrect", awaitDialog());
        // A refused login saves no token, so getToken still returns its empty default.
        assertEquals("", UtilApps.getToken(login));
    }

    /**
     * Fills the four registration fields and submits; the same ids serve both ActivityRegister and
     * ActivityRegisterOlder.
     */
    private Activity fill(Activity form, String user, String email, String pass, String confirm) {
        type(root(form), R.id.edtUsername, user);
        type(root(form), R.id.edtEmail, email);
        type(root(form), R.id.edtPass, pass);
        type(root(form), R.id.edtPassConfirm, confirm);
        click(root(form), R.id.btnOK);
        return form;
    }

    @Test
    public void signUpThenLogIn() throws Exception {
        // The click only queues an intent; nextStarted takes it and launch re-targets it at
        // ActivityRegister, keeping its extras.
        click(root(launch(ActivityLogin.class, null)), R.id.btnSignup);
        final Activity form = fill(launch(ActivityRegister.class, nextStarted()), "newbie", "new@example.com", "pw123456", "pw123456");
        // Waiting for the form to close gives its request time to be handled before the server's
        // user list is searched.
        await(form::isFinishing);
        assertNotNull(find(server.users, "email", "new@example.com"));
        logIn("newbie", "pw123456");
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void olderAccountGetsPasswordAndCanLogIn() throws Exception {
        click(root(launch(ActivityLogin.class, null)), R.id.btn_older);
        final Activity form = fill(launch(ActivityRegisterOlder.class, nextStarted()), "olduser", "old@example.com", "again123", "again123");
        await(form::isFinishing);
        // The password set for the older account must work for a normal login.
        logIn("olduser", "again123");
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void registrationRulesAndErrors() throws Exception {
        // Passwords "a" and "b" differ, so the form rejects them locally with a toast.
        fill(launch(ActivityRegisterOlder.class, null), "olduser", "old@example.com", "a", "b");
        assertEquals("Password invalid", toast());
        // The pause gives any request time to reach the server; an empty request list proves
        // nothing was sent.
        Thread.sleep(200);
        assertTrue(server.requests.isEmpty());
        // With matching passwords the request is sent, and the server's refusal for this email is
        // shown as a dialog.
        fill(launch(ActivityRegisterOlder.class, null), "olduser", "other@example.com", "a", "a");
        assertEquals("Account not found", awaitDialog());
    }

    @Test
    public void forgotPassword() throws Exception {
        click(root(launch(ActivityLogin.class, null)), R.id.btn_forgot);
        ActivityForgotPassword forgot = launch(ActivityForgotPassword.class, nextStarted());
        // Submitting with the email empty must send nothing; the submit button here reuses the
        // btnLogin id.
        click(root(forgot), R.id.btnLogin);
        Thread.sleep(200);
        assertTrue(server.requests.isEmpty());
        type(root(forgot), R.id.edt_email, "nobody@example.com");
        click(root(forgot), R.id.btnLogin);
        assertEquals("Email not found", awaitDialog());
        type(root(forgot), R.id.edt_email, "demo@example.com");
        click(root(forgot), R.id.btnLogin);
        await(forgot::isFinishing);
        // The final toast must mention the address that was entered.
        assertTrue(toast().contains("demo@example.com"));
    }

    @Test
    public void changePassword() throws Exception {
        // The login helper stores a token and profile directly, skipping the login screen.
        login("demo");
        ActivityChangePassword change = launch(ActivityChangePassword.class, null);
        type(root(change), R.id.edt_pass_old, "bad");
        type(root(change), R.id.edt_pass_new, "fresh123");
        type(root(change), R.id.edt_pass_con, "fresh123");
        click(root(change), R.id.btnLogin);
        // The same open screen is reused below with only the old password corrected.
        assertEquals("Old password is incorrect", awaitDialog());
        type(root(change), R.id.edt_pass_old, "demo1234");
        click(root(change), R.id.btnLogin);
        await(change::isFinishing);
        // Logging in with the new password shows the server stored it.
        logIn("demo", "fresh123");
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void expiredTokenReturnsToLogin() throws Exception {
        login("demo");
        // "expired" was never put in server.tokens, so the server rejects calls made with it.
        UtilApps.saveToken(app(), "expired");
        launch(MainActivity.class, new Intent().putExtra("page", 2));
        Intent next = awaitStarted();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK shows the back stack was wiped as UtilApps.logout does, and the saved token
        // is cleared as well.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", UtilApps.getToken(app()));
    }
}
