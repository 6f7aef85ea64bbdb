package net.caldetra.mea.interfaces;

/**
 * Told when the title bar's search button opens or closes the search field.
 */
public interface SearchNotifier {
    void onSearchToggled();
}
