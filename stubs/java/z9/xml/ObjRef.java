// Stand-in for the Z9 platform's class: a printable reference to a stored object (type, unid, name).
package z9.xml;

public class ObjRef {
    public final String type;
    public final Integer unid;
    public final String name;

    protected ObjRef(String type, Integer unid, String name) {
        this.type = type;
        this.unid = unid;
        this.name = name;
    }

    @Override
    public String toString() {
        return type + "[unid=" + unid + (name == null ? "" : ", name=" + name) + "]";
    }
}
