package net.caldetra.mea.model.refac.general;

import net.caldetra.mea.model.refac.version.eVersionType;

/**
 * The data versions the CMS reports, tagged with what they belong to.
 */
public class VersionResponse {

    private eVersionType versionName;

    public eVersionType getVersionName() {
        return versionName;
    }

    public void setVersionName(eVersionType versionName) {
        this.versionName = versionName;
    }
}
