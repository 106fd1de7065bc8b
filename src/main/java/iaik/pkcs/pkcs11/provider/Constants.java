package iaik.pkcs.pkcs11.provider;

/**
 * Constants shared by the classes of this provider.
 */
public class Constants
{
  /**
   * The system's line separator.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
