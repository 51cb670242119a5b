package fc.dessy.ranking;

import fc.dessy.DessyConfig;

/**
 * Singleton class on which the configured ranking method can be accessed.
 *
 */
public class Rank {

    /**
     * One instance is shared by all callers, so setQueryWords on it replaces the words for
     * everyone.
     */
    private static RankMethod method;

    static {
        if (DessyConfig.RANK_METHOD_CLASS != null) {
            //load the actual RankMethod-derived class
            boolean correct = true;
            try {
                // The configured class needs a public no-argument constructor. If it cannot be
                // found or created, Bm25 is used instead.
                method = (RankMethod) Class.forName(DessyConfig.RANK_METHOD_CLASS).newInstance();
            } catch (InstantiationException e) {
                correct = false;
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                correct = false;
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                correct = false;
                e.printStackTrace();
            }
            if (!correct) {
                method = new Bm25();
            }
        } else {
            method = new Bm25();
        }
    }

    /**
     * Retrieve the RankMethod to rank results.
     *
     * @return the RankMethod
     */
    public static RankMethod getMethod() {
        return method;
    }
}
