package fc.dessy.ranking;

import fc.util.midp.LinkedList;
import fc.util.midp.ds.Comparator;

/**
 * Interface that offers the functionality for ranking query results.
 * <p/>
 * Ranking takes place on file level according to words in a query.
 * <p/>
 * Implementation of a ranking method can be done using the {@link fc.dessy.ranking.BasicRank} class.
 *
 */
public interface RankMethod extends Comparator {

    /**
     * Sets the query words against which files are ranked.
     *
     * @param clauses query clauses, each a list of words
     */
    public void setQueryWords(LinkedList clauses);
}
