/*
 * Empty interface that Channel extends; it declares no methods.
 */
package fc.util.concurrent;

public interface Puttable {
	
}
