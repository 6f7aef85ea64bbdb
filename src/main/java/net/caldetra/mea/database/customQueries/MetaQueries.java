package net.caldetra.mea.database.customQueries;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.PersonListConfiguration;
import net.caldetra.mea.model.greenDao.PersonListConfigurationDao;
import net.caldetra.mea.model.greenDao.PersonMetaFields;
import net.caldetra.mea.model.greenDao.PersonMetaFieldsDao;

/**
 * Queries of the meta fields: the person list's configuration (which two meta fields a row
 * shows) and a person's value of a meta field.
 */
public class MetaQueries {

    private static MetaQueries sInstance;

    public static MetaQueries getInstance() {
        if (sInstance == null) {
            sInstance = new MetaQueries();
        }
        return sInstance;
    }

    /**
     * The person list configuration of the convention, or null when it has none.
     */
    public PersonListConfiguration getPersonListConfiguration(String pConventionId) {
        return DatabaseController.getDaoSession().getPersonListConfigurationDao().queryBuilder()
                .where(PersonListConfigurationDao.Properties.Convention_id.eq(pConventionId))
                .limit(1).unique();
    }

    /**
     * The person's value of the meta field, or null when the person has none.
     */
    public PersonMetaFields getPersonMetaField(String pPersonId, Long pFieldId) {
        return DatabaseController.getDaoSession().getPersonMetaFieldsDao().queryBuilder()
                .where(PersonMetaFieldsDao.Properties.Person_id.eq(pPersonId),
                        PersonMetaFieldsDao.Properties.MetaField_id.eq(pFieldId))
                .limit(1).unique();
    }
}
