/*
 * Common contract of the bound activity bases, so fragments can cast their host to it and fetch
 * the MCC service whatever the base class.
 */
package com.bralatro.mcc.api.ui;

import android.app.Activity;

import com.bralatro.mcc.api.MccService;

public interface BoundActivityInterface {
    public boolean isConnected();
    public void serviceConnected(MccService service);
    public void serviceDisconnected();
    public void serviceWillDisconnect();
    public MccService getService();
    public Activity getActivity();
    public android.support.v4.app.FragmentManager getSupportFragmentManager();
}
