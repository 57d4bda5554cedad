// Stand-in for the Z9 platform's class: answers a health check: 200 when the database answers, else 503.
package z9.drivers.diagnostics;

import org.apache.logging.log4j.Logger;
import org.hibernate.Session;

import z9.db.DbMgr;

public class HealthCheckHandler {
    private final DbMgr dbMgr;

    public HealthCheckHandler(DbMgr dbMgr) {
        this.dbMgr = dbMgr;
    }

    /** @return the HTTP status of the check */
    public int handleGetHealthCheck(Logger logger) {
        try (Session session = dbMgr.openSession()) {
            session.createNativeQuery("select 1").getSingleResult();
            return 200;
        } catch (Exception e) {
            logger.error("Health check FAILED: database: " + e);
            return 503;
        }
    }
}
