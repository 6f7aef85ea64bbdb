package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.caldetra.mea.R;
import net.caldetra.mea.model.greenDao.EventsHaveVotings;
import net.caldetra.mea.model.greenDao.QuestionDao;
import net.caldetra.mea.model.greenDao.Survey;
import net.caldetra.mea.model.refac.survey.Question;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

/**
 * A survey: its name and its questions in their order.
 */
public class SurveyFragment extends MeaFragment {

    private String mName;
    private long mSurveyId;
    private Long mVotingId;

    public SurveyFragment(long surveyId) {
        mSurveyId = surveyId;
    }

    /** The survey of an event's voting (votingId is the EventsHaveVotings id). */
    public SurveyFragment(long votingId, String unused) {
        mVotingId = votingId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.survey_fragment, container, false);
        layout.setBackgroundColor(mColors.getBackgroundColor());
        if (mVotingId != null) {
            EventsHaveVotings voting = mDaoSession.getEventsHaveVotingsDao().load(mVotingId);
            mSurveyId = voting != null && voting.getSurveyId() != null ? voting.getSurveyId() : -1;
        }
        Survey survey = mDaoSession.getSurveyDao().load(mSurveyId);
        MeaRegularTextView name = layout.findViewById(R.id.surveyName);
        name.setText(survey != null ? survey.getName() : "");
        name.setTextColor(mColors.getFontColor());
        LinearLayout questions = layout.findViewById(R.id.questionContainer);
        int number = 1;
        for (net.caldetra.mea.model.greenDao.Question stored : mDaoSession.getQuestionDao().queryBuilder()
                .where(QuestionDao.Properties.SurveyId.eq(mSurveyId))
                .orderAsc(QuestionDao.Properties.Position)
                .list()) {
            Question question = new Question(stored);
            MeaRegularTextView text = new MeaRegularTextView(mActivity);
            text.setText(number++ + ". " + question.getQuestion());
            text.setTextColor(mColors.getFontColor());
            text.setPadding(0, (int) getResources().getDimension(R.dimen.dashboard_voting_icon_margin_top_2_lines), 0, 0);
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
