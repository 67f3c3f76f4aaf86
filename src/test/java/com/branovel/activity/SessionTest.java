/*
 * Each check builds a fresh AccountSession, AccountStore or SessionPreferences on the application
 * context, so it reads what has been stored rather than state held from earlier. Account switches
 * start InitialProgram with the switchAcc and username extras, then poll the stored state with
 * await until the sign-in settles. The break-off test points the client at a FailingService for
 * each status code in turn, checks the login form after each answer, and closes the service before
 * the next code.
 */
package com.branovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.branovel.AccountSession;
import com.branovel.FailingService;
import com.branovel.R;
import com.branovel.ServerTest;
import com.branovel.data.AccountStore;
import com.branovel.data.SessionPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Several accounts: the session cookies, and switching to a saved account, which signs in again; the login
 * form when the answer to a sign-in breaks off.
 */
public class SessionTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void readsUserAndSessionIdOutOfEitherCookieText() {
        // One AccountSession made before any save reports the new values after each later save, so
        // it reads them back on every call and keeps no copy from when it was made.
        MyApplication myApp = (MyApplication) app;
        AccountSession session = new AccountSession(app);

        // First form: a plain cookie header of name=value pairs separated by semicolons.
        assertTrue(myApp.saveSessionCookies("csrftoken=t0; sessionid=s1; ds_user_id=1001; rur=x"));
        assertEquals(Arrays.asList("1001", "s1"), Arrays.asList(session.getUserId(), session.getSessionId()));

        HttpUrl url = HttpUrl.get("https://i.example.com/");
        // Second form: okhttp Cookie objects joined by List.toString, each carrying attributes
        // such as Path and HttpOnly.
        String jar = Arrays.asList(Cookie.parse(url, "csrftoken=t2; Path=/; HttpOnly"),
                Cookie.parse(url, "sessionid=s2; Path=/; HttpOnly"),
                Cookie.parse(url, "ds_user_id=1002; Path=/")).toString();
        assertTrue(myApp.saveSessionCookies(jar));
        assertEquals(Arrays.asList("1002", "s2"), Arrays.asList(session.getUserId(), session.getSessionId()));

        // Third form: cookies separated by commas, with an httponly attribute after each one.
        assertTrue(myApp.saveSessionCookies("mid=m; httponly, sessionid=s3; httponly, ds_user_id=1003"));
        assertEquals(Arrays.asList("1003", "s3"), Arrays.asList(session.getUserId(), session.getSessionId()));

        // A text holding neither sessionid nor ds_user_id is refused. false comes back, and the
        // user id from the last good save stays.
        assertFalse(myApp.saveSessionCookies(Collections.singletonList(Cookie.parse(url, "csrftoken=t4; Path=/")).toString()));
        assertEquals("1003", session.getUserId());
    }

    @Test
    public void switchingToASavedAccountSignsInAsItWithItsStoredPassword() throws Exception {
        new AccountStore(app).saveAccount("dave", "dave-pass");
        new AccountStore(app).saveAccount("alice", "alice-pass");
        // The session starts on the other stored account, so the switch has a different account to
        // move to.
        new SessionPreferences(app).save("loggedin", "1004", "dave", "Dave Ortiz", "pic");

        InitialProgram main = switchTo("alice");
        // await polls until SessionPreferences names the account switched to, which marks the
        // switch's sign-in as done.
        await(() -> "alice".equals(new SessionPreferences(app).getUsername()));
        assertEquals("1001", new SessionPreferences(app).getId());
        // Both accounts stay stored after the switch; sorted gives a fixed order to compare
        // against.
        assertEquals(Arrays.asList("alice", "dave"), sorted(new AccountStore(app).getAccountNames()));
        assertEquals("alice-pass", new AccountStore(app).getUser("alice"));

        // The login's cookies carry the session into AccountSession: the signed-in timeline loads.
        assertEquals("1001", new AccountSession(app).getUserId());
        RecyclerView grid = main.findViewById(R.id.recycler_view);
        await(() -> grid.getAdapter().getItemCount() > 1);
    }

    @Test
    public void aWrongStoredPasswordShowsTheExpiredLoginDialogWhoseLoginDropsTheAccount() throws Exception {
        // Only this account is stored, and with a password the test server refuses, so the
        // switch's sign-in fails.
        new AccountStore(app).saveAccount("alice", "old-pass");

        InitialProgram main = switchTo("alice");
        await(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        // After the failure the loading text reads Login Failed, and no username is saved.
        assertEquals("Login Failed", ((TextView) main.findViewById(R.id.tvLoading)).getText().toString());
        assertNull(new SessionPreferences(app).getUsername());

        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Login session expired for alice. Please login again", title.getText().toString());
        // The positive button drops the stored account, finishes the main screen, and starts LP
        // with fromCredentialExpired and the user name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new AccountStore(app).getAccountNames().isEmpty());
        assertTrue(main.isFinishing());
        Intent login = shadowOf(app).getNextStartedActivity();
        assertNotNull(login);
        assertEquals(LP.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("fromCredentialExpired", false));
        assertEquals("alice", login.getStringExtra("userName"));
    }

    @Test
    public void aLoginAnswerThatBreaksOffEndsTheWaitOnTheLoginFormWhetherItSaidSuccessOrError() throws Exception {
        // Statuses 200 and 400 are each paired with a body that stops after {"status": and so is
        // not complete JSON.
        for (int code : new int[] {200, 400}) {
            try (FailingService cutOff = new FailingService(code, "{\"status\":", true)) {
                cutOff.use();
                LP login = Robolectric.buildActivity(LP.class).setup().get();
                ((TextView) login.findViewById(R.id.etUsername)).setText("alice");
                ((TextView) login.findViewById(R.id.etputPassword)).setText("alice-pass");
                login.findViewById(R.id.btnLogin).performClick();
                // The button is disabled while the request runs, and it is enabled again once the
                // progress view is gone, whichever status came back.
                assertFalse(login.findViewById(R.id.btnLogin).isEnabled());
                await(() -> login.findViewById(R.id.progress).getVisibility() == View.GONE);
                assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
                // A cut-off 200 ends in the connection toast; a cut-off 400 ends in the fragment
                // tagged dialog.
                if (code == 200) assertEquals("Request failed, Please check internet connection and try again", ShadowToast.getTextOfLatestToast());
                else assertNotNull(login.getSupportFragmentManager().findFragmentByTag("dialog"));
            }
        }
    }

    /** As LP and Settings start it for a saved account. */
    private InitialProgram switchTo(String username) {
        Intent intent = new Intent(app, InitialProgram.class).putExtra("switchAcc", true).putExtra("username", username);
        return Robolectric.buildActivity(InitialProgram.class, intent).setup().get();
    }

    /**
     * Sorts the given list in place and returns it, so the list passed in must be mutable.
     */
    private static List<String> sorted(List<String> names) {
        Collections.sort(names);
        return names;
    }
}
