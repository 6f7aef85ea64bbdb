package net.caldetra.mea.view.fragments;

import android.content.DialogInterface;

/**
 * The base of the screens shown over the event details that take a text for an event (a question to
 * its speakers, the user's note): the event's id and the dismiss listener that hears the screen close.
 */
public abstract class EventInputFragment extends MeaFragment {

    private static String mName;
    protected long mEventId;
    private DialogInterface.OnDismissListener mOnDismissListener;

    public EventInputFragment() {
    }

    public EventInputFragment(long eventId) {
        mEventId = eventId;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(null);
        }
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
