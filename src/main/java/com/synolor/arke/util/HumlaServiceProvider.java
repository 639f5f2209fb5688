package com.synolor.arke.util;

import com.synolor.arke.service.IMumlaService;

/**
 * Implemented by the activity that binds the service. It hands the service to its fragments and
 * keeps the list of fragments it tells when the service is bound or unbound.
 */
public interface HumlaServiceProvider {
    IMumlaService getService();

    void addServiceFragment(HumlaServiceFragment fragment);

    void removeServiceFragment(HumlaServiceFragment fragment);
}
