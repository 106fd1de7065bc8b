package iaik.pkcs.pkcs11.provider;

/**
 * Holds the version flag for reminders of the commercial version.
 */
class Reminder {

  /**
   * Constant that is true for the commercial version.
   */

  protected final static boolean COMMERCIAL_VERSION = true;

  /**
   * Holds only the constant, so it is not meant to be instantiated from outside the package.
   */
  protected Reminder()
  {
  }

}
