/*
 * Adds im_osmaterialreqoutbill and its loaded bill name to the CZ-YS-005 bill-group setting in the
 * cal database. It first parses both stored filter conditions of each selected row whose two
 * filter strings end with '}'. In each condition, the first bizentityobject.name row whose ids
 * lack that value goes to addPurOutBill, which puts the name and the id at the front of that row's
 * value list and base-data id list. Both conditions are then re-serialized and written back by one
 * batch update inside a new transaction.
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
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @Description 单据分组设置添加委外领料出库
 * 处理名称列表： CZ-YS-005
 */
public class CalBillGroupSettingVMIUpgradeWWService implements IUpgradeService {
    /**
     * The result is set successful at the start and never changed here, so failures propagate as
     * exceptions.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The work gets its own transaction handle, which try-with-resources closes on return or
        // exception.
        try (TXHandle requiresNew = TX.requiresNew()) {
            UpgradeResult upgradeResult = new UpgradeResult();
            upgradeResult.setSuccess(true);
            DBRoute calRoute = new DBRoute("cal");
            // Holds one {filter, source filter, fid} triple per parsed row, in the order of the
            // update statement's placeholders.
            List<Object[]> params = new ArrayList<>(16);
            String sql_query = "SELECT fid,fnumber,fbillfilterstr_tag,frbillfilterstr_tag FROM t_cal_billgroupsetting WHERE fnumber = 'CZ-YS-005'";
            try (DataSet dataSet = DB.queryDataSet(CalBillGroupSettingVMIUpgradeWWService.class.getName(), calRoute, sql_query)) {
                for (Row row : dataSet) {
                    Long fid = row.getLong("fid");
                    String number = row.getString("fnumber");
                    String filterStr = row.getString("fbillfilterstr_tag");
                    String srcfilterStr = row.getString("frbillfilterstr_tag");
                    //确认为json文本
                    if (filterStr.endsWith("}") && srcfilterStr.endsWith("}")) {
                        // Only rows whose two strings both end with '}' get here. Other rows stay
                        // untouched in the table.
                        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
                        FilterCondition srcFilterCondition = SerializationUtils.fromJsonString(srcfilterStr, FilterCondition.class);
                        //过滤条件
                        List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
                        //依次检查过滤参数值，加入委外领料出库
                        if ("CZ-YS-005".equals(number)) {
                            // The query returns only CZ-YS-005 rows, so this branch runs for every
                            // parsed row. A bizentityobject.name row that already has the id is
                            // passed over; the first one without it is updated and the scan stops.
                            for(SimpleFilterRow item:filterRow) {
                                //单据对象名称
                                if ("bizentityobject.name".equals(item.getFieldName())) {
                                    // 是否已包含委外领料出库, 默认未包含
                                    boolean isContainsOsMaterialReqOutBill = false;
                                    List<FilterValue> baseDataIds = item.getBaseDataIds();
                                    for (FilterValue baseDataId : baseDataIds) {
                                        // Presence is decided by the base-data id alone; the row's
                                        // name list is not consulted.
                                        if ("im_osmaterialreqoutbill".equals(baseDataId.getValue())) {
                                            isContainsOsMaterialReqOutBill = true;
                                            break;
                                        }
                                    }
                                    if (!isContainsOsMaterialReqOutBill) {
                                       addPurOutBill(item, baseDataIds);
                                       break;
                                    }
                                }
                            }
                        }

                        //依次检查过滤参数值，加入委外领料出库
                        List<SimpleFilterRow> srcfilterRow = srcFilterCondition.getFilterRow();
                        // Applies the same check and insertion to the source condition from
                        // frbillfilterstr_tag, regardless of whether the main condition needed it.
                        if ("CZ-YS-005".equals(number)) {
                            for(SimpleFilterRow item:srcfilterRow) {
                                //单据对象名称
                                if ("bizentityobject.name".equals(item.getFieldName())) {
                                    // 是否已包含委外领料出库, 默认未包含
                                    boolean isContainsOsMaterialReqOutBill = false;
                                    List<FilterValue> baseDataIds = item.getBaseDataIds();
                                    for (FilterValue baseDataId : baseDataIds) {
                                        if ("im_osmaterialreqoutbill".equals(baseDataId.getValue())) {
                                            isContainsOsMaterialReqOutBill = true;
                                            break;
                                        }
                                    }
                                    if (!isContainsOsMaterialReqOutBill) {
                                       addPurOutBill(item, baseDataIds);
                                       break;
                                    }
                                }
                            }
                        }

                        // Rows are queued even when neither condition changed, so they are
                        // rewritten in their re-serialized form.
                        filterStr = SerializationUtils.toJsonString(filterCondition);
                        srcfilterStr = SerializationUtils.toJsonString(srcFilterCondition);
                        params.add(new Object[]{filterStr,  srcfilterStr, fid});
                    }
                }
            }
            // Nothing is written when no CZ-YS-005 row exists or no row passed the '}' check.
            if (params.size() > 0) {
                String sql_update = "update t_cal_billgroupsetting set fbillfilterstr_tag = ?,frbillfilterstr_tag = ? where fid = ?";
                DB.executeBatch(calRoute, sql_update, params);
            }
            return upgradeResult;
        }
    }

    //加入委外领料出库名称及隐含id
    private void addPurOutBill(SimpleFilterRow item, List<FilterValue> baseDataIds) {
        // Both entries are inserted at index 0, so the new name and the new id each lead their
        // list. For example, values [N1, N2] and ids [d1, d2] become [name, N1, N2] and
        // [im_osmaterialreqoutbill, d1, d2]. baseDataIds is the list the caller took from
        // item.getBaseDataIds().
        FilterValue filterValue = new FilterValue();
        // The name text is loaded under the resource key CalBillGroupSettingVMIUpgradeWWService_1.
        String name = ResManager.loadKDString("委外采购领料单", "CalBillGroupSettingVMIUpgradeWWService_1", "fi-cal-upgradeservice", new Object[0]);
        filterValue.setValue(name);
        //加入委外领料出库隐含id
        FilterValue baseDataId = new FilterValue();
        baseDataId.setValue("im_osmaterialreqoutbill");
        item.getValue().add(0,filterValue);
        baseDataIds.add(0,baseDataId);
    }


}
