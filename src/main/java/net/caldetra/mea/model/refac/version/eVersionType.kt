package net.caldetra.mea.model.refac.version

/**
 * What a VersionResponse belongs to.
 */
enum class eVersionType {
    GLOBAL,
    CONVENTION
}
