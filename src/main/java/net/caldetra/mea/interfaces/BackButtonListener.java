package net.caldetra.mea.interfaces;

/**
 * Registered with MainActivity: receives the back button instead of the activity.
 */
public interface BackButtonListener {
    void backButtonPressed();
}
