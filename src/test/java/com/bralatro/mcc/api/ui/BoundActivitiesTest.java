/*
 * Checks, once for each of the five base activity kinds, that binding to MccService delivers the
 * in-process service and calls the connect hook, that destroying the activity warns first and then
 * unbinds, that a lost connection clears the service and a restart binds again, and that a binder
 * of the wrong type is logged and leaves the activity unconnected. Robolectric stands in for the
 * system: each test chooses the binder that bindService hands back, drives the lifecycle through
 * an ActivityController, and idles the main looper so that connection callbacks run.
 */
package com.bralatro.mcc.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.bralatro.mcc.api.MccService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Binding, unbinding, a lost connection and a wrong binder for each of the five base activities,
 * bound to MccService the way Android binds it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BoundActivitiesTest {

    /** Each hook call adds its name, then the service the activity gave at that moment. */
    static final List<Object> EVENTS = new ArrayList<>();

    /**
     * Each hook call adds two entries, so EVENTS is a flat run of name and service pairs; for
     * example, one connect gives ["connected", service], which tests compare directly with
     * Arrays.asList.
     */
    static void record(String event, MccService service) {
        EVENTS.add(event);
        EVENTS.add(service);
    }

    public static class Plain extends BoundActivity {
        @Override public void serviceConnected(MccService s) { record("connected", s); }
        /**
         * getService() is read inside the hook, so the recorded value shows whether the base class
         * cleared the service before or after calling the hook.
         */
        @Override public void serviceDisconnected() { record("disconnected", getService()); }
        @Override public void serviceWillDisconnect() { record("willDisconnect", getService()); }
    }

    public static class ActionBar extends BoundActionBarActivity {
        @Override protected void onCreate(Bundle state) {
            // The theme is set before super.onCreate so that it is already in place while the base
            // class creates the activity.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
            super.onCreate(state);
        }
        @Override public void serviceConnected(MccService s) { record("connected", s); }
        @Override public void serviceDisconnected() { record("disconnected", getService()); }
        @Override public void serviceWillDisconnect() { record("willDisconnect", getService()); }
    }

    public static class Fragments extends BoundFragmentActivity {
        @Override public void serviceConnected(MccService s) { record("connected", s); }
        @Override public void serviceDisconnected() { record("disconnected", getService()); }
        @Override public void serviceWillDisconnect() { record("willDisconnect", getService()); }
    }

    public static class Listing extends BoundListActivity {
        @Override public void serviceConnected(MccService s) { record("connected", s); }
        @Override public void serviceDisconnected() { record("disconnected", getService()); }
        @Override public void serviceWillDisconnect() { record("willDisconnect", getService()); }
    }

    public static class Preferences extends BoundPreferenceActivity {
        @Override public void serviceConnected(MccService s) { record("connected", s); }
        @Override public void serviceDisconnected() { record("disconnected", getService()); }
        @Override public void serviceWillDisconnect() { record("willDisconnect", getService()); }
    }

    /**
     * The name pattern labels each parameterized run with the activity class, so a failure names
     * the kind that broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> kinds() {
        return Arrays.asList(new Object[][] {
            {Plain.class}, {ActionBar.class}, {Fragments.class}, {Listing.class}, {Preferences.class}});
    }

    /**
     * This is the activity class under test in this run, and it is passed to
     * Robolectric.buildActivity.
     */
    private final Class<? extends Activity> mKind;
    private Application mApplication;
    private MccService mService;

    public BoundActivitiesTest(Class<? extends Activity> kind) {
        mKind = kind;
    }

    /**
     * EVENTS is static and shared by every run and test, so it is emptied here; each test also
     * gets a fresh service, so assertSame checks identity against this run's instance only.
     */
    @Before
    public void clearEvents() {
        EVENTS.clear();
        mApplication = RuntimeEnvironment.getApplication();
        mService = Robolectric.buildService(MccService.class).create().get();
    }

    /** Does the system's part: bindService delivers this binder; then starts an activity. */
    private ActivityController<? extends Activity> start(IBinder binder) {
        // This must happen before setup(), because the activity binds while it starts, and
        // bindService for this component then yields the given binder.
        shadowOf(mApplication).setComponentNameAndServiceForBindService(
                new ComponentName(mApplication, MccService.class), binder);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(mKind).setup();
        // The connection callback is posted to the main looper, so idling here runs it before the
        // test inspects the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void bindsOnStartAndDeliversTheService() {
        // onBind returns the service's own ServiceBinder, which is the binder type the activity
        // can turn back into the service.
        BoundActivityInterface activity = (BoundActivityInterface) start(mService.onBind(new Intent())).get();

        assertTrue(activity.isConnected());
        assertSame(mService, activity.getService());
        assertEquals(Arrays.asList("connected", mService), EVENTS);
    }

    @Test
    public void destroyWarnsWhileConnectedThenUnbinds() {
        ActivityController<? extends Activity> controller = start(mService.onBind(new Intent()));
        // This drops the connect event so that only what destroy produces is compared.
        EVENTS.clear();

        controller.destroy();

        // A normal unbind gives only the warning, and the service is still present when it fires;
        // no "disconnected" hook follows.
        assertEquals(Arrays.asList("willDisconnect", mService), EVENTS);
        assertFalse(((BoundActivityInterface) controller.get()).isConnected());
        // Exactly one connection is unbound, so destroy releases the single binding made at start.
        assertEquals(1, shadowOf(mApplication).getUnboundServiceConnections().size());
    }

    @Test
    public void lostConnectionClearsTheServiceAndTellsTheActivity() {
        ActivityController<? extends Activity> controller = start(mService.onBind(new Intent()));
        BoundActivityInterface activity = (BoundActivityInterface) controller.get();
        EVENTS.clear();

        // This plays the system reporting the service as gone by calling onServiceDisconnected on
        // every connection the activity holds.
        for (ServiceConnection connection : shadowOf(mApplication).getBoundServiceConnections()) {
            connection.onServiceDisconnected(new ComponentName(mApplication, MccService.class));
        }

        assertNull(activity.getService());
        assertFalse(activity.isConnected());
        // null is recorded, so the service is cleared before serviceDisconnected runs.
        assertEquals(Arrays.asList("disconnected", null), EVENTS);

        // A restart binds again, and the lost binding is released rather than left behind.
        controller.stop().start();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(mService, activity.getService());
        // Exactly one bound connection remains after the restart, so the lost binding was unbound
        // instead of adding up alongside the new one.
        assertEquals(1, shadowOf(mApplication).getBoundServiceConnections().size());
    }

    @Test
    public void foreignBinderIsLoggedAndLeavesTheActivityUnconnected() {
        ShadowLog.clear();
        // A plain Binder is not MccService's ServiceBinder, so the activity's attempt to use it
        // fails with a ClassCastException.
        BoundActivityInterface activity = (BoundActivityInterface) start(new Binder()).get();

        assertFalse(activity.isConnected());
        assertNull(activity.getService());
        assertTrue(EVENTS.isEmpty());
        ShadowLog.LogItem item = ShadowLog.getLogs().stream()
                .filter(log -> log.throwable instanceof ClassCastException).findFirst().get();
        assertEquals(Log.ERROR, item.type);
        // The tag comes from the base class (the superclass of the test subclass); for Plain it is
        // BoundActivity's nested RemoteServiceConnection class name.
        assertEquals(mKind.getSuperclass().getName() + "$RemoteServiceConnection", item.tag);
    }
}
