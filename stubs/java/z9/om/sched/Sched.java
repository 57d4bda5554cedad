// Stand-in for the Z9 platform's class: a weekly schedule of an account; multi-level schedules give each level a door mode.
package z9.om.sched;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ObjBase;

@Entity
public class Sched extends ObjBase implements AccountLinked {
    @ManyToOne
    private Account account;
    @Embedded
    private SchedUses uses = new SchedUses();
    private Boolean multiLevel;
    @ElementCollection
    private Map<Integer, SchedLevel> levelMappings = new HashMap<>();
    @OneToMany(mappedBy = "sched", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<SchedElement> elements = new ArrayList<>();

    @Override public Account getAccount() { return account; }
    public SchedUses getUses() { return uses; }
    public Boolean getMultiLevel() { return multiLevel; }
    public Map<Integer, SchedLevel> getLevelMappings() { return levelMappings; }
    public List<SchedElement> getElements() { return elements; }

    /** adds the element to this schedule */
    public SchedElement addElement(SchedElement element) {
        element.setSched(this);
        elements.add(element);
        return element;
    }
}
