package net.caldetra.mea.interfaces;

/**
 * Told by ViewController when a modal screen (added with addFragment) opens and when it closes.
 */
public interface ModalListener {
    void onModalIsReady();

    void onModalIsClosed();
}
