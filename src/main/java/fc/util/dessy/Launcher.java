/*
 * Loads startup settings from a .j9 config file into SystemProperties and starts a main class by
 * reflection. findConfigFile scans syxaw/j9/ and caches default.j9 if present. A constructor then
 * opens the file, keeping the reader in an instance field, or reports through a SyncMonitor or
 * stderr why it cannot. launch has readMainClass parse every line, setting each name=value pair as
 * a property and picking the class name. It then fills in defaults for unset properties and
 * instantiates the class. readMainClass closes the reader after the last line.
 */
package fc.util.dessy;

import fc.util.StringUtil;
import fc.util.SystemProperties;
import fc.util.io.BufferedReader;
import fc.util.log.Log;
import fc.util.midp.io.File;
import fc.util.midp.io.FileNotFoundException;
import fc.util.midp.io.FilenameFilter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * 
 *         The Launcher reads system properties from a config file and starts
 *         the main class. There is a default config file named
 *         syxaw/j9/default.j9 which is used if none is specified.
 * 
 */
public class Launcher
{
    // The reader for the config file
    private BufferedReader reader;

    /**
     * Set once default.j9 is seen in a scan and never cleared.
     */
    private static boolean defaultConfigFound = false;

    public static boolean isDefaultConfigFound()
    {
        return defaultConfigFound;
    }

    /**
     * Names of the .j9 files listed by the last scan that found the directory; null before any
     * such scan.
     */
    private static String[] configFiles;

    public static String[] getConfigFiles()
    {
        return configFiles;
    }

    private static File configFile = null;
    
    public static File findConfigFile()
    {
        // Only a found default.j9 is cached; when none was found the field stays null and the next
        // call scans the directory again.
        if (configFile != null)
            return configFile;
        File config = null;
        File jadDir = File.fromPath("syxaw/j9/");
        if (jadDir != null && jadDir.exists())
        {
            configFiles = jadDir.list(new FilenameFilter()
            {

                public boolean accept(String name)
                {
                    return name.endsWith(".j9");
                }
            });
            // A directory with no .j9 files yields null, as does a missing directory below.
            if (configFiles != null && configFiles.length > 0)
            {
                for (String file : configFiles)
                {
                    if (file.equals("default.j9"))
                    {
                        defaultConfigFound = true;
                    }
                }
                // Other .j9 files are only listed; default.j9 is the one file this method returns.
                if (defaultConfigFound)
                {
                    config = new File(jadDir, "default.j9");
                }
            } else
                return null;
        } else
            return null;

        return configFile = config;
    }

    public Launcher()
    {       
        // Delegates with no monitor, so any problem with the config goes to stderr.
        this(findConfigFile(), null);
    }
    
    public Launcher(SyncMonitor monitor)
    {
        // Same lookup as the no-argument constructor, but problems are reported to the given
        // monitor.
        loadConfig(findConfigFile(), monitor);
    }
    
    public Launcher(File config, SyncMonitor monitor)
    {
        loadConfig(config, monitor);
    }

    /**
     * Opens the config for reading or returns early after reporting. Every early return leaves
     * reader null, which makes readMainClass return null and launch fall back to its default class
     * and property defaults.
     */
    private void loadConfig(File config, SyncMonitor monitor)
    {
        if (config == null)
        {
            if (monitor != null)
            {
                monitor.error(
                    "Config File syxaw/j9/default.j9 does not exist. Defaults will be used.");
            }
            else
            System.err.println("Config File syxaw/j9/default.j9 does not exist. Defaults will be used.");
            return;
        } else if (!config.exists())
        {
            if (monitor != null)
            {
                monitor.error("Config File "
                        + config
                        + " does not exist. Defaults will be used.");
            }
            else
            System.err.println("Config File " + config + " does not exist. Defaults will be used.");
            return;
        } else if (!config.canRead())
        {
            if (monitor != null)
            {
                monitor.error("Config File "
                        + config
                        + " cannot be read. Defaults will be used.");
            }
            else
            System.err.println("Config File " + config + " cannot be read. Defaults will be used.");
            return;
        } else if (config.length2() <= 0)
        {
            if (monitor != null)
            {
                monitor.error("Config File "
                    + config
                    + " is empty."
                    + "\nYou can add syxaw.rootfolder to specify the root folder\n"
                    + "and fc.dessy.index to specify Index implementation.");
            }
            else
            System.err.println("Config File "
                    + config
                    + " is empty."
                    + "\nYou can add syxaw.rootfolder to specify the root folder\n"
                    + "and fc.dessy.index to specify Index implementation.");
            return;
        }

        try
        {
            // config file found, open it
            config.ensureExists();
            // The reader stays open until readMainClass finishes and closes it.
            reader = new BufferedReader(new InputStreamReader(config
                    .openInputStream()));
        } catch (FileNotFoundException e)
        {
            if (monitor != null)
            {
                monitor.error("Config File "
                        + config
                        + " could not be found. Defaults will be used.");
            }
            else
                System.err.println("Config File "
                    + config
                    + " could not be found. Defaults will be used.");
            e.printStackTrace();
            return;
        }

        return;
    }
    
    /**
     * Reads the config line by line, setting each name=value pair as a system property, and
     * returns the class name from the last line that yielded one, or null if there is no reader or
     * no line names a class.
     */
    private String readMainClass()
    {
        String line = null;
        if (reader == null)
            return null;
        String mainClass = null;
        try
        {
            // load all values from config file
            while ((line = reader.readLine()) != null)
            {
                /*
                 * Each line holds properties separated by '=' and optionally
                 * a trailing class name. A '#' outside a string starts a
                 * comment.
                 */
                String property = null;
                String lineResult;
                // Splitting on '=' makes each middle token hold one value followed by the next
                // property name, e.g. "a=1 b=2" gives ["a", "1 b", "2"].
                String[] tokens = StringUtil.split(line, false, new char[]
                {
                    '='
                });
                boolean inString = false;
                // value indexes the value token of the current pair; its property is the token
                // just before it.
                int value = 1;
                while (true)
                {
                    // All pairs are done, or the line had no '='.
                    if (value >= tokens.length)
                    {
                        // A line without '=' may still name a class
                        if (tokens.length == 1)
                        {
                            String prop = tokens[0];
                            int commentPos = prop.indexOf('#');
                            int stringPos = prop.lastIndexOf('\"');
                            int spacePos = prop.lastIndexOf(' ');
                            // A '#' before any quote ends the useful text, e.g. "fc.syxaw.fs.Syxaw
                            // # main" yields fc.syxaw.fs.Syxaw, and a line starting with '#'
                            // yields null.
                            if (commentPos >= 0 && (stringPos < 0 || commentPos < stringPos))
                            {
                                if (commentPos == 0)
                                {
                                    // no property or just a comment
                                    lineResult = null;
                                } else
                                {
                                    lineResult = prop.substring(0, commentPos).trim();
                                }
                                break;
                            }
                            // Otherwise the class name is the text after the last space, or after
                            // the last quote, e.g. "run Main" gives Main.
                            if (stringPos < 0 && spacePos >= 0)
                            {
                                prop = prop.substring(spacePos + 1);
                            } else if (stringPos >= 0)
                            {
                                prop = prop.substring(stringPos + 1);
                            }
                            property = prop;
                        }
                        // For a line with pairs, property holds the text left after the last
                        // value's space, so "-Dsyxaw.rootfolder=E:/x fc.dessy.DessyMain" yields
                        // fc.dessy.DessyMain, while "a=1 b=2" yields null since the last value has
                        // no space.
                        lineResult = property;
                        break;
                    }
                    String prop = tokens[value - 1];
                    String valueString = tokens[value];
                    // Look for comments in token 1
                    int commentPos = prop.indexOf('#');
                    int stringPos = prop.lastIndexOf('\"');
                    int spacePos = prop.lastIndexOf(' ');
                    // A comment in the property part ends the line and the text before it is taken
                    // as the class name, so "Main # a=b" yields Main and sets nothing.
                    if (commentPos >= 0 && (stringPos < 0 || commentPos < stringPos))
                    {
                        // a leading comment means no property at all
                        lineResult = commentPos == 0 ? null : prop.substring(0, commentPos).trim();
                        break;
                    }
                    // check if we are in a string
                    if (stringPos < 0 && spacePos >= 0)
                    {
                        // Only the word after the last space is the property name; the text before
                        // it was the previous value or a class name.
                        prop = prop.substring(spacePos + 1);
                    } else if (stringPos >= 0)
                    {
                        // A quote in the property part marks a quoted value; inString skips the
                        // comment checks on the value.
                        inString = true;
                        prop = prop.substring(stringPos + 1);
                    }
                    int valueCommentPos;
                    if (!inString)
                    {
                        int propCommentPos = prop.indexOf('#');
                        if (propCommentPos == 0)
                        {
                            // no property or just a comment
                            lineResult = null;
                            break;
                        } else if (propCommentPos > 0)
                        {
                            String stripped = prop.substring(0, propCommentPos);
                            Log.debug("Stripped prop: " + stripped + " because it was interrupted by a comment.");
                            lineResult = stripped;
                            break;
                        }
                        valueCommentPos = valueString.indexOf('#');
                        if (valueCommentPos == 0)
                        {
                            lineResult = prop;
                            break;
                        } else if (valueCommentPos > 0)
                        {
                            // A '#' inside the value cuts the value there, e.g. "a=1 # note" sets
                            // a to 1, and the rest of the line is then ignored.
                            valueString = valueString.substring(0, valueCommentPos);
                        }
                    } else
                    {
                        valueCommentPos = -1;
                    }
                    property = null;
                    // Look for strings and spaces in token 2
                    stringPos = valueString.indexOf('\"');
                    spacePos = valueString.indexOf(' ');
                    // The value ends at its first space; the remainder is written back as the next
                    // property name and kept as a candidate class name.
                    if (stringPos < 0 && spacePos >= 0)
                    {
                        // the rest after the space is handled as the next token
                        tokens[value] = valueString.substring(spacePos + 1);
                        property = tokens[value];
                        valueString = valueString.substring(0, spacePos);
                    } else if (stringPos >= 0 && (inString || spacePos >= 0))
                    {
                        // (with no space, a quote outside a string stays in the value)
                        if (spacePos < stringPos && !inString)
                        {
                            tokens[value] = valueString.substring(spacePos + 1);
                            valueString = valueString.substring(0, spacePos);                            
                        } else
                        {
                            tokens[value] = valueString.substring(stringPos + 1);
                            valueString = valueString.substring(0, stringPos);
                            inString = false;
                        }
                    }
                    // A -D prefix is dropped, so -Dfc.log.level and fc.log.level set the same
                    // property.
                    if (prop.startsWith("-D"))
                    {
                        prop = prop.substring(2);
                    }

                    SystemProperties.setProperty(prop, valueString);
                    // After a comment in the value nothing more of the line is read, and the line
                    // names no class.
                    if (valueCommentPos >= 0)
                    {
                        // the rest of the line is a comment
                        lineResult = null;
                        break;
                    }
                    ++value;
                }
                // A line naming no class keeps the earlier choice, so the last class-naming line
                // wins.
                if (lineResult != null)
                    mainClass = lineResult;
            }

            reader.close();
        } catch (IOException e)
        {
            e.printStackTrace();
            Log.error("Launcher unable to read config file while launching!");
        } catch (Throwable error)
        {
            error.printStackTrace();
            Log.error("Error in main: " + error);
        }
        
        return mainClass;
    }
    
    /**
     * Reads the config, completes the system properties with defaults and instantiates the chosen
     * class with its no-argument constructor, whose work is the launched program. Reflection
     * failures are rethrown as FileNotFoundException with the original message.
     */
    public final void launch() throws FileNotFoundException
    {
        String className;
        className = readMainClass();
        // Has a storage root been specified?
        String rootFolder = SystemProperties.getProperty("syxaw.rootfolder");
        // With no syxaw.rootfolder from the config, this fixed folder is used.
        if (rootFolder == null)
            rootFolder = "E:/Images/dessy";
        File root = new File(rootFolder);

        // Prepare the root storage
        if (!root.exists())
        {
            // If the folder cannot be created, the property is left as the config set it, or
            // unset.
            if (!root.mkdirs())
            {
                System.err.println("Dessy root could not be created!");
            } else
                SystemProperties.setProperty("syxaw.rootfolder", rootFolder);
        } else
            SystemProperties.setProperty("syxaw.rootfolder", rootFolder);

        // Set the log file and its system properties if it was not set up by
        // config file already
        String prop = SystemProperties.getProperty("fc.log.level");
        if (prop == null)
            SystemProperties.setProperty("fc.log.level", "INFO");
        prop = SystemProperties.getProperty("fc.log.file");
        if (prop == null)
        {
            // The current time in milliseconds makes the default log name unique per run.
            long ms = new Date().getTime();
            SystemProperties.setProperty("fc.log.file", "E:/Images/dessy-log-" + ms + ".txt");
        }
        String syxawLogLevel = SystemProperties.getProperty("syxaw.loglevel");
        if (syxawLogLevel == null)
            SystemProperties.setProperty("syxaw.loglevel", "0");
        // These two are always forced to false, overriding any config value.
        SystemProperties.setProperty("syxaw.syncd", "false");
        SystemProperties.setProperty("syxaw.debug.calcdmod", "false");

        String storageProperty = SystemProperties.getProperty("syxaw.storageprovider");
        // The NFS provider is the default unless the config set a provider or the main class is
        // fc.syxaw.fs.Syxaw; a null class name counts as not Syxaw, matching the DessyMain
        // fallback below.
        if (storageProperty == null
                && (className == null || !className.equals("fc.syxaw.fs.Syxaw")))
        {
            // set the storage provider to the NFS root folder by default.
            SystemProperties.setProperty("syxaw.storageprovider",
                    "fc.dessy.storage.NFSStorageProvider");
        }
        
        System.out.println("Class name: " + className);
        if (className == null)
        {
            // Ready to start Dessy Main
            className = "fc.dessy.DessyMain";
        }
        try
        {
            // forName loads and initializes the class; newInstance needs an accessible no-argument
            // constructor.
            Class clazz = Class.forName(className);
            clazz.newInstance();
        } catch (ClassNotFoundException e)
        {
            throw new FileNotFoundException(e.getMessage());
        } catch (InstantiationException e)
        {
            throw new FileNotFoundException(e.getMessage());
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
            throw new FileNotFoundException(e.getMessage());
        }
    }
}
