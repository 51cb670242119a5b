package fc.dessy.querying.plugins;

import fc.dessy.querying.QueryPlugins;
import fc.util.midp.ds.ArrayList;
import fc.util.midp.ds.List;

/**
 * Basic query plugin class, offers mechanism for auto-plugin into Query processor.
 * <p/>
 * Needs to be subclassed to provide a trigger.
 *
 */
public abstract class BasicQueryPlugin implements QueryPlugin {
    /**
     * A subclass that fills its own list in an initializer must register again: this constructor
     * runs first and registers this list while it is still empty.
     */
    protected List triggers = new ArrayList();

    /**
     * Basic constructor, prepares for plugging into Query.
     */
    public BasicQueryPlugin() {
        // Every instance registers itself on construction, so creating one is enough to plug it
        // in.
        QueryPlugins.registerKeyPlugins(triggers, this);

    }

    /**
     * Default rewriting mechanism: returns the query unchanged.
     *
     * @param query query string
     * @return the passed query
     * @see QueryPlugin#rewrite(String)
     */
    public String rewrite(String query) {
        return query;
    }
}
