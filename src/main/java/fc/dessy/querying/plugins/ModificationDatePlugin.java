package fc.dessy.querying.plugins;

import fc.dessy.lang.DateLib;
import fc.dessy.querying.QueryPlugins;
import fc.util.log.Log;
import fc.util.midp.ds.ArrayList;
import fc.util.midp.ds.List;

/**
 * Pre-defined string-to-date conversions.
 * <p/>
 * <ul>
 * <li>mod-date:today</li>
 * <li>mod-date:yesterday</li>
 * <li>mod-date:this_week</li>
 * <li>mod-date:last_week</li>
 * </ul>
 * <p/>
 * Also registers itself for the plain mod-date: prefix.
 *
 */
public class ModificationDatePlugin extends BasicQueryPlugin {

    /**
     * Parallel to triggers: the date at index i replaces the trigger at index i. It is static, so
     * each new instance overwrites it.
     */
    private static List dates;

    {
        triggers = new ArrayList();
        triggers.add("mod-date:today");
        triggers.add("mod-date:yesterday");
        triggers.add("mod-date:this_week");
        triggers.add("mod-date:last_week");
        // Dates are computed when the plugin is created; rewrite takes today and yesterday again
        // at each query.
        dates = new ArrayList();
        dates.add("mod-date:" + DateLib.getToday());
        dates.add("mod-date:" + DateLib.getYesterday());
        dates.add("mod-date:" + DateLib.getThisWeek());
        dates.add("mod-date:" + DateLib.getLastWeek());
        QueryPlugins.registerKeyPlugins(triggers, this);
        // The prefix registration routes other mod-date: queries here as well; rewrite passes
        // those through unchanged.
        QueryPlugins.registerPrefixPlugin("mod-date:", this);
    }


    /**
     * Checks for any of the predefined date values and substitutes them if necessary.
     *
     * @param query query string to check for trigger substitution
     * @return the passed query or (if Trigger substitution) the corresponding value
     * @see QueryPlugin#rewrite(String)
     */
    public final String rewrite(String query) {
        int pos;
        // Exact string match only, so "mod-date:Today" is not a trigger.
        if ((pos = triggers.indexOf(query)) >= 0) {
            // Taken again, so that they move on at midnight.
            dates.set(0, "mod-date:" + DateLib.getToday());
            dates.set(1, "mod-date:" + DateLib.getYesterday());
            return (String) dates.get(pos);
        } else {
            Log.log("Query: " + query + " was seen asking directions in the wrong place", Log.WARNING);
            return query;
        }
    }
}
