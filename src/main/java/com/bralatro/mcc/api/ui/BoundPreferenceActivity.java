/*
 * Gives a PreferenceActivity the MccService binding shared by the bound activity bases; unlike
 * them it is concrete, so it can be used without a subclass. The two fields hold the connection
 * state. onStart binds when either is missing, the callbacks set or clear the service and call the
 * hooks, and onDestroy calls serviceWillDisconnect before unbinding.
 */
package com.bralatro.mcc.api.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceActivity;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Activities that extend this class gain a 'connection' to the MCC service.  You can use this
 * connection to grab data from the Mobile Connectivity Core Engine.
 */
public class BoundPreferenceActivity extends PreferenceActivity implements BoundActivityInterface {

    private MccService mBoundService = null;

    private ServiceConnection mServiceConnection = null;

    public final boolean isConnected() {
        // True only once the binder has arrived, and until onDestroy or a lost connection.
        return (mBoundService != null && mServiceConnection != null);
    }

    private final void doBindService() {
        try {
            if (mServiceConnection == null || mBoundService == null) {
                // A pending or lost binding is released before it is replaced.
                doUnbindService();
                Intent intent = new Intent(BoundPreferenceActivity.this, MccService.class);
                // Kept before bindService returns, so doUnbindService can release a binding whose
                // callback never came.
                mServiceConnection = new RemoteServiceConnection();
                bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch(Exception e) {}
    }

    private final void doUnbindService() {
        if (mServiceConnection != null) {
            // Only called with a connection this class registered, then forgotten so a second call
            // does nothing.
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
                BralatroTools.logException(getClass().getName(), e);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            try {
                // Cleared first so the hook and later getService calls see no service.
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
            // Subclasses may still use the service in this hook; after it the binding is released.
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

    public void serviceWillDisconnect() {
    }

    public void serviceDisconnected() {
    }

    public final MccService getService() {
        return mBoundService;
    }

    public Activity getActivity() {
        return this;
    }

    @Override
    public android.support.v4.app.FragmentManager getSupportFragmentManager() {
        // PreferenceActivity has no support fragment manager here, so interface callers get null.
        return null;
    }
}
