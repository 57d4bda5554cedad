// Stand-in for the Z9 platform's class: a printable reference to a controller.
package z9.xml;

import z9.om.dev.types.Controller;

public class ControllerRef extends DevRef {
    /** a reference to no stored controller */
    public ControllerRef() {
        super("Controller");
    }

    public ControllerRef(Controller controller) {
        super(controller);
    }
}
