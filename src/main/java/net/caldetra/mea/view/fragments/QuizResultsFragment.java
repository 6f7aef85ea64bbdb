/*
 * Shows the quiz name, a fixed "finished" label and one continue link that closes the modal; the
 * chosen answers are not shown. QuizFragment creates it after a successful send with the same quiz
 * and listener. Because QuizModalFragment reports view creation and destruction, the listener gets
 * a second ready and closed pair for this modal.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.caldetra.mea.R;
import net.caldetra.mea.interfaces.ModalListener;
import net.caldetra.mea.model.refac.quiz.QuizResponse;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

/**
 * The result of a quiz the user has finished, shown as a modal. The listener hears when the modal
 * opens and closes.
 */
public class QuizResultsFragment extends QuizModalFragment {

    public QuizResultsFragment() {
    }

    public QuizResultsFragment(QuizResponse quiz, ModalListener modalListener) {
        super(quiz, modalListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.quiz_results_fragment, container, false);
        layout.setBackgroundColor(mColors.getBackgroundColor());
        ((MeaRegularTextView) layout.findViewById(R.id.quizName)).setText(mQuiz.getName());
        ((MeaRegularTextView) layout.findViewById(R.id.quizResult)).setText(L.get(LKey.QUIZ_LBL_FINISHED));
        MeaRegularTextView close = (MeaRegularTextView) layout.findViewById(R.id.quizClose);
        close.setText(L.get(LKey.GENERAL_BTN_CONTINUE));
        close.setTextColor(mColors.getCorporateLinkColor());
        // Closing this fragment ends its view, which is where the base class tells the listener
        // the modal is closed.
        close.setOnClickListener(v -> mViewController.closeFragment(this));
        return layout;
    }
}
