/*
 * Reverses an earlier bill-group filter change for the CZ-YS-007 setting in the cal database. It
 * reads the setting's two serialized filter conditions, removes im_materialreqoutbill from the
 * mainbillentity row and adds it to the srcbillentity row, then writes both conditions back in one
 * batch. Both edits work on the rows of the condition stored in fbillfilterstr_tag. The condition
 * from frbillfilterstr_tag is only parsed and re-serialized. The query, the edits and the batch
 * update all run inside one new transaction that is opened before the query.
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

/**
 * @Description 处理单据分组设置：单据规则配置中去掉领料出库，依据单据规则配置中加回领料出库
 * 处理名称列表：
	CZ-YS-007
 */
public class CalBillGroupSettingVMIBackUpgradeService implements IUpgradeService {
    /**
     * Runs before the upgrade SQL. The result is marked successful up front and nothing below
     * changes that, so a failure shows up only as a thrown exception.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // requiresNew gives this work its own transaction handle, and try-with-resources closes it
        // on every exit, including when the query or the batch throws.
        try (TXHandle requiresNew = TX.requiresNew()) {
            UpgradeResult upgradeResult = new UpgradeResult();
            upgradeResult.setSuccess(true);
            DBRoute calRoute = new DBRoute("cal");
            // Collects one {fbillfilterstr_tag, frbillfilterstr_tag, fid} triple per parsed
            // setting, in the same order as the placeholders of the update statement below.
            List<Object[]> params = new ArrayList<>(16);
            String sql_query = "SELECT fid,fnumber,fbillfilterstr_tag,frbillfilterstr_tag FROM t_cal_billgroupsetting  WHERE fnumber in ('CZ-YS-007')";
            try (DataSet dataSet = DB.queryDataSet(CalBillGroupSettingVMIBackUpgradeService.class.getName(), calRoute, sql_query)) {
                for (Row row : dataSet) {
                    Long fid = row.getLong("fid");
                    String number = row.getString("fnumber");
                    String filterStr = row.getString("fbillfilterstr_tag");
                    String srcfilterStr = row.getString("frbillfilterstr_tag");
                    //确认为json文本
                    if (filterStr.endsWith("}") && srcfilterStr.endsWith("}")) {
                        // Reached only when both strings end with '}'. A row that fails that test
                        // gets no update parameters and stays unchanged in the table.
                        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
                        FilterCondition srcFilterCondition = SerializationUtils.fromJsonString(srcfilterStr, FilterCondition.class);
                        //过滤条件
                        List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
                        //依次检查过滤参数值，去掉领料出库
                        if ("CZ-YS-007".equals(number)) {
                            // Walks the main condition's rows. The first mainbillentity row that
                            // holds im_materialreqoutbill loses that value and the loop stops. A
                            // mainbillentity row without it is skipped, so a later one can still
                            // be checked. For example, values [im_materialreqoutbill, X] become
                            // [X].
                            for (SimpleFilterRow item : filterRow) {
                                //单据规则配置
                                if ("mainbillentity".equals(item.getFieldName())) {
                                    List<FilterValue> value = item.getValue();
                                    FilterValue mainBillOutFilterValue = null;
                                    for(FilterValue filterValue:value) {
                                        if ("im_materialreqoutbill".equals(filterValue.getValue())) {
                                            mainBillOutFilterValue = filterValue;
                                            break;
                                        }
                                    }
                                    if(mainBillOutFilterValue == null) {
                                        continue;
                                    }
                                    // Removes only the first matching value object, so a second
                                    // entry for the same bill would stay in the list.
                                    value.remove(mainBillOutFilterValue);
                                    break;
                                }
                            }
                            // This scan also reads filterRow from the main condition, not from
                            // srcFilterCondition. A srcbillentity row that lacks
                            // im_materialreqoutbill gets it appended at the end, and the scan
                            // stops. A row that already holds it lets the scan continue to later
                            // rows.
                            for (SimpleFilterRow item : filterRow) {
                                //依据单据规则配置
                                if ("srcbillentity".equals(item.getFieldName())) {
                                    List<FilterValue> value = item.getValue();
                                    FilterValue srcMatOutFilterValue = null;
                                    for(FilterValue filterValue:value) {
                                        if ("im_materialreqoutbill".equals(filterValue.getValue())) {
                                            srcMatOutFilterValue = filterValue;
                                            break;
                                        }
                                    }
                                    if(srcMatOutFilterValue == null) {
                                        FilterValue filterValue = new FilterValue();
                                        filterValue.setValue("im_materialreqoutbill");
                                        value.add(filterValue);
                                        break;
                                    }
                                }
                            }
                        }

                        // Every parsed row is re-serialized and queued, even when no value
                        // changed, so an already-processed row is rewritten from its re-serialized
                        // form.
                        filterStr = SerializationUtils.toJsonString(filterCondition);
                        srcfilterStr = SerializationUtils.toJsonString(srcFilterCondition);
                        params.add(new Object[]{filterStr,  srcfilterStr, fid});
                    }
                }
            }
            // Skips the update when no CZ-YS-007 row exists or no row passed the '}' check.
            if (params.size() > 0) {
                String sql_update = "update t_cal_billgroupsetting set fbillfilterstr_tag = ?,frbillfilterstr_tag = ? where fid = ?";
                DB.executeBatch(calRoute, sql_update, params);
            }
            return upgradeResult;
        }
    }

}
