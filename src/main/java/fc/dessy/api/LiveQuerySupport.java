package fc.dessy.api;

/**
 * An interface to communicate that an observed query changed.
 */
public interface LiveQuerySupport {

	/**
	 * Notifies a change in a query result.
	 * @param query The name of the query that changed its result.
	 */
	public void onQueryChanged( String query );

}
