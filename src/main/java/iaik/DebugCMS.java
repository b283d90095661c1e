package iaik;

/**
 * Contains the version of the library.
  */
public class DebugCMS
{

  /**
  * The library version.
   */
  public static final double LIBRARY_VERSION=4.0101;


  /**
  * The library version as a string.
  */ 
  public static final String LIBRARY_VERSION_STRING="4.0101";

  private final static boolean traceEnabled= false;

  private final static boolean verboseEnabled= false;

  private final static boolean checksEnabled= true;

  private static boolean debugOverride;

  private DebugCMS()
  { }

  static synchronized void syncInit() 
  {
  }

 /**
  * Returns, whether the library is running in debug mode.
  *
  * @return always false.
  */
  public static boolean getDebugMode()
  {
    // Fixed to false; debugOverride is not consulted.
    return false;
  }

  /**
  * Returns the library version.
  * 
  * @return the library version.
  */
  public static double getVersion()
  {
    // The double and the string are separate constants and must be changed together.
    return LIBRARY_VERSION;
  }


  /**
  * Returns the library version as a string.
  *
  * @return the library version string.
  */
  public static String getVersionAsString()
  {
    return LIBRARY_VERSION_STRING;
  }

}
