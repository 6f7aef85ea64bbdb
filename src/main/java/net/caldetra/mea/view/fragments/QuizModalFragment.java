package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.View;

import net.caldetra.mea.interfaces.ModalListener;
import net.caldetra.mea.model.refac.quiz.QuizResponse;

/**
 * The base of the quiz's modals (the quiz and its results): the quiz shown and the listener that
 * hears when the modal opens and closes.
 */
public abstract class QuizModalFragment extends MeaFragment {

    private static String mName;
    protected QuizResponse mQuiz;
    protected ModalListener mModalListener;

    public QuizModalFragment() {
    }

    public QuizModalFragment(QuizResponse quiz, ModalListener modalListener) {
        mQuiz = quiz;
        mModalListener = modalListener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mModalListener.onModalIsReady();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mModalListener.onModalIsClosed();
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
