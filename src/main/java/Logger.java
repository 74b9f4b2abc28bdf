/**
 * This class is used to provide a standard Logging capability throughout
 * this software so I can differentiate between different levels of
 * logging.
 */
public final class Logger
{
    /**
     * Both levels print to standard output; only the prefix tells them apart.
     */
    public static final void logInfo(String comment)
    {
        System.out.println("INFO:" + comment);
    }
    
    public static final void logDebug(String comment)
    {
        System.out.println("DEBUG: " + comment);
    }
}
