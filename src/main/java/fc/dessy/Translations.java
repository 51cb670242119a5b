package fc.dessy;

/**
 * Fixed word lists of Dessy.
 */
public class Translations {

    private Translations() {}

    /**
     * Namespaces whose words are stemmed, both when indexed and when queried. The indexing helpers
     * stem every term they make (TextLib.toTerm), so their namespaces are listed with any:.
     */
    public static final String[] stemmableDirs = {
        "any:", "text:", "tag:", "subject:", "from:", "to:", "name:", "ext:"
    };

    /**
     * Default internet queries, used when fc.dessy.experiment.InternetQueries is not set.
     */
    public static final String[] TERMS = {
        "desktop search", "mobile phone", "bloom filter", "file synchronization", "peer to peer"
    };
}
