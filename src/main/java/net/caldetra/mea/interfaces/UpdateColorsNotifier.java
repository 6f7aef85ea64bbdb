package net.caldetra.mea.interfaces;

/**
 * Registered with MeaColor: told when the app's colours were reloaded.
 */
public interface UpdateColorsNotifier {
    void updateColorsOnViews();
}
