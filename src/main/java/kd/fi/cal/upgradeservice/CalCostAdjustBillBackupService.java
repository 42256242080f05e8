/*
 * Before the upgrade SQL runs, copies each cost adjustment bill header's FCREATETYPE and
 * FDIFFTYPE, and the FADJUSTAMT of its entries and detail rows, into three backup tables. It then
 * negates the entry and detail amounts of bills whose FBILLSRCTYPE is not 'D' and FCREATETYPE is
 * 'M', and finally sets those headers to FDIFFTYPE 'M' and FCREATETYPE 'C1'. The header backup
 * table doubles as a marker: if it already exists the method returns success and changes nothing,
 * so a rerun cannot negate amounts twice. The copies must run before the updates so the backup
 * holds the original values.
 */
package kd.fi.cal.upgradeservice;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 类型差异类型升级
 * 备份成本调整单数据，并将手工创建的调整单金额取反、调整差异类型与创建类型
 */
public class CalCostAdjustBillBackupService implements IUpgradeService {

    /**
     * Used only by the Oracle/PostgreSQL branch to log a failure before it is rethrown.
     */
    private static final Log logger = LogFactory.getLog(CalCostAdjustBillBackupService.class);

    //单据头备份表名
    public static final String T_CAL_COSTADJUSTBILL_BAK = "T_CAL_COSTADJUSTBILL_back";
    //备份单据头表
    public static final String CREATE_T_CAL_COSTADJUSTBILL = "/*dialect*/create table " + T_CAL_COSTADJUSTBILL_BAK +"(" +
            "FID BIGINT DEFAULT 0 NOT NULL," +
            "FCREATETYPE VARCHAR(5) DEFAULT ' ' NOT NULL," +
            "FDIFFTYPE CHAR(1) DEFAULT 'B' NOT NULL," +
            "PRIMARY KEY (`FID`))";

    public static final String CREATE_T_CAL_COSTADJUSTBILLENTRY = "/*dialect*/create table T_CAL_COSTADJUSTBILLENTRY_back(" +
            "fentryid BIGINT DEFAULT 0 NOT NULL," +
            "FADJUSTAMT DECIMAL(23,10) DEFAULT 0 NOT NULL," +
            "PRIMARY KEY (`fentryid`))";

    public static final String CREATE_T_CAL_COSTADJUSTBILL_DETAIL = "/*dialect*/create table T_CAL_COSTADJUST_DETAIL_back(" +
            "fdetailid BIGINT DEFAULT 0 NOT NULL," +
            "FADJUSTAMT DECIMAL(23,10) DEFAULT 0 NOT NULL," +
            "PRIMARY KEY (`fdetailid`))";

    /**
     * Each select lists its columns in the same order as the matching create statement above,
     * because the insert gives no target column list.
     */
    public static final String COPY_T_CAL_COSTADJUSTBILL = "/*dialect*/insert into T_CAL_COSTADJUSTBILL_back select fid,fcreatetype,fdifftype from T_CAL_COSTADJUSTBILL";
    public static final String COPY_T_CAL_COSTADJUSTBILLENTRY = "/*dialect*/insert into T_CAL_COSTADJUSTBILLENTRY_back select fentryid,fadjustamt from T_CAL_COSTADJUSTBILLENTRY";
    public static final String COPY_T_CAL_COSTADJUSTBILL_DETAIL = "/*dialect*/insert into T_CAL_COSTADJUST_DETAIL_back select fdetailid,fadjustamt from T_CAL_COSTADJUST_DETAIL";

    /**
     * Create-and-copy in one statement, so this branch needs no separate create step.
     */
    public static final String COPY_T_CAL_COSTADJUSTBILL_PG = "/*dialect*/create table T_CAL_COSTADJUSTBILL_back as select fid,fcreatetype,fdifftype from T_CAL_COSTADJUSTBILL";
    public static final String COPY_T_CAL_COSTADJUSTBILLENTRY_PG = "select fentryid,fadjustamt into T_CAL_COSTADJUSTBILLENTRY_back from T_CAL_COSTADJUSTBILLENTRY";
    public static final String COPY_T_CAL_COSTADJUSTBILL_DETAIL_PG = "select fdetailid,fadjustamt into T_CAL_COSTADJUST_DETAIL_back from T_CAL_COSTADJUST_DETAIL";

    //分录调整金额取反
    public static final String UPDATE_ENTRY_ADJUSTAMT = "UPDATE T_CAL_COSTADJUSTBILLENTRY SET fadjustamt = 0-fadjustamt " +
            "WHERE FID IN (SELECT FID FROM T_CAL_COSTADJUSTBILL WHERE FBILLSRCTYPE <> 'D' AND FCREATETYPE  = 'M')";

    //明细调整金额取反
    public static final String UPDATE_SUBENTRY_ADJUSTAMT = "UPDATE T_CAL_COSTADJUST_DETAIL SET fadjustamt = 0-fadjustamt WHERE fadjustamt <> 0 " +
            "AND FENTRYID IN (SELECT FENTRYID FROM T_CAL_COSTADJUSTBILLENTRY WHERE FID IN (SELECT FID FROM T_CAL_COSTADJUSTBILL " +
            "WHERE FBILLSRCTYPE <> 'D' AND FCREATETYPE  = 'M'))";

    //手工创建的调整单改为差异类型M、创建类型C1
    public static final String UPDATE_CREATETYPE = "UPDATE T_CAL_COSTADJUSTBILL SET FDIFFTYPE = 'M', FCREATETYPE = 'C1' " +
            "WHERE FBILLSRCTYPE <> 'D' AND FCREATETYPE  = 'M'";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        DBRoute route = new DBRoute("cal");
        if (DB.exitsTable(route, T_CAL_COSTADJUSTBILL_BAK)) {
            return result;
        }
        //判断数据库类型
        DBType dbType = DB.getDBType(route);
        // On any other database type neither branch runs and success is returned with no backup
        // and no data change.
        if (dbType.equals(DBType.MySQL)) {
            // 创建事务
            try (TXHandle tx = TX.requiresNew()) {
                DB.execute(route, CREATE_T_CAL_COSTADJUSTBILL);
                DB.execute(route, CREATE_T_CAL_COSTADJUSTBILLENTRY);
                DB.execute(route, CREATE_T_CAL_COSTADJUSTBILL_DETAIL);
                DB.execute(route, COPY_T_CAL_COSTADJUSTBILL);
                DB.execute(route, COPY_T_CAL_COSTADJUSTBILLENTRY);
                DB.execute(route, COPY_T_CAL_COSTADJUSTBILL_DETAIL);
                DB.execute(route, UPDATE_ENTRY_ADJUSTAMT);
                DB.execute(route, UPDATE_SUBENTRY_ADJUSTAMT);
                DB.execute(route, UPDATE_CREATETYPE);
            }
        } else if (dbType.equals(DBType.Oracle) || dbType.equals(DBType.PostgreSQL)) {
            try (TXHandle h = TX.requiresNew()){
                DB.execute(route, COPY_T_CAL_COSTADJUSTBILL_PG);
                DB.execute(route, COPY_T_CAL_COSTADJUSTBILLENTRY_PG);
                DB.execute(route, COPY_T_CAL_COSTADJUSTBILL_DETAIL_PG);
                DB.execute(route, UPDATE_ENTRY_ADJUSTAMT);
                DB.execute(route, UPDATE_SUBENTRY_ADJUSTAMT);
                DB.execute(route, UPDATE_CREATETYPE);
            } catch (Throwable e) {
                logger.error("创建类型差异类型升级，备份成本调整单数据失败", e);
                throw new KDBizException(e.getMessage());
            }
        }
        return result;
    }
}
