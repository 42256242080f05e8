/*
 * Upgrade step that adds a line-type filter row to the stored filter of settlement rules. It
 * covers enabled rules, except those of cal_initbill, whose source bill is one of a fixed set of
 * inventory and manufacturing forms. Each rule's JSON filter is read, turned into a
 * FilterCondition, extended with a row "linetype.number IN 010" and written back as JSON. The new
 * texts and rule ids are collected while the query's DataSet is read, then written in one batch
 * update after it closes. Whenever the method returns, it reports success; exceptions propagate.
 */
package kd.fi.cal.upgradeservice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
 * @Description 结算规则过滤条件追加行类型过滤
 */
public class CalBizRuleLineTypeFilterUpgradeService implements IUpgradeService {
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		// The read and the batch update run under one new transaction handle, which the
		// try-with-resources closes.
		try (TXHandle required = TX.requiresNew()) {
			// Source bill form ids that get the line-type row; rules from any other source are
			// left unchanged.
			Set<String> entitys = new HashSet<>(16);
			entitys.add("im_purinbill");
			entitys.add("im_otherinbill");
			entitys.add("im_productinbill");
			entitys.add("im_saloutbill");
			entitys.add("im_otheroutbill");
			entitys.add("im_materialreqoutbill");
			entitys.add("im_transdirbill");
			entitys.add("im_transoutbill");
			entitys.add("im_transinbill");
			entitys.add("im_locationtransfer");
			entitys.add("im_mdc_mftproorder");
			entitys.add("im_mdc_mftfeedorder");
			entitys.add("im_mdc_mftreturnorder");
			entitys.add("im_mdc_mftmanuinbill");
			entitys.add("im_mdc_mftreturnbill");
			UpgradeResult result = new UpgradeResult();
			result.setSuccess(true);
			DBRoute route = new DBRoute("cal");
			// Each entry is {new filter JSON, rule id}, in the order of the update statement's two
			// placeholders.
			List<Object[]> sqlParams = new ArrayList<>(16);
			try (DataSet dataSet = DB.queryDataSet(CalBizRuleLineTypeFilterUpgradeService.class.getName(), route,
					"select fid,fsourcebillid,ffilter_tag from t_cal_calbillrule where fenable = '1' and fcalbillid <> 'cal_initbill'")) {
				for (Row row : dataSet) {
					Object fid = row.get("fid");
					String filterStr = row.getString("ffilter_tag");
					// Plain substring test on the raw JSON: a rule whose filter text mentions
					// linetype.number anywhere is skipped, so a second run adds no duplicate row.
					if (filterStr != null && filterStr.contains("linetype.number")) {
						continue;
					}
					if (!entitys.contains(row.getString("fsourcebillid"))) {
						continue;
					}

					// A null or empty filter starts from a new empty condition, so such a rule
					// ends up with the line-type row alone.
					FilterCondition filterCondition = new FilterCondition();
					if (filterStr != null && !filterStr.isEmpty()) {
						filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
					}

					SimpleFilterRow lineTypeRow = new SimpleFilterRow();
					lineTypeRow.setCompareType(CompareTypeEnum.IN.getId());
					lineTypeRow.setFieldName("linetype.number");
					// Logic, brackets and compare type are set the same way as the rows the other
					// upgrade services add.
					lineTypeRow.setLogic("0");
					lineTypeRow.setLeftBracket("");
					lineTypeRow.setRightBracket("");
					FilterValue filterValue = new FilterValue();
					filterValue.setValue("010");
					lineTypeRow.getValue().add(filterValue);
					// Appended after the existing rows, whose order is kept.
					filterCondition.getFilterRow().add(lineTypeRow);
					filterStr = SerializationUtils.toJsonString(filterCondition);
					sqlParams.add(new Object[] { filterStr, fid });

				}
			}

			// The batch update is skipped when no rule needed a change.
			if (sqlParams.size() > 0) {
				DB.executeBatch(route, "update t_cal_calbillrule set ffilter_tag = ? where fid = ?", sqlParams);
			}
			return result;
		}

	}
}
