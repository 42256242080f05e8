/*
 * Stand-in for the platform's query service (host code, not this project's). An entity reads the
 * table of its name with a "t_" prefix, a property the column of its name with an "f" prefix:
 * bd_invtype.name is t_bd_invtype.fname. Values are bound as parameters, a Boolean as '1' or '0'.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split(",");
        DynamicObjectCollection objects = new DynamicObjectCollection();
        for (Row row : queryDataSet(null, entityName, selectFields, filters, null)) {
            DynamicObject object = new DynamicObject();
            for (String field : fields) {
                object.set(field.trim(), row.get(field.trim()));
            }
            objects.add(object);
        }
        return objects;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        String[] fields = selectFields.split(",");
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
            columns.add("f" + fields[i]);
        }
        StringBuilder sql = new StringBuilder("select ").append(String.join(",", columns)).append(" from t_").append(entityName);
        List<Object> params = new ArrayList<>();
        String joiner = " where ";
        for (QFilter filter : filters) {
            for (Object[] condition : filter.getConditions()) {
                sql.append(joiner).append('f').append(condition[0]).append(' ').append(condition[1]).append(" ?");
                Object value = condition[2];
                params.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value);
                joiner = " and ";
            }
        }
        if (orderBy != null) {
            sql.append(" order by f").append(orderBy);
        }
        return DB.query(sql.toString(), params, fields);
    }
}
