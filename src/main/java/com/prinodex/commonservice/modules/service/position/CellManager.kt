package com.prinodex.commonservice.modules.service.position

import android.annotation.SuppressLint
import android.content.Context
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager

import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.model.http.xplora.location.CellTowers

object CellManager {
    /**
     * The GSM, WCDMA and LTE cells the modem sees, grouped by operator name (the registered
     * operator's when a cell names none). The registered cells come first, so the first group is
     * the serving network and its first tower the serving cell. Null when the modem gives no list.
     */
    @SuppressLint("MissingPermission")
    fun getCellInfo(): HashMap<String, ArrayList<CellTowers>>? {
        val tm = BaseApplication.globalContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val cells = tm.allCellInfo ?: return null
        val result = LinkedHashMap<String, ArrayList<CellTowers>>()
        for (cell in cells.sortedByDescending { it.isRegistered }) {
            val (operator, tower) = toTower(cell) ?: continue
            result.getOrPut(if (operator.isNullOrEmpty()) tm.networkOperatorName ?: "" else operator) {
                ArrayList()
            }.add(tower)
        }
        return result
    }

    private fun toTower(cell: CellInfo): Pair<String?, CellTowers>? {
        return when (cell) {
            is CellInfoLte -> cell.cellIdentity.let {
                it.operatorAlphaLong?.toString() to CellTowers(it.ci, code(it.mccString), code(it.mncString), it.tac,
                    cell.cellSignalStrength.dbm, cell.isRegistered)
            }
            is CellInfoWcdma -> cell.cellIdentity.let {
                it.operatorAlphaLong?.toString() to CellTowers(it.cid, code(it.mccString), code(it.mncString), it.lac,
                    cell.cellSignalStrength.dbm, cell.isRegistered)
            }
            is CellInfoGsm -> cell.cellIdentity.let {
                it.operatorAlphaLong?.toString() to CellTowers(it.cid, code(it.mccString), code(it.mncString), it.lac,
                    cell.cellSignalStrength.dbm, cell.isRegistered)
            }
            else -> null
        }
    }

    private fun code(text: String?) = text?.toIntOrNull() ?: 0
}
