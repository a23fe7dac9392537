package com.bralatro.mcc.api.ui;

import android.support.v4.app.ListFragment;

import com.bralatro.mcc.api.MccService;

/**
 * List fragment that gets the service from its host activity instead of binding itself.
 */
public class BoundListFragment extends ListFragment {

    /**
     * Null when detached, when the host is not a BoundActivityInterface, or before the service
     * connects.
     */
    public final MccService getService() {
        MccService service = null;

        try {
            BoundActivityInterface parent = (BoundActivityInterface)getActivity();
            service = parent.getService();
        } catch (Exception e) {}

        return service;
    }

    /**
     * Called when the back key is pressed while this fragment is visible to the user.  If the
     * fragment returns true, the fragment must have changed its view due to the back key.  Returning
     * false indicates that the event should be passed to the Activity.
     */
    public boolean onBackKeyPressed() {
        return false;
    }
}
