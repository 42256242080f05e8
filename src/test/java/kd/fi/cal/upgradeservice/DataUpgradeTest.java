/*
 * Checks the services that change rows of the query-scheme, cost-adjust and cost-record tables.
 * The query-scheme and cost-adjust tests run the same service twice to show a second run adds or
 * changes nothing more. The cost-adjust test also runs against PostgreSQL by pointing the db.url
 * system property at pg.url for the length of the test and restoring it afterwards. The write-off
 * test builds cost records through the record helper and checks periods, dates and statuses per
 * record.
 */
package kd.fi.cal.upgradeservice;

import static kd.fi.cal.upgradeservice.TestDb.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The services that change the rows of the query-scheme, cost-adjust and cost-record tables. */
class DataUpgradeTest {

    @BeforeEach
    void setUp() throws Exception {
        // Both schema scripts run again before every test.
        load();
    }

    @Test
    void querySchemeAutoGivesEachSchemeOneRowAndAddsNoneOnRerun() {
        // Columns in table order: id, number, name.
        insert("t_cal_query_scheme", 1L, "Q1", "First");
        insert("t_cal_query_scheme", 2L, "Q2", "Second");
        // Scheme 2 already has its row, with id 100; columns are id, number, name and the scheme
        // id.
        insert("t_cal_query_scheme_autoop", 100L, "Q2", "Second", 2L);
        run(new QuerySchemeAutoUpgradeService());
        run(new QuerySchemeAutoUpgradeService());
        // After two runs there are still two rows: scheme 1 got one, scheme 2 kept its own and no
        // duplicate was added.
        assertEquals(2, col("select fid from t_cal_query_scheme_autoop", "fid").size());
        assertEquals("Q1", str("select fnumber from t_cal_query_scheme_autoop where fqueryschemeid = 1", "fnumber"));
        // Scheme 1's new row takes a fresh id rather than reusing 100.
        assertNotEquals("100", str("select fid from t_cal_query_scheme_autoop where fqueryschemeid = 1", "fid"));
        assertEquals("100", str("select fid from t_cal_query_scheme_autoop where fqueryschemeid = 2", "fid"));
    }

    @Test
    void costAdjustBackupNegatesManualBillsOnceOnMariaDb() {
        costAdjustBills();
        run(new CalCostAdjustBillBackupService());
        run(new CalCostAdjustBillBackupService());
        assertCostAdjusted();
    }

    @Test
    void costAdjustBackupNegatesManualBillsOnceOnPostgreSql() throws Exception {
        String url = System.getProperty("db.url");
        // Falls back to a local PostgreSQL URL when pg.url is not set.
        System.setProperty("db.url", System.getProperty("pg.url", "jdbc:postgresql://127.0.0.1:5432/cal"));
        try {
            // The schema has to be loaded into the PostgreSQL database as well before inserting.
            load();
            costAdjustBills();
            run(new CalCostAdjustBillBackupService());
            run(new CalCostAdjustBillBackupService());
            assertCostAdjusted();
        } finally {
            // A previously unset db.url is cleared rather than set to null, so later tests see the
            // property as it was.
            if (url == null) {
                System.clearProperty("db.url");
            } else {
                System.setProperty("db.url", url);
            }
        }
    }

    private static void costAdjustBills() {
        // Bills 1 and 2 differ only in their second column, "A" against "D"; both have "M" and "B"
        // in the last two.
        insert("T_CAL_COSTADJUSTBILL", 1L, "A", "M", "B");
        insert("T_CAL_COSTADJUSTBILL", 2L, "D", "M", "B");
        // Each bill has one entry, 11 for bill 1 with 5 and 12 for bill 2 with 7, and each entry
        // has one detail with the same amount.
        insert("T_CAL_COSTADJUSTBILLENTRY", 11L, 1L, new BigDecimal("5"));
        insert("T_CAL_COSTADJUSTBILLENTRY", 12L, 2L, new BigDecimal("7"));
        insert("T_CAL_COSTADJUST_DETAIL", 21L, 11L, new BigDecimal("5"));
        insert("T_CAL_COSTADJUST_DETAIL", 22L, 12L, new BigDecimal("7"));
    }

    private static void assertCostAdjusted() {
        // Only bill 1's amounts are negated, 5 becoming -5; after two runs it is still -5, so the
        // second run did not flip it back.
        assertEquals(List.of(-5, 7), amounts("select fadjustamt from T_CAL_COSTADJUSTBILLENTRY order by fentryid"));
        assertEquals(List.of(-5, 7), amounts("select fadjustamt from T_CAL_COSTADJUST_DETAIL order by fdetailid"));
        // Bill 1's create type becomes "C1" and its diff type "M"; bill 2 keeps "M" and "B".
        assertEquals(List.of("C1", "M"), col("select fcreatetype from T_CAL_COSTADJUSTBILL order by fid", "fcreatetype"));
        assertEquals(List.of("M", "B"), col("select fdifftype from T_CAL_COSTADJUSTBILL order by fid", "fdifftype"));
        // The back tables hold exactly two rows each with the values from before the change, so
        // the second run did not back up again.
        assertEquals(List.of("M", "M"), col("select fcreatetype from T_CAL_COSTADJUSTBILL_back order by fid", "fcreatetype"));
        assertEquals(List.of("B", "B"), col("select fdifftype from T_CAL_COSTADJUSTBILL_back order by fid", "fdifftype"));
        assertEquals(List.of(5, 7), amounts("select fadjustamt from T_CAL_COSTADJUSTBILLENTRY_back order by fentryid"));
        assertEquals(List.of(5, 7), amounts("select fadjustamt from T_CAL_COSTADJUST_DETAIL_back order by fdetailid"));
    }

    private static List<Integer> amounts(String sql) {
        // Comparing as ints ignores BigDecimal scale, so 5 and 5.00 count as equal; intValueExact
        // throws if an amount has a fraction.
        return col(sql, "fadjustamt").stream().map(amount -> ((BigDecimal) amount).intValueExact()).toList();
    }

    @Test
    void writeOffEndPeriodSetsPeriodsDatesAndStatuses() {
        // three split records of one bill: 1 and 2 share ancestor 100 and period 201, 3 is in 203
        record(1, "B1", 10, "im_purinbill", "1", 201L, 201L, " ");
        record(2, "B2", 10, "im_purinbill", "1", 202L, 201L, " ");
        record(3, "B3", 10, "im_purinbill", "1", 203L, 203L, "B");
        // an unsplit initial bill, a record of a bill type the service leaves alone, an unsplit bill
        record(4, "B4", 20, "im_purinbill", "0", 301L, null, "B");
        record(5, "B5", 30, "im_otherinbill", "0", 302L, null, " ");
        record(6, "B6", 40, "im_saloutbill", "0", 302L, null, "A");
        // Cost record 4 gets "1" in t_cal_calcostrecord_a and the others "0"; entry rows 1 to 3
        // carry ancestor 100, the rest 0.
        for (long fid = 1; fid <= 6; fid++) {
            insert("t_cal_calcostrecord_a", fid, fid == 4 ? "1" : "0");
            insert("t_cal_calcostrecordentry_a", fid, fid <= 3 ? 100L : 0L);
        }
        // The date stored for period 301, which record 4 is expected to take as its write-off
        // date.
        insert("t_bd_period", 301L, Date.valueOf("2026-03-01"));
        run(new WriteOffEndPeriodUpgradeService());
        // All three records with ancestor 100 end up with write-off end period 203.
        assertEquals(List.of(203L, 203L, 203L), longs("fwriteoffendperiodid", "fid <= 3"));
        // Records 4 and 6 take their own periods, 301 and 302, as write-off period.
        assertEquals(List.of(301L, 302L), longs("fwriteoffperiodid", "fid in (4, 6)"));
        // Record 6 keeps the date record inserts, while record 4 takes the date of period 301.
        assertEquals("2026-03-15", str("select fwriteoffdate from t_cal_calcostrecord where fid = 6", "fwriteoffdate"));
        assertEquals("2026-03-01", str("select fwriteoffdate from t_cal_calcostrecord where fid = 4", "fwriteoffdate"));
        // Statuses are trimmed because a blank status is stored as " "; record 2 moves from blank
        // to "B" while records 1 and 5 stay blank.
        assertEquals(List.of("", "B", "B", "B", "", "A"), col("select fwriteoffstatus from t_cal_calcostrecord order by fid",
                "fwriteoffstatus").stream().map(status -> status.toString().trim()).toList());
        // The im_otherinbill record keeps no write-off period.
        assertEquals(null, str("select fwriteoffperiodid from t_cal_calcostrecord where fid = 5", "fwriteoffperiodid"));
    }

    private static void record(long fid, String billNo, long bizBillId, String entity, String split, Long period,
            Long writeOffPeriod, String status) {
        // Values go in table column order since insert lists no columns; the two nulls and the
        // fixed date fill columns the test does not vary.
        insert("t_cal_calcostrecord", fid, billNo, 1L, bizBillId, entity, split, period, writeOffPeriod, null,
                Date.valueOf("2026-03-15"), null, status);
    }

    private static List<Long> longs(String column, String where) {
        // The where clause is pasted into the SQL; each value is read as a Number so the driver's
        // numeric type does not matter.
        return col("select " + column + " from t_cal_calcostrecord where " + where + " order by fid", column).stream()
                .map(value -> ((Number) value).longValue()).toList();
    }
}
