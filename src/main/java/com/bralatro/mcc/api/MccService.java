package com.bralatro.mcc.api;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The in-process MCC service that the bound activities connect to.
 */
public class MccService extends Service {

    /**
     * One binder for the service's whole life, so every bind returns the same object and every
     * activity reaches this same instance.
     */
    private final IBinder mBinder = new ServiceBinder();

    /**
     * Binder handed to bound activities; it gives them this service directly, since both run in
     * the same process.
     */
    public class ServiceBinder extends Binder {
        public MccService getService() {
            return MccService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
