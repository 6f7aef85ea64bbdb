/*
 * Builds a survey form in onCreateView from the stored survey and its questions, sorted by
 * position. Each question gets one answer view, and mAnswers keys these views by question id in
 * that order. send() reads the views back in the same order and stops at the first empty answer.
 * Otherwise it posts the answers as strings keyed by question id through SurveyController. On
 * success the survey row is marked sent and the screen goes back; on failure the button is enabled
 * again and an internet message shows.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.refac.SurveyController;
import net.caldetra.mea.model.greenDao.Question;
import net.caldetra.mea.model.greenDao.QuestionDao;
import net.caldetra.mea.model.greenDao.Survey;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.MeaButton;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

/**
 * A survey: its name and questions, each answered in the form its type asks (a "rating" with
 * stars, any other type with a text). The answers go to the CMS; the survey is then sent and the
 * screen left. A survey with an unanswered question is not sent, and the screen says so.
 */
public class SurveyFragment extends MeaFragment {

    /**
     * Static, so every instance of this fragment shares one name.
     */
    private static String mName;
    private long mSurveyId;
    private Survey mSurvey;
    /**
     * Insertion order follows question position, so answers are checked and sent in the order
     * shown.
     */
    private final Map<Long, View> mAnswers = new LinkedHashMap<>();
    private MeaRegularTextView mErrorText;

    public SurveyFragment() {
    }

    public SurveyFragment(long surveyId) {
        mSurveyId = surveyId;
    }

    public SurveyFragment(long surveyId, String source) {
        mSurveyId = surveyId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.survey_fragment, container, false);
        layout.setBackgroundColor(mColors.getBackgroundColor());
        // load gives null when no survey has this id, and the name then shows empty.
        mSurvey = mDaoSession.getSurveyDao().load(mSurveyId);
        ((MeaRegularTextView) layout.findViewById(R.id.surveyName)).setText(mSurvey != null ? mSurvey.getName() : "");
        LinearLayout questions = (LinearLayout) layout.findViewById(R.id.surveyQuestions);
        // Only questions whose surveyId matches are taken, ascending by position.
        List<Question> list = mDaoSession.getQuestionDao().queryBuilder()
                .where(QuestionDao.Properties.SurveyId.eq(mSurveyId)).orderAsc(QuestionDao.Properties.Position).list();
        for (Question question : list) {
            MeaRegularTextView text = new MeaRegularTextView(inflater.getContext());
            text.setText(question.getQuestion());
            questions.addView(text);
            View answer;
            // The literal is compared first, so a question with a null type gets a text field.
            if ("rating".equals(question.getType())) {
                RatingBar rating = new RatingBar(inflater.getContext());
                // Five stars with a step of 1, so only whole ratings from 1 to 5 can be given, or
                // 0 when none is chosen.
                rating.setNumStars(5);
                rating.setStepSize(1);
                answer = rating;
            } else {
                answer = new EditText(inflater.getContext());
            }
            // a rating bar shows its stars at its own width
            questions.addView(answer, new LinearLayout.LayoutParams(answer instanceof RatingBar
                    ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Keyed by question id; the id is later sent as the answer key.
            mAnswers.put(question.getId(), answer);
        }
        mErrorText = layout.findViewById(R.id.errorText);
        MeaButton send = layout.findViewById(R.id.sendButton);
        send.setText(L.get(LKey.GENERAL_BTN_CONTINUE));
        send.setOnClickListener(v -> send(send));
        return layout;
    }

    private void send(View button) {
        Map<String, String> answers = new LinkedHashMap<>();
        for (Map.Entry<Long, View> answer : mAnswers.entrySet()) {
            View view = answer.getValue();
            // A rating of 0 means not answered and yields "", while 3.0 yields "3". Text is
            // trimmed, so an answer of only spaces counts as empty.
            String value = view instanceof RatingBar
                    ? (((RatingBar) view).getRating() > 0 ? String.valueOf((int) ((RatingBar) view).getRating()) : "")
                    : ((EditText) view).getText().toString().trim();
            // Nothing is sent once one answer is empty. A survey without questions sends an empty
            // map.
            if (value.isEmpty()) {
                mErrorText.setText(L.get(LKey.SURVEY_LBL_ANSWER_ALL));
                mErrorText.setVisibility(View.VISIBLE);
                return;
            }
            // The question id becomes a string key, for example 12 becomes "12".
            answers.put(String.valueOf(answer.getKey()), value);
        }
        mErrorText.setVisibility(View.GONE);
        // Disabled while the request runs so that repeated taps cannot send twice; it is enabled
        // again only on failure.
        button.setEnabled(false);
        SurveyController.INSTANCE.sendSurveyAnswers(mSurveyId, answers, data -> {
            // The sent flag is stored before leaving, and the back step is skipped when the
            // fragment is no longer attached.
            mSurvey.setSend(true);
            mDaoSession.getSurveyDao().update(mSurvey);
            if (isAdded()) {
                handleBackButton();
            }
            return Unit.INSTANCE;
        }, code -> {
            // The error code is not inspected: every failure shows the internet message.
            button.setEnabled(true);
            mErrorText.setText(L.get(LKey.ALERT_MSG_INTERNET_ERROR));
            mErrorText.setVisibility(View.VISIBLE);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        enableBackButton();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
