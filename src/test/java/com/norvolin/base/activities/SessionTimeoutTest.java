/*
 * Tests the usage-session timeout with a signed-in user on StartActivity, opened over
 * LoginActivity. Two events send the start screen back to the PIN screen with a clear-session
 * action: the running CountdownService reaching its end, or a resume after an absence longer than
 * the session. A resume of the login screen after the same absence closes nothing and starts
 * nothing. Both screens read the static AbstractActivity.lastUsedAt, which the second test moves
 * back to simulate time away.
 */
package com.norvolin.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.norvolin.base.models.User;
import com.norvolin.base.services.CountdownService;
import com.norvolin.inventory.activities.LoginActivity;
import com.norvolin.inventory.activities.StartActivity;
import com.norvolin.inventory.application.handlers.InventoryApplicationHandler;
import com.norvolin.stubs.keystore.AndroidKeyStoreProvider;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SessionTimeoutTest {

    /**
     * The session length, taken in milliseconds from the countdown service's own constant.
     */
    private static final Duration SESSION = Duration.ofMillis(CountdownService.COUNTDOWN_TIME);

    private ActivityController<LoginActivity> login;
    private ActivityController<StartActivity> start;

    @Before
    public void logIn() {
        AndroidKeyStoreProvider.install();
        // The PIN screen names itself the initial activity; the start screen opens over it.
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        // Clears what LoginActivity started while being set up, so later assertions on it see only
        // what the timeout starts.
        shadowOf(login.get()).clearNextStartedActivities();
        // Signs in a user built from JSON with only an id and a name set.
        InventoryApplicationHandler.getInstance().setCurrentUser(new Gson().fromJson("{\"id\":1,\"name\":\"Anna\"}", User.class));
        start = Robolectric.buildActivity(StartActivity.class).setup();
    }

    @After
    public void tearDown() {
        AndroidKeyStoreProvider.uninstall();
    }

    @Test
    public void countdownEndSendsUserBackToPinScreen() {
        // The login screen goes to the background, as it would under the start screen.
        login.pause().stop();
        // The host's part: run the countdown service the screens started.
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        // Pops started-service intents until it reaches the CountdownService one; this relies on a
        // screen having started that service.
        while (!(started = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(CountdownService.class.getName())) {
        }
        // Creates the service with the captured intent and delivers one start command with flags 0
        // and start id 1.
        Robolectric.buildService(CountdownService.class, started).create().startCommand(0, 1);

        // One minute before the end the start screen is still open; two minutes later the session
        // has ended.
        idle(SESSION.minusMinutes(1));
        assertFalse(start.get().isFinishing());
        idle(Duration.ofMinutes(2));

        assertReturnedToPinScreen(start.get());
    }

    @Test
    public void expiryFoundOnResumeClosesScreenButPinScreenStays() {
        // Pausing and then resuming makes the start screen compare lastUsedAt with the clock.
        start.pause();
        awayLongerThanSession();
        start.resume();
        assertReturnedToPinScreen(start.get());

        login.pause();
        awayLongerThanSession();
        login.resume();
        // The same expired session leaves the login screen open and starts no activity.
        assertFalse(login.get().isFinishing());
        assertEquals(null, shadowOf(login.get()).getNextStartedActivity());
    }

    /** The screens take the time of last use from System.currentTimeMillis, the host's real clock. */
    private static void awayLongerThanSession() {
        // Moving lastUsedAt back by the session plus a minute makes the gap exceed the session by
        // one minute when the screen resumes.
        AbstractActivity.lastUsedAt -= SESSION.plusMinutes(1).toMillis();
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * The screen must finish and start LoginActivity with the clear-session action and exactly
     * FLAG_ACTIVITY_CLEAR_TOP, since the flags are compared as a whole.
     */
    private static void assertReturnedToPinScreen(Activity screen) {
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.norvolin.base.activities.ACTION_CLEAR_USAGE_SESSION", next.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
    }
}
