/*
 * Values the version check (MarketApi.fetchVersion) reads into StatusInformation.status.
 */
package net.caldetra.mea.model.refac.market

enum class eStatusInformation {
    UP_TO_DATE,
    CAN_UPDATE,
    MUST_UPDATE
}
