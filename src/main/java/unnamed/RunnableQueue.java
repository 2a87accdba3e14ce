/*
 * Declares an executor of Runnables that can also report whether it is idle.
 */
package unnamed;

public interface RunnableQueue {

    void execute(Runnable runnable);

    boolean isIdle();
}
