/*
 * Rewrites the bill-type and business-type conditions of every enabled bill group setting from
 * display names to identifiers. Each record's target and source filter JSON is parsed, and every
 * filter row whose field is bizentityobject.name or biztype.name is passed to a converter. The
 * converter renames the field to the matching .number field and replaces each name with the
 * numbers found by querying bos_entityobject or bd_biztype. Each converter call serializes both
 * conditions in their current state and appends a parameter row. One batch update after the scan
 * writes those rows back by fid, all within a new transaction that is closed in the finally block.
 */
package kd.fi.cal.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalBillGroupSettingInterUpgradeService implements IUpgradeService {
    /**
     * Only settings whose fenable column is '1' are selected.
     */
    private static final String COMMON_SQL = "SELECT fid,fbillfilterstr_tag,frbillfilterstr_tag FROM t_cal_billgroupsetting WHERE fenable = '1'";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // If the body has already thrown, a failure while closing in the finally block is added as
        // a suppressed exception, so the body's error is the one rethrown.
        TXHandle requiresNew = TX.requiresNew();
        Throwable thrown = null;

        try {
            //初始化结果
            UpgradeResult result = new UpgradeResult();
            result.setSuccess(true);
            DBRoute calRoute = new DBRoute("cal");
            List<Object[]> sqlParams = new ArrayList<>(16);
            try (DataSet dataSet = DB.queryDataSet(CalBillGroupSettingInterUpgradeService.class.getName(), calRoute, COMMON_SQL)) {
                for (Row row : dataSet) {
                    Long fid = row.getLong("fid");
                    String aimFilterStr = row.getString("fbillfilterstr_tag");
                    String sourcefilterStr = row.getString("frbillfilterstr_tag");
                    // Records whose target or source text does not end with a closing brace are
                    // skipped without an update.
                    if (!aimFilterStr.endsWith("}") || !sourcefilterStr.endsWith("}")) {
                        continue;
                    }
                    FilterCondition aimFilterCondition = SerializationUtils.fromJsonString(aimFilterStr, FilterCondition.class);
                    FilterCondition sourceFilterCondition = SerializationUtils.fromJsonString(sourcefilterStr, FilterCondition.class);
                    //修改目标单据过滤条件
                    List<SimpleFilterRow> aimFilterRow = aimFilterCondition.getFilterRow();
                    //修改源单过滤条件
                    List<SimpleFilterRow> sourceFilterRow = sourceFilterCondition.getFilterRow();
                    // A record with no matching filter row gets no parameter row and is left
                    // unchanged. A record with several matching rows gets one parameter row per
                    // converter call, each holding both conditions as they stood after that call.
                    for (SimpleFilterRow aimitem : aimFilterRow) {
                        String fieldName = aimitem.getFieldName();
                        //目标单据类型和基本属性
                        if ("bizentityobject.name".equals(fieldName)) {
                            setBizentityobjectName(sqlParams, fid, aimFilterCondition, sourceFilterCondition, aimitem);
                        }
                        //业务类型
                        if ("biztype.name".equals(fieldName)) {
                            setBiztypeName(sqlParams, fid, aimFilterCondition, sourceFilterCondition, aimitem);
                        }
                    }
                    for (SimpleFilterRow sourceitem : sourceFilterRow) {
                        String fieldName = sourceitem.getFieldName();
                        //源单类型
                        if ("bizentityobject.name".equals(fieldName)) {
                            // The same converter serves target and source rows; its parameter
                            // named aimitem is simply the row being converted.
                            setBizentityobjectName(sqlParams, fid, aimFilterCondition, sourceFilterCondition, sourceitem);
                        }
                        //业务类型
                        if ("biztype.name".equals(fieldName)) {
                            setBiztypeName(sqlParams, fid, aimFilterCondition, sourceFilterCondition, sourceitem);
                        }
                    }
                }
            }
            //更新
            if (sqlParams.size() > 0) {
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

    //将单据类型条件由单据名称转为单据标识
    private void setBizentityobjectName(List<Object[]> sqlParams, Long fid, FilterCondition aimFilterCondition, FilterCondition sourceFilterCondition, SimpleFilterRow aimitem) {
        // The field is renamed first, and the old values are copied out before the list is
        // cleared, because the loop below refills the same list that the row keeps.
        aimitem.setFieldName("bizentityobject.number");
        //存储单据类型中转化前元素
        List<FilterValue> values = new ArrayList<>(16);
        values.addAll(aimitem.getValue());
        //清空单据类型中转化前元素
        aimitem.getValue().clear();
        // Each old name is looked up among entity objects of model type BillFormModel. A name with
        // no match is kept as it was, and a name that matches several objects is replaced by all
        // their numbers. For example, old values A and B, where A matches numbers a1 and a2 and B
        // matches nothing, become a1, a2, B.
        for (int i = 0; i < values.size(); i++) {
            //获取单据类型中各元素的单据名称
            Object aimName = values.get(i).getValue();
            //查询各单据名称对应的单据标识
            QFilter qFilter = new QFilter("name", "=", aimName);
            qFilter.and("modeltype", "=", "BillFormModel");
            DynamicObjectCollection bizentityobjecttypes = QueryServiceHelper.query("bos_entityobject", "number", qFilter.toArray());
            if (null == bizentityobjecttypes || bizentityobjecttypes.size() == 0) {
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(values.get(i).getValue());
                aimitem.getValue().add(filterValue);
                continue;
            }
            for(DynamicObject bizentityobject:bizentityobjecttypes) {
                String bizentityobjectNumber = bizentityobject.getString("number");
                //将单据类型中数据转化为单据标识
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(bizentityobjectNumber);
                aimitem.getValue().add(filterValue);
            }
        }
        //修改过滤条件
        String aimFilterStr = SerializationUtils.toJsonString(aimFilterCondition);
        String sourcefilterStr = SerializationUtils.toJsonString(sourceFilterCondition);
        sqlParams.add(new Object[]{aimFilterStr, sourcefilterStr, fid});
    }

    //将业务类型条件由名称转为编码
    private void setBiztypeName(List<Object[]> sqlParams, Long fid, FilterCondition aimFilterCondition, FilterCondition sourceFilterCondition, SimpleFilterRow sourceitem) {
        // Follows the same steps as the bill-type converter, but names are looked up in bd_biztype
        // with no model-type filter, and the row is renamed to biztype.number.
        sourceitem.setFieldName("biztype.number");
        //存储业务类型中转化前元素
        List<FilterValue> values = new ArrayList<>(16);
        values.addAll(sourceitem.getValue());
        //清空业务类型中转化前元素
        sourceitem.getValue().clear();
        for (int i = 0; i < values.size(); i++) {
            //获取业务类型中各元素的名称
            Object sourceName = values.get(i).getValue();
            //查询各业务类型名称对应的编码
            QFilter qFilter = new QFilter("name", "=", sourceName);
            DynamicObjectCollection biztypes = QueryServiceHelper.query("bd_biztype", "number", qFilter.toArray());
            // A null or empty query result keeps the original value, so unmatched names pass
            // through the conversion unchanged.
            if (null == biztypes || biztypes.size() == 0) {
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(values.get(i).getValue());
                sourceitem.getValue().add(filterValue);
                continue;
            }
            for (DynamicObject biztype : biztypes) {
                String biztypeNumber = biztype.getString("number");
                //将业务类型中数据转化为业务类型编码
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(biztypeNumber);
                sourceitem.getValue().add(filterValue);
            }
        }
        //修改过滤条件
        String aimFilterStr = SerializationUtils.toJsonString(aimFilterCondition);
        String sourcefilterStr = SerializationUtils.toJsonString(sourceFilterCondition);
        sqlParams.add(new Object[]{aimFilterStr, sourcefilterStr, fid});
    }
}
