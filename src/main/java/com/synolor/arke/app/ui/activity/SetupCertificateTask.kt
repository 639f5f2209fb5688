/*
 * Certificate-generation task that runs the base post-execute handling, then makes a generated
 * certificate the default; a null result changes nothing.
 */
package com.synolor.arke.app.ui.activity

import com.synolor.arke.db.DatabaseCertificate
import com.synolor.arke.preference.MumlaCertificateGenerateTask

class SetupCertificateTask(private val activity: MumlaActivity) :
    MumlaCertificateGenerateTask(activity) {
    override fun onPostExecute(result: DatabaseCertificate?) {
        super.onPostExecute(result)
        if (result != null)
            activity.mSettings.defaultCertificateId = result.id
    }
}
