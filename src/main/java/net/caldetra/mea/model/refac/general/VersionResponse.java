package net.caldetra.mea.model.refac.general;

import net.caldetra.mea.model.refac.version.eVersionType;

/**
 * The data versions the CMS reports, tagged with what they belong to.
 */
public class VersionResponse {

    private eVersionType versionName;
    /** The versions of the configuration, the programme and the person list; null when not sent. */
    private Integer config;
    private Integer programme;
    private Integer persons;

    public eVersionType getVersionName() {
        return versionName;
    }

    public void setVersionName(eVersionType versionName) {
        this.versionName = versionName;
    }

    public Integer getConfig() {
        return config;
    }

    public Integer getProgramme() {
        return programme;
    }

    public Integer getPersons() {
        return persons;
    }
}
