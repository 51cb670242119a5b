package fc.dessy.querying;

import fc.dessy.api.VirtualDir;
import fc.dessy.lang.Stemmer;
import fc.dessy.querying.plugins.ModificationDatePlugin;
import fc.dessy.querying.plugins.QueryPlugin;
import fc.util.midp.ds.HashMap;
import fc.util.midp.ds.Iterator;
import fc.util.midp.ds.List;

/**
 * Manages query plugins.
 */
public class QueryPlugins {

  /**
   * HashMap of all {@link QueryPlugin}s with the operative key as the key.
   */
  private static HashMap pluginsByKey = new HashMap();

  /**
   * HashMap of all {@link QueryPlugin}s with the operative prefixes as the key.
   */
  private static HashMap pluginsByPrefix = new HashMap();

  static {
    // Registers itself, so date queries are rewritten before any file is indexed.
    new ModificationDatePlugin();
  }

  /**
   * Registers a plugin for the given keys.
   *
   * @param keys
   * @param plugin
   */
  public static void registerKeyPlugins(List keys, QueryPlugin plugin) {
    Iterator kit = keys.iterator();
    while (kit.hasNext()) {
      // A later registration of the same key replaces the earlier plugin.
      pluginsByKey.put(kit.next(), plugin);
    }
  }

  public static void registerPrefixPlugin(String prefix, QueryPlugin plugin) {
    pluginsByPrefix.put(prefix, plugin);
  }

  /**
   * Stems the part after the first colon when its prefix is stemmable. For example, "word:running"
   * keeps "word:" and stems "running". The result goes to a key plugin if one is registered,
   * otherwise it is returned unchanged.
   */
  public static String applyPlugin(String q) {
    // If we have a prefix, we should stem the available part
    int pos = -1;
    if ((pos = q.indexOf(':')) >= 0) {
      String word = q.substring(pos + 1);
      String prefix = q.substring(0, pos + 1);

      if (VirtualDir.isStemmable(prefix)) {
        q = new StringBuffer().append(prefix).append(Stemmer.stem(word)).toString();
      }
    }
    // Plugins are looked up by the rewritten string, so keys must match the stemmed form.
    QueryPlugin plugin = (QueryPlugin) pluginsByKey.get(q);
    if (plugin == null) {
      return q;
    }
    return plugin.rewrite(q);
  }
}
