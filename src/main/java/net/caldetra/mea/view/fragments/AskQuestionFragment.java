/*
 * Builds the question form for one event and wires its send button to EventQuestionController. The
 * controller answers through a success lambda and an error lambda, both written as Kotlin
 * functions. mEventId is set by the EventInputFragment constructor.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import kotlin.Unit;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.refac.EventQuestionController;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

/**
 * Asks the speakers of an event a question, shown over the event details. The text goes to the
 * CMS through the event-question controller; when it arrived the screen closes, else it stays with
 * a message. Closing tells the dismiss listener.
 */
public class AskQuestionFragment extends EventInputFragment {

    public AskQuestionFragment() {
    }

    public AskQuestionFragment(long eventId) {
        super(eventId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.ask_question_fragment, container, false);
        layout.setBackgroundColor(mColors.getBackgroundColor());
        final EditText text = (EditText) layout.findViewById(R.id.questionText);
        MeaRegularTextView title = (MeaRegularTextView) layout.findViewById(R.id.questionTitle);
        final MeaRegularTextView send = (MeaRegularTextView) layout.findViewById(R.id.questionSend);

        title.setText(L.get(LKey.ED_BTN_ASK_QUESTION));
        setUpModalButtons((MeaRegularTextView) layout.findViewById(R.id.questionCancel), send, LKey.GENERAL_BTN_CONTINUE);
        send.setOnClickListener(v -> {
            String question = text.getText().toString();
            // Blank input sends nothing and leaves the button enabled.
            if (!Utils.hasContent(question)) {
                return;
            }
            // The button stays disabled while the request runs, so a second tap cannot send the
            // question twice; only the error path enables it again.
            send.setEnabled(false);
            EventQuestionController.INSTANCE.sendEventQuestion(mEventId, question, (response) -> {
                // The user may have left the screen before the answer arrived, so a detached
                // fragment is not closed.
                if (isAdded()) {
                    mViewController.closeFragment(this);
                }
                // The Kotlin function types need Unit as their return value.
                return Unit.INSTANCE;
            }, (code) -> {
                send.setEnabled(true);
                // Every error code gets the same internet-error message, and the typed text stays
                // for another try.
                Toast.makeText(mActivity, L.get(LKey.ALERT_MSG_INTERNET_ERROR), Toast.LENGTH_SHORT).show();
                return Unit.INSTANCE;
            });
        });
        return layout;
    }
}
