/*
 * Adds an outownertype filter row to enabled calculation bill rules that turn im_transdirbill
 * source bills into cal_incalbill, inside a new transaction. Each rule's ffilter_tag JSON is
 * parsed into a FilterCondition and checked for an existing outownertype row. When the row is
 * absent, one is appended and the filter is re-serialized. The new strings are collected with
 * their fid and written back in one batch update once the query is closed. Rules that already
 * carry the field are left as they are, so a second run changes nothing.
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

/**
 * 历史各计算对象规则添加货主类型为自有条件
 *
 */
public class CalinRuleOutOwnerTypeUpgradeService implements IUpgradeService {

    /**
     * Used both to find an existing row and to name the new one, so the duplicate check and the
     * insert always agree on the field.
     */
    private static final String FIELD_OUT_OWNER_TYPE = "outownertype";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try (TXHandle tx = TX.requiresNew()) {
            UpgradeResult result = new UpgradeResult();
            result.setSuccess(true);
            DBRoute route = new DBRoute("cal");
            //更新核算规则
            List<Object[]> sqlParams = new ArrayList<>(16);
            // Only enabled rules for this one source and target bill pair are read; every other
            // rule keeps its filter.
            try (DataSet dataSet = DB.queryDataSet(CalinRuleOutOwnerTypeUpgradeService.class.getName(), route,
                    "select fid, ffilter_tag from t_cal_calbillrule where fenable = '1' and fsourcebillid = 'im_transdirbill' and fcalbillid = 'cal_incalbill'")) {
                for (Row row : dataSet) {
                    Long fid = row.getLong("fid");
                    String filterStr = row.getString("ffilter_tag");
                    // Rules with no stored filter are skipped, not given a filter holding only the
                    // new row.
                    if (StringUtils.isEmpty(filterStr)) {
                        continue;
                    }
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
                    List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
                    boolean exist = false;
                    // Any row naming the field counts as present, whatever its compare type or
                    // value.
                    for (SimpleFilterRow filterRow : filterRows) {
                        if (FIELD_OUT_OWNER_TYPE.equals(filterRow.getFieldName())) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        SimpleFilterRow outOwnerTypeRow = new SimpleFilterRow();
                        // The new row compares the field for equality with the single value
                        // bos_org, with empty brackets so it adds no grouping around the rows
                        // before it.
                        outOwnerTypeRow.setCompareType(CompareTypeEnum.CHECKBOXEQUAL.getId());
                        outOwnerTypeRow.setFieldName(FIELD_OUT_OWNER_TYPE);
                        outOwnerTypeRow.setLogic("0");
                        outOwnerTypeRow.setLeftBracket("");
                        outOwnerTypeRow.setRightBracket("");
                        FilterValue filterValue = new FilterValue();
                        filterValue.setValue("bos_org");
                        outOwnerTypeRow.getValue().add(filterValue);
                        filterCondition.getFilterRow().add(outOwnerTypeRow);

                        // Only changed rules are re-serialized and queued; each pair follows the
                        // update's placeholder order, filter first, then fid.
                        filterStr = SerializationUtils.toJsonString(filterCondition);
                        sqlParams.add(new Object[]{filterStr, fid});
                    }

                }
            }
            // No batch is sent when no rule needed the row.
            if (sqlParams.size() > 0) {
                DB.executeBatch(route,
                        "update t_cal_calbillrule set ffilter_tag = ? where fid = ?",
                        sqlParams);
            }
            return result;
        }

    }

}
