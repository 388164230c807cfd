/*
 * Loads the Upgrade row with key 1, or null if absent. It saves through insert-or-replace and
 * treats a returned -1 as failure.
 */
package com.ralvelix.app.database

import android.content.Context
import com.ralvelix.app.entity.Upgrade

class UpgradeDao2(context: Context) : BaseDao<Upgrade>(context) {

    fun getUpgrade(): Upgrade? {
        return databaseManager.daoSession.upgradeDao.load(1L)
    }

    fun saveUpgrade(upgrade: Upgrade): Boolean {
        return databaseManager.daoSession.upgradeDao.insertOrReplace(upgrade) != -1L
    }
}
