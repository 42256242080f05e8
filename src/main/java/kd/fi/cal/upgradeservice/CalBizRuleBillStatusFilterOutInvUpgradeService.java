/*
 * Rewrites the outbound inventory type filter in enabled accounting bill rules whose source bill
 * is one of three return bills. It first maps each enabled bd_invtype number with status C to its
 * id. It then scans the enabled rules in t_cal_calbillrule and parses each filter JSON. For every
 * IN row on outinvtype.number it drops the value 111, keeps the other string values, appends 114
 * and 116 when they are missing, and rebuilds the matching baseDataIds from the map. All rewritten
 * conditions are written back in one batch update inside a new transaction, and any exception
 * turns the result into a failure.
 */
package kd.fi.cal.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class CalBizRuleBillStatusFilterOutInvUpgradeService implements IUpgradeService {

    /**
     * Field name of the filter row this upgrade edits; rows on any other field are left untouched.
     */
    private final static String OUT_INV_TYPE = "outinvtype.number";
    private static final Log logger = LogFactory.getLog(CalBizRuleBillStatusFilterOutInvUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        // Everything runs in its own new transaction. Any exception is caught below and reported
        // as a failure.
        try (TXHandle tx = TX.requiresNew()) {
            UpgradeResult result = new UpgradeResult();
            result.setSuccess(true);
            try {
                // Source bill ids whose rules are processed; rules from any other source bill are
                // skipped at the fsourcebillid check below.
                List<String> numbers = new ArrayList<>();
                numbers.add("im_mdc_omreturnbill");
                numbers.add("im_mdc_mftreturnorder");
                numbers.add("im_mdc_omreturnorder");

                DBRoute route = new DBRoute("cal");
                // Collects one [filter JSON, fid] pair per rewritten IN row, flushed as a single
                // batch update after the scan.
                List<Object[]> sqlParams_update = new ArrayList<>(16);
                // Numbers that every rewritten IN row must contain; each is appended when absent
                // from the current values.
                Set<String> standard_inv_type = new HashSet<>();
                standard_inv_type.add("114");
                standard_inv_type.add("116");
                // Lookup from inventory type number to id, used to rebuild baseDataIds so they
                // line up with the rewritten values. If two rows share a number, the later one
                // read wins.
                Map<String, Long> inv_type_number_id = new HashMap<>();

                try (DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "bd_invtype",
                        "id,number",
                        new QFilter[]{new QFilter("enable", "=", true), new QFilter("status", "=", "C")},
                        null)) {
                    for (Row row : rows) {
                        Long id = row.getLong("id");
                        String number = row.getString("number");
                        inv_type_number_id.put(number, id);
                    }
                }

                try (DataSet dataSet = DB.queryDataSet(CalBizRuleLineTypeFilterUpgradeService.class.getName(), route,
                        "select fid,fnumber,fsourcebillid,ffilter_tag from t_cal_calbillrule where fenable = '1'")) {
                    for (Row row : dataSet) {
                        Long fid = row.getLong("fid");
                        if (!numbers.contains(row.getString("fsourcebillid"))) {
                            continue;
                        }
                        String filterStr = row.getString("ffilter_tag");
                        if (StringUtils.isEmpty(filterStr)) {
                            continue;
                        }
                        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
                        // 判断条件中是否已有出库库存类型过滤，只处理已有的条件
                        boolean exist = false;
                        for (SimpleFilterRow simpleFilterRow : filterCondition.getFilterRow()) {
                            String fieldName = simpleFilterRow.getFieldName();
                            if (OUT_INV_TYPE.equals(fieldName)) {
                                exist = true;
                                break;
                            }
                        }
                        // Conditions with no outinvtype.number row are not rewritten, so no update
                        // is queued for them.
                        if (exist) {
                            for (SimpleFilterRow line : filterCondition.getFilterRow()) {
                                String fieldName = line.getFieldName();
                                List<FilterValue> value = line.getValue();
                                if (OUT_INV_TYPE.equals(fieldName)) {
                                    String compareType = line.getCompareType();
                                    // Only IN rows are edited; a row on the same field with
                                    // another compare type keeps its values and queues no update.
                                    if (CompareTypeEnum.IN.getId().equals(compareType)) {
                                        // 找到in条件的默认过滤值
                                        Set<Integer> need_delete = new HashSet<>();
                                        Map<String, Integer> exist_add = new HashMap<>();
                                        List<FilterValue> newValue = new ArrayList<>();
                                        // Fresh copy per row, since removeAll below shrinks it to
                                        // the standard numbers still missing.
                                        Set<String> add_inv_types = new HashSet<>(standard_inv_type);
                                        // With a null value list nothing is collected and newValue
                                        // stays empty; because add_inv_types is still full, the
                                        // line ends with an empty value list and an empty
                                        // baseDataIds list.
                                        if (value != null) {
                                            // 找到需要删除的index下标
                                            for (int i = 0; i < value.size(); i++) {
                                                Object filter_value = value.get(i).getValue();
                                                if (filter_value instanceof String) {
                                                    String out_inv_type_value = (String) filter_value;
                                                    if ("111".equals(out_inv_type_value)) {
                                                        need_delete.add(i);
                                                    } else {
                                                        // For a number listed more than once, the map keeps
                                                        // its last index. Non-string values are recorded in
                                                        // neither structure and so are dropped from the
                                                        // rewritten list.
                                                        exist_add.put(out_inv_type_value, i);
                                                    }
                                                }
                                            }
                                            // 将不需要删除的放入新集合
                                            for (int i = 0; i < value.size(); i++) {
                                                Object filter_value = value.get(i).getValue();
                                                if (filter_value instanceof String) {
                                                    String out_inv_type_value = (String) filter_value;
                                                    if (!need_delete.contains(i) && exist_add.get(out_inv_type_value) != null) {
                                                        newValue.add(value.get(exist_add.get(out_inv_type_value)));
                                                    }
                                                }
                                            }
                                            // Leaves only the standard numbers not already
                                            // present; with [114, 120] this is {116}. Appended
                                            // order follows HashSet iteration, not insertion
                                            // order.
                                            add_inv_types.removeAll(exist_add.keySet());
                                            if (!add_inv_types.isEmpty()) {
                                                for (String add_inv_type : add_inv_types) {
                                                    FilterValue filterValue = new FilterValue();
                                                    filterValue.setValue(add_inv_type);
                                                    // 补充缺少的标准库存类型
                                                    newValue.add(filterValue);
                                                }
                                            }
                                        }
                                        // The new list replaces the old one even when no value
                                        // changed; a row that already held 114 and 116 and no 111
                                        // keeps its old baseDataIds but is still re-serialized and
                                        // queued.
                                        line.setValue(newValue);
                                        // baseDataIds are rebuilt when a standard type was
                                        // appended or 111 was dropped. Otherwise the existing
                                        // baseDataIds stay as they were.
                                        if (!add_inv_types.isEmpty() || !need_delete.isEmpty()) {
                                            List<FilterValue> baseDataId_new = new ArrayList<>();
                                            // 处理baseDataIds
                                            List<FilterValue> value_after = line.getValue();
                                            for (int i = 0; i < value_after.size(); i++) {
                                                FilterValue filterValue = value_after.get(i);
                                                FilterValue filterValue_new = new FilterValue();
                                                Object filterValue_after = filterValue.getValue();
                                                if (filterValue_after instanceof String) {
                                                    String inv_type_number = (String) filterValue_after;
                                                    // An empty number gets a FilterValue with no value
                                                    // set, keeping the id list the same length as the
                                                    // value list.
                                                    if (!StringUtils.isEmpty(inv_type_number)) {
                                                        Long id = inv_type_number_id.get(inv_type_number);
                                                        if (id != null) {
                                                            filterValue_new.setValue(id.toString());
                                                        } else {
                                                            // A number not found among enabled inventory types
                                                            // with status C is stored as 0 in its id slot.
                                                            filterValue_new.setValue(0);
                                                        }
                                                    }
                                                    baseDataId_new.add(filterValue_new);
                                                }
                                            }
                                            line.setBaseDataIds(baseDataId_new);
                                        }

                                        // Serializes the whole condition, so if one rule has
                                        // several IN rows on this field, each queued entry for
                                        // that fid holds every edit made so far.
                                        filterStr = SerializationUtils.toJsonString(filterCondition);
                                        sqlParams_update.add(new Object[]{filterStr, fid});
                                    }
                                }
                            }
                        }
                    }
                }
                // All updates go out in one batch inside the new transaction; with no rewritten
                // rows no statement runs.
                if (!sqlParams_update.isEmpty()) {
                    // 更新过滤条件
                    DB.executeBatch(route, "update t_cal_calbillrule set ffilter_tag = ? where fid = ?",
                            sqlParams_update);
                }

            } catch (Exception e) {
                // Logs the failure and reports it as failed.
                logger.error("核算单同步配置升级退料单配置失败:", e);
                result.setSuccess(false);
                return result;
            }

            return result;
        }
    }
}
