/*
 * Upgrade step that adds a row "kitproducttype not equal to kitparent" to the stored filter of
 * every enabled settlement rule whose source bill is im_saloutbill. Each rule's JSON filter is
 * turned into a FilterCondition, extended and serialized again. The new texts are collected with
 * the rule ids and written in one batch update after the DataSet closes. Rules whose filter text
 * already mentions kitproducttype are skipped, so a second run changes nothing.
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

/**
 * @Description 销售出库单结算规则套件类型过滤升级服务
 */
public class CalBizRuleSaleBillProductTypeUpgradeService implements IUpgradeService {

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		// 现存销售出库单的结算规则过滤条件追加：kitproducttype 不等于 kitparent
		try (TXHandle required = TX.requiresNew()) {
			UpgradeResult result = new UpgradeResult();
			result.setSuccess(true);
			DBRoute route = new DBRoute("cal");
			List<Object[]> sqlParams = new ArrayList<>(16);
			// The first argument only names the query, and here it is the line-type service's
			// class name; unlike that service, this query does not exclude cal_initbill rules.
			try (DataSet dataSet = DB.queryDataSet(CalBizRuleLineTypeFilterUpgradeService.class.getName(), route,
					"select fid,fsourcebillid,ffilter_tag from t_cal_calbillrule where fenable = '1' and fsourcebillid = 'im_saloutbill'")) {
				for (Row row : dataSet) {
					Object fid = row.get("fid");
					String filterStr = row.getString("ffilter_tag");
					// Raw substring test, so any mention of kitproducttype in the JSON, in any row
					// or compare type, counts as already done.
					if (filterStr != null && filterStr.contains("kitproducttype")) {
						continue;
					}

					// A null or empty filter yields a condition that holds only the new row.
					FilterCondition filterCondition = new FilterCondition();
					if (filterStr != null && !filterStr.isEmpty()) {
						filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
					}

					SimpleFilterRow productTypeRow = new SimpleFilterRow();
					// A checkbox-style not-equal compare, with "kitparent" as its single value.
					productTypeRow.setCompareType(CompareTypeEnum.CHECKBOXNOTEQUAL.getId());
					productTypeRow.setFieldName("kitproducttype");
					productTypeRow.setLogic("0");
					productTypeRow.setLeftBracket("");
					productTypeRow.setRightBracket("");
					FilterValue filterValue = new FilterValue();
					filterValue.setValue("kitparent");
					productTypeRow.getValue().add(filterValue);
					filterCondition.getFilterRow().add(productTypeRow);
					filterStr = SerializationUtils.toJsonString(filterCondition);

					// {JSON, id} pairs match the placeholders of the update statement.
					sqlParams.add(new Object[] { filterStr, fid });

				}
			}

			if (sqlParams.size() > 0) {
				DB.executeBatch(route, "update t_cal_calbillrule set ffilter_tag = ? where fid = ?", sqlParams);
			}
			return result;
		}

	}
}
