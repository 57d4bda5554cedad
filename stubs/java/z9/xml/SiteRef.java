// Stand-in for the Z9 platform's class: a printable reference to a Site.
package z9.xml;

import z9.om.Site;

public class SiteRef extends ObjRef {
    public SiteRef(Site o) {
        super("Site", o.getUnid(), o.getName());
    }
}
