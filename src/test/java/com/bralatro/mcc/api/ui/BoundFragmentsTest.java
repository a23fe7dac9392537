/*
 * Checks that bound fragments give their host activity's service only while they are attached and
 * the host is connected, and that the back key reaches the topmost bound fragment before the host
 * pops its back stack. Fragments are added without a container onto the support back stack, and
 * the host's lifecycle is driven through Robolectric.
 */
package com.bralatro.mcc.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.bralatro.mcc.api.MccService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Bound fragments reach their host's service, and the topmost one is offered the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class BoundFragmentsTest {

    /** A list fragment that consumes the back key. */
    public static class Consuming extends BoundListFragment {
        @Override
        public boolean onBackKeyPressed() {
            // Returning true claims the key, so neither the host nor the back stack reacts to that
            // press.
            return true;
        }
    }

    private static void push(FragmentActivity host, android.support.v4.app.Fragment fragment, String tag) {
        // The fragment is added without a view container and put on the back stack so that popping
        // removes it again.
        host.getSupportFragmentManager().beginTransaction().add(fragment, tag).addToBackStack(tag).commit();
        // Commits are asynchronous, so this attaches the fragment before the caller continues.
        host.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void fragmentsGiveTheHostsServiceOnlyWhileAttachedAndConnected() {
        Application application = RuntimeEnvironment.getApplication();
        MccService service = Robolectric.buildService(MccService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, MccService.class), service.onBind(new Intent()));
        // The host is only created and not started, so it has not bound yet and the fragments have
        // no service to give.
        ActivityController<BoundActivitiesTest.Fragments> controller =
                Robolectric.buildActivity(BoundActivitiesTest.Fragments.class).create();
        FragmentActivity host = controller.get();
        BoundFragment fragment = new BoundFragment();
        BoundListFragment listFragment = new Consuming();
        push(host, fragment, "plain");
        push(host, listFragment, "list");

        assertNull(fragment.getService());
        assertNull(listFragment.getService());

        // Starting binds, and idling delivers the connection so that both fragments can reach the
        // service.
        controller.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(service, fragment.getService());
        assertSame(service, listFragment.getService());

        // Each pop removes one fragment; once detached, a fragment gives null even though the host
        // is still connected.
        host.getSupportFragmentManager().popBackStackImmediate();
        host.getSupportFragmentManager().popBackStackImmediate();
        assertNull(fragment.getService());
        assertNull(listFragment.getService());
    }

    @Test
    public void backKeyGoesToTheTopmostBoundFragmentFirst() {
        // The loop covers both support-library hosts, so each base class's back handling is
        // checked.
        for (Class<? extends FragmentActivity> kind : Arrays.asList(
                BoundActivitiesTest.Fragments.class, BoundActivitiesTest.ActionBar.class)) {
            FragmentActivity host = Robolectric.buildActivity(kind).setup().get();
            FragmentManager fragments = host.getSupportFragmentManager();
            // Consuming goes underneath and a plain BoundFragment sits on top.
            push(host, new Consuming(), "list");
            push(host, new BoundFragment(), "plain");

            host.onBackPressed();
            // The plain fragment on top does not consume the key, so the host pops it and the
            // stack drops from two entries to one.
            assertEquals(kind.getName(), 1, fragments.getBackStackEntryCount());

            host.onBackPressed();
            // Consuming is now on top and claims the key, so the stack stays at one and the
            // activity does not finish.
            assertEquals(kind.getName(), 1, fragments.getBackStackEntryCount());
            assertFalse(kind.getName(), host.isFinishing());
        }
    }
}
