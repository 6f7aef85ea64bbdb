/*
 * onCreateView builds one text and one RadioGroup per question. It also creates a single
 * QuizRequest that every answer button writes into. Send passes that request to
 * QuizController.sendQuizAnswer for the current convention. On success the quiz is marked finished
 * and, if this fragment is still attached, it is swapped for a QuizResultsFragment with the same
 * quiz and listener. On failure send is enabled again and a toast explains the connection error.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import kotlin.Unit;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.refac.QuizController;
import net.caldetra.mea.interfaces.ModalListener;
import net.caldetra.mea.model.refac.quiz.QuizQuestion;
import net.caldetra.mea.model.refac.quiz.QuizRequest;
import net.caldetra.mea.model.refac.quiz.QuizResponse;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

/**
 * A quiz shown as a modal: its questions with their answers to choose from. Sending hands the
 * chosen answers to the QuizController; once the CMS has them the results replace the quiz. The
 * listener hears when the modal opens and closes.
 */
public class QuizFragment extends QuizModalFragment {

    public QuizFragment() {
    }

    public QuizFragment(QuizResponse quiz, ModalListener modalListener) {
        super(quiz, modalListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.quiz_fragment, container, false);
        layout.setBackgroundColor(mColors.getBackgroundColor());
        ((MeaRegularTextView) layout.findViewById(R.id.quizName)).setText(mQuiz.getName());
        LinearLayout questions = (LinearLayout) layout.findViewById(R.id.quizQuestions);
        // Answers are kept in a map keyed by the question id as a string, and put replaces an
        // earlier choice. Tapping "A" then "B" on question 7 leaves "7" → "B". Unanswered
        // questions have no entry at all.
        final QuizRequest request = new QuizRequest();
        // A quiz without questions shows only its name and the two buttons, and sending it sends
        // an empty answer map.
        if (mQuiz.getQuestions() != null) {
            for (final QuizQuestion question : mQuiz.getQuestions()) {
                MeaRegularTextView text = new MeaRegularTextView(inflater.getContext());
                text.setText(question.getQuestion());
                questions.addView(text);
                // Each question gets its own RadioGroup, so only one answer per question can be
                // selected at a time.
                RadioGroup answers = new RadioGroup(inflater.getContext());
                for (final String answer : question.getAnswers()) {
                    RadioButton button = new RadioButton(inflater.getContext());
                    button.setText(answer);
                    button.setOnClickListener(v -> request.getAnswers().put(String.valueOf(question.getId()), answer));
                    answers.addView(button);
                }
                questions.addView(answers);
            }
        }
        final MeaRegularTextView send = (MeaRegularTextView) layout.findViewById(R.id.quizSend);
        setUpModalButtons((MeaRegularTextView) layout.findViewById(R.id.quizCancel), send, LKey.GENERAL_BTN_CONTINUE);
        send.setOnClickListener(v -> {
            // Disabled until the controller answers, so repeated taps cannot send the same answers
            // twice; only the error callback enables it again.
            send.setEnabled(false);
            QuizController.INSTANCE.sendQuizAnswer(mGlobalPreferences.getCurrentConventionString(), mQuiz.getQuizId(), request, (sent) -> {
                // Marked finished before the attachment check, so the shared quiz object records
                // completion even if this screen has already gone.
                mQuiz.setFinished(true);
                // The callback can arrive after the fragment was removed; then no fragment change
                // is attempted.
                if (isAdded()) {
                    mViewController.closeFragment(this);
                    mViewController.addFragment(new QuizResultsFragment(mQuiz, mModalListener), true, true, true);
                }
                return Unit.INSTANCE;
            }, (code) -> {
                send.setEnabled(true);
                Toast.makeText(mActivity, L.get(LKey.ALERT_MSG_INTERNET_ERROR), Toast.LENGTH_SHORT).show();
                return Unit.INSTANCE;
            });
        });
        return layout;
    }
}
