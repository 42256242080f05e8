/*
 * Removes the customer.internal_company.number condition from the target-bill filter of the bill
 * group setting numbered CZ-YS-008. The record's filter JSON is parsed, the first row with that
 * field is dropped, and the re-serialized text is written back by fid in one batch update inside a
 * new transaction. The source-bill filter column is neither read nor written.
 */
package kd.fi.cal.upgradeservice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class CalBillGroupSettingTargetFilterUpgradeService implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        TXHandle requiresNew = TX.requiresNew();
        Throwable thrown = null;

        try {
            // 初始化结果
            UpgradeResult result = new UpgradeResult();
            result.setSuccess(true);
            DBRoute calRoute = new DBRoute("cal");
            List<Object[]> sqlParams = new ArrayList<>(16);

            String sql = "SELECT fid,fnumber,fbillfilterstr_tag FROM t_cal_billgroupsetting  WHERE fnumber in ('CZ-YS-008')";
            try (
                    DataSet dataSet = DB.queryDataSet(CalBillGroupSettingChargeOffUpgradeService.class.getName(), calRoute, sql)
            ) {
                for (Row row : dataSet) {
                    Long fid = row.getLong("fid");
                    String number = row.getString("fnumber");
                    String filterStr = row.getString("fbillfilterstr_tag");
                    // Text that does not end with a closing brace is skipped and left as stored.
                    if (!filterStr.endsWith("}")) {
                        continue;
                    }
                    // 修改目标单据过滤条件
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
                    List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
                    // The query already limits rows to CZ-YS-008, so this test holds for each row
                    // returned.
                    if ("CZ-YS-008".equals(number)) {
                        Iterator<SimpleFilterRow> iterator = filterRow.iterator();
                        while (iterator.hasNext()) {
                            SimpleFilterRow item = iterator.next();
                            if ("customer.internal_company.number".equals(item.getFieldName())) {
                                // Removal goes through the list rather than the iterator, so the
                                // loop breaks at once instead of advancing the iterator over a
                                // changed list. Only the first row with that field name is
                                // removed.
                                filterRow.remove(item);
                                break;
                            }
                        }
                    }
                    // 修改过滤条件
                    filterStr = SerializationUtils.toJsonString(filterCondition);
                    // A parameter row is queued for every parsed record, even when no row was
                    // removed, with the filter text first and fid second to match the update
                    // placeholders.
                    sqlParams.add(new Object[]{filterStr, fid});
                }
            }
            // 更新
            if (sqlParams.size() > 0) {
                DB.executeBatch(calRoute, "update t_cal_billgroupsetting set fbillfilterstr_tag = ? where fid = ?", sqlParams);
            }
            return result;
        } catch (Throwable e) {
            thrown = e;
            throw e;
        } finally {
            if (requiresNew != null) {
                // A failure while closing after an earlier error is kept as a suppressed
                // exception, so the earlier error is the one that propagates.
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
