package fc.util.dessy;

import b.a.a.a.a.a.g;
import b.a.a.a.a.a.q;
import b.a.a.a.a.a.t;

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
    private static g executor;
    
    static
    {
        t service = new t(new q());
        service.b(4);
        service.a(1);
        executor = service;
    }
    
    public static void execute(Runnable task)
    {
        try
        {
            executor.a(task);
        } catch (InterruptedException e)
        {
            // Interrupted while handing over the task; it is dropped
        }
    }
    
}
