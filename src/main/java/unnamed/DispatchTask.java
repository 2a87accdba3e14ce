/*
 * Runnable that captures a target and an index when built and passes both to
 * DispatchTarget.dispatch when run.
 */
package unnamed;

public final class DispatchTask implements Runnable {
    public final DispatchTarget target;
    public final int index;

    public DispatchTask(DispatchTarget target,int index){
        this.target=target;
        this.index=index;
    }

    @Override
    public final void run(){
        DispatchTarget.dispatch(this.target,this.index);
    }
}
