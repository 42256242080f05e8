/*
 * Adds a missing invscheme flag condition to nine bill rules, which are looked up by number
 * through CalRuleUpgradeHelper. Three rules get an invscheme.isoutupdate row and six get an
 * invscheme.isinupdate row. For each rule, billRuleInvschemeUpdate parses the ffilter_tag
 * condition, appends the row only when the helper finds no row for that field, and queues {filter,
 * fid}. All queued rules are saved with one updateBillRule call inside a new transaction.
 */
package kd.fi.cal.upgradeservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @Description 为业务规则补充过滤条件： invscheme.isoutupdate 或 invscheme.isinupdate = '1'
 * 名称包含列表：
	DIN-CAL-003
	QJ-CAL-002
	RIN-CAL-002
	DOUT-CAL-003
	LOUT-CAL-002
	QJ-CAL-001
	QOUT-CAL-002
	SOUT-CAL-002
	SOUT-CAL-003
 */
public class CalBillRuleInvschemeIsoutupdateService implements IUpgradeService {

    /**
     * Success is set before any work and is not changed, so failures come out as exceptions.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try (TXHandle requiresNew = TX.requiresNew()) {
            UpgradeResult upgradeResult = new UpgradeResult();
            upgradeResult.setSuccess(true);
            List<Object[]> sqlParams = new ArrayList<>(16);
            CalRuleUpgradeHelper ruleHelper = new CalRuleUpgradeHelper();
            List<String> ruleAllFilterSet = new ArrayList<>(16);
            ruleAllFilterSet.add("DIN-CAL-003");
            ruleAllFilterSet.add("QJ-CAL-002");
            ruleAllFilterSet.add("RIN-CAL-002");
            ruleAllFilterSet.add("DOUT-CAL-003");
            ruleAllFilterSet.add("LOUT-CAL-002");
            ruleAllFilterSet.add("QJ-CAL-001");
            ruleAllFilterSet.add("QOUT-CAL-002");
            ruleAllFilterSet.add("SOUT-CAL-002");
            ruleAllFilterSet.add("SOUT-CAL-003");
            // One lookup fetches all nine rules. Numbers missing from the result map give null
            // below and are skipped.
            Map<String, DynamicObject> numRuleDycMap = ruleHelper.getNumBillRuleDycMap(ruleAllFilterSet);
            // These three rules receive the invscheme.isoutupdate condition.
            List<String> ruleOutFilterSet = new ArrayList<>(16);
            ruleOutFilterSet.add("DIN-CAL-003");
            ruleOutFilterSet.add("QJ-CAL-002");
            ruleOutFilterSet.add("RIN-CAL-002");
            for (String ruleOut : ruleOutFilterSet) {
                billRuleInvschemeUpdate(numRuleDycMap.get(ruleOut), ruleHelper, sqlParams,"invscheme.isoutupdate");
            }
            // These six rules receive the invscheme.isinupdate condition; their parameters are
            // queued after those of the three out rules.
            List<String> ruleInFilterSet = new ArrayList<>(16);
            ruleInFilterSet.add("DOUT-CAL-003");
            ruleInFilterSet.add("LOUT-CAL-002");
            ruleInFilterSet.add("QJ-CAL-001");
            ruleInFilterSet.add("QOUT-CAL-002");
            ruleInFilterSet.add("SOUT-CAL-002");
            ruleInFilterSet.add("SOUT-CAL-003");
            for (String ruleIn : ruleInFilterSet) {
                billRuleInvschemeUpdate(numRuleDycMap.get(ruleIn), ruleHelper, sqlParams,"invscheme.isinupdate");
            }
            // updateBillRule is called only when at least one rule actually lacked its row.
            if (sqlParams.size() > 0) {
                ruleHelper.updateBillRule(sqlParams);
            }
            return upgradeResult;
        }
    }

    /**
     * Queues nothing when the rule is null, when its ffilter_tag does not end with '}', or when a
     * row for fieldName already exists, so a rerun adds no duplicate row.
     */
    private void billRuleInvschemeUpdate(DynamicObject ruleDyc, CalRuleUpgradeHelper ruleHelper,
                                         List<Object[]> sqlParams, String fieldName) {

        if (ruleDyc != null) {
            String filterStr = ruleDyc.getString("ffilter_tag");
            Object fid = ruleDyc.get("fid");
            if (filterStr != null && filterStr.endsWith("}")) {
                FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
                SimpleFilterRow filterRow = ruleHelper.getSimpleFilterRow(filterCondition, fieldName);
                if (filterRow == null) {
                    SimpleFilterRow newRow = new SimpleFilterRow();
                    // Builds the new row with compare type "105", logic "0", empty brackets and a
                    // single value, the char '1'. The row is appended after all existing rows of
                    // the condition.
                    newRow.setCompareType(CompareTypeEnum.CHECKBOXEQUAL.getId());
                    newRow.setFieldName(fieldName);
                    newRow.setLogic("0");
                    newRow.setLeftBracket("");
                    newRow.setRightBracket("");
                    FilterValue newFilterValue = new FilterValue();
                    newFilterValue.setValue('1');
                    newRow.getValue().add(newFilterValue);
                    filterCondition.getFilterRow().add(newRow);
                    filterStr = SerializationUtils.toJsonString(filterCondition);
                    // Each changed rule is passed to updateBillRule as a {filter, fid} pair.
                    sqlParams.add(new Object[]{filterStr, fid});
                }

            }

        }
    }

}
