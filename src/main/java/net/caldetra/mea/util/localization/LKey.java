package net.caldetra.mea.util.localization;

/**
 * Keys of the app's texts.
 */
public enum LKey {
    PERSONS_LBL_FAVORITES,
    PERSONS_LBL_CHAT,
    PERSONS_LBL_MAIL,
    PERSONS_LBL_CHECKED_IN
}
