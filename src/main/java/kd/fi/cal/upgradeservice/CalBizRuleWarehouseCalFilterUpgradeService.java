/*
 * Upgrade step that adds the condition "<warehouse source field>.isstockaccout = 1" to the stored
 * filter of enabled preset settlement rules. Each such rule is joined to its field-map rows whose
 * settlement field is warehouse, and the mapped source field gives the prefix of the new row's
 * field name. Rows are skipped when the filter is blank or does not end with "}", when the source
 * field is blank, or when ".isstockaccout" already appears in the filter. Updates are collected
 * and written in one batch.
 */
package kd.fi.cal.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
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
 * @Description 过滤条件改造升级服务—影响所有的预置规则
 */
public class CalBizRuleWarehouseCalFilterUpgradeService implements IUpgradeService {
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

		// 【核算仓库】字段映射的源字段，结算这些业务单据时，过滤条件追加【仓库.是核算仓库】=是
		try (TXHandle required = TX.requiresNew()) {
			UpgradeResult result = new UpgradeResult();
			result.setSuccess(true);
			DBRoute route = new DBRoute("cal");
			List<Object[]> sqlParams = new ArrayList<>(16);
			try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), route,
					// 先查所有的预置规则，关联子表找到核算仓库相关的字段映射
					// 然后判断过滤条件里是否已有是核算仓库条件
					"select t1.fid as fid,t1.fsourcebillid as fsourcebillid,t1.ffilter_tag as ffilter_tag,t2.fsourcefield as fsourcefield from t_cal_calbillrule t1 join t_cal_calfieldmap t2 on "
							+ " t1.fid = t2.fid "
							+ " where t1.fenable = '1' and t1.fispreset  = '1' and t2.fcalfield='warehouse'")) {
				// Each joined row is handled on its own, from the text as stored. A rule with
				// several warehouse mappings therefore yields several updates for the same fid,
				// and the later entry's text is the one that remains.
				for (Row row : dataSet) {
					String filterStr = row.getString("ffilter_tag");
					// Only text ending in "}" is parsed, so a filter that does not look like a
					// JSON object is left untouched.
					if (StringUtils.isBlank(filterStr) || !filterStr.endsWith("}")) {
						continue;
					}
					Object fid = row.get("fid");
					String srcWarehouseKey = row.getString("fsourcefield");
					// Plain substring test: an isstockaccout condition on any field prefix counts
					// as present.
					if (StringUtils.isBlank(srcWarehouseKey) || filterStr.contains(".isstockaccout")) {
						continue;
					}
					
					FilterCondition filterCondition =
							SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
					List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();

					SimpleFilterRow newFilterRow = new SimpleFilterRow();

					newFilterRow.setCompareType(CompareTypeEnum.CHECKBOXEQUAL.getId());
					// If the source field is, for example, "warehouse", the field name becomes
					// "warehouse.isstockaccout".
					newFilterRow.setFieldName(srcWarehouseKey + ".isstockaccout");
					newFilterRow.setLogic("0");
					newFilterRow.setLeftBracket("");
					newFilterRow.setRightBracket("");
					List<FilterValue> values = new ArrayList<>(1);
					FilterValue value = new FilterValue();
					value.setValue("1");
					values.add(value);
					// setValue replaces the row's value list with this one-element list holding
					// "1".
					newFilterRow.setValue(values);
					filterRows.add(newFilterRow);

					filterStr = SerializationUtils.toJsonString(filterCondition);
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
