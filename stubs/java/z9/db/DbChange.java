// Stand-in for the Z9 platform's class: one committed change to a stored object, as the host reports it to the drivers.
package z9.db;

public class DbChange {
    private final Class<?> clazz;
    private final Integer unid;
    private final DbChangeOp op;

    public DbChange(Class<?> clazz, Integer unid, DbChangeOp op) {
        this.clazz = clazz;
        this.unid = unid;
        this.op = op;
    }

    public Class<?> getClazz() { return clazz; }
    public Integer getUnid() { return unid; }
    public DbChangeOp getOp() { return op; }

    @Override
    public String toString() {
        return op + " " + clazz.getSimpleName() + "[unid=" + unid + "]";
    }
}
