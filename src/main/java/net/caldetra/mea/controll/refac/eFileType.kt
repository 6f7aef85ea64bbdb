package net.caldetra.mea.controll.refac

/**
 * Kind of a file downloaded from the CMS; decides the folder it is cached in.
 */
enum class eFileType {
    FILE,
    IMAGE,
    DOCUMENT
}
