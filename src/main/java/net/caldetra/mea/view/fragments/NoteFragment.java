package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Date;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.Format;
import net.caldetra.mea.controll.refac.user.UserDataController;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.Note;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

/**
 * Edits the user's note of an event, shown over the event details. Saving stores the note (its
 * key is the event's id) with the time and marks the user data for the next sync; closing tells
 * the dismiss listener.
 */
public class NoteFragment extends EventInputFragment {

    public NoteFragment() {
    }

    public NoteFragment(long eventId) {
        super(eventId);
    }

    /** Marks the event's note deleted; the row stays so the next sync can tell the CMS. */
    public static void deleteNote(Event event) {
        Note note = event.getNote();
        if (note != null) {
            note.setDeleted(true);
            note.update();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.note_fragment, container, false);
        layout.setBackgroundColor(mColors.getBackgroundColor());
        final Event event = mDaoSession.getEventDao().load(mEventId);
        final EditText text = (EditText) layout.findViewById(R.id.noteText);
        MeaRegularTextView title = (MeaRegularTextView) layout.findViewById(R.id.noteTitle);
        MeaRegularTextView save = (MeaRegularTextView) layout.findViewById(R.id.noteSave);

        title.setText(event.getName());
        Note note = event.getNote();
        if (note != null && !note.getDeleted()) {
            text.setText(note.getText());
        }
        setUpModalButtons((MeaRegularTextView) layout.findViewById(R.id.noteCancel), save, LKey.GENERAL_BTN_SAVE);
        save.setOnClickListener(v -> {
            saveNote(event, text.getText().toString());
            mViewController.closeFragment(this);
        });
        return layout;
    }

    private void saveNote(Event event, String text) {
        Note note = mDaoSession.getNoteDao().load(mEventId);
        if (note == null) {
            note = new Note();
            note.setId(mEventId);
        }
        note.setText(text);
        note.setTime(Format.ORIGIN_DATE_TIME_FORMAT.format(new Date()));
        note.setDeleted(false);
        mDaoSession.getNoteDao().insertOrReplace(note);
        // the event's note_id leads Event.getNote() to the note, also for screens holding the event
        event.setNote(note);
        event.update();
        UserDataController.INSTANCE.syncUserData();
    }
}
