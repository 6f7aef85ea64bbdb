package net.caldetra.mea.interfaces;

/**
 * An entity with a Long key, as DatabaseController's insertJSON* methods sync them.
 */
public interface Id {
    Long getId();
}
