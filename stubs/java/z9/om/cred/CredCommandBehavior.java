// Stand-in for the Z9 platform's class: what a command credential (lifecycle COMMAND) does.
package z9.om.cred;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Embeddable
public class CredCommandBehavior {
    @Enumerated(EnumType.STRING)
    private CommandCredTemplateType commandCredTemplateType;

    public CredCommandBehavior() {
    }

    public CommandCredTemplateType getCommandCredTemplateType() { return commandCredTemplateType; }
}
