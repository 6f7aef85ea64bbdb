package net.caldetra.mea.util.profile;

import net.caldetra.mea.model.greenDao.ConventionProfile;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.user.UserManager;
import net.caldetra.mea.util.Log;

public class InternalUserSync {
    static final String TAG = InternalUserSync.class.getSimpleName();

    public InternalUserSync() {
    }

    /**
     * Only the first callback is ever used. The copy (ProfileToDbSyncTask, in convention context)
     * needs both a logged-in user and a non-empty current convention string; otherwise failed() is
     * called, if a first callback exists.
     */
    public synchronized static void syncProfileWithDb(InternalUserSync.InternalUserSyncCb... cbs) {
        if (UserManager.INSTANCE.isLoggedIn() && !GlobalPreferences.getInstance().getCurrentConventionString().isEmpty()) {
            new ProfileToDbSyncTask(true, cbs).run();
        } else {
            if (cbs != null && cbs[0] != null) {
                cbs[0].failed();
            }
        }
    }

    /**
     * Unlike syncProfileWithDb, only the login state is checked here; no current convention is
     * needed, and the copy leaves out the convention's data.
     */
    public synchronized static void syncDbWithProfile(InternalUserSync.InternalUserSyncCb... cbs) {
        if (UserManager.INSTANCE.isLoggedIn()) {
            new ProfileToDbSyncTask(false, cbs).run();
        } else {
            if (cbs != null && cbs[0] != null) {
                cbs[0].failed();
            }
        }
    }

    public interface InternalUserSyncCb{
        void success();
        void failed();
    }
    /**
     * The id is the convention string followed by the person ID, e.g. "12" + "345" gives "12345".
     * A non-numeric convention string makes Long.valueOf throw, and this returns null.
     */
    static synchronized ConventionProfile generateDefaultConventionProfileEntity(Person person, String currentConvention) {
        Log.b(TAG, "generate default convention profile");
        try {
            return new ConventionProfile(currentConvention + person.getID(),
                    "no",
                    "no",
                    "no",
                    "0",
                    null,
                    0,
                    null,
                    null,
                    "null",
                    0,
                    0,
                    "",
                    true,
                    person.getID(),
                    Long.valueOf(currentConvention));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Every text field is empty and both flags are false.
     */
    static synchronized Person generateDefaultPersonEntity(String personId) {
        Log.b(TAG, "generate default person");
        return new Person(personId,
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                false,
                false,
                null,
                null,
                null,
                null);
            }
    }
