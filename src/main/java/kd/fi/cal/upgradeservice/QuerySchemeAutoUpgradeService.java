/*
 * Creates a t_cal_query_scheme_autoop row for each query scheme that has none, copying its number
 * and name and linking it through fqueryschemeid. Schemes are read first, each gets a new id, and
 * all inserts go out in one batch inside a new transaction. The subquery excludes schemes that are
 * already linked, so a rerun adds nothing.
 */
package kd.fi.cal.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.cal.common.helper.IDGenerator;

public class QuerySchemeAutoUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try (TXHandle tx = TX.requiresNew()) {
            UpgradeResult result = new UpgradeResult();
            result.setSuccess(true);

            DBRoute route = new DBRoute("cal");
            List<Object[]> sqlParams = new ArrayList<>(16);
            String querySql = "SELECT fid,fnumber,fname FROM t_cal_query_scheme where fid not in (select fqueryschemeid from t_cal_query_scheme_autoop)";
            String insertSql = "insert into t_cal_query_scheme_autoop(fid,fnumber,fname,fqueryschemeid) values(?,?,?,?)";
            // Ids are drawn one per row from a generator keyed by the target table name.
            IDGenerator idGenerator = new IDGenerator("t_cal_query_scheme_autoop");
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), route,querySql)) {
                for (Row row : dataSet) {
                    Long schemeId = row.getLong("fid");
                    String schemeNumber = row.getString("fnumber");
                    String schemeName = row.getString("fname");
                    // The order matches insertSql: generated id, number, name, then the scheme's
                    // own fid as the link.
                    sqlParams.add(new Object[]{idGenerator.getId(), schemeNumber, schemeName, schemeId});
                }
            }
            // An empty list means every scheme is already linked, so no batch is sent.
            if (sqlParams.size() > 0) {
                DB.executeBatch(route, insertSql,sqlParams);
            }
            return result;
        }

    }


}
