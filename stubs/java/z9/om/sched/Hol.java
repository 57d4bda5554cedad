// Stand-in for the Z9 platform's class: a holiday of a calendar, once or repeating every year (for a number of years).
package z9.om.sched;

import java.sql.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import z9.om.ObjBase;

@Entity
public class Hol extends ObjBase {
    @ManyToOne
    private HolCal holCal;
    @Column(name = "holDate")
    private Date date;
    private boolean repeat;
    /** null: repeats forever */
    private Integer numYearsRepeat;
    private boolean allHolTypes;
    @ManyToMany
    private Set<HolType> holTypes = new HashSet<>();

    public Date getDate() { return date; }
    public boolean isRepeat() { return repeat; }
    public Integer getNumYearsRepeat() { return numYearsRepeat; }
    public boolean isAllHolTypes() { return allHolTypes; }
    public Set<HolType> getHolTypes() { return holTypes; }
}
