/*
 * Gives a ListActivity the same MccService binding as the other bound activity bases. onStart
 * binds when not connected, and the inner connection stores or clears the service and calls
 * serviceConnected or serviceDisconnected. onDestroy calls serviceWillDisconnect, then unbinds. No
 * back presses are routed to fragments here.
 */
package com.bralatro.mcc.api.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Activities that extend this class gain a 'connection' to the MCC service.  You can use this
 * connection to grab data from the Mobile Connectivity Core Engine.
 */
public abstract class BoundListActivity extends ListActivity implements BoundActivityInterface {

    private MccService mBoundService = null;

    private ServiceConnection mServiceConnection = null;

    public final boolean isConnected() {
        return (mBoundService != null && mServiceConnection != null);
    }

    private final void doBindService() {
        try {
            // A lost service clears only mBoundService, so the next onStart drops the stale
            // connection and binds again.
            if (mServiceConnection == null || mBoundService == null) {
                // A pending or lost binding is released before it is replaced.
                doUnbindService();
                Intent intent = new Intent(BoundListActivity.this, MccService.class);
                mServiceConnection = new RemoteServiceConnection();
                // BIND_AUTO_CREATE lets the system start MccService if it is not running; the
                // result arrives later in onServiceConnected.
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
                // A binder that is not a MccService.ServiceBinder throws, gets logged, and leaves
                // the service null.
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

    protected void onDestroy() {
        super.onDestroy();

        try {
            serviceWillDisconnect();
            // Unbinding does not clear mBoundService, but clearing the connection makes
            // isConnected false.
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

    public void serviceWillDisconnect() {
    }

    public void serviceDisconnected() {
    }

    public final MccService getService() {
        // Null before the first callback and after a lost connection.
        return mBoundService;
    }

    public Activity getActivity() {
        return this;
    }

    @Override
    public android.support.v4.app.FragmentManager getSupportFragmentManager() {
        // ListActivity has no support fragment manager, so interface callers get null.
        return null;
    }
}
