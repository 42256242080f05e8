/*
 * Converts assembly bill accounting rules from name-based to number-based filters for inventory
 * type and business type. It reads enabled rules with source bill im_assembbill for cal_outcalbill
 * or cal_incalbill and parses each filter JSON. It renames invtype.name, invtype1.name and
 * biztype.name rows to their .number fields and replaces each name value with the numbers of
 * bd_invtype or bd_biztype records bearing that name. Rewritten conditions are queued per matching
 * row and written back in one batch update inside a new transaction.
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
 * @describe:更新组装单业务类型和库存类型核算规则配置
 */
public class CalBizRuleInterAssembbillUpgradeService implements IUpgradeService {

    /**
     * Limits the upgrade to enabled rules sourced from im_assembbill that feed the inbound or
     * outbound accounting bills.
     */
    private static final String COMMON_SQL = "SELECT fid,ffilter_tag FROM t_cal_calbillrule WHERE fenable = '1' AND fsourcebillid='im_assembbill' AND fcalbillid IN ('cal_outcalbill','cal_incalbill')";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try (TXHandle tx = TX.requiresNew()) {
            UpgradeResult result = new UpgradeResult();
            result.setSuccess(true);

            DBRoute route = new DBRoute("cal");
            List<Object[]> sqlParams = new ArrayList<>(16);

            try (DataSet dataSet = DB.queryDataSet(CalBizRuleInterAssembbillUpgradeService.class.getName(), route,
                    COMMON_SQL)) {
                for (Row row : dataSet) {
                    String filterStr = row.getString("ffilter_tag");
                    Object fid = row.get("fid");
                    if (StringUtils.isEmpty(filterStr)) {
                        continue;
                    }
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr,
                            FilterCondition.class);
                    List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
                    // Every filter row is checked with no early exit, so one rule can have several
                    // rows converted.
                    for (SimpleFilterRow item : filterRows) {
                        if ("invtype.name".equals(item.getFieldName()) || "invtype1.name".equals(item.getFieldName())) {
                            // The field is renamed before the values are converted, so the
                            // biztype.name check below never matches a row renamed here.
                            if ("invtype.name".equals(item.getFieldName())) {
                                item.setFieldName("invtype.number");
                            } else {
                                item.setFieldName("invtype1.number");
                            }
                            // 名称转number
                            List<FilterValue> values = new ArrayList<>(16);
                            values.addAll(item.getValue());
                            item.getValue().clear();
                            for (int i = 0; i < values.size(); i++) {
                                // One query per old value. A name matching no inventory type drops
                                // that value, and a name shared by several records adds one number
                                // for each, so one name shared by two records yields two number
                                // values.
                                QFilter qFilter = new QFilter("name", "=", values.get(i).getValue());
                                DynamicObjectCollection invTypes = QueryServiceHelper.query("bd_invtype", "number",
                                        qFilter.toArray());
                                for (DynamicObject invType : invTypes) {
                                    String invTypeNumber = invType.getString("number");
                                    FilterValue filterValue = new FilterValue();
                                    filterValue.setValue(invTypeNumber);
                                    item.getValue().add(filterValue);
                                }
                            }
                            filterStr = SerializationUtils.toJsonString(filterCondition);
                            // A rule with both an inventory type row and a business type row
                            // queues two entries for the same fid; each holds the whole condition
                            // serialized so far, so the later one carries both conversions.
                            sqlParams.add(new Object[]{filterStr, fid});
                        }

                        if ("biztype.name".equals(item.getFieldName())) {
                            item.setFieldName("biztype.number");
                            // 名称转number
                            List<FilterValue> values = new ArrayList<>(16);
                            values.addAll(item.getValue());
                            item.getValue().clear();
                            for (int i = 0; i < values.size(); i++) {
                                // Same per-name lookup against bd_biztype: unmatched names are
                                // dropped and shared names expand to several numbers.
                                QFilter qFilter = new QFilter("name", "=", values.get(i).getValue());
                                DynamicObjectCollection biztypes = QueryServiceHelper.query("bd_biztype", "number",
                                        qFilter.toArray());
                                for (DynamicObject biztype : biztypes) {
                                    String biztypeNumber = biztype.getString("number");
                                    FilterValue filterValue = new FilterValue();
                                    filterValue.setValue(biztypeNumber);
                                    item.getValue().add(filterValue);
                                }
                            }
                            filterStr = SerializationUtils.toJsonString(filterCondition);
                            sqlParams.add(new Object[]{filterStr, fid});
                        }
                    }
                }
            }
            // Nothing is written when no rule had a name-based row.
            if (sqlParams.size() > 0) {
                DB.executeBatch(route, "update t_cal_calbillrule set ffilter_tag = ? where fid = ?", sqlParams);
            }
            return result;
        }
    }
}
