package fc.dessy.indexing.helper;

import fc.dessy.mds.StoredObject;
import fc.syxaw.hierfs.SyxawFile;

/**
 * Interface specifying indexing helpers.
 */
public interface IndexingHelper {

	/**
	 * Returns the MIME types for which the indexing helper was written.
	 * 
	 * @return a <code>String</code> array of mime-types
	 */
	public String[] getMimeTypes();

	/**
	 * Returns an array of <code>String</code>s with field prefixes used in
	 * queries to indicate that the term should be searched for only in the given 
	 * field. Each returned prefix objects must end with ":".
	 * 
	 * @return an array of <code>String</code>s with possible prefixes
	 */
	public String[] getPrefixes();

	/**
	 * Sets the current object, so executing <code>nextTerm()</code> later
	 * returns terms from this object. Changing the object will reset the 
	 * internal state of the helper!
	 *  
	 * @param file a <code>SyxawFile</code> object
	 */
	public void setSyxawFile(SyxawFile file);

	/**
	 * Sets the current object, so executing <code>nextTerm()</code> later
	 * returns terms from this object. Changing the object will reset the 
	 * internal state of the helper!
	 *  
	 * @param object a <code>StoredObject</code> object
	 */
	public void setStoredObject(StoredObject object);

	/**
	 * Returns the next term in the source stored.
	 * 
	 * @param prefix with which the term is found
	 * @return a <code>String</code> containing the next term, <code>null</code> if no more
	 *         terms available
	 */
	public String nextTerm(String prefix);

}
