/*
 * Backfills write-off end period, write-off period, date and status on cost records of the four
 * listed bill entity types, but only when the cal database is MySQL. Three SQL strings run in
 * order, then a Java pass sets init bills' write-off date to the first day of their period. The
 * order matters: SET_DEFAULT_WRITEOFFPERIOD fills fwriteoffperiodid for records not created by
 * splitting. Both the status grouping and the init bill lookup read that column.
 */
package kd.fi.cal.upgradeservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class WriteOffEndPeriodUpgradeService implements IUpgradeService {
    /**
     * Groups split-created records by cost account and business bill and keeps only groups with an
     * odd record count. Every record sharing that account and bill then gets the group's largest
     * write-off period id as its end period. For example, three split records with periods 5, 6
     * and 7 all get 7, while a group of two is skipped.
     */
    private static final String UPDATE_WRITEOFFENDPERIOD = "/*dialect*/" +
            "update t_cal_calcostrecord updatedata " +
            " join (" +
            "   select FCOSTACCOUNTID,fbizbillid,max(FWRITEOFFPERIODID) as FWRITEOFFPERIODID from t_cal_calcostrecord " +
            "  where fbizentityobjectid IN ('im_purinbill','im_saloutbill','im_mdc_ominbill','gwmk_outsourcingwareh') and fissplitcreate = '1' " +
            " group by FCOSTACCOUNTID,fbizbillid having (count(fid)%2 = 1) " +
            " ) as finalresult " +
            " on updatedata.FCOSTACCOUNTID = finalresult.FCOSTACCOUNTID and updatedata.fbizbillid = finalresult.fbizbillid " +
            " set updatedata.fwriteoffendperiodid = finalresult.FWRITEOFFPERIODID";

    /**
     * Records not created by splitting take their own period and business date as their write-off
     * period and date.
     */
    private static final String SET_DEFAULT_WRITEOFFPERIOD = "update t_cal_calcostrecord set fwriteoffperiodid = fperiodid,fwriteoffdate = fbizdate where fbizentityobjectid " +
            "IN ('im_purinbill','im_saloutbill','im_mdc_ominbill','gwmk_outsourcingwareh') and fissplitcreate = '0'";

    /**
     * Several statements in one string, run by one execute call. Blank and B statuses are first
     * both turned into X. Rows with status X or A are then grouped by ancestor id (own fid when
     * not split) and write-off period. X records matching each group's maximum bill number and
     * cost account go back to B, and the remaining X rows become blank.
     */
    private static final String CLEAR_FATHER_WRITEOFFSTATUS =
            "/*dialect*/" +
                    "update t_cal_calcostrecord set fwriteoffstatus = 'B'  " +
                    "where fbizentityobjectid " +
                    "IN ('im_purinbill','im_saloutbill','im_mdc_ominbill','gwmk_outsourcingwareh') and  fwriteoffstatus = ' ';" +
                    "update t_cal_calcostrecord set fwriteoffstatus = 'X' " +
                    "where fbizentityobjectid " +
                    "IN ('im_purinbill','im_saloutbill','im_mdc_ominbill','gwmk_outsourcingwareh') and fwriteoffstatus = 'B';" +
                    "UPDATE  t_cal_calcostrecord A " +
                    "      JOIN ( " +
                    "  select MAX(FCOSTACCOUNTID) as FCOSTACCOUNTID,MAX(fbillno) AS FBILLNO from ( " +
                    "  select A.fbillno,A.fwriteoffperiodid as fperiodid,(case fissplitcreate when '0' then A.fid else B.fancestorid end) as fancestoridorfid,A.FCOSTACCOUNTID from t_cal_calcostrecord A " +
                    "  join t_cal_calcostrecordentry_a B on A.fid = B.fid " +
                    "  where A.fbizentityobjectid " +
                    "IN ('im_purinbill','im_saloutbill','im_mdc_ominbill','gwmk_outsourcingwareh') and A.fwriteoffstatus in ('X','A')) tmp " +
                    "  group by tmp.fancestoridorfid,tmp.fperiodid " +
                    "  ) B " +
                    "       ON A.FBILLNO = B.FBILLNO and A.FCOSTACCOUNTID = B.FCOSTACCOUNTID " +
                    "     SET  A.fwriteoffstatus = 'B' " +
                    "     WHERE  A.fwriteoffstatus = 'X';" +
                    "update t_cal_calcostrecord set fwriteoffstatus = ' ' where fbizentityobjectid " +
                    "IN ('im_purinbill','im_saloutbill','im_mdc_ominbill','gwmk_outsourcingwareh') and fwriteoffstatus = 'X';";

    /**
     * Parameters are the date, then the record fid.
     */
    private static final String UPDATE_INITBILL_WRITEOFFDATE = "update t_cal_calcostrecord set fwriteoffdate = ? where fid = ? ";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try (TXHandle tx = TX.requiresNew()) {
            UpgradeResult result = new UpgradeResult();
            //补充核算成本记录的截止核销期间和核销状态
            DBRoute calRoute = new DBRoute("cal");

            DBType dbType = DB.getDBType(calRoute);

            // The dialect statements use MySQL's UPDATE ... JOIN form, so the whole backfill runs
            // only on MySQL.
            if(dbType.equals(DBType.MySQL)) {
                // notSupported runs these statements outside the transaction opened above.
                try (TXHandle handle = TX.notSupported()) {
                    DB.execute(calRoute, UPDATE_WRITEOFFENDPERIOD);
                    DB.execute(calRoute, SET_DEFAULT_WRITEOFFPERIOD);
                    DB.execute(calRoute, CLEAR_FATHER_WRITEOFFSTATUS);
                    updateInitBillWriteOffDateFirstDay(calRoute);
                }
            }

            // Success is reported on every path, including non-MySQL databases where nothing ran.
            result.setSuccess(true);
            return result;
        }
    }

    /**
     * Sets each non-split init bill's write-off date to the begin date of its write-off period.
     * Distinct period ids are collected first, so t_bd_period on the fibd route is queried once
     * with an IN list. Each init record is then updated from that map.
     */
    private void updateInitBillWriteOffDateFirstDay(DBRoute calRoute) {
        List<Object> periodIds = new ArrayList<>(16);
        try (DataSet writeOffPeriodDs = DB.queryDataSet(this.getClass().getName(), calRoute,"" +
                "select fwriteoffperiodid from t_cal_calcostrecord A join t_cal_calcostrecord_a B on A.fid = B.fid where B.fisinitbill = '1' and fissplitcreate = '0' group by fwriteoffperiodid")) {
            for (Row row : writeOffPeriodDs) {
                periodIds.add(row.get("fwriteoffperiodid"));
            }
        }
        // With no init bills, the period query and its empty IN list are skipped.
        if (periodIds.size() < 1) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fbegindate from t_bd_period where ");
        sqlBuilder.appendIn("fid", periodIds);
        Map<Long, Date> periodBeginDateMap = new HashMap<>(16);
        try (DataSet writeOffPeriodDs = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fibd"), sqlBuilder)) {
            for (Row row : writeOffPeriodDs) {
                periodBeginDateMap.put(row.getLong("fid"), row.getDate("fbegindate"));
            }
        }

        List<Object[]> updateList = new ArrayList<>(16);
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), calRoute,
                "select A.fid as fid,fwriteoffperiodid from t_cal_calcostrecord A join t_cal_calcostrecord_a B on A.fid = B.fid where B.fisinitbill = '1' and fissplitcreate = '0' ")) {
            for (Row row : dataSet) {
                // The flush happens before the add, so a batch holds at most 100000 rows: 250000
                // records go as 100000, 100000, then 50000 in the final call.
                if (updateList.size() >= 100000) {
                    updateInitBillWriteOffDate(updateList, calRoute);
                    updateList.clear();
                }
                // A period id not found in t_bd_period yields a null date parameter.
                updateList.add(new Object[]{periodBeginDateMap.get(row.getLong("fwriteoffperiodid")), row.getLong("fid")});
            }
            if (updateList.size() > 0) {
                updateInitBillWriteOffDate(updateList, calRoute);
            }
        }
    }

    /**
     * Each array is date then fid, matching UPDATE_INITBILL_WRITEOFFDATE.
     */
    private void updateInitBillWriteOffDate(List<Object[]> updateList, DBRoute route) {
        DB.executeBatch(route, UPDATE_INITBILL_WRITEOFFDATE, updateList);
    }


}
