package ext.math;

/**
 * Stand-in for the J2ME maths library's MathUtil (CLDC 1.1 has no Math.log): hands on to
 * java.lang.Math.
 */
public class MathUtil
{
  /**
   * The natural logarithm of x.
   */
  public static double log(double x)
  {
    return Math.log(x);
  }
}
