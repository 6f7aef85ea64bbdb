package net.caldetra.mea.database.customQueries;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.Quiz;

/**
 * Queries on the programme's quizzes.
 */
public class QuizQueries {

    private static QuizQueries sInstance;

    public static synchronized QuizQueries getInstance() {
        if (sInstance == null) {
            sInstance = new QuizQueries();
        }
        return sInstance;
    }

    /** The stored quizzes with these ids, in the order of the ids. */
    public List<Quiz> getQuizList(List<Long> quizIds) {
        List<Quiz> quizzes = new ArrayList<>();
        for (Long id : quizIds) {
            Quiz quiz = DatabaseController.getDaoSession().getQuizDao().load(id);
            if (quiz != null) {
                quizzes.add(quiz);
            }
        }
        return quizzes;
    }
}
