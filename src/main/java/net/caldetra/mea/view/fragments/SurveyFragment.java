package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.model.greenDao.Question;
import net.caldetra.mea.model.greenDao.QuestionDao;
import net.caldetra.mea.model.greenDao.Survey;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

/**
 * A survey: its name and questions. Here only what the event details and the voting tile call
 * (the dashboard issue completes it).
 */
public class SurveyFragment extends MeaFragment {

    private static String mName;
    private long mSurveyId;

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
        Survey survey = mDaoSession.getSurveyDao().load(mSurveyId);
        ((MeaRegularTextView) layout.findViewById(R.id.surveyName)).setText(survey != null ? survey.getName() : "");
        LinearLayout questions = (LinearLayout) layout.findViewById(R.id.surveyQuestions);
        List<Question> list = mDaoSession.getQuestionDao().queryBuilder()
                .where(QuestionDao.Properties.SurveyId.eq(mSurveyId)).orderAsc(QuestionDao.Properties.Position).list();
        for (Question question : list) {
            MeaRegularTextView text = new MeaRegularTextView(inflater.getContext());
            text.setText(question.getQuestion());
            questions.addView(text);
        }
        return layout;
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
