/*
 * Adds an "ischargeoff equals 0" filter row to both serialized filters, fbillfilterstr_tag and
 * frbillfilterstr_tag, of two group settings chosen by fixed fid in t_cal_billgroupsetting. Each
 * qualifying row has both JSON strings deserialized into FilterCondition objects, gets a new row
 * from getChargeoffLine appended to each, and is written back with one batch update keyed by fid.
 * Everything runs in one new transaction scope, and success is always reported.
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

public class CalGroupSettingFilterUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try(TXHandle tx = TX.requiresNew() ) {
            UpgradeResult result = new UpgradeResult();
            result.setSuccess(true);
            DBRoute route = new DBRoute("cal");
            // Each entry holds [new fbillfilterstr_tag, new frbillfilterstr_tag, fid], matching
            // the order of the placeholders in the update.
            List<Object[]> sqlParams = new ArrayList<>(16);
            //查询需要补充冲销过滤条件的分组设置
            String sql = "SELECT fid,fbillfilterstr_tag,frbillfilterstr_tag FROM t_cal_billgroupsetting WHERE fid in (749860901644933120,1117917478471695360)";
            try(DataSet dataSet = DB.queryDataSet(CalGroupSettingFilterUpgradeService.class.getName(), route, sql);) {
                for (Row row : dataSet) {
                    Object fid = row.get("fid");
                    String filterStr = row.getString("fbillfilterstr_tag");
                    String rfilterStr = row.getString("frbillfilterstr_tag");
                    // 构建新的过滤条件
                    if(!filterStr.contains("ischargeoff") && !rfilterStr.contains("ischargeoff") && filterStr.endsWith("}") && rfilterStr.endsWith("}")){
                        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
                        FilterCondition rfilterCondition = SerializationUtils.fromJsonString(rfilterStr, FilterCondition.class);
                        // Each condition gets its own row instance, so the two serialized filters
                        // never share one row object.
                        SimpleFilterRow chargeoffLine = getChargeoffLine();
                        SimpleFilterRow rchargeoffLine = getChargeoffLine();
                        filterCondition.getFilterRow().add(chargeoffLine);
                        rfilterCondition.getFilterRow().add(rchargeoffLine);
                        filterStr = SerializationUtils.toJsonString(filterCondition);
                        rfilterStr = SerializationUtils.toJsonString(rfilterCondition);
                        sqlParams.add(new Object[]{filterStr, rfilterStr, fid});
                    }
                }
            }
            // The batch is skipped when neither fid qualified.
            if(sqlParams.size() > 0){
                DB.executeBatch(route, "update t_cal_billgroupsetting set fbillfilterstr_tag = ?,frbillfilterstr_tag = ? where fid = ?", sqlParams);
            }
            return result;
        }
    }
    /**
     * Returns a new row on each call: compare type CHECKBOXEQUAL on field ischargeoff with a
     * single value "0", logic "0" and empty brackets.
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
