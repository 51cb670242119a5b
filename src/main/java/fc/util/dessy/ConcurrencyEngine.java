package fc.util.dessy;

import EDU.oswego.cs.dl.util.concurrent.Executor;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

/**
 * 
 *         This class simply provides an executor that can be used to execute
 *         tasks asynchronously, similar to Callable, but without the return
 *         value, so instead of using a Callable, write to the wanted value
 *         atomically.
 * 
 */
public class ConcurrencyEngine
{
    // The engine that runs tasks asynchronously
    private static Executor executor;
    
    static
    {
        PooledExecutor service = new PooledExecutor(new LinkedQueue());
        service.setMaximumPoolSize(4);
        // Over an unbounded queue the pool never grows past its minimum, so
        // that is where the four threads are set: a task that never ends
        // must not hold up the others.
        service.setMinimumPoolSize(4);
        executor = service;
    }
    
    public static void execute(Runnable task)
    {
        try
        {
            executor.execute(task);
        } catch (InterruptedException e)
        {
            // Interrupted while handing over the task; it is dropped
        }
    }
    
}
