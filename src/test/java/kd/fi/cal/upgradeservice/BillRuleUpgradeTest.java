/*
 * Checks the upgrade services that rewrite ffilter_tag of t_cal_calbillrule. Each test inserts
 * enabled preset rules through TestDb.rule, runs one service and compares either whole stored
 * strings or single rows found by field. Most tests add a second rule that differs only in source
 * bill, cal bill or number and must come back unchanged, which shows how the service picks its
 * rules; others check that rows already present are kept. Name-to-number conversions read
 * t_bd_invtype and t_bd_biztype rows inserted by the test, and the last tests cover unparsable,
 * null and empty filters.
 */
package kd.fi.cal.upgradeservice;

import static kd.fi.cal.upgradeservice.TestDb.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.service.upgrade.IUpgradeService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The services that rewrite the filters of t_cal_calbillrule. */
class BillRuleUpgradeTest {

    /**
     * The platform's id for the "in" compare type.
     */
    private static final String IN = CompareTypeEnum.IN.getId();

    @BeforeEach
    void setUp() throws Exception {
        // Both schema scripts run again before every test.
        load();
    }

    @Test
    void billStatusFilterAddsSubmittedToTheStatusRow() {
        // The status row starts with compare type "67" and the single value "C".
        String filter = cond(row("billstatus", "67", "C"));
        rule(1, "R1", "im_purinbill", "cal_incalbill", filter);
        rule(2, "R2", "im_purinbill", "cal_initbill", filter);
        run(new CalBizRuleBillStatusFilterUpgradeService());
        SimpleFilterRow status = find(ruleFilter(1), "billstatus");
        // The row is turned into an "in" row and "B" is appended after "C".
        assertEquals(IN, status.getCompareType());
        // Rule 2 differs only in its cal bill, cal_initbill, and is left as inserted.
        assertEquals(List.of("C", "B"), values(status.getValue()));
        assertEquals(filter, ruleFilter(2));
    }

    @Test
    void billStatusRemoveSubmitDropsSubmitted() {
        // Both values start in one "in" row; only "B" is removed.
        String filter = cond(row("billstatus", IN, "B", "C"));
        rule(1, "R1", "im_purinbill", "cal_incalbill", filter);
        rule(2, "R2", "im_purinbill", "cal_initbill", filter);
        run(new CalBizRuleBillStatusRemoveSubmitUpgradeService());
        assertEquals(List.of("C"), values(find(ruleFilter(1), "billstatus").getValue()));
        assertEquals(filter, ruleFilter(2));
    }

    @Test
    void saleBillProductTypeExcludesKitParents() {
        // A rule that already has a kitproducttype row keeps it even though its compare type
        // differs from what the service adds.
        String done = cond(row("kitproducttype", "106", "kitparent"));
        rule(1, "R1", "im_saloutbill", "cal_outcalbill", cond(row("org", "67", "1")));
        rule(2, "R2", "im_saloutbill", "cal_outcalbill", done);
        run(new CalBizRuleSaleBillProductTypeUpgradeService());
        SimpleFilterRow added = find(ruleFilter(1), "kitproducttype");
        assertEquals(CompareTypeEnum.CHECKBOXNOTEQUAL.getId(), added.getCompareType());
        assertEquals(List.of("kitparent"), values(added.getValue()));
        // The org row that was there before still has its value "1" after the new row is added.
        assertEquals("1", values(find(ruleFilter(1), "org").getValue()).get(0));
        assertEquals(done, ruleFilter(2));
    }

    @Test
    void interLocationtransferConvertsInventoryTypeNames() {
        // Columns in table order: id, number, name, then two further flags.
        insert("t_bd_invtype", 1L, "110", "Ordinary", "1", "C");
        String filter = cond(row("invtype.name", IN, "Ordinary"));
        rule(1, "R1", "im_locationtransfer", "cal_incalbill", filter);
        rule(2, "R2", "im_transdirbill", "cal_incalbill", filter);
        run(new CalBizRuleInterLocationtransferUpgradeService());
        // The name row is rewritten to invtype.number holding 110; the im_transdirbill rule with
        // the same filter is left alone.
        assertEquals(List.of("110"), values(find(ruleFilter(1), "invtype.number").getValue()));
        assertEquals(filter, ruleFilter(2));
    }

    @Test
    void warehouseCalFilterKeepsStockAccountingWarehouses() {
        String done = cond(row("warehouse.isstockaccout", "105", "1"));
        rule(1, "R1", "im_purinbill", "cal_incalbill", cond());
        rule(2, "R2", "im_purinbill", "cal_incalbill", done);
        // Two field-map rows mapping warehouse to warehouse exist when the service runs.
        insert("t_cal_calfieldmap", 1L, "warehouse", "warehouse");
        insert("t_cal_calfieldmap", 2L, "warehouse", "warehouse");
        run(new CalBizRuleWarehouseCalFilterUpgradeService());
        SimpleFilterRow added = find(ruleFilter(1), "warehouse.isstockaccout");
        assertEquals(CompareTypeEnum.CHECKBOXEQUAL.getId(), added.getCompareType());
        // An empty condition gains a warehouse.isstockaccout row with value "1"; a rule that
        // already has that field stays as inserted.
        assertEquals(List.of("1"), values(added.getValue()));
        assertEquals(done, ruleFilter(2));
    }

    @Test
    void outOwnerTypeFilterAddsOrganisationOwners() {
        String done = cond(row("outownertype", "105", "bd_supplier"));
        rule(1, "R1", "im_transdirbill", "cal_incalbill", cond());
        rule(2, "R2", "im_transdirbill", "cal_incalbill", done);
        run(new CalinRuleOutOwnerTypeUpgradeService());
        // The empty rule gains outownertype with value bos_org; the rule already holding an
        // outownertype row keeps its bd_supplier row.
        assertEquals(List.of("bos_org"), values(find(ruleFilter(1), "outownertype").getValue()));
        assertEquals(done, ruleFilter(2));
    }

    @Test
    void lineTypeFilterAddsTheMaterialLineType() {
        // Both rules store no filter at all.
        rule(1, "R1", "im_purinbill", "cal_incalbill", null);
        rule(2, "R2", "im_osbill", "cal_incalbill", null);
        run(new CalBizRuleLineTypeFilterUpgradeService());
        SimpleFilterRow added = find(ruleFilter(1), "linetype.number");
        assertEquals(IN, added.getCompareType());
        // For im_purinbill a null filter is started afresh with a linetype.number row "in" 010,
        // while the im_osbill rule stays null.
        assertEquals(List.of("010"), values(added.getValue()));
        assertEquals(null, ruleFilter(2));
    }

    @Test
    void interAssembbillConvertsInventoryAndBusinessTypeNames() {
        insert("t_bd_invtype", 1L, "110", "Ordinary", "1", "C");
        insert("t_bd_biztype", 1L, "310", "Assembly");
        // Two name rows on different fields, each converted through its own base-data table.
        String filter = cond(row("invtype1.name", IN, "Ordinary"), row("biztype.name", IN, "Assembly"));
        rule(1, "R1", "im_assembbill", "cal_outcalbill", filter);
        rule(2, "R2", "im_assembbill", "cal_initbill", filter);
        run(new CalBizRuleInterAssembbillUpgradeService());
        // invtype1.name maps through t_bd_invtype to 110 and biztype.name through t_bd_biztype to
        // 310.
        assertEquals(List.of("110"), values(find(ruleFilter(1), "invtype1.number").getValue()));
        assertEquals(List.of("310"), values(find(ruleFilter(1), "biztype.number").getValue()));
        assertEquals(filter, ruleFilter(2));
    }

    @Test
    void vmiDirBillFilterExcludesBothVmiSchemes() {
        // Rule 3 has another source bill and must keep this exact string.
        String other = cond();
        rule(1, "R1", "im_transdirbill", "cal_incalbill", cond());
        // The outcalbill rule already has an invscheme.number row with compare type "18", value
        // 317 and no ids.
        rule(2, "R2", "im_transdirbill", "cal_outcalbill", cond(row("invscheme.number", "18", "317")));
        rule(3, "R3", "im_purinbill", "cal_incalbill", other);
        run(new CalBizRuleVMIDirBillFilterUpgradeService());
        SimpleFilterRow added = find(ruleFilter(1), "invscheme.number");
        assertEquals(CompareTypeEnum.NOTIN.getId(), added.getCompareType());
        // For the new row only the sets are checked, so values and ids may come in any order.
        assertEquals(Set.of("317", "3171"), Set.copyOf(values(added.getValue())));
        assertEquals(Set.of("1357073854719067136", "1357075170841329664"), Set.copyOf(values(added.getBaseDataIds())));
        // a row that already excludes 317 gets its id and the missing scheme with its id
        SimpleFilterRow kept = find(ruleFilter(2), "invscheme.number");
        // Here order matters: 317 stays first and 3171 is appended, with the ids in the same
        // order.
        assertEquals(List.of("317", "3171"), values(kept.getValue()));
        assertEquals(List.of("1357073854719067136", "1357075170841329664"), values(kept.getBaseDataIds()));
        assertEquals(other, ruleFilter(3));
    }

    @Test
    void invschemeIsoutupdateAddsTheUpdateFlagsByRuleNumber() {
        // The three rules are told apart by number; rules 2 and 3 have the same source and cal
        // bills.
        String filter = cond();
        rule(1, "DIN-CAL-003", "im_transdirbill", "cal_incalbill", filter);
        rule(2, "SOUT-CAL-002", "im_saloutbill", "cal_outcalbill", filter);
        rule(3, "SOUT-CAL-009", "im_saloutbill", "cal_outcalbill", filter);
        run(new CalBillRuleInvschemeIsoutupdateService());
        SimpleFilterRow out = find(ruleFilter(1), "invscheme.isoutupdate");
        // The flag row on the DIN-CAL-003 rule is written with the literal compare type "105".
        assertEquals("105", out.getCompareType());
        assertEquals(List.of("1"), values(out.getValue()));
        // SOUT-CAL-002 gets the other flag, invscheme.isinupdate; SOUT-CAL-009 with identical
        // bills stays unchanged.
        assertEquals(List.of("1"), values(find(ruleFilter(2), "invscheme.isinupdate").getValue()));
        assertEquals(filter, ruleFilter(3));
    }

    @Test
    void outInvTypeFilterSwapsTypeOneElevenForTheStandardTypes() {
        // Two rows carry number 116; the one with id 10 has its fourth column "0".
        insert("t_bd_invtype", 7L, "114", "Return", "1", "C");
        insert("t_bd_invtype", 8L, "116", "Scrap", "1", "C");
        insert("t_bd_invtype", 9L, "110", "Ordinary", "1", "C");
        insert("t_bd_invtype", 10L, "116", "Old scrap", "0", "C");
        // The filter holds 111, which the service drops, and 110, which it keeps.
        String filter = cond(row("outinvtype.number", IN, "111", "110"));
        rule(1, "R1", "im_mdc_omreturnbill", "cal_outcalbill", filter);
        rule(2, "R2", "im_purinbill", "cal_outcalbill", filter);
        run(new CalBizRuleBillStatusFilterOutInvUpgradeService());
        SimpleFilterRow changed = find(ruleFilter(1), "outinvtype.number");
        List<Object> numbers = values(changed.getValue());
        // 110, already in the filter, stays first while 114 and 116 are added after it in any
        // order.
        assertEquals("110", numbers.get(0));
        assertEquals(Set.of("110", "114", "116"), Set.copyOf(numbers));
        List<Object> ids = values(changed.getBaseDataIds());
        // Ids are checked by position: 110 pairs with 9, 114 with 7 and 116 with 8, so the id-10
        // row flagged "0" under number 116 is not the one used.
        for (int i = 0; i < numbers.size(); i++) {
            assertEquals(Map.of("110", "9", "114", "7", "116", "8").get(numbers.get(i)), ids.get(i));
        }
        // The same filter on an im_purinbill rule stays untouched.
        assertEquals(filter, ruleFilter(2));
    }

    @Test
    void outInvTypeFilterThatCannotBeParsedFailsAndChangesNothing() {
        String filter = cond(row("outinvtype.number", IN, "111"));
        rule(1, "R1", "im_mdc_omreturnbill", "cal_outcalbill", filter);
        // Rule 2 holds text that cannot be parsed as JSON.
        rule(2, "R2", "im_mdc_mftreturnorder", "cal_outcalbill", "{not json");
        // Called directly rather than through run, which would fail the test on a non-success
        // result.
        assertFalse(new CalBizRuleBillStatusFilterOutInvUpgradeService()
                .beforeExecuteSqlWithResult("1.0", "1", "cal", "cal.sql").isSuccess());
        // The valid rule is unchanged too, so a failure on one rule leaves every rule as it was.
        assertEquals(filter, ruleFilter(1));
        assertEquals("{not json", ruleFilter(2));
    }

    @Test
    void outInvTypeFilterRebuildsTheIdsWhenOnlyTypeOneElevenIsDropped() {
        insert("t_bd_invtype", 5L, "111", "Old", "1", "C");
        insert("t_bd_invtype", 7L, "114", "Return", "1", "C");
        insert("t_bd_invtype", 8L, "116", "Scrap", "1", "C");
        rule(1, "R1", "im_mdc_omreturnbill", "cal_outcalbill",
                cond(withIds(row("outinvtype.number", IN, "111", "114", "116"), "5", "7", "8")));
        run(new CalBizRuleBillStatusFilterOutInvUpgradeService());
        SimpleFilterRow changed = find(ruleFilter(1), "outinvtype.number");
        // Dropping 111 leaves 114 and 116, and the ids are rebuilt to 7 and 8 so they still pair
        // by position; no 110 row exists in t_bd_invtype here.
        assertEquals(List.of("114", "116"), values(changed.getValue()));
        assertEquals(List.of("7", "8"), values(changed.getBaseDataIds()));
    }

    @Test
    void rulesWithoutAStoredFilterAreSkipped() {
        // The numbers and bills are ones these services act on elsewhere, so a skip here comes
        // from the missing filter and not from the rule not being picked.
        rule(1, "DIN-CAL-003", "im_locationtransfer", "cal_incalbill", null);
        rule(2, "SOUT-CAL-002", "im_assembbill", "cal_outcalbill", "");
        rule(3, "R3", "im_assembbill", "cal_incalbill", null);
        rule(4, "R4", "im_locationtransfer", "cal_outcalbill", "");
        for (IUpgradeService service : List.of(new CalBizRuleBillStatusFilterUpgradeService(),
                new CalBizRuleBillStatusRemoveSubmitUpgradeService(), new CalBizRuleInterLocationtransferUpgradeService(),
                new CalBizRuleInterAssembbillUpgradeService(), new CalBillRuleInvschemeIsoutupdateService())) {
            run(service);
        }
        // Null must stay null and the empty string must stay empty after all five services ran.
        assertEquals(null, ruleFilter(1));
        assertEquals("", ruleFilter(2));
        assertEquals(null, ruleFilter(3));
        assertEquals("", ruleFilter(4));
    }

    @Test
    void vmiDirBillFilterStartsAnEmptyFilterFromAnEmptyCondition() {
        // Unlike the services above, this one starts from an empty condition when the stored
        // filter is the empty string.
        rule(1, "R1", "im_transdirbill", "cal_incalbill", "");
        run(new CalBizRuleVMIDirBillFilterUpgradeService());
        SimpleFilterRow added = find(ruleFilter(1), "invscheme.number");
        assertEquals(CompareTypeEnum.NOTIN.getId(), added.getCompareType());
        assertEquals(Set.of("317", "3171"), Set.copyOf(values(added.getValue())));
    }

    @Test
    void nameConversionDropsUnknownNamesAndKeepsEveryNumberOfASharedName() {
        insert("t_bd_invtype", 1L, "110", "Ordinary", "1", "C");
        // Two inventory types share the name "Ordinary".
        insert("t_bd_invtype", 2L, "120", "Ordinary", "1", "C");
        rule(1, "R1", "im_assembbill", "cal_incalbill", cond(row("invtype.name", IN, "Ordinary", "Unknown")));
        run(new CalBizRuleInterAssembbillUpgradeService());
        List<Object> numbers = values(find(ruleFilter(1), "invtype.number").getValue());
        // "Ordinary" expands to both 110 and 120, while "Unknown" has no match and is dropped,
        // leaving exactly two numbers.
        assertEquals(Set.of("110", "120"), Set.copyOf(numbers));
        assertEquals(2, numbers.size());
    }
}
