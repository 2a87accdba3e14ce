/*
 * Counts calls against an Integer limit stored in the request context, returning null when there
 * is no limit, the gate once its counter reaches the limit, and ResultBase.EMPTY below it.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

public final class CallLimitGate extends ResultBase {

    public static final ResultFactory FACTORY = new DefaultResultFactory();

    // Starts at the upper bound so the first check passes until reset() clears it.
    public final AtomicLong counter = new AtomicLong(0x7fffffff);

    public static ResultBase resolveLimit(RequestContext ctx, ResponseContext data) {
        Integer limit = (Integer) ctx.get(LimitKey.KEY);
        if (limit == null) {
            return null;
        }
        CallLimitGate gate = (CallLimitGate) FACTORY.create(data, ctx);
        // After reset(), with a limit of 3, the first two calls on that factory instance return
        // EMPTY and the third returns the gate.
        return gate.counter.incrementAndGet() >= limit.intValue() ? gate : ResultBase.EMPTY;
    }

    @Override
    public final void reset() {
        // Zero makes the next count start at 1.
        this.counter.set(0);
    }
}
