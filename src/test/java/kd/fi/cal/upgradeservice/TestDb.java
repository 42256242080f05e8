/*
 * Static helpers shared by the upgrade-service tests, all going through the "cal" route, the same
 * name the cal helpers use. Tests call load first, then insert rows, with rule and setting fixing
 * the flag columns, and run a service, which fails the test on a non-success result. cond, row and
 * withIds build filter JSON with SerializationUtils, the serializer the tests compare against, so
 * an untouched filter must come back as the exact same string. find and values parse stored JSON
 * back to rows and plain value lists for assertions.
 */
package kd.fi.cal.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.service.upgrade.IUpgradeService;

/**
 * Shared set-up of the upgrade-service tests: loads the schema into the database that db.url names,
 * inserts rows by parameters, runs a service as the runner does and reads the tables back.
 */
final class TestDb {

    static final DBRoute CAL = new DBRoute("cal");

    static void load() throws IOException {
        // The cal schema runs before the platform stub schema, each file as one statement batch.
        DB.execute(CAL, Files.readString(Path.of("src/main/resources/cal-schema.sql")));
        DB.execute(CAL, Files.readString(Path.of("stubs/platform-schema.sql")));
    }

    static void insert(String table, Object... values) {
        // One placeholder per value; values must match the table's column count and order because
        // no column list is given.
        String marks = String.join(",", Collections.nCopies(values.length, "?"));
        // Sent as a batch holding a single parameter row.
        DB.executeBatch(CAL, "insert into " + table + " values (" + marks + ")", List.<Object[]>of(values));
    }

    /** A rule that is enabled and preset. */
    static void rule(long fid, String number, String sourceBill, String calBill, String filter) {
        // Columns in order: id, number, two "1" flags, source bill, cal bill, filter; a null
        // filter stores no filter at all.
        insert("t_cal_calbillrule", fid, number, "1", "1", sourceBill, calBill, filter);
    }

    static void setting(long fid, String number, String filter, String rfilter) {
        // The third column is always "1"; a test that needs another value calls insert directly.
        insert("t_cal_billgroupsetting", fid, number, "1", filter, rfilter);
    }

    static void run(IUpgradeService service) {
        // The four arguments are the same on every run.
        assertTrue(service.beforeExecuteSqlWithResult("1.0", "1", "cal", "cal.sql").isSuccess());
    }

    static List<Object> col(String sql, String label) {
        List<Object> values = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet("test", CAL, sql)) {
            for (Row row : dataSet) {
                values.add(row.get(label));
            }
        }
        return values;
    }

    static String str(String sql, String label) {
        // Reads the first row only and throws when the query returns none; a SQL null becomes a
        // Java null.
        Object value = col(sql, label).get(0);
        return value == null ? null : value.toString();
    }

    static String ruleFilter(long fid) {
        // The fid is concatenated into the SQL.
        return str("select ffilter_tag from t_cal_calbillrule where fid = " + fid, "ffilter_tag");
    }

    static String settingFilter(long fid, String column) {
        return str("select " + column + " from t_cal_billgroupsetting where fid = " + fid, column);
    }

    static String cond(SimpleFilterRow... rows) {
        FilterCondition condition = new FilterCondition();
        // Rows keep the order given; no rows gives an empty condition, the form several services
        // treat as a filter to add to.
        Collections.addAll(condition.getFilterRow(), rows);
        return SerializationUtils.toJsonString(condition);
    }

    static SimpleFilterRow row(String field, String compareType, Object... values) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType(compareType);
        // Base-data ids stay unset unless withIds is called.
        row.setValue(filterValues(values));
        return row;
    }

    static SimpleFilterRow withIds(SimpleFilterRow row, Object... ids) {
        row.setBaseDataIds(filterValues(ids));
        return row;
    }

    /** The row on that field of a stored filter; fails when there is none. */
    static SimpleFilterRow find(String json, String field) {
        // Returns the first row on the field, so a filter with two rows on one field shows only
        // the first.
        for (SimpleFilterRow row : SerializationUtils.fromJsonString(json, FilterCondition.class).getFilterRow()) {
            if (field.equals(row.getFieldName())) {
                return row;
            }
        }
        throw new AssertionError("no row on " + field + " in " + json);
    }

    static List<Object> values(List<FilterValue> filterValues) {
        List<Object> values = new ArrayList<>();
        for (FilterValue filterValue : filterValues) {
            values.add(filterValue.getValue());
        }
        return values;
    }

    /**
     * Wraps each value in its own FilterValue in the given order, for both values and base-data
     * ids.
     */
    private static List<FilterValue> filterValues(Object... values) {
        List<FilterValue> filterValues = new ArrayList<>();
        for (Object value : values) {
            FilterValue filterValue = new FilterValue();
            filterValue.setValue(value);
            filterValues.add(filterValue);
        }
        return filterValues;
    }
}
