package com.synolor.arke.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import se.lublin.humla.IHumlaService;
import se.lublin.humla.util.IHumlaObserver;

/**
 * A fragment that gets the service of its HumlaServiceProvider activity. While the service is
 * bound, the observer from getServiceObserver() is registered with it. onServiceBound comes only
 * once the view exists, as subclasses fill their views there.
 */
public class HumlaServiceFragment extends Fragment {
    private HumlaServiceProvider mServiceProvider;
    private boolean mBound;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mServiceProvider = (HumlaServiceProvider) activity;
        mServiceProvider.addServiceFragment(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setServiceBound(true);
    }

    @Override
    public void onDetach() {
        setServiceBound(false);
        mServiceProvider.removeServiceFragment(this);
        super.onDetach();
    }

    /**
     * Registers the observer and calls onServiceBound when the service is there, unregisters the
     * observer when it goes. Repeated calls with the same state do nothing; a bind that comes
     * before the view or the service waits for onViewCreated or the next call.
     */
    public void setServiceBound(boolean bound) {
        IHumlaService service = getService();
        if (bound == mBound || (bound && (service == null || getView() == null))) return;
        mBound = bound;
        IHumlaObserver observer = getServiceObserver();
        if (bound) {
            if (observer != null) service.registerObserver(observer);
            onServiceBound(service);
        } else if (observer != null && service != null) {
            service.unregisterObserver(observer);
        }
    }

    /** Called once the service is bound and the view exists; the observer is registered first. */
    public void onServiceBound(IHumlaService service) {
    }

    /** The observer kept registered with the service while it is bound, or null for none. */
    public IHumlaObserver getServiceObserver() {
        return null;
    }

    public IHumlaService getService() {
        return mServiceProvider == null ? null : mServiceProvider.getService();
    }
}
