/*
 * Adds a "ischargeoff equals 0" filter row to the serialized filter in frbillfilterstr_tag of the
 * group setting whose fnumber is 'CZ-YS-012' in t_cal_billgroupsetting. Each qualifying row's JSON
 * is deserialized into a FilterCondition, gets a new row from getChargeoffLine appended, and is
 * serialized back. The query and the batch update run in one new transaction scope, and the result
 * always reports success.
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
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class CalGroupSettingChargeOffUpgradeService implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try(TXHandle tx = TX.requiresNew() ) {
            UpgradeResult result = new UpgradeResult();
            result.setSuccess(true);
            DBRoute route = new DBRoute("cal");
            // Collects one [new filter JSON, fid] pair per row to change, in the order the
            // update's placeholders expect.
            List<Object[]> sqlParams = new ArrayList<>(16);
            //查询需要补充冲销过滤条件的分组设置
            String sql = "SELECT fid,fnumber,frbillfilterstr_tag FROM t_cal_billgroupsetting " +
                    " WHERE fnumber in ('CZ-YS-012')";
            try(DataSet dataSet = DB.queryDataSet(CalGroupSettingFilterUpgradeService.class.getName(), route, sql);) {
                for (Row row : dataSet) {
                    Object fid = row.get("fid");
                    String rfilterStr = row.getString("frbillfilterstr_tag");
                    // 构建新的过滤条件
                    if(!rfilterStr.contains("ischargeoff") && rfilterStr.endsWith("}")){
                        FilterCondition rfilterCondition = SerializationUtils.fromJsonString(rfilterStr, FilterCondition.class);
                        SimpleFilterRow rchargeoffLine = getChargeoffLine();
                        // Appended after the existing rows, so the new condition comes last in the
                        // filter.
                        rfilterCondition.getFilterRow().add(rchargeoffLine);
                        rfilterStr = SerializationUtils.toJsonString(rfilterCondition);
                        sqlParams.add(new Object[]{rfilterStr, fid});
                    }
                }
            }
            // When no row qualifies, no update is sent.
            if(sqlParams.size() > 0){
                DB.executeBatch(route, "update t_cal_billgroupsetting set frbillfilterstr_tag = ? where fid = ?", sqlParams);
            }
            return result;
        }
    }

    /**
     * Builds a new row on each call: compare type CHECKBOXEQUAL on field ischargeoff with a single
     * value "0", logic "0" and empty brackets.
     */
    private SimpleFilterRow getChargeoffLine(){
        // 添加 ischargeoff = false 过滤条件
        SimpleFilterRow chargeoffLine = new SimpleFilterRow();
        chargeoffLine.setCompareType(CompareTypeEnum.CHECKBOXEQUAL.getId());
        chargeoffLine.setFieldName("ischargeoff");
        chargeoffLine.setLogic("0");
        chargeoffLine.setLeftBracket("");
        chargeoffLine.setRightBracket("");
        FilterValue filterValue = new FilterValue();
        filterValue.setValue("0");
        chargeoffLine.getValue().add(filterValue);
        return chargeoffLine;
    }
}
