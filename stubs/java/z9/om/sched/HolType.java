// Stand-in for the Z9 platform's class: a type of holiday (schedule elements can apply to some types only).
package z9.om.sched;

import javax.persistence.Entity;

import z9.om.ObjBase;

@Entity
public class HolType extends ObjBase {
}
