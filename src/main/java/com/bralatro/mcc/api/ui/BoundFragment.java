package com.bralatro.mcc.api.ui;

import android.support.v4.app.Fragment;

import com.bralatro.mcc.api.MccService;

/**
 * Fragment that reaches the service through its host activity rather than binding itself.
 */
public class BoundFragment extends Fragment {

    /**
     * Returns null when detached, when the host does not implement BoundActivityInterface, or
     * before the bind completes.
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
