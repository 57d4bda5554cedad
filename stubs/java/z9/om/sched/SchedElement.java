// Stand-in for the Z9 platform's class: one time span of a schedule on some days, or on holidays (of some types).
package z9.om.sched;

import java.sql.Time;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

@Entity
public class SchedElement {
    @Id @GeneratedValue
    private Integer unid;
    @ManyToOne
    private Sched sched;
    private Time start;
    private Time stop;
    @ElementCollection
    @Enumerated(EnumType.STRING)
    private Set<SchedDay> schedDays = new HashSet<>();
    /** the level (see Sched.levelMappings) of a multi-level schedule */
    private Integer level;
    private boolean holidays;
    /** empty: holidays of every type */
    @ManyToMany
    private Set<HolType> holTypes = new HashSet<>();

    public SchedElement() {
    }

    public SchedElement(Time start, Time stop, Set<SchedDay> schedDays) {
        this.start = start;
        this.stop = stop;
        this.schedDays.addAll(schedDays);
    }

    void setSched(Sched sched) { this.sched = sched; }
    public Time getStart() { return start; }
    public void setStart(Time start) { this.start = start; }
    public Time getStop() { return stop; }
    public void setStop(Time stop) { this.stop = stop; }
    public Set<SchedDay> getSchedDays() { return schedDays; }
    public Integer getLevel() { return level; }
    public boolean isHolidays() { return holidays; }
    public void setHolidays(boolean holidays) { this.holidays = holidays; }
    public Set<HolType> getHolTypes() { return holTypes; }
}
