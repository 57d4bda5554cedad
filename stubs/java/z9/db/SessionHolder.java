// Stand-in for the Z9 platform's class: a session opened when first needed (or one given), for code that may not need one.
package z9.db;

import org.hibernate.Session;

public class SessionHolder implements AutoCloseable {
    private final DbMgr dbMgr;
    private Session session;
    private boolean opened;

    public SessionHolder(DbMgr dbMgr) {
        this.dbMgr = dbMgr;
    }

    /** holds a session its owner closes */
    public SessionHolder(Session session) {
        this.dbMgr = null;
        this.session = session;
    }

    public Session getOrOpenSession() {
        if (session == null) {
            session = dbMgr.openSession();
            opened = true;
        }
        return session;
    }

    /** commits and closes the session if this holder opened it */
    @Override
    public void close() {
        if (opened && session.isOpen()) {
            if (DbFacade.transactionActive(session)) {
                DbFacade.flushAndCommit(session);
            }
            session.close();
        }
    }
}
