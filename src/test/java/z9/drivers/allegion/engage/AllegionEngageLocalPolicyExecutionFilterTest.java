package z9.drivers.allegion.engage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.hibernate.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import z9.daemon.Z9DaemonGlobals;
import z9.db.DbMgr;
import z9.db.SessionHolder;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.GeneralDevRestriction;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.dev.types.NodeDev;
import z9.om.policy.DevAspectStatePolicyAssertion;
import z9.om.policy.Policy;
import z9.om.policy.PolicyTemplateType;
import z9.om.policy.expression.DevExpression;
import z9.om.policy.expression.DevExpressionType;

/**
 * Policies stored and loaded back as the host hands them over; devices: node > integration controller > gateway >
 * doors, a second integration controller with a door, an SP-Core controller with a door, a door under no node.
 */
public class AllegionEngageLocalPolicyExecutionFilterTest {
    static final AllegionEngageLocalPolicyExecutionFilter filter = new AllegionEngageLocalPolicyExecutionFilter();
    static final Z9DaemonGlobals daemonGlobals = new Z9DaemonGlobals();
    static DbMgr dbMgr;
    static Session session;
    static Controller integration, integration2, gateway, spCore;
    static Door door1, door2, door5, spCoreDoor, orphanDoor, otherPlatformDoor;

    @BeforeAll
    static void devices() {
        dbMgr = daemonGlobals.dbMgr = DbMgr.inMemory("localPolicyExecutionFilter");
        session = dbMgr.openSession();
        session.beginTransaction();
        NodeDev node = save(new NodeDev(), null, null, null);
        integration = save(new Controller(), node, DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_INTEGRATION, DevPlatform.ALLEGION_ENGAGE);
        integration2 = save(new Controller(), node, DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_INTEGRATION, DevPlatform.ALLEGION_ENGAGE);
        gateway = save(new Controller(), integration, DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_GWE, DevPlatform.ALLEGION_ENGAGE);
        spCore = save(new Controller(), node, DevMod.IO_CONTROLLER_Z9_SPCORE_ALLEGION, DevPlatform.Z9_SPCORE);
        door1 = save(new Door(), gateway, DevMod.DOOR_ALLEGION_ENGAGE_LE_LEMS, DevPlatform.ALLEGION_ENGAGE);
        door2 = save(new Door(), gateway, DevMod.DOOR_ALLEGION_ENGAGE_NDE_NDEB, DevPlatform.ALLEGION_ENGAGE);
        door5 = save(new Door(), integration2, DevMod.DOOR_ALLEGION_ENGAGE_RC15, DevPlatform.ALLEGION_ENGAGE);
        spCoreDoor = save(new Door(), spCore, DevMod.DOOR_ALLEGION_ENGAGE_LE_LEMS, DevPlatform.ALLEGION_ENGAGE);
        orphanDoor = save(new Door(), null, DevMod.DOOR_ALLEGION_ENGAGE_LE_LEMS, DevPlatform.ALLEGION_ENGAGE);
        otherPlatformDoor = save(new Door(), gateway, DevMod.DOOR_ALLEGION_ENGAGE_LE_LEMS, DevPlatform.Z9_SPCORE);
        session.getTransaction().commit();
    }

    @AfterAll
    static void close() {
        session.close();
        dbMgr.close();
    }

    static <D extends Dev> D save(D dev, Dev parent, DevMod devMod, DevPlatform devPlatform) {
        dev.setPhysicalParent(parent);
        dev.setDevMod(devMod);
        dev.setDevPlatform(devPlatform);
        session.save(dev);
        return dev;
    }

    /** a policy of the template with one assertion on the devices, stored, loaded back in a new session */
    static Policy policy(PolicyTemplateType templateType, DevExpressionType expressionType, Dev... devs) {
        Policy policy = new Policy();
        policy.setTemplateType(templateType);
        if (expressionType != null) {
            DevAspectStatePolicyAssertion assertion = new DevAspectStatePolicyAssertion();
            assertion.setDevExpression(new DevExpression(expressionType, new GeneralDevRestriction(devs)));
            policy.getAssertions().add(assertion);
        }
        return store(policy);
    }

    static Policy store(Policy policy) {
        session.beginTransaction();
        session.saveOrUpdate(policy);
        session.getTransaction().commit();
        session.close();
        session = dbMgr.openSession();
        return session.get(Policy.class, policy.getUnid());
    }

    static boolean would(Policy policy) {
        return filter.wouldExecuteExclusivelyLocally(daemonGlobals, policy, null, new SessionHolder(session));
    }

    @Test
    void scheduledDoorModeOnOneEngageDoorRunsOnlyOnTheLock() {
        assertTrue(would(policy(PolicyTemplateType.SCHEDULED_DOOR_MODE, DevExpressionType.SPECIFIC, door1)));
    }

    @Test
    void otherPoliciesAreLeftToThePlatform() {
        PolicyTemplateType sdm = PolicyTemplateType.SCHEDULED_DOOR_MODE;
        DevExpressionType specific = DevExpressionType.SPECIFIC;
        assertFalse(would(policy(sdm, specific, door1, door2)), "two doors");
        assertFalse(would(policy(sdm, DevExpressionType.CONTEXT, door1)), "not SPECIFIC");
        assertFalse(would(policy(sdm, specific, gateway)), "not a door");
        assertFalse(would(policy(sdm, specific, otherPlatformDoor)), "a door of another platform");
        assertFalse(would(policy(sdm, specific, spCoreDoor)), "a door under a controller of another platform");
        assertFalse(would(policy(sdm, specific, orphanDoor)), "a door under no node");
        Policy twoAncestors = policy(sdm, specific, door1);
        DevAspectStatePolicyAssertion onDoor5 = new DevAspectStatePolicyAssertion();
        onDoor5.setDevExpression(new DevExpression(specific, new GeneralDevRestriction(door5)));
        twoAncestors.getAssertions().add(onDoor5);
        assertFalse(would(store(twoAncestors)), "doors under two integration controllers");
        assertFalse(would(policy(PolicyTemplateType.SOFTWARE_UPDATE_ASAP, null)), "could run locally, not only there");
        assertFalse(would(policy(PolicyTemplateType.COMMAND_CRED_TEST, null)), "template that never runs locally");
        assertFalse(would(policy(null, null)), "no template");
    }

    @Test
    void couldExecuteLocallyOnTheCommonAncestorThatMayRunIt() {
        Policy onDoor1 = policy(PolicyTemplateType.SCHEDULED_DOOR_MODE, DevExpressionType.SPECIFIC, door1);
        assertTrue(filter.couldExecuteLocally(daemonGlobals, onDoor1, integration));
        assertTrue(filter.couldExecuteLocally(daemonGlobals, policy(PolicyTemplateType.SOFTWARE_UPDATE_ASAP, null), integration2));
        assertFalse(filter.couldExecuteLocally(daemonGlobals, onDoor1, gateway), "not the common ancestor");
        assertFalse(filter.couldExecuteLocally(daemonGlobals, onDoor1, spCore), "a controller of another platform");
        onDoor1.setExecuteOnDevRestriction(new GeneralDevRestriction(integration2));
        assertFalse(filter.couldExecuteLocally(daemonGlobals, store(onDoor1), integration), "not where it executes");
    }
}
