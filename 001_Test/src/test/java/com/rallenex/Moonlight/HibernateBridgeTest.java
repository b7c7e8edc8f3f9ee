/*
 * Runs QueuerService and EntityUtils through the HLB Hibernate bridge on the test database's pool.
 * It covers saving several entities in one call, HQL and SQL queries built with EntityCommand, and
 * rollback when one save in a batch fails. The bridge, the service and the cleared tables are set
 * up once for the whole class, so both tests share rows. aFailedSaveKeepsNothing counts only
 * addresses starting with 077200002, which the other test never uses.
 */
package com.rallenex.Moonlight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.MoonlightException;
import com.rallenex.Moonlight.Services.QueuerService;
import com.rallenex.Moonlight.entities.Entity_AuditLog;
import com.rallenex.Moonlight.entities.Entity_Smsqueue;
import com.rallenex.Moonlight.helpers.EntityCommand;
import com.rallenex.Moonlight.helpers.EntityUtils;
import com.rallenex.Moonlight.helpers.HLB;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HibernateBridgeTest {

    private static HLB bridge;
    private static QueuerService service;

    @BeforeAll
    static void bridge() {
        bridge = new HLB();
        bridge.setPoolManager(TestDb.context().getPoolManager());
        service = new QueuerService(TestDb.context(), bridge);
        CoreObject core = new CoreObject(TestDb.context());
        core.executeDbUpdateNoResults("DELETE FROM smsQueue");
        core.executeDbUpdateNoResults("DELETE FROM audit_log");
    }

    /**
     * Fills each field the tests rely on; the message text holds the phone so a query result can
     * be matched back to its entity.
     */
    private static Entity_Smsqueue sms(String phone) {
        Entity_Smsqueue sms = new Entity_Smsqueue();
        sms.setAddress1(phone);
        sms.setMessageText("Hibernate " + phone);
        sms.setStatus("PENDING");
        sms.setCreationTime(new Date());
        sms.setSubscriptionId(0L);
        sms.setRemoteSyncStatus(0);
        return sms;
    }

    @Test
    void savesEntitiesAndQueriesThem() throws Exception {
        Entity_Smsqueue first = sms("0772000010");
        Entity_AuditLog log = new Entity_AuditLog();
        log.setUsername("SYSTEM");
        log.setAction("TEST");
        // One call saves an SMS row and an audit log row together; afterwards the generated id is
        // set on the entity object.
        service.saveEntities(first, log);
        service.saveEntity(sms("0772000011"));
        assertNotNull(first.getId());

        EntityUtils utils = new EntityUtils(bridge.getAsf(), TestDb.context());
        List hql = utils.queryHql(EntityCommand.create().setCommand("FROM Entity_Smsqueue s")
                .addWhere("s.address1 = :phone").setParameterValue("phone", "0772000011"));
        assertEquals(1, hql.size());
        assertEquals("Hibernate 0772000011", ((Entity_Smsqueue) hql.get(0)).getMessageText());
        // Native SQL takes the same named parameters. The count comes back as a number object
        // whose type depends on the driver, so it is compared as text.
        List sql = utils.querySql(EntityCommand.create().setCommand("SELECT count(*) FROM smsQueue WHERE status = :st")
                .setParameterValue("st", "PENDING"));
        assertEquals("2", String.valueOf(sql.get(0)));
        assertEquals(1, utils.queryHql(EntityCommand.create().setCommand("FROM Entity_AuditLog")).size());

        // The deferred where clause lands after the plain one, joined by AND. Each addOrder call
        // adds a comma-separated ORDER BY term, with the double spaces shown in the expected
        // string.
        EntityCommand ordered = EntityCommand.create().setCommand("FROM Entity_Smsqueue s").addWhere("s.status = :st")
                .addDeferredWhere("s.address1 <> :none").setParameterValue("st", "PENDING").setParameterValue("none", "0")
                .addOrder("s.address1", "DESC").addOrder("s.messageText", "ASC");
        assertTrue(ordered.getEffectiveHql().endsWith("AND s.address1 <> :none  ORDER BY  s.address1 DESC, s.messageText ASC"),
                ordered.getEffectiveHql());
        // Descending address order puts 0772000011 ahead of 0772000010.
        assertEquals("0772000011", ((Entity_Smsqueue) utils.queryHql(ordered).get(0)).getAddress1());
    }

    @Test
    void aFailedSaveKeepsNothing() {
        Entity_Smsqueue kept = sms("0772000020");
        Entity_Smsqueue broken = sms("0772000021");
        // A null status makes this save fail, and the failure must also undo the save of the valid
        // entity passed before it.
        broken.setStatus(null);
        assertThrows(MoonlightException.class, () -> service.saveEntities(kept, broken));
        CoreObject core = new CoreObject(TestDb.context());
        assertEquals(0, savedCount(core));
    }

    /**
     * Wraps checked exceptions in AssertionError so a test can use the count without a throws
     * clause.
     */
    private static int savedCount(CoreObject core) {
        try {
            return core.getDbResult("SELECT * FROM smsQueue WHERE address1 LIKE '077200002%'").size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
