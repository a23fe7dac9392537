/*
 * Binds a support-library FragmentActivity to MccService and routes back presses to the top
 * fragment. onStart binds when not yet connected. The inner connection stores the service and
 * calls serviceConnected, and onDestroy calls serviceWillDisconnect before unbinding. Fragments
 * reach the service by casting their host to BoundActivityInterface. onBackPressed asks the
 * fragment on top of the back stack first and falls back to default handling only when that
 * fragment does not claim the press.
 */
package com.bralatro.mcc.api.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Activities that extend this class gain a 'connection' to the MCC service.  You can use this
 * connection to grab data from the Mobile Connectivity Core Engine.
 */
public abstract class BoundFragmentActivity extends FragmentActivity implements BoundActivityInterface {

    private MccService mBoundService = null;

    private ServiceConnection mServiceConnection = null;

    public final boolean isConnected() {
        // Both fields must be set: between bindService and the callback only the connection
        // exists.
        return (mBoundService != null && mServiceConnection != null);
    }

    private final void doBindService() {
        try {
            // Checked on every onStart, so a live binding survives stop and restart without
            // rebinding.
            if (mServiceConnection == null || mBoundService == null) {
                // A pending or lost binding is released before it is replaced.
                doUnbindService();
                Intent intent = new Intent(BoundFragmentActivity.this, MccService.class);
                mServiceConnection = new RemoteServiceConnection();
                bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch(Exception e) {}
    }

    private final void doUnbindService() {
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
            mServiceConnection = null;
        }
    }

    private class RemoteServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            try {
                mBoundService = ((MccService.ServiceBinder)boundService).getService();
                serviceConnected(mBoundService);
            } catch (Exception e) {
                // Logged under the inner class name, since getClass here belongs to the connection
                // object.
                BralatroTools.logException(getClass().getName(), e);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            try {
                // Cleared before the hook so serviceDisconnected sees getService return null and
                // isConnected false.
                mBoundService = null;
                serviceDisconnected();
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
    }

    protected void onDestroy() {
        super.onDestroy();

        try {
            // Subclasses get this call while the service is still bound.
            serviceWillDisconnect();
            doUnbindService();
        } catch (Exception e) {}
    }

    protected void onStart() {
        super.onStart();

        try {
            doBindService();
        } catch (Exception e) {}
    }

    public void serviceConnected(MccService service) {
    }

    public void serviceDisconnected() {
    }

    public void serviceWillDisconnect() {
    }

    public final MccService getService() {
        return mBoundService;
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;

        try {
            // Give the topmost fragment on the back stack a chance to handle the back press.
            android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                // The last index is the most recent entry, the one a default back press would pop.
                android.support.v4.app.FragmentManager.BackStackEntry bse = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
                // Relies on the fragment's tag equalling the back-stack entry name: an entry named
                // "details" finds only a fragment added with tag "details", and otherwise no
                // fragment is asked.
                android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag(bse.getName());
                if (fragment != null && fragment instanceof BoundFragment) {
                    handled = ((BoundFragment)fragment).onBackKeyPressed();
                } else if (fragment != null && fragment instanceof BoundListFragment) {
                    handled = ((BoundListFragment)fragment).onBackKeyPressed();
                }
            }
        } catch (Exception e) {}

        // Also reached when the lookup throws, so the default behaviour then pops the back stack
        // or finishes.
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
