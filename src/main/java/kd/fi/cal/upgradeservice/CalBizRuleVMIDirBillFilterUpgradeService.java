/*
 * Upgrade step that makes the filter of every enabled im_transdirbill settlement rule exclude the
 * VMI scheme codes 317 and 3171 through a NOT IN row on invscheme.number. That row keeps two
 * lists: the codes in its values and the matching base-data ids in its base-data ids. The first
 * NOT IN row on that field is reused, or a new one is appended when there is none. Then each code
 * it lacks is added to both lists. Unlike the other upgrade services, it skips no rule: every
 * queried rule is written back, even when its filter was already complete.
 */
package kd.fi.cal.upgradeservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import kd.bos.util.StringUtils;

/**
 * @Description 直接调拨单结算规则排除VMI库存事务升级服务
 */
public class CalBizRuleVMIDirBillFilterUpgradeService implements IUpgradeService {
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		// 直接调拨单结算规则过滤条件：invscheme.number 不包含 VMI库存事务

		try (TXHandle required = TX.requiresNew()) {
			UpgradeResult result = new UpgradeResult();
			result.setSuccess(true);
			DBRoute route = new DBRoute("cal");
			List<Object[]> sqlParams = new ArrayList<>(16);
			// VMI库存事务编码
			List<String> vmiSchemeNums = Arrays.asList("317", "3171");
			// VMI库存事务编码对应的基础资料id
			Map<String, String> vmiSchemeNumIdMap = new HashMap<>(16);
			// Each code maps to the base-data id written into baseDataIds for it.
			vmiSchemeNumIdMap.put("317", "1357073854719067136");
			vmiSchemeNumIdMap.put("3171", "1357075170841329664");
			Set<String> vmiSchemeNumSet = null;
			SimpleFilterRow filterRow = null;
			try (DataSet dataSet = DB.queryDataSet(CalBizRuleVMIDirBillFilterUpgradeService.class.getName(), route,
					"select fid,fsourcebillid,ffilter_tag from t_cal_calbillrule "
							+ " where fenable = '1' and fsourcebillid = 'im_transdirbill'")) {
				for (Row row : dataSet) {
					// Reset for each rule, because the removals below consume the set and the
					// found row must not carry over.
					filterRow = null;
					vmiSchemeNumSet = new HashSet<>(vmiSchemeNums);
					Object fid = row.get("fid");
					String filterStr = row.getString("ffilter_tag");
					FilterCondition filterCondition = new FilterCondition();
					if (!StringUtils.isEmpty(filterStr)) {
						filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
					}
					// This is the condition's own list, so a row appended to it below becomes part
					// of the serialized filter.
					List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
					String fieldKey = "invscheme.number";
					for (SimpleFilterRow item : filterRows) {
						boolean isNotIn = CompareTypeEnum.NOTIN.getId().equals(item.getCompareType());
						if (fieldKey.equals(item.getFieldName()) && isNotIn) {
							for (FilterValue filterValue : item.getValue()) {
								// A true result means the row already holds this VMI code, so the
								// code is not appended again below.
								boolean iscontainVMINum = vmiSchemeNumSet.remove(filterValue.getValue());
								// The id is added here only while the row holds fewer than two
								// base-data ids. For example, a row with values [317] and no ids
								// gets 317's id here; 3171 is still pending and is added with its
								// id below, giving values [317, 3171] with both ids.
								if (iscontainVMINum && item.getBaseDataIds().size() < 2) {
									FilterValue vmiBlueId = new FilterValue();
									vmiBlueId.setValue(vmiSchemeNumIdMap.get(filterValue.getValue()));
									item.getBaseDataIds().add(vmiBlueId);
								}
							}
							filterRow = item;
							// Only the first NOT IN row on invscheme.number is used; any later
							// rows like it are left as they are.
							break;
						}
					}
					// No suitable row exists, so an empty NOT IN row is appended and then filled
					// by the loop below.
					if (filterRow == null) {
						filterRow = new SimpleFilterRow();
						filterRow.setCompareType(CompareTypeEnum.NOTIN.getId());
						filterRow.setFieldName(fieldKey);
						filterRow.setLogic("0");
						filterRow.setLeftBracket("");
						filterRow.setRightBracket("");
						filterCondition.getFilterRow().add(filterRow);
					}
					// 补充缺失项
					for (String vmdSchemeNum : vmiSchemeNumSet) {
						FilterValue vmiBlueNum = new FilterValue();
						vmiBlueNum.setValue(vmdSchemeNum);
						filterRow.getValue().add(vmiBlueNum);

						FilterValue vmiBlueId = new FilterValue();
						vmiBlueId.setValue(vmiSchemeNumIdMap.get(vmdSchemeNum));
						filterRow.getBaseDataIds().add(vmiBlueId);
					}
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
