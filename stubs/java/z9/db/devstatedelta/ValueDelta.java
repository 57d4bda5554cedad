// Stand-in for the Z9 platform's class: a change of one value of an aspect's state (a state, a measured value or a text; null: unknown).
package z9.db.devstatedelta;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

public abstract class ValueDelta<T> extends DevAspectStateDelta {
    public final T value;
    private final Function<DevAspectState, T> getter;
    private final BiConsumer<DevAspectState, T> setter;

    protected ValueDelta(DevAspect devAspect, T value, Function<DevAspectState, T> getter,
            BiConsumer<DevAspectState, T> setter) {
        super(devAspect, null);
        this.value = value;
        this.getter = getter;
        this.setter = setter;
    }

    @Override
    public boolean applyTo(DevAspectState state) {
        boolean changed = !Objects.equals(getter.apply(state), value);
        setter.accept(state, value);
        return changed;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + devAspect + "=" + value + "]";
    }
}
