package kd.fi.cal.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * Reads and writes the stored filters of bill rules in t_cal_calbillrule for the upgrade services.
 */
public class CalRuleUpgradeHelper {

    private final DBRoute route = new DBRoute("cal");

    /**
     * Maps each rule number found to an object holding the rule's "fid" and "ffilter_tag".
     */
    public Map<String, DynamicObject> getNumBillRuleDycMap(List<String> numbers) {
        Map<String, DynamicObject> numRuleDycMap = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fnumber,ffilter_tag from t_cal_calbillrule where ");
        sqlBuilder.appendIn("fnumber", new ArrayList<>(numbers));
        try (DataSet dataSet = DB.queryDataSet(CalRuleUpgradeHelper.class.getName(), route, sqlBuilder)) {
            for (Row row : dataSet) {
                DynamicObject ruleDyc = new DynamicObject();
                ruleDyc.set("fid", row.get("fid"));
                ruleDyc.set("ffilter_tag", row.get("ffilter_tag"));
                numRuleDycMap.put(row.getString("fnumber"), ruleDyc);
            }
        }
        return numRuleDycMap;
    }

    /**
     * The first row of the condition on the field, or null when it has none.
     */
    public SimpleFilterRow getSimpleFilterRow(FilterCondition filterCondition, String fieldName) {
        for (SimpleFilterRow filterRow : filterCondition.getFilterRow()) {
            if (fieldName.equals(filterRow.getFieldName())) {
                return filterRow;
            }
        }
        return null;
    }

    /**
     * Writes each {filter, fid} pair to the stored filter of that rule.
     */
    public void updateBillRule(List<Object[]> sqlParams) {
        DB.executeBatch(route, "update t_cal_calbillrule set ffilter_tag = ? where fid = ?", sqlParams);
    }
}
