package net.caldetra.mea.database.customQueries;

import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.PersonListConfiguration;
import net.caldetra.mea.model.greenDao.PersonListConfigurationDao;
import net.caldetra.mea.model.greenDao.PersonMetaFields;
import net.caldetra.mea.model.greenDao.PersonMetaFieldsDao;

/**
 * Queries on the persons' meta fields; here only what the event details call (the person issue
 * completes it).
 */
public class MetaQueries {

    private static MetaQueries sInstance;

    public static synchronized MetaQueries getInstance() {
        if (sInstance == null) {
            sInstance = new MetaQueries();
        }
        return sInstance;
    }

    /** Which meta fields the person list shows for the convention, or null. */
    public PersonListConfiguration getPersonListConfiguration(String conventionId) {
        List<PersonListConfiguration> configurations = DatabaseController.getDaoSession().getPersonListConfigurationDao().queryBuilder()
                .where(PersonListConfigurationDao.Properties.Convention_id.eq(conventionId)).limit(1).list();
        return configurations.isEmpty() ? null : configurations.get(0);
    }

    /** The person's value of a meta field, or null. */
    public PersonMetaFields getPersonMetaField(String personId, Long metaFieldId) {
        List<PersonMetaFields> fields = DatabaseController.getDaoSession().getPersonMetaFieldsDao().queryBuilder()
                .where(PersonMetaFieldsDao.Properties.Person_id.eq(personId), PersonMetaFieldsDao.Properties.MetaField_id.eq(metaFieldId))
                .limit(1).list();
        return fields.isEmpty() ? null : fields.get(0);
    }
}
