package com.bralatro.mcc.api.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Activities that extend this class gain a 'connection' to the MCC service.  You can use this
 * connection to grab data from the Mobile Connectivity Core Engine.  Back presses are first
 * offered to the topmost bound fragment on the back stack.
 */
public abstract class BoundActionBarActivity extends ActionBarActivity implements BoundActivityInterface {

    /**
     * Set only from the service's binder in onServiceConnected and cleared when the connection is
     * lost, so it stays null until the asynchronous bind completes.
     */
    private MccService mBoundService = null;

    private ServiceConnection mServiceConnection = null;

    /**
     * True only while the binder has delivered a service and this activity still holds its
     * connection; false before the first bind completes and after onDestroy.
     */
    public final boolean isConnected() {
        return (mBoundService != null && mServiceConnection != null);
    }

    private final void doBindService() {
        try {
            // Skips binding again when a live connection already exists, since onStart runs on
            // every return to the foreground.
            if (mServiceConnection == null || mBoundService == null) {
                // A pending or lost binding is released before it is replaced.
                doUnbindService();
                Intent intent = new Intent(BoundActionBarActivity.this, MccService.class);
                // A fresh connection object is made per bind so that unbindService later receives
                // exactly the instance that was bound.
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

    /**
     * Receives the binder from the system; on a lost connection the field is cleared, then
     * serviceDisconnected is called.
     */
    private class RemoteServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            try {
                // The cast assumes the binder comes from MccService in this process; any other
                // binder fails the cast and is logged.
                mBoundService = ((MccService.ServiceBinder)boundService).getService();
                serviceConnected(mBoundService);
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            try {
                mBoundService = null;
                serviceDisconnected();
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
    }

    /**
     * serviceWillDisconnect runs before unbinding so subclasses can still reach the service while
     * cleaning up.
     */
    protected void onDestroy() {
        super.onDestroy();

        try {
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

    /**
     * A BoundFragment or BoundListFragment that returns true consumes the press; otherwise the
     * default back behaviour runs.
     */
    @Override
    public void onBackPressed() {
        boolean handled = false;

        try {
            // Give the topmost fragment on the back stack a chance to handle the back press.
            android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                // The topmost entry is the last index, e.g. count 3 gives entry 2.
                android.support.v4.app.FragmentManager.BackStackEntry bse = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
                // The fragment is looked up by the back stack entry's name, so it only matches if
                // it was added with a tag equal to that name.
                android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag(bse.getName());
                if (fragment != null && fragment instanceof BoundFragment) {
                    handled = ((BoundFragment)fragment).onBackKeyPressed();
                } else if (fragment != null && fragment instanceof BoundListFragment) {
                    handled = ((BoundListFragment)fragment).onBackKeyPressed();
                }
            }
        } catch (Exception e) {}

        // Also reached when the lookup throws, so an exception never swallows the back press.
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
