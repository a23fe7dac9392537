/*
 * Binds a plain Activity to MccService and hands the service to subclasses through empty hook
 * methods. onStart binds when not yet connected. The system then calls the inner connection, which
 * stores the service and calls serviceConnected. onDestroy calls serviceWillDisconnect and then
 * unbinds, and isConnected needs both fields set.
 */
package com.bralatro.mcc.api.ui;

import android.app.Activity;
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
public abstract class BoundActivity extends Activity implements BoundActivityInterface {

    private MccService mBoundService = null;

    private ServiceConnection mServiceConnection = null;

    public final boolean isConnected() {
        // False from bindService until onServiceConnected arrives, after a lost connection, and
        // after onDestroy unbinds.
        return (mBoundService != null && mServiceConnection != null);
    }

    private final void doBindService() {
        try {
            // Runs on every onStart, but a live binding is kept, so a stop and restart does not
            // rebind.
            if (mServiceConnection == null || mBoundService == null) {
                // A pending or lost binding is released before it is replaced.
                doUnbindService();
                Intent intent = new Intent(BoundActivity.this, MccService.class);
                // Stored before bindService so doUnbindService can release it even if the binder
                // never arrives.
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
                // A binder of another type throws here; the exception is logged and the service
                // stays null.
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
            // The hook runs before unbinding, while the service can still be used.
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
        // Null until the first connection and after a lost connection; unbinding in onDestroy does
        // not clear it.
        return mBoundService;
    }

    public Activity getActivity() {
        return this;
    }

    @Override
    public android.support.v4.app.FragmentManager getSupportFragmentManager() {
        // Activity has no support fragment manager, so callers reaching this through the interface
        // get null.
        return null;
    }
}
