package fc.dessy.lang;

import fc.dessy.DessyConfig;
import fc.syxaw.util.Util;
import fc.util.StringUtil;
import fc.util.log.Log;
import fc.util.midp.ds.HashSet;
import fc.util.midp.ds.Set;

/**
 * Helpers for turning text into index terms.
 */
public class TextLib {
    // Make uninstantiable
    private TextLib() {}

    //-- Constants and initializer --//

    // Control characters accepted in text (must be sorted)
    public static final char [] allowedControlChars = {
    };
    
    /** A table of possible character replacements. */
    private static char [][] replacements =
            {
};

    /** Dictionary for detecting stop words. */
    public static Set stopWords = null;
    // Use static initializer for building up a dictionary in a HashSet with stopwords
    static {
        if(DessyConfig.useStopWords)
        {
            String [] sw = new String [] {
                "","able","about","above","act","add","again","against","age","","","all","also","","among","","and","animal","answer","any","are","area","","","","back","base","beauty","","been","before","began","begin","behind","better","between","","bird","black","blue","boat","book","both","box","","bring","brought","build","but","","call","came","can","","care","cause","center","certain","change","check","children","city","clear","close","cold","color","come","common","complete","correct","could","country","course","cover","cross","","dark","day","decide","deep","develop","did","differ","","does","","done","","door","down","drive","","during","each","early","earth","ease","","end","enough","even","ever","every","example","face","fact","fall","family","","farm","fast","feel","feet","","field","figure","fill","final","fine","fire","first","fish","five","","follow","foot","for","force","form","found","four","free","from","front","full","game","gave","get","girl","","gold","good","got","govern","great","green","group","grow","had","half","hand","happen","hard","has","have","","head","hear","heard","heat","help","here","high","","his","hold","home","horse","hot","hour","house","how","hundred","","idea","","inch","interest","","island","","just","kind","king","","","land","language","large","late","laugh","","lead","learn","leave","left","let","letter","life","light","like","line","list","little","live","long","look","","love","","made","main","make","","many","map","mark","","mean","measure","","might","mile","mind","miss","money","moon","more","morning","most","mother","move","much","music","must","","name","near","never","new","next","night","","north","not","note","notice","noun","now","number","numeral","object","","often","","old","","once","one","only","","order","other","our","out","over","","paper","part","pass","pattern","people","perhaps","person","piece","place","plain","plan","plane","plant","play","port","pose","possible","pound","power","press","problem","product","pull","put","question","quick","rain","","read","ready","real","record","red","remember","rest","river","road","rock","room","round","rule","run","same","","say","school","science","","second","seem","self","sentence","serve","set","several","shape","ship","short","should","show","side","simple","since","","","size","sleep","slow","small","snow","some","song","soon","sound","south","special","spell","star","start","state","stay","step","still","stood","story","street","strong","study","such","","sure","table","tail","take","talk","teach","tell","","than","that","the","their","them","then","there","they","thing","think","this","those","though","thought","three","through","time","","together","told","too","top","toward","town","travel","tree","true",".","turn","two","under","unit","until","","","usual","very","voice","vowel","wait","walk","want","warm","was","watch","water","way","","","well","went","were","west","what","wheel","when","which","while","white","who","whole","why","will","with","wonder","wood","word","work","world","would","year","yes","yet","you","young","your"
            };
            stopWords = new HashSet();
            int numsw = sw.length;
            for(int i = 0; i < numsw; i++)
            {
                if(DessyConfig.useStemming) { stopWords.add( Stemmer.stem(sw[i]) ); }
                else { stopWords.add( sw[i] ); }
            }
        }
        // Sanity check
        char prev, cur;
        for(int i = 1; i < allowedControlChars.length; i++) {
            prev = allowedControlChars[i-1];
            cur = allowedControlChars[i];
            if(prev > cur) { Log.log("Array should be sorted but"+prev+" ("+((int)prev)+") > "+cur+" ("+((int)cur)+")", Log.ERROR); }
        }
    }

    //-- Methods --//

    private static String [][] charReplacements = {
      {"&", ""},
      {"", "ss"},
      {"", ""},
      {"", ""},
      {"", ""},
      {"", ""},
      {"", ""},
      {"", ""},
      {"", ""},
      {"", ""},
      {"", "ff"},
      {"", ""},
      {"", ""},
      {"", ""},
      {"", ""},
      {"", ""},
      {"", ""}
      
    };
    
    /** Fold special chars. */
    private static String foldChars(String in) {
        int end = in.length();
        char c;
        // quick linear scan to see whether we can optimize
        int [] idx = {-1, -1};
        linScan:
        for(int i = 0; i < end; i++) {
            c = in.charAt(i);
            for(int k = 0; k < charReplacements.length; k++) {
                if(charReplacements[k][0].length() > 0 && c == charReplacements[k][0].charAt(0)) {
                    idx[0] = i; idx[1] = k;
                    break linScan;
                }
            }
        }
        if(idx[0] < 0) { return in; } // no special char in sight
        // allocate buffer and fold string:
        String before = in.substring(0, idx[0]);
        StringBuffer buf = new StringBuffer(before);
        buf.append(charReplacements[idx[1]][1]);
        idx[0]++;
        boolean isSpecial;
        while(idx[0] < end) {
            c = in.charAt(idx[0]);
            isSpecial = false;
            // attempt to fold char
            for(int k = 0; k < charReplacements.length; k++) {
                if(charReplacements[k][0].length() > 0 && c == charReplacements[k][0].charAt(0)) {
                    isSpecial = true;
                    buf.append(charReplacements[k][1]);
                    break;
                }
            }
            if(!isSpecial) { buf.append(c); }
            idx[0]++;
        }
        return buf.toString();
    }

    //-- MAIN --//
    
    /** Perform character replacements (uses table of replacements). */
    public static String applyReplacements(String word) {
        for(int w = 0; w < replacements.length; w++)
                { word = word.replace(replacements[w][0], replacements[w][1]); }
        return word;
    }

    /**
     * Turn the given string into a normalized term, with all checks and
     * stemming enabled.
     * @see TextLib#normalizeTerm
     */
    public static String toTerm(String rawTerm)
    {
        return TextLib.normalizeTerm(rawTerm, true, true, true);
    }

    /**
     * Turn the given string into a normalized term with the given checks;
     * stemming is enabled.
     * @see TextLib#normalizeTerm
     */
    public static String toTerm(String s, boolean verifyTerm, boolean checkStopWords)
    {
        return TextLib.normalizeTerm(s, verifyTerm, checkStopWords, true);
    }

    /**
     * Return a normalized term, or null if the word does not qualify. Leading
     * and trailing separator characters are removed, the result is lower-cased,
     * special characters are folded, and its length must be between 3 and 100.
     *
     * @param rawTerm the word (token) to normalize
     * @param verifyTerm whether to drop separator characters inside the term
     * @param checkStopWords whether to use the stopWords dictionary
     * @param useStemmer whether to apply the stemmer
     * @return normalized word if it satisfies criteria, otherwise null is
     * returned
     */
    public static String normalizeTerm(final String rawTerm, boolean verifyTerm, boolean checkStopWords, boolean useStemmer)
    {
        String s = rawTerm;
        if(Util.isEmpty(s)) { return null; }
        int len = s.length();
        if(len <= 2) { return null; }
        // do string replacement(s)
        for(int w = 0; w < replacements.length; w++)
        {
            s = s.replace(replacements[w][0], replacements[w][1]);
        }

        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < len; i++)
        {
            if(i == 0) // skip leading separator characters
            {
                while(i < len && StringUtil.isSeparator(s.charAt(i))) { i++; }
                if(i >= len) { break; }
            }

            char ch = s.charAt(i);
            if(!StringUtil.isWordChar(ch) && (verifyTerm || !StringUtil.isSeparator(ch))) { continue; }
            buf.append(ch);
        }
        if(buf.length() == 0) { return null; }
        // strip trailing separator characters
        while(buf.length() > 0 && StringUtil.isSeparator(buf.charAt(buf.length() - 1))) { buf.deleteCharAt(buf.length() - 1); }
        s = foldChars(buf.toString().toLowerCase());
        len = s.length();
        if(len <= 2) { return null; }
        if(len > 100) { return null; }
        if(useStemmer && DessyConfig.useStemming) { s = Stemmer.stem(s); }
        if(checkStopWords && DessyConfig.useStopWords)
        {
            if(stopWords.contains(s)) return null;
        }
        return s;
    }
}
