package net.caldetra.mea.util

import android.content.Intent
import net.caldetra.mea.controll.Controller
import net.caldetra.mea.controll.DatabaseController
import net.caldetra.mea.model.greenDao.Note

/**
 * Shares a note as text (e.g. by mail or a messenger), headed by its event's name.
 */
object NoteExporter {

    fun sendNote(note: Note) {
        val activity = Controller.getInstance().currentActivity ?: return
        // a note's key is the id of its event
        val event = DatabaseController.getDaoSession().eventDao.load(note.id)
        val subject = event?.name ?: ""
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, if (subject.isEmpty()) note.text else subject + "\n\n" + note.text)
        activity.startActivity(Intent.createChooser(intent, subject))
    }
}
