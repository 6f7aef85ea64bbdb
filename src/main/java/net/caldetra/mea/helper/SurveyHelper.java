package net.caldetra.mea.helper;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.Survey;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;

/**
 * Tells whether a survey can be taken now: it must be stored, open (its start and end, in
 * milliseconds, around now; a missing bound is open) and not yet sent, unless it allows unlimited
 * participation.
 */
public class SurveyHelper {

    /**
     * eventId is the event the survey was opened from, -1 for none.
     */
    public static void checkSurveyAvailable(long surveyId, long eventId, AvailableCb cb) {
        Survey survey = DatabaseController.getDaoSession().getSurveyDao().load(surveyId);
        long now = System.currentTimeMillis();
        if (survey == null
                || (survey.getStart() != null && Long.parseLong(survey.getStart()) > now)
                || (survey.getEnd() != null && Long.parseLong(survey.getEnd()) < now)) {
            cb.onSurveyUnavailable(L.get(LKey.SURVEY_LBL_NOT_AVAILABLE));
        } else if (Boolean.TRUE.equals(survey.getSend()) && !"unlimited".equals(survey.getParticipation())) {
            cb.onSurveyUnavailable(L.get(LKey.SURVEY_LBL_ALREADY_SENT));
        } else {
            cb.onSurveyAvailable();
        }
    }

    public interface AvailableCb {
        void onSurveyAvailable();

        void onSurveyUnavailable(String text);

        /** The user gave up retrying a check that could not be made. */
        void onRetryAbort();
    }
}
