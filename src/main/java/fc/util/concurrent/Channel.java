/*
 * Joins the put and take interfaces into one type and adds no methods.
 */
package fc.util.concurrent;

public interface Channel extends Puttable, Takable {
	
}
