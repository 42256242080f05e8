/*
 * Removes the bill status value B from the billstatus filter of enabled accounting bill rules
 * other than cal_initbill ones. Each non-empty filter JSON is parsed, and the first billstatus row
 * has one B entry dropped. The re-serialized condition is queued for a single batch update inside
 * a new transaction.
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
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

public class CalBizRuleBillStatusRemoveSubmitUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try (TXHandle tx = TX.requiresNew()) {
            UpgradeResult result = new UpgradeResult();
            result.setSuccess(true);
            DBRoute route = new DBRoute("cal");
            List<Object[]> sqlParams = new ArrayList<>(16);
            try (DataSet dataSet = DB.queryDataSet(CalBizRuleBillStatusRemoveSubmitUpgradeService.class.getName(), route,
                    "select fid,fsourcebillid,ffilter_tag from t_cal_calbillrule where fenable = '1' and fcalbillid <> 'cal_initbill'")) {
                for (Row row : dataSet) {
                    String filterStr = row.getString("ffilter_tag");
                    Object fid = row.get("fid");
                    if (StringUtils.isEmpty(filterStr)) {
                        continue;
                    }

                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
                    List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
                    for (SimpleFilterRow item : filterRows) {
                        if ("billstatus".equals(item.getFieldName())) {
                            FilterValue billStatusSubmitValue = null;
                            List<FilterValue> billStatusValues = item.getValue();
                            // If B appears more than once, the last matching entry is the one
                            // picked, and List.remove drops at most one element, so one B is
                            // removed per run.
                            for(FilterValue billStatusValue : billStatusValues){
                                if("B".equals(billStatusValue.getValue())){
                                    billStatusSubmitValue = billStatusValue;
                                }
                            }
                            // When no B is present, remove is called with null, which leaves a
                            // list without null entries unchanged; the rule is still queued and
                            // rewritten with the same content.
                            billStatusValues.remove(billStatusSubmitValue);
                            filterStr = SerializationUtils.toJsonString(filterCondition);
                            sqlParams.add(new Object[]{filterStr, fid});
                            // Only the first billstatus row is handled, so each rule queues at
                            // most one update.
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
