// Stand-in for the Z9 platform's class: a printable reference to a CredTemplate.
package z9.xml;

import z9.om.cred.CredTemplate;

public class CredTemplateRef extends ObjRef {
    public CredTemplateRef(CredTemplate o) {
        super("CredTemplate", o.getUnid(), o.getName());
    }
}
