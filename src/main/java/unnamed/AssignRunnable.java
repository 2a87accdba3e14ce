/*
 * Runs AsyncLoader.compute on the owning loader and stores its return value in that loader's
 * result field.
 */
package unnamed;

public final class AssignRunnable implements Runnable {
    public final AsyncLoader owner;

    public AssignRunnable(AsyncLoader owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.result = AsyncLoader.compute(owner);
    }
}
