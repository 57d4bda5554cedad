// Stand-in for the Z9 platform's class: the database: a Hibernate SessionFactory over H2 (in memory or a file) mapping the object model.
package z9.db;

import java.io.File;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

import z9.meta.ObjectModel;

public class DbMgr {
    private final ObjectModel objectModel = new ObjectModel();
    private final SessionFactory sessionFactory;

    /**
     * @param jdbcUrl an H2 URL
     * @param hbm2ddl "create" (new, empty tables) or "update" (keep what is there)
     */
    public DbMgr(String jdbcUrl, String hbm2ddl) {
        Configuration configuration = new Configuration()
                .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
                .setProperty("hibernate.connection.url", jdbcUrl)
                .setProperty("hibernate.connection.username", "sa")
                .setProperty("hibernate.connection.password", "")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", hbm2ddl)
                .setProperty("hibernate.globally_quoted_identifiers", "true");
        for (Class<?> entityClass : objectModel.getEntityClasses()) {
            configuration.addAnnotatedClass(entityClass);
        }
        sessionFactory = configuration.buildSessionFactory();
    }

    /** a new, empty database that lives as long as the JVM (or until closed) */
    public static DbMgr inMemory(String name) {
        return new DbMgr("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", "create");
    }

    /** the database in {@code file} (H2 adds ".mv.db"), created if missing */
    public static DbMgr inFile(File file) {
        return new DbMgr("jdbc:h2:file:" + file.getAbsolutePath(), "update");
    }

    public ObjectModel getObjectModel() {
        return objectModel;
    }

    public Session openSession() {
        return sessionFactory.openSession();
    }

    public void close() {
        sessionFactory.close();
    }
}
