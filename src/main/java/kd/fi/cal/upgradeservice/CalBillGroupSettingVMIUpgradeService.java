/*
 * Adjusts two bill-group settings in the cal database by editing their serialized filter
 * conditions and batch-writing them back. For CZ-YS-007 it adds im_materialreqoutbill to the
 * mainbillentity row and removes it from the srcbillentity row, both within the condition stored
 * in fbillfilterstr_tag. For CZ-YS-012 it runs addDirBIll on both conditions, which puts a loaded
 * bill name in the bizentityobject.name row and im_transdirbill at the front of its ids. The
 * query, the edits and the update share one new transaction. The parameter list gathered during
 * the scan is the only state passed to the batch update.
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
 * @Description 更新单据分组设置的过滤条件
 * 处理名称列表：
	CZ-YS-007
	CZ-YS-012
 */
public class CalBillGroupSettingVMIUpgradeService implements IUpgradeService {
    /**
     * Marks the result successful before any work. No path below changes that, so errors surface
     * only as exceptions.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The work gets its own transaction handle, which try-with-resources releases whether the
        // method returns or throws.
        try (TXHandle requiresNew = TX.requiresNew()) {
            UpgradeResult upgradeResult = new UpgradeResult();
            upgradeResult.setSuccess(true);
            DBRoute calRoute = new DBRoute("cal");
            // Holds one {filter, source filter, fid} triple per parsed setting, in the same order
            // as the update statement's placeholders.
            List<Object[]> params = new ArrayList<>(16);
            String sql_query = "SELECT fid,fnumber,fbillfilterstr_tag,frbillfilterstr_tag FROM t_cal_billgroupsetting  WHERE fnumber in ('CZ-YS-007', 'CZ-YS-012')";
            try (DataSet dataSet = DB.queryDataSet(CalBillGroupSettingVMIUpgradeService.class.getName(), calRoute, sql_query)) {
                for (Row row : dataSet) {
                    Long fid = row.getLong("fid");
                    String number = row.getString("fnumber");
                    String filterStr = row.getString("fbillfilterstr_tag");
                    String srcfilterStr = row.getString("frbillfilterstr_tag");
                    //确认为json文本
                    if (filterStr.endsWith("}") && srcfilterStr.endsWith("}")) {
                        // Reached only when both stored strings end with '}'. Other rows are
                        // neither parsed nor updated.
                        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
                        FilterCondition srcFilterCondition = SerializationUtils.fromJsonString(srcfilterStr, FilterCondition.class);
                        //过滤条件
                        List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
                        // Used only by the CZ-YS-012 branch; the CZ-YS-007 edits below touch
                        // filterRow alone.
                        List<SimpleFilterRow> srcFilterRow = srcFilterCondition.getFilterRow();
                        //依次检查过滤参数值，对应位置增加数据
                        if ("CZ-YS-007".equals(number)) {
                            // A mainbillentity row that already lists im_materialreqoutbill is
                            // skipped and the scan moves on. The first row that is missing it gets
                            // the value appended at the end, and the scan stops. For example, [A,
                            // B] becomes [A, B, im_materialreqoutbill].
                            for (SimpleFilterRow item : filterRow) {
                                //单据规则配置:加入领料出库
                                if ("mainbillentity".equals(item.getFieldName())) {
                                    List<FilterValue> value = item.getValue();
                                    boolean flag = false;
                                    for(FilterValue filterValue:value) {
                                        if ("im_materialreqoutbill".equals(filterValue.getValue())) {
                                            flag = true;
                                            break;
                                        }
                                    }
                                    if(flag) {
                                    	continue;
                                    }
                                    
                                    FilterValue filterValue = new FilterValue();
                                    filterValue.setValue("im_materialreqoutbill");
                                    value.add(filterValue);
                                    break;
                                }
                            }
                            // This scan also reads the main condition's rows. The first
                            // srcbillentity row holding im_materialreqoutbill has that value
                            // object removed and the scan stops. Rows without it are passed over.
                            for (SimpleFilterRow item : filterRow) {
                                //依据单据规则配置:删除领料出库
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
                                    	continue;
                                    }
                                    value.remove(srcMatOutFilterValue);
                                    break;
                                }
                            }
                        } else if ("CZ-YS-012".equals(number)) {
                            //单据参数，加入直接调拨单
                            addDirBIll(filterRow);
                            //源单参数加入直接调拨单
                            addDirBIll(srcFilterRow);
                        }
                        // Every parsed row is queued for update whether or not it changed, so a
                        // rerun rewrites rows with their re-serialized conditions.
                        filterStr = SerializationUtils.toJsonString(filterCondition);
                        srcfilterStr = SerializationUtils.toJsonString(srcFilterCondition);
                        params.add(new Object[]{filterStr,  srcfilterStr, fid});
                    }
                }
            }
            // No batch runs when neither setting exists or no row passed the '}' check.
            if (params.size() > 0) {
                String sql_update = "update t_cal_billgroupsetting set fbillfilterstr_tag = ?,frbillfilterstr_tag = ? where fid = ?";
                DB.executeBatch(calRoute, sql_update, params);
            }
            return upgradeResult;
        }
    }

    /**
     * Edits the first bizentityobject.name row that lacks the loaded bill name. Rows that already
     * hold the name are skipped, and nothing changes if no such row exists. The name goes to index
     * 0 of the row's values. im_saloutbill is put at index 0 of its base-data ids only if missing,
     * and im_transdirbill is then put at index 0 ahead of it. For example, values [N1] and ids
     * [id1] become [name, N1] and [im_transdirbill, im_saloutbill, id1].
     */
    private void addDirBIll(List<SimpleFilterRow> filterRow) {
        String dirBillName = ResManager.loadKDString("直接调拨单", "CalBillGroupSettingVMIUpgradeService_1", "fi-cal-upgradeservice", new Object[0]);
        for (SimpleFilterRow item : filterRow) {
            if ("bizentityobject.name".equals(item.getFieldName())) {
                List<FilterValue> value = item.getValue();
                boolean flag = false;
                for(FilterValue filterValue:value) {
                    // Presence is decided by comparing display text through toString, not by the
                    // im_transdirbill id. An entry stored under different text does not count as a
                    // match.
                    if (dirBillName.equals(filterValue.getValue().toString())) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    //加入直接调拨单名称 单据标识：im_transdirbill
                    FilterValue filterValue = new FilterValue();
                    filterValue.setValue(dirBillName);
                    value.add(0, filterValue);
                    //是否包含销售出库
                    boolean isContainSalOutBill = false;
                    // The im_saloutbill check runs only on rows that were just given the bill
                    // name.
                    for (FilterValue baseDataId : item.getBaseDataIds()) {
                        if ("im_saloutbill".equals(baseDataId.getValue())) {
                            isContainSalOutBill = true;
                            break;
                        }
                    }
                    if (!isContainSalOutBill) {
                        FilterValue salOutBaseDataValue = new FilterValue();
                        salOutBaseDataValue.setValue("im_saloutbill");
                        item.getBaseDataIds().add(0, salOutBaseDataValue);
                    }
                    //加入直接调拨单隐含id
                    FilterValue baseDataValue = new FilterValue();
                    baseDataValue.setValue("im_transdirbill");
                    // Inserted after the im_saloutbill step, so im_transdirbill ends up first in
                    // the id list.
                    item.getBaseDataIds().add(0, baseDataValue);
                    // Stops after the first row is changed, so any later bizentityobject.name row
                    // is left as is.
                    break;
                }
            }
        }
    }


}
