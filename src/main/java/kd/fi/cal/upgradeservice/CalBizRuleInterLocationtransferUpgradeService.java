/*
 * Converts the inventory type filter of location transfer accounting rules from names to numbers.
 * Enabled rules with source bill im_locationtransfer for cal_incalbill or cal_outcalbill are read,
 * and the first invtype.name row in each parsed filter is renamed to invtype.number. Its name
 * values are replaced by the numbers of bd_invtype records with those names. Each converted
 * condition is queued and written back in one batch update inside a new transaction.
 */
package kd.fi.cal.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @describe:更新转仓单存量类型配置
 */
public class CalBizRuleInterLocationtransferUpgradeService implements IUpgradeService {
    private static final String COMMON_SQL = "SELECT fid,ffilter_tag FROM t_cal_calbillrule WHERE fenable = '1' AND fsourcebillid='im_locationtransfer' AND fcalbillid IN ('cal_incalbill','cal_outcalbill')";
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try (TXHandle tx = TX.requiresNew()) {
            UpgradeResult result = new UpgradeResult();
            result.setSuccess(true);

            DBRoute route = new DBRoute("cal");
            List<Object[]> sqlParams = new ArrayList<>(16);

            try (
                    DataSet dataSet = DB.queryDataSet(CalBizRuleInterLocationtransferUpgradeService.class.getName(), route, COMMON_SQL)
            ) {
                for (Row row : dataSet) {
                    String filterStr = row.getString("ffilter_tag");
                    Object fid = row.get("fid");
                    if (StringUtils.isEmpty(filterStr)) {
                        continue;
                    }
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
                    List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
                    for (SimpleFilterRow item : filterRows) {
                        if ("invtype.name".equals(item.getFieldName())) {
                            item.setFieldName("invtype.number");
                            //名称转number
                            List<FilterValue> values = new ArrayList<>(16);
                            // Copies the current values and clears the live list, which is then
                            // refilled with numbers.
                            values.addAll(item.getValue());
                            item.getValue().clear();
                            for(int i=0;i<values.size();i++){
                                // One query per name: a name with no match contributes nothing,
                                // and a name shared by several inventory types contributes one
                                // number each, so the list can shrink or grow.
                                QFilter qFilter = new QFilter("name", "=", values.get(i).getValue());
                                DynamicObjectCollection invTypes = QueryServiceHelper.query("bd_invtype", "number",qFilter.toArray());
                                for(DynamicObject invType : invTypes){
                                    String invTypeNumber = invType.getString("number");
                                    FilterValue filterValue = new FilterValue();
                                    filterValue.setValue(invTypeNumber);
                                    item.getValue().add(filterValue);
                                }
                            }
                            filterStr = SerializationUtils.toJsonString(filterCondition);
                            sqlParams.add(new Object[] {filterStr, fid});
                            // Stops after the first invtype.name row, so each rule queues at most
                            // one update and a second such row keeps its names.
                            break;
                        }
                    }
                }
            }
            // No statement runs when no rule held a name-based inventory type row.
            if(sqlParams.size() > 0) {
                DB.executeBatch(route, "update t_cal_calbillrule set ffilter_tag = ? where fid = ?", sqlParams);
            }
        return result;
        }
    }
}
