// Stand-in for the Z9 platform's class: the entities' property names, for criteria.
package z9.om;

public class ObjPropertyAuto {
    public static class Property {
        public final String propertyName;

        Property(String propertyName) {
            this.propertyName = propertyName;
        }
    }

    public static class SoftwareUpdate {
        public static final Property devMod = new Property("devMod");
    }
}
