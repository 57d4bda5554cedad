/*
 * Loads devices, device restrictions, policies and their assertions into an in-memory database,
 * then asks the filter about each policy. One check is whether a policy would execute only
 * locally. The other is whether a policy could execute locally on a given controller. load() must
 * run first: it opens one Hibernate session that every test shares, and close() releases it after
 * all tests. would() wraps the filter's exclusive-execution call, and policy() fetches the policy
 * through that same session.
 */
package z9.drivers.allegion.engage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.hibernate.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import z9.daemon.Z9Daemon;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbMgr;
import z9.db.SessionHolder;
import z9.om.dev.types.Controller;
import z9.om.policy.Policy;

/**
 * Policies loaded as the host hands them over; devices: node > integration controller > gateway > doors, a second
 * integration controller with a door, an SP-Core controller with a door, a door under no node.
 */
public class AllegionEngageLocalPolicyExecutionFilterTest {
    /**
     * The filter and the globals are shared by all tests; load() sets the globals' database
     * manager so the filter reads the same in-memory database.
     */
    static final AllegionEngageLocalPolicyExecutionFilter filter = new AllegionEngageLocalPolicyExecutionFilter();
    static final Z9DaemonGlobals daemonGlobals = new Z9DaemonGlobals();
    static DbMgr dbMgr;
    static Session session;
    /**
     * Loaded in load() by unid: integration is 2, integration2 is 3, gateway is 4, spCore is 5, as
     * in the SQL below.
     */
    static Controller integration, integration2, gateway, spCore;

    /**
     * physicalParent_unid builds the tree. Doors 6, 7 and 11 sit under gateway 4, which sits under
     * integration 2. Door 8 sits under integration2 (3) and door 9 under spCore (5). Door 10 has
     * no parent. Door 11 is an Engage model on the Z9_SPCORE platform.
     */
    static final String SQL = """
        INSERT INTO "Dev" ("DTYPE", "unid", "devType", "devMod", "devPlatform", "physicalParent_unid") VALUES
            ('NodeDev', 1, 'NODE', NULL, NULL, NULL),
            ('Controller', 2, 'IO_CONTROLLER', 'IO_CONTROLLER_ALLEGION_ENGAGE_INTEGRATION', 'ALLEGION_ENGAGE', 1), -- integration
            ('Controller', 3, 'IO_CONTROLLER', 'IO_CONTROLLER_ALLEGION_ENGAGE_INTEGRATION', 'ALLEGION_ENGAGE', 1), -- integration2
            ('Controller', 4, 'IO_CONTROLLER', 'IO_CONTROLLER_ALLEGION_ENGAGE_GWE', 'ALLEGION_ENGAGE', 2), -- gateway
            ('Controller', 5, 'IO_CONTROLLER', 'IO_CONTROLLER_Z9_SPCORE_ALLEGION', 'Z9_SPCORE', 1), -- spCore
            ('Door', 6, 'DOOR', 'DOOR_ALLEGION_ENGAGE_LE_LEMS', 'ALLEGION_ENGAGE', 4), -- door1
            ('Door', 7, 'DOOR', 'DOOR_ALLEGION_ENGAGE_NDE_NDEB', 'ALLEGION_ENGAGE', 4), -- door2
            ('Door', 8, 'DOOR', 'DOOR_ALLEGION_ENGAGE_RC15', 'ALLEGION_ENGAGE', 3), -- door5
            ('Door', 9, 'DOOR', 'DOOR_ALLEGION_ENGAGE_LE_LEMS', 'ALLEGION_ENGAGE', 5), -- spCoreDoor
            ('Door', 10, 'DOOR', 'DOOR_ALLEGION_ENGAGE_LE_LEMS', 'ALLEGION_ENGAGE', NULL), -- orphanDoor
            ('Door', 11, 'DOOR', 'DOOR_ALLEGION_ENGAGE_LE_LEMS', 'Z9_SPCORE', 4); -- otherPlatformDoor
        -- assertion n on the devices of restriction n; policies 1-8 have assertion 1-8, policy 8 also 9 (door5),
        -- policy 9 assertion 10 (door1) and runs on restriction 11 (integration2), policies 10-12 have none
        INSERT INTO "GeneralDevRestriction" ("unid") VALUES (1), (2), (3), (4), (5), (6), (7), (8), (9), (10), (11);
        INSERT INTO "GeneralDevRestriction_Dev" ("GeneralDevRestriction_unid", "devs_unid") VALUES
            (1, 6), (2, 6), (2, 7), (3, 6), (4, 4), (5, 11), (6, 9), (7, 10), (8, 6), (9, 8), (10, 6), (11, 3);
        INSERT INTO "Policy" ("unid", "templateType", "executeOnDevRestriction_unid") VALUES
            (1, 'SCHEDULED_DOOR_MODE', NULL), (2, 'SCHEDULED_DOOR_MODE', NULL), (3, 'SCHEDULED_DOOR_MODE', NULL),
            (4, 'SCHEDULED_DOOR_MODE', NULL), (5, 'SCHEDULED_DOOR_MODE', NULL), (6, 'SCHEDULED_DOOR_MODE', NULL),
            (7, 'SCHEDULED_DOOR_MODE', NULL), (8, 'SCHEDULED_DOOR_MODE', NULL), (9, 'SCHEDULED_DOOR_MODE', 11),
            (10, 'SOFTWARE_UPDATE_ASAP', NULL), (11, 'COMMAND_CRED_TEST', NULL), (12, NULL, NULL);
        INSERT INTO "DevAspectStatePolicyAssertion" ("unid", "type", "generalDevRestriction_unid", "policy", "assertions_ORDER",
                "doorModeReset", "maskingStateReset", "bypassStateReset", "armingStateReset", "threatLvlReset") VALUES
            (1, 'SPECIFIC', 1, 1, 0, FALSE, FALSE, FALSE, FALSE, FALSE),
            (2, 'SPECIFIC', 2, 2, 0, FALSE, FALSE, FALSE, FALSE, FALSE),
            (3, 'CONTEXT', 3, 3, 0, FALSE, FALSE, FALSE, FALSE, FALSE),
            (4, 'SPECIFIC', 4, 4, 0, FALSE, FALSE, FALSE, FALSE, FALSE),
            (5, 'SPECIFIC', 5, 5, 0, FALSE, FALSE, FALSE, FALSE, FALSE),
            (6, 'SPECIFIC', 6, 6, 0, FALSE, FALSE, FALSE, FALSE, FALSE),
            (7, 'SPECIFIC', 7, 7, 0, FALSE, FALSE, FALSE, FALSE, FALSE),
            (8, 'SPECIFIC', 8, 8, 0, FALSE, FALSE, FALSE, FALSE, FALSE),
            (9, 'SPECIFIC', 9, 8, 1, FALSE, FALSE, FALSE, FALSE, FALSE),
            (10, 'SPECIFIC', 10, 9, 0, FALSE, FALSE, FALSE, FALSE, FALSE);
        """;

    @BeforeAll
    static void load(@TempDir Path tmp) throws Exception {
        // The same manager goes into the globals, so the filter and this session see one database.
        dbMgr = daemonGlobals.dbMgr = DbMgr.inMemory("localPolicyExecutionFilter");
        // loadSql takes a File, so the script is first written into the temporary folder.
        Z9Daemon.loadSql(dbMgr, Files.writeString(tmp.resolve("policies.sql"), SQL).toFile());
        // The session stays open for the whole class, so the assertions and devices of a policy
        // can be fetched lazily while the filter walks them.
        session = dbMgr.openSession();
        integration = session.get(Controller.class, 2);
        integration2 = session.get(Controller.class, 3);
        gateway = session.get(Controller.class, 4);
        spCore = session.get(Controller.class, 5);
    }

    @AfterAll
    static void close() {
        session.close();
        dbMgr.close();
    }

    static boolean would(int policyUnid) {
        // The third argument is passed as null; the shared session goes in through a
        // SessionHolder.
        return filter.wouldExecuteExclusivelyLocally(daemonGlobals, policy(policyUnid), null, new SessionHolder(session));
    }

    /** the policy as loaded from the database, its assertions and devices fetched as the filter walks them */
    static Policy policy(int unid) {
        return session.get(Policy.class, unid);
    }

    @Test
    void scheduledDoorModeOnOneEngageDoorRunsOnlyOnTheLock() {
        // Policy 1 has a single SPECIFIC assertion whose restriction holds only door 6, an Engage
        // door under gateway 4 and integration 2.
        assertTrue(would(1));
    }

    @Test
    void otherPoliciesAreLeftToThePlatform() {
        // Policy 2's restriction holds doors 6 and 7, and policy 3's assertion is of type CONTEXT.
        // Policy 4's restriction holds gateway 4, policy 5's holds door 11, and policy 6's holds
        // door 9 under spCore.
        assertFalse(would(2), "two doors");
        assertFalse(would(3), "not SPECIFIC");
        assertFalse(would(4), "not a door");
        assertFalse(would(5), "a door of another platform");
        assertFalse(would(6), "a door under a controller of another platform");
        assertFalse(would(7), "a door under no node");
        // Policy 8 has assertion 8 on door 6, under integration 2, and assertion 9 on door 8,
        // under integration2.
        assertFalse(would(8), "doors under two integration controllers");
        // Policy 10 is SOFTWARE_UPDATE_ASAP with no assertions, so it may run locally but not
        // exclusively; policy 12 has a NULL template.
        assertFalse(would(10), "could run locally, not only there");
        assertFalse(would(11), "template that never runs locally");
        assertFalse(would(12), "no template");
    }

    @Test
    void couldExecuteLocallyOnTheCommonAncestorThatMayRunIt() {
        // Door 6 reaches integration 2 through gateway 4, so integration is the common ancestor of
        // policy 1's only door.
        assertTrue(filter.couldExecuteLocally(daemonGlobals, policy(1), integration));
        // Policy 10 has no assertions and no execution restriction, yet it is accepted on
        // integration2.
        assertTrue(filter.couldExecuteLocally(daemonGlobals, policy(10), integration2));
        assertFalse(filter.couldExecuteLocally(daemonGlobals, policy(1), gateway), "not the common ancestor");
        assertFalse(filter.couldExecuteLocally(daemonGlobals, policy(1), spCore), "a controller of another platform");
        // Policy 9 executes on restriction 11, which holds integration2 (3), so asking about
        // integration (2) gives false.
        assertFalse(filter.couldExecuteLocally(daemonGlobals, policy(9), integration), "not where it executes");
    }
}
