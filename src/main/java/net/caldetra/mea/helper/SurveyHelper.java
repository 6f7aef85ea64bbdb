package net.caldetra.mea.helper;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.Survey;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;

/**
 * Whether a survey can be taken now; what the event details and the voting tile call.
 */
public class SurveyHelper {

    public interface AvailableCb {
        void onSurveyAvailable();

        void onSurveyUnavailable(String reason);

        void onRetryAbort();
    }

    /**
     * A survey is available while its window (start and end, milliseconds as the voting tile reads
     * them; a missing side is open) holds now, unless it allows one participation and was sent.
     * eventId is the event the survey is taken for, -1 for none.
     */
    public static void checkSurveyAvailable(long surveyId, long eventId, AvailableCb callback) {
        Survey survey = DatabaseController.getDaoSession().getSurveyDao().load(surveyId);
        long now = System.currentTimeMillis();
        if (survey == null
                || (survey.getStart() != null && !survey.getStart().isEmpty() && now < Long.parseLong(survey.getStart()))
                || (survey.getEnd() != null && !survey.getEnd().isEmpty() && now > Long.parseLong(survey.getEnd()))
                || (Boolean.TRUE.equals(survey.getSend()) && !"unlimited".equals(survey.getParticipation()))) {
            callback.onSurveyUnavailable(L.get(LKey.DASHBOARD_LBL_NO_VOTING_AVAILABLE));
        } else {
            callback.onSurveyAvailable();
        }
    }
}
