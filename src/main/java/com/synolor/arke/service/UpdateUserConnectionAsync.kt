package com.synolor.arke.service

import com.synolor.arke.app.bean.UpdateOnline
import com.synolor.arke.app.bean.UserConf
import com.synolor.arke.app.network.Repository
import com.synolor.arke.app.network.data
import com.synolor.arke.app.network.isOK
import com.synolor.arke.app.utils.PrefsManager
import com.synolor.arke.app.utils.userConfig
import com.synolor.arke.app.utils.userListConfig

/**
 * Reports the user's connection using the stored UUID,
 * applies the returned config and tells the service whether it may connect.
 */
internal suspend fun MumlaService.updateUserConnectionCoroutine(pm: PrefsManager) {
    val rs = Repository.updateUserConnection(pm.uuid)
    if (rs.isOK) {
        val kc = rs.data() as UpdateOnline
        // Each field is applied only when present, so absent parts keep current settings.
        kc.conf?.let { c: UserConf -> userConfig(c) }
        kc.u_data?.let { pm.displayName = it.display_name }
        kc.conf_list?.let { userListConfig(it, pm) }
    }
    // Called on every outcome: false when the request fails or rc is nonzero; the && skips the
    // cast on failure.
    canConnect(rs.isOK && (rs.data() as UpdateOnline).rc == 0)
}
