/*
 * Checks the upgrade services that rewrite the two stored filters of t_cal_billgroupsetting, read
 * through the columns F and R. Each test runs both schema scripts, inserts settings with JSON
 * built by TestDb, runs one service and parses the stored JSON back to look at single rows by
 * field. Most tests pair a setting the service should change with one under another number whose
 * filters must come back as the exact inserted string, which shows the service picks settings by
 * number. Some also check that a setting already holding the wanted row is left alone.
 */
package kd.fi.cal.upgradeservice;

import static kd.fi.cal.upgradeservice.TestDb.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.SimpleFilterRow;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The services that rewrite the two filters of t_cal_billgroupsetting. */
class BillGroupSettingUpgradeTest {

    /**
     * The platform's id for the "in" compare type, used both to build rows and to check the
     * compare type a service writes.
     */
    private static final String IN = CompareTypeEnum.IN.getId();
    /**
     * F and R are column names that settingFilter puts straight into its SQL.
     */
    private static final String F = "fbillfilterstr_tag";
    private static final String R = "frbillfilterstr_tag";

    @BeforeEach
    void setUp() throws Exception {
        // Both schema scripts run again before every test, so each test builds its rows on top of
        // what the scripts set up.
        load();
    }

    @Test
    void groupSettingChargeOffExcludesChargedOffSourceBills() {
        // One org row with compare type "67"; the same string goes into both columns of both
        // settings.
        String filter = cond(row("org", "67", "1"));
        setting(1, "CZ-YS-012", filter, filter);
        setting(2, "CZ-YS-011", filter, filter);
        run(new CalGroupSettingChargeOffUpgradeService());
        // Only the R column of the CZ-YS-012 setting gains the ischargeoff row; its F stays the
        // exact input string and setting CZ-YS-011 stays untouched.
        SimpleFilterRow added = find(settingFilter(1, R), "ischargeoff");
        assertEquals(CompareTypeEnum.CHECKBOXEQUAL.getId(), added.getCompareType());
        assertEquals(List.of("0"), values(added.getValue()));
        assertEquals(filter, settingFilter(1, F));
        assertEquals(filter, settingFilter(2, R));
    }

    @Test
    void groupSettingFilterExcludesChargedOffBillsOnBothSides() {
        // A filter that already holds an ischargeoff row, with another compare type and value than
        // the service writes.
        String done = cond(row("ischargeoff", "105", "1"));
        setting(749860901644933120L, "CZ-YS-001", cond(), cond());
        setting(1117917478471695360L, "CZ-YS-002", done, cond());
        run(new CalGroupSettingFilterUpgradeService());
        // The setting with two empty conditions gets an ischargeoff row with value "0" in both F
        // and R.
        assertEquals(List.of("0"), values(find(settingFilter(749860901644933120L, F), "ischargeoff").getValue()));
        assertEquals(List.of("0"), values(find(settingFilter(749860901644933120L, R), "ischargeoff").getValue()));
        // The setting that already excludes charged-off bills in F keeps both filters as inserted,
        // including its empty R.
        assertEquals(done, settingFilter(1117917478471695360L, F));
        assertEquals(cond(), settingFilter(1117917478471695360L, R));
    }

    @Test
    void targetFilterDropsTheInternalCompanyRow() {
        // Two rows: the one on customer.internal_company.number should go, the org row should
        // stay.
        String filter = cond(row("customer.internal_company.number", IN, "1"), row("org", IN, "2"));
        setting(1, "CZ-YS-008", filter, cond());
        setting(2, "CZ-YS-009", filter, cond());
        run(new CalBillGroupSettingTargetFilterUpgradeService());
        // Comparing whole JSON strings means the remaining org row must serialize exactly as a
        // freshly built one would.
        assertEquals(cond(row("org", IN, "2")), settingFilter(1, F));
        assertEquals(filter, settingFilter(2, F));
    }

    @Test
    void vmiBackMovesMaterialRequisitionsFromMainToSourceBills() {
        // The srcbillentity row starts with no values, so the service has to fill an existing
        // empty row.
        String filter = cond(row("mainbillentity", IN, "im_materialreqoutbill", "im_purinbill"), row("srcbillentity", IN));
        setting(1, "CZ-YS-007", filter, cond());
        setting(2, "CZ-YS-006", filter, cond());
        run(new CalBillGroupSettingVMIBackUpgradeService());
        // im_materialreqoutbill leaves the mainbillentity list, leaving only im_purinbill, and
        // becomes the only value of srcbillentity.
        assertEquals(List.of("im_purinbill"), values(find(settingFilter(1, F), "mainbillentity").getValue()));
        assertEquals(List.of("im_materialreqoutbill"), values(find(settingFilter(1, F), "srcbillentity").getValue()));
        assertEquals(filter, settingFilter(2, F));
    }

    @Test
    void vmiUpgradeWwAddsOutsourcingRequisitionsFirst() {
        // A name row whose base-data ids carry the entity number; values and ids line up by
        // position.
        String filter = cond(withIds(row("bizentityobject.name", IN, "Purchase receipt"), "im_purinbill"));
        setting(1, "CZ-YS-005", filter, filter);
        setting(2, "CZ-YS-004", filter, filter);
        run(new CalBillGroupSettingVMIUpgradeWWService());
        // The added name and its id go in front in both lists of both filters, so position 0 of
        // values still pairs with position 0 of ids.
        assertBothFilters(1, "bizentityobject.name", List.of("委外采购领料单", "Purchase receipt"),
                List.of("im_osmaterialreqoutbill", "im_purinbill"));
        assertEquals(filter, settingFilter(2, F));
    }

    @Test
    void chargeOffAddsTransferOutBillsFirst() {
        // The number row carries the same number as its value and as its id.
        String filter = cond(withIds(row("bizentityobject.number", IN, "im_purinbill"), "im_purinbill"));
        setting(1, "CZ-YS-015", filter, filter);
        setting(2, "CZ-YS-014", filter, filter);
        run(new CalBillGroupSettingChargeOffUpgradeService());
        // im_transoutbill is put first in both values and ids, in F and R alike.
        assertBothFilters(1, "bizentityobject.number", List.of("im_transoutbill", "im_purinbill"),
                List.of("im_transoutbill", "im_purinbill"));
        assertEquals(filter, settingFilter(2, R));
    }

    @Test
    void groupSettingAddsOutsourcingReturnAndRequisitionBills() {
        // The mainbillentity row starts with compare type "67" and one value.
        String filter = cond(row("bizentityobject.name", IN, "Purchase receipt"), row("mainbillentity", "67", "im_purinbill"));
        setting(749860901644933120L, "CZ-YS-001", filter, filter);
        setting(3, "CZ-YS-003", filter, filter);
        run(new CalBillGroupSettingUpgradeService());
        String main = settingFilter(749860901644933120L, F);
        // Unlike the VMI services, this one appends: the new name comes after the existing one.
        assertEquals(List.of("Purchase receipt", "委外退料单"), values(find(main, "bizentityobject.name").getValue()));
        // The mainbillentity row in F is switched to "in" so it can hold the second entity,
        // om_mftstock, appended at the end.
        assertEquals(IN, find(main, "mainbillentity").getCompareType());
        assertEquals(List.of("im_purinbill", "om_mftstock"), values(find(main, "mainbillentity").getValue()));
        String source = settingFilter(749860901644933120L, R);
        // R gets a different added name than F, and its mainbillentity row keeps only
        // im_purinbill.
        assertEquals(List.of("Purchase receipt", "委外领料单"), values(find(source, "bizentityobject.name").getValue()));
        assertEquals(List.of("im_purinbill"), values(find(source, "mainbillentity").getValue()));
        assertEquals(filter, settingFilter(3, F));
    }

    @Test
    void vmiUpgradeMovesRequisitionsToMainBillsAndAddsDirectTransfers() {
        // Setting CZ-YS-007 moves im_materialreqoutbill out of srcbillentity, the reverse of the
        // VMI-back service.
        String entities = cond(row("mainbillentity", IN, "im_purinbill"), row("srcbillentity", IN, "im_materialreqoutbill"));
        String names = cond(withIds(row("bizentityobject.name", IN, "Purchase receipt"), "im_purinbill"));
        setting(1, "CZ-YS-007", entities, cond());
        setting(2, "CZ-YS-012", names, names);
        setting(3, "CZ-YS-013", names, names);
        run(new CalBillGroupSettingVMIUpgradeService());
        // The moved entity is appended after im_purinbill.
        assertEquals(List.of("im_purinbill", "im_materialreqoutbill"),
                values(find(settingFilter(1, F), "mainbillentity").getValue()));
        // The emptied srcbillentity row stays in the filter with no values; find would throw if
        // the row were removed.
        assertEquals(List.of(), values(find(settingFilter(1, F), "srcbillentity").getValue()));
        // Two names but three ids: im_transdirbill and im_saloutbill both go before im_purinbill,
        // so values and ids no longer pair by position.
        assertBothFilters(2, "bizentityobject.name", List.of("直接调拨单", "Purchase receipt"),
                List.of("im_transdirbill", "im_saloutbill", "im_purinbill"));
        assertEquals(names, settingFilter(3, F));
    }

    @Test
    void interConvertsBillAndBusinessTypeNames() {
        // Columns in table order: entity number, name, model type; the biz type row is id, number,
        // name.
        insert("t_bos_entityobject", "im_purinbill", "Purchase receipt", "BillFormModel");
        insert("t_bd_biztype", 1L, "110", "Ordinary purchase");
        String aim = cond(row("bizentityobject.name", IN, "Purchase receipt"));
        String source = cond(row("biztype.name", IN, "Ordinary purchase"));
        setting(1, "CZ-YS-001", aim, source);
        // Inserted directly so its third column is "0" where setting always writes "1"; its
        // filters must come back unchanged.
        insert("t_cal_billgroupsetting", 2L, "CZ-YS-002", "0", aim, source);
        run(new CalBillGroupSettingInterUpgradeService());
        // The name rows become number rows: bizentityobject.number with im_purinbill in F and
        // biztype.number with 110 in R.
        assertEquals(List.of("im_purinbill"), values(find(settingFilter(1, F), "bizentityobject.number").getValue()));
        assertEquals(List.of("110"), values(find(settingFilter(1, R), "biztype.number").getValue()));
        assertEquals(aim, settingFilter(2, F));
    }

    @Test
    void interKeepsNamesWithoutMatchAndEveryNumberOfASharedName() {
        // Two bill entities share the name "Receipt", and "Unknown" belongs only to a ListModel
        // entity.
        insert("t_bos_entityobject", "im_purinbill", "Receipt", "BillFormModel");
        insert("t_bos_entityobject", "im_otherinbill", "Receipt", "BillFormModel");
        insert("t_bos_entityobject", "im_list", "Unknown", "ListModel");
        setting(1, "CZ-YS-001", cond(row("bizentityobject.name", IN, "Receipt", "Unknown")), cond());
        run(new CalBillGroupSettingInterUpgradeService());
        // Both numbers of "Receipt" come back, and "Unknown" stays as written because the
        // list-model entity is not matched, giving three values; only their set and count are
        // checked, not order.
        List<Object> numbers = values(find(settingFilter(1, F), "bizentityobject.number").getValue());
        assertEquals(3, numbers.size());
        assertEquals(java.util.Set.of("im_purinbill", "im_otherinbill", "Unknown"), java.util.Set.copyOf(numbers));
    }

    /** The row on the field holds these values and base-data ids in both filters of the setting. */
    private static void assertBothFilters(long fid, String field, List<Object> values, List<Object> ids) {
        // Each column is checked in list order, so both the order of values and the order of
        // base-data ids must match.
        for (String column : List.of(F, R)) {
            SimpleFilterRow changed = find(settingFilter(fid, column), field);
            assertEquals(values, values(changed.getValue()));
            assertEquals(ids, values(changed.getBaseDataIds()));
        }
    }
}
