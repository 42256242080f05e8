/*
 * Adds the transfer-out bill identifier im_transoutbill to the bizentityobject.number condition of
 * the bill group setting numbered CZ-YS-015, in both its target-bill filter and its source-bill
 * filter. Each matching record's two JSON filter strings are parsed into FilterCondition objects,
 * edited in memory, serialized again and queued as one parameter row. After the query has been
 * read, a single batch update writes every queued row back by fid. All of this runs inside a new
 * transaction that is opened at the start and closed in the finally block.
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

public class CalBillGroupSettingChargeOffUpgradeService implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The handle is closed in the finally block. If the body has already thrown, a failure
        // while closing is attached as a suppressed exception, so the original error is the one
        // that propagates.
        TXHandle requiresNew = TX.requiresNew();
        Throwable thrown = null;

        try {
            // 初始化结果
            UpgradeResult result = new UpgradeResult();
            // Success is set before any work is done, so a failure reaches the caller only as a
            // thrown exception, never as a false result.
            result.setSuccess(true);
            DBRoute calRoute = new DBRoute("cal");
            List<Object[]> sqlParams = new ArrayList<>(16);

            String sql = "SELECT fid,fnumber,fbillfilterstr_tag,frbillfilterstr_tag FROM t_cal_billgroupsetting  WHERE fnumber in ('CZ-YS-015')";
            try (
                    DataSet dataSet = DB.queryDataSet(CalBillGroupSettingChargeOffUpgradeService.class.getName(), calRoute, sql)
            ) {
                for (Row row : dataSet) {
                    Long fid = row.getLong("fid");
                    String number = row.getString("fnumber");
                    String filterStr = row.getString("fbillfilterstr_tag");
                    String srcfilterStr = row.getString("frbillfilterstr_tag");
                    // Text that does not end with a closing brace is not parsed as a serialized
                    // condition, so the record is skipped and neither of its columns is updated.
                    if (!filterStr.endsWith("}") || !srcfilterStr.endsWith("}")) {
                        continue;
                    }
                    // 修改目标单据过滤条件
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
                    FilterCondition srcFilterCondition = SerializationUtils.fromJsonString(srcfilterStr, FilterCondition.class);
                    List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
                    // The query already limits rows to CZ-YS-015, so this test holds for every row
                    // returned.
                    if ("CZ-YS-015".equals(number)) {
                        for (SimpleFilterRow item : filterRow) {
                            // 数据实体属性列增加调拨出库单
                            if ("bizentityobject.number".equals(item.getFieldName())) {
                                List<FilterValue> baseDataIds = item.getBaseDataIds();
                                // 是否包含调拨出库单
                                boolean isContainsTransOutBill = false;
                                for (FilterValue baseDataId : baseDataIds) {
                                    if ("im_transoutbill".equals(baseDataId.getValue())) {
                                        isContainsTransOutBill = true;
                                        break;
                                    }
                                }
                                // The break runs only after a value has been inserted, so the scan
                                // stops at the first bizentityobject.number row that lacked the
                                // identifier; a row that already holds it lets the scan go on. A
                                // second run of the upgrade therefore adds nothing.
                                if (!isContainsTransOutBill) {
                                    addTransOutBill(item, baseDataIds);
                                    break;
                                }
                            }
                        }
                    }

                    // 修改源单过滤条件
                    List<SimpleFilterRow> srcfilterRow = srcFilterCondition.getFilterRow();
                    if ("CZ-YS-015".equals(number)) {
                        for (SimpleFilterRow item : srcfilterRow) {
                            // 数据实体属性列增加调拨出库单
                            if ("bizentityobject.number".equals(item.getFieldName())) {
                                boolean isContainsTransOutBill = false;
                                List<FilterValue> baseDataIds = item.getBaseDataIds();
                                for (FilterValue baseDataId : baseDataIds) {
                                    if ("im_transoutbill".equals(baseDataId.getValue())) {
                                        isContainsTransOutBill = true;
                                        break;
                                    }
                                }

                                if (!isContainsTransOutBill) {
                                    addTransOutBill(item, baseDataIds);
                                    break;
                                }
                            }
                        }
                    }

                    // 修改过滤条件
                    filterStr = SerializationUtils.toJsonString(filterCondition);
                    srcfilterStr = SerializationUtils.toJsonString(srcFilterCondition);
                    // A parameter row is queued for every record that passed the brace check, even
                    // when neither filter changed. Its values are ordered target text, source
                    // text, fid to match the three placeholders of the update statement.
                    sqlParams.add(new Object[]{filterStr,srcfilterStr, fid});
                }
            }

            // 更新
            if (sqlParams.size() > 0) {
                // Nothing is executed when no record qualified.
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

    /**
     * 添加调拨出库单到删选条件中
     */
    private void addTransOutBill(SimpleFilterRow item, List<FilterValue> baseDataIds) {
        // Inserts at index 0 so the new identifier comes first; for example, a list holding
        // im_purinbill becomes im_transoutbill followed by im_purinbill. The same FilterValue
        // instance is put into both the row's value list and the base data list passed in.
        FilterValue filterValue = new FilterValue();
        filterValue.setValue("im_transoutbill");
        item.getValue().add(0, filterValue);
        baseDataIds.add(0, filterValue);
    }
}
