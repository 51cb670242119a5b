package fc.dessy;

import fc.util.SystemProperties;

/**
 * Static configuration of Dessy. Each value is read once from the system properties (fc.dessy.*)
 * when this class is first used, which is after the Launcher has read the config file. Every
 * value has a default that lets a phone run with no config.
 */
public class DessyConfig {

    private DessyConfig() {}

    /** Returns the property, or def when it is not set. */
    private static String get(String key, String def) {
        String value = SystemProperties.getProperty(key);
        return value == null ? def : value;
    }

    //-- Index --//

    /** Index implementation (fc.dessy.index). */
    public static final String indexClassName = get("fc.dessy.index", "fc.dessy.index.IntDbIndex");

    /** The same setting as indexClassName. */
    public static final String INDEX_CLASS = indexClassName;

    /** ByteDb implementation the index databases are stored in (fc.dessy.bytedb). */
    public static final String BYTEDB_CLASS = get("fc.dessy.bytedb", "fc.util.bytedb.RmsByteDb");

    /** Name of the word dictionary's store in the index folder (fc.dessy.index.dictionary). */
    public static final String dictionaryFile = get("fc.dessy.index.dictionary", "wordDict");

    /**
     * Whether the index databases buffer their writes and cache what they read
     * (fc.dessy.index.cache).
     */
    public static final boolean dbEnvironment = SystemProperties.getBoolean("fc.dessy.index.cache", "false");

    /** Sets pending and cached in each index database (fc.dessy.index.cachesize). */
    public static final int CACHE_SIZE = SystemProperties.getInt("fc.dessy.index.cachesize", 100);

    /** Values cached in each LongDb (fc.dessy.index.longdbcachesize). */
    public static final int LONGDB_CACHE_SIZE = SystemProperties.getInt("fc.dessy.index.longdbcachesize", 100);

    /** Whether index entries are capped at 500 ids (fc.dessy.index.cap). */
    public static final boolean capIndexes = SystemProperties.getBoolean("fc.dessy.index.cap", "true");

    /** Whether terms are stemmed (fc.dessy.index.stemming). */
    public static final boolean useStemming = SystemProperties.getBoolean("fc.dessy.index.stemming", "true");

    /** Whether stop words are left out of the index (fc.dessy.index.stopwords). */
    public static final boolean useStopWords = SystemProperties.getBoolean("fc.dessy.index.stopwords", "true");

    /** The same setting as useStopWords; the experiments switch it. */
    public static boolean STOPWORDS = useStopWords;

    //-- Indexing --//

    /** Whether the crawler walks the root folder at start (fc.dessy.indexing.crawl). */
    public static final boolean crawlEnabled = SystemProperties.getBoolean("fc.dessy.indexing.crawl", "false");

    /** Milliseconds between crawls; -1 crawls once (fc.dessy.indexing.crawlinterval). */
    public static final long crawlInterval = SystemProperties.getInt("fc.dessy.indexing.crawlinterval", -1);

    /**
     * Whether files changed, added or deleted in the data folder are reindexed or dropped
     * (fc.dessy.indexing.syncdatadir).
     */
    public static final boolean syncDataDir = SystemProperties.getBoolean("fc.dessy.indexing.syncdatadir", "false");

    /**
     * "seed:maxfiles:size" selects the ProbabilisticIndexer; unset, the FullIndexer is used
     * (fc.dessy.indexing.probabilistic).
     */
    public static final String probabilisticParams = SystemProperties.getProperty("fc.dessy.indexing.probabilistic");

    /** Whether each indexed file is logged (fc.dessy.indexing.verbose). */
    public static final boolean verboseIndexing = SystemProperties.getBoolean("fc.dessy.indexing.verbose", "false");

    /** Whether at most 500 terms are taken from a text (fc.dessy.indexing.limitterms). */
    public static final boolean limitTerms = SystemProperties.getBoolean("fc.dessy.indexing.limitterms", "true");

    //-- Querying and ranking --//

    /** Whether query results are cached (fc.dessy.query.caching). */
    public static final boolean CACHING = SystemProperties.getBoolean("fc.dessy.query.caching", "true");

    /** RankMethod implementation; unset, Bm25 is used (fc.dessy.rank). */
    public static final String RANK_METHOD_CLASS = SystemProperties.getProperty("fc.dessy.rank");

    /** Scores remembered by the rank method (fc.dessy.rank.scorecachesize). */
    public static final int SCORE_CACHE_SIZE = SystemProperties.getInt("fc.dessy.rank.scorecachesize", 100);

    /** Whether metadata requests skip the keyword lookup (fc.dessy.keywords.skip). */
    public static final boolean skipKeywordLookup = SystemProperties.getBoolean("fc.dessy.keywords.skip", "false");

    /** Whether timings are logged (fc.dessy.debug). */
    public static final boolean debug = SystemProperties.getBoolean("fc.dessy.debug", "false");

    //-- Bloom filters and remote use --//

    /** Buckets in a Bloom filter (fc.dessy.bloom.size). */
    public static final int BLOOM_SIZE = SystemProperties.getInt("fc.dessy.bloom.size", 16384);

    /** Whether a remote phone's Bloom filter is fetched on connecting (fc.dessy.bloom). */
    public static final boolean USE_BLOOM = SystemProperties.getBoolean("fc.dessy.bloom", "true");

    /** Whether local searches test the local Bloom filter first (fc.dessy.bloom.local). */
    public static boolean LOCAL_BLOOM = SystemProperties.getBoolean("fc.dessy.bloom.local", "true");

    /** Whether remote searches test the remote Bloom filter first (fc.dessy.bloom.remote). */
    public static boolean REMOTE_BLOOM = SystemProperties.getBoolean("fc.dessy.bloom.remote", "true");

    /** Whether the experiments use the remote phone (fc.dessy.experiment.remote). */
    public static final boolean USE_REMOTE = SystemProperties.getBoolean("fc.dessy.experiment.remote", "false");

    /** Whether files are indexed on the remote phone (fc.dessy.remote.indexing). */
    public static boolean REMOTE_INDEXING = SystemProperties.getBoolean("fc.dessy.remote.indexing", "false");

    //-- Colours of the result browser, RGB values as ints --//

    /** -1 paints straight onto the screen, without the offscreen buffer (fc.dessy.color.background). */
    public static final int backgroundColor = SystemProperties.getInt("fc.dessy.color.background", 0xFFFFFF);

    /** fc.dessy.color.text */
    public static final int textColor = SystemProperties.getInt("fc.dessy.color.text", 0x000000);

    /** fc.dessy.color.border */
    public static final int borderColor = SystemProperties.getInt("fc.dessy.color.border", 0x808080);

    /** fc.dessy.color.highlight */
    public static final int highlightColor = SystemProperties.getInt("fc.dessy.color.highlight", 0x3060C0);

    /** fc.dessy.color.highlighttext */
    public static final int highlightTextColor = SystemProperties.getInt("fc.dessy.color.highlighttext", 0xFFFFFF);
}
