/*
 * Adds the bill status value B to the billstatus filter of each enabled accounting bill rule other
 * than those for cal_initbill. For every rule with a non-empty filter, the JSON condition is
 * parsed, and the first billstatus row holding at most one value is switched to IN with B
 * appended. The re-serialized condition is queued, and all queued conditions are written back in
 * one batch inside a new transaction.
 */
package kd.fi.cal.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

public class CalBizRuleBillStatusFilterUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try (TXHandle tx = TX.requiresNew()) {
            UpgradeResult result = new UpgradeResult();
            result.setSuccess(true);
            DBRoute route = new DBRoute("cal");
            List<Object[]> sqlParams = new ArrayList<>(16);
            try (DataSet dataSet = DB.queryDataSet(CalBizRuleBillStatusFilterUpgradeService.class.getName(), route,
                    "select fid,fsourcebillid,ffilter_tag from t_cal_calbillrule where fenable = '1' and fcalbillid <> 'cal_initbill'")) {
                for (Row row : dataSet) {
                    String filterStr = row.getString("ffilter_tag");
                    Object fid = row.get("fid");
                    // Rules with no stored filter are skipped and never updated.
                    if (StringUtils.isEmpty(filterStr)) {
                        continue;
                    }

                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
                    List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
                    for (SimpleFilterRow item : filterRows) {
                        if ("billstatus".equals(item.getFieldName())) {
                            // A billstatus row with two or more values is left as it is and the
                            // scan moves on to the next filter row. Example: a value of [C]
                            // becomes IN [C, B]; an empty list becomes IN [B].
                            if(item.getValue().size() > 1){
                                continue;
                            }
                            item.setCompareType(CompareTypeEnum.IN.getId());
                            FilterValue filterValue = new FilterValue();
                            filterValue.setValue("B");
                            item.getValue().add(filterValue);
                            filterStr = SerializationUtils.toJsonString(filterCondition);
                            sqlParams.add(new Object[]{filterStr, fid});
                            // Only the first billstatus row that receives B is changed, so each
                            // rule queues at most one update.
                            break;
                        }
                    }
                }
            }
            if (sqlParams.size() > 0) {
                DB.executeBatch(route, "update t_cal_calbillrule set ffilter_tag = ? where fid = ?", sqlParams);
            }
            return result;
        }
    }
}
