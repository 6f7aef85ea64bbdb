package net.caldetra.mea.database.customQueries

import net.caldetra.mea.controll.DatabaseController
import net.caldetra.mea.model.refac.market.Instance
import net.caldetra.mea.settings.GlobalPreferences
import net.caldetra.mea.util.Mapper

/**
 * The market database's instances (organisers' communities) and the code list that
 * MarketController sends to the market server.
 */
class InstanceQueries private constructor() {

    companion object {
        private val instance = InstanceQueries()

        @JvmStatic
        fun get() = instance
    }

    /**
     * Stores instances from the market server. A fetch (add false) answers for all known codes, so
     * it replaces the stored instances; an added instance (a redeemed event code) joins them. The
     * stored codes are the list sent with the next fetch.
     */
    fun importInstances(instances: ArrayList<Instance>, add: Boolean) {
        val dao = DatabaseController.getMarketDbSession().instanceDao
        val rows = instances.map { net.caldetra.mea.model.marketDao.Instance(it.code, it.name) }
        if (!add) {
            dao.deleteAll()
        }
        dao.insertOrReplaceInTx(rows)
        val codes = dao.loadAll().map { it.code }
        GlobalPreferences.getInstance().instanceCodeList = Mapper.defGson.toJson(codes)
    }
}
