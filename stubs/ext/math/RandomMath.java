package ext.math;

import java.util.Random;

/**
 * Stand-in for the J2ME maths library's RandomMath: random samples from distributions.
 */
public class RandomMath
{
  /**
   * A sample of the standard normal distribution (mean 0, deviation 1).
   */
  public static double sample(Random random)
  {
    return random.nextGaussian();
  }
}
