package fc.dessy.querying.plugins;

/**
 * Interface for clients that want to plug into the Query processor to modify queries and add functionality.

 */
public interface QueryPlugin {
    /**
     * Rewrites a query string according to certain rules.
     *
     * @param query query string
     * @return query string after optional rewriting
     */
    public String rewrite(String query);
}
