/*
 * Extends the target and source filters of two bill group settings, picked by fid, with extra bill
 * types, adding each value only when it is not already present. In the target filter, the
 * bizentityobject.name row gains the name loaded under key CalBillGroupSettingUpgradeService_1.
 * For one of the two records, the mainbillentity row also gets compare type 17 and the value
 * om_mftstock. In the source filter, the bizentityobject.name row gains the name loaded under key
 * CalBillGroupSettingUpgradeService_2. Both filters are re-serialized and written back by fid in
 * one batch update inside a new transaction.
 */
package kd.fi.cal.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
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

/**
 * 升级服务
 */
public class CalBillGroupSettingUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // On the failure path, an error raised while closing the handle is added as suppressed to
        // the first error, which is then rethrown.
        TXHandle requiresNew = TX.requiresNew();
        Throwable thrown = null;

        try {
            //初始化结果
            UpgradeResult result = new UpgradeResult();
            result.setSuccess(true);
            DBRoute calRoute = new DBRoute("cal");
            List<Object[]> sqlParams = new ArrayList<>(16);

            // Only these two records are touched; any other setting is left alone even if it has
            // the same filters.
            String sql = "SELECT fid,fbillfilterstr_tag,frbillfilterstr_tag FROM t_cal_billgroupsetting WHERE fid in (749860901644933120,728912244427027456)";
            try (
                    DataSet dataSet = DB.queryDataSet(CalBillGroupSettingUpgradeService.class.getName(), calRoute, sql)
            ) {
                for (Row row : dataSet) {
                    Long fid = row.getLong("fid");
                    String filterStr = row.getString("fbillfilterstr_tag");
                    String rfilterStr = row.getString("frbillfilterstr_tag");
                    // A record whose target or source text does not end with a closing brace is
                    // skipped and not updated.
                    if (!filterStr.endsWith("}") || !rfilterStr.endsWith("}")) {
                        continue;
                    }
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
                    FilterCondition rfilterCondition = SerializationUtils.fromJsonString(rfilterStr, FilterCondition.class);
                    // 修改目标单据过滤条件
                    List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
                    for (SimpleFilterRow item : filterRow) {
                        // 目标单据类型增加委外退料单
                        if ("bizentityobject.name".equals(item.getFieldName())) {
                            List<FilterValue> value = item.getValue();
                            boolean flag = false;
                            for (FilterValue filterValue : value) {
                                // Values are matched by comparing their toString text with the
                                // text ResManager returns for the key. A value stored under
                                // different wording is therefore not recognised, and the name is
                                // appended beside it.
                                if (ResManager.loadKDString("委外退料单",
                                        "CalBillGroupSettingUpgradeService_1", "fi-cal-upgradeservice", new Object[0]).equals(filterValue.getValue().toString())) {
                                    flag = true;
                                    break;
                                }
                            }
                            // The name is appended at the end of the list. A row that already
                            // holds it is left as is, so a repeated run does not add a second
                            // copy.
                            if (!flag) {
                                FilterValue filterValue = new FilterValue();
                                filterValue.setValue(ResManager.loadKDString("委外退料单",
                                        "CalBillGroupSettingUpgradeService_1", "fi-cal-upgradeservice", new Object[0]));
                                value.add(filterValue);
                            }
                        }
                        //该分组设置的主单据实体比较方式设为 17，并增加 om_mftstock
                        if (fid==749860901644933120L) {
                            if ("mainbillentity".equals(item.getFieldName())) {
                                item.setCompareType(CompareTypeEnum.IN.getId());
                                List<FilterValue> value = item.getValue();
                                boolean flag = false;
                                for (FilterValue filterValue : value) {
                                    if ("om_mftstock".equals(filterValue.getValue().toString())) {
                                        flag = true;
                                        break;
                                    }
                                }
                                if (!flag) {
                                    FilterValue filterValue = new FilterValue();
                                    filterValue.setValue("om_mftstock");
                                    value.add(filterValue);
                                }
                            }
                        }
                    }
                    // 修改源单过滤条件
                    List<SimpleFilterRow> rfilterRow = rfilterCondition.getFilterRow();
                    // Source rows get only the bill-type addition; the mainbillentity change
                    // applies to the target filter alone.
                    for (SimpleFilterRow item : rfilterRow) {
                        // 源单类型增加委外领料单
                        if ("bizentityobject.name".equals(item.getFieldName())) {
                            List<FilterValue> value = item.getValue();
                            boolean flag = false;
                            for (FilterValue filterValue : value) {
                                if (ResManager.loadKDString("委外领料单",
                                        "CalBillGroupSettingUpgradeService_2", "fi-cal-upgradeservice", new Object[0]).equals(filterValue.getValue().toString())) {
                                    flag = true;
                                    break;
                                }
                            }
                            if (!flag) {
                                FilterValue filterValue = new FilterValue();
                                filterValue.setValue(ResManager.loadKDString("委外领料单",
                                        "CalBillGroupSettingUpgradeService_2", "fi-cal-upgradeservice", new Object[0]));
                                value.add(filterValue);
                            }
                        }
                    }
                    // 修改过滤条件
                    filterStr = SerializationUtils.toJsonString(filterCondition);
                    rfilterStr = SerializationUtils.toJsonString(rfilterCondition);
                    // Every parsed record gets a parameter row, changed or not, ordered target
                    // text, source text, fid to match the three update placeholders.
                    sqlParams.add(new Object[]{filterStr, rfilterStr, fid});
                }
            }
            // 更新
            if (sqlParams.size() > 0) {
                // Skipped when neither record was found or both failed the brace check.
                DB.executeBatch(calRoute, "update t_cal_billgroupsetting set fbillfilterstr_tag = ?,frbillfilterstr_tag = ? where fid = ?", sqlParams);
            }
            return result;
        } catch (Throwable e) {
            thrown = e;
            throw e;
        } finally {
            if (requiresNew != null) {
                if (thrown != null) {
                    try {
                        requiresNew.close();
                    } catch (Throwable e) {
                        thrown.addSuppressed(e);
                    }
                } else {
                    requiresNew.close();
                }
            }

        }

    }

}
