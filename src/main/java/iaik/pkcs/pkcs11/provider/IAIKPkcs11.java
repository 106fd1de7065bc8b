package iaik.pkcs.pkcs11.provider;

import java.security.Provider;
import java.security.Security;
import java.util.Hashtable;
import java.util.Properties;

import javax.crypto.Cipher;

/**
 * JCE provider for PKCS#11 based cryptographic tokens.
 */
public class IAIKPkcs11 extends java.security.Provider
{
  /**
   * Debugging switch (disabled).
   */
  private static final boolean DEBUG = false;

  /**
   * The base name of this provider instance, which may get appended an instance number.
   */
  public static final String PROVIDER_BASE_NAME = "IAIK PKCS#11";

  /**
   * The version of this JCE provider for PKCS#11.
   */
  public static final double PROVIDER_VERSION = 1.102;

  /**
   * The base part of the info String describing this JCE provider for PKCS#11.
   */
  public static final String PROVIDER_INFO_BASE = "IAIK JCE Provider for PKCS#11 operating with ";

  /**
   * A PrintStream to print debugging messages to. Initially set to System.out.
   */
  public static java.io.PrintStream debugStream_ = System.out;

  /**
   * A PrintStream to print error messages to. Initially set to System.err.
   */
  public static java.io.PrintStream errorStream_ = System.err;

  /**
   * Configuration properties used by all provider instances.
   */
  protected static java.util.Properties globalProperties_;

  /**
   * Default configuration properties of this provider.
   */
  protected static java.util.Properties defaultInstanceProperties_;

  /**
   * The counter holding the number of successfully instantiated IAIKPkcs11 instances.
   */
  protected static int instanceCounter_;

  /**
   * A List holding the successfully instantiated IAIKPkcs11 instances.
   */
  protected static java.util.List providerInstances_ = new java.util.LinkedList();

  /**
   * The Delegate Provider instance to be used if no explicit instance is used.
   */
  protected static volatile DelegateProvider globalDelegateProvider_;

  /**
   * Configuration properties of this provider.
   */
  protected java.util.Properties defaultProperties_;

  /**
   * Configuration properties of this provider.
   */
  protected java.util.Properties properties_;

  /**
   * The initialization parameters of the PKCS#11 module.
   */
  protected String initializationParameters_;

  /**
   * The TokenManager, handling everything about the inner workings associated with the token.
   */
  protected TokenManager tokenManager_;

  /**
   * The LoginManager which handles login, logout and PIN change process.
   */
  protected volatile LoginManager loginManager_;

  /**
   * Numeric description of the version of this JCE provider for PKCS#11.
   */
  protected double version_;

  /**
   * String description of this provider instance, containing module/slot information.
   */
  protected String info_;

  /**
   * Cache of objects that are to be used more than once for engine methods.
   */
  protected Hashtable engineObjectsCache_;

  /**
   * The Delegate Provider to use for cryptographic operations in software.
   */
  protected volatile DelegateProvider delegateProvider_;

  /**
   * The user PIN which is needed to log in as the normal user.
   */
  protected char[] userPIN_;

  // Initialize class...
  static {
    /*
     * load the global configuration properties
     */
    try {
      // getResource returns null when the file is absent, so a missing resource ends in a
      // NullPointerException that this IOException handler does not catch, and class
      // initialization fails.
      java.io.InputStream propertiesInputStream =
        IAIKPkcs11.class
        .getClassLoader()
        .getResource("iaik/pkcs/pkcs11/provider/IAIKPkcs11Global.properties")
        .openStream();

      // The field stays null if loading fails, and every later access to globalProperties_ in this
      // class (delegate, login manager, software delegation) then dereferences null.
      globalProperties_ = new Properties();
      globalProperties_.load(propertiesInputStream);
      propertiesInputStream.close();
    } catch (java.io.IOException ex) {
      errorStream_.println("Could not load IAIK PKCS#11 multiple instance configuration properties.");
      ex.printStackTrace(errorStream_); // Output to override default error output sink.
      globalProperties_ = null;
    }

    /*
     * load the default configuration properties
     */
    try {
      // As above, a missing default properties resource gives a NullPointerException rather than
      // the logged fallback.
      java.io.InputStream propertiesInputStream =
        IAIKPkcs11.class
        .getClassLoader()
        .getResource("iaik/pkcs/pkcs11/provider/IAIKPkcs11.properties")
        .openStream();

      // May end up null; getDefaultInstanceProperties then returns null or builds Properties with
      // no defaults.
      defaultInstanceProperties_ = new Properties();
      defaultInstanceProperties_.load(propertiesInputStream);
      propertiesInputStream.close();
    } catch (java.io.IOException ex) {
      errorStream_.println("Could not load IAIK PKCS#11 default configuration properties.");
      ex.printStackTrace(errorStream_); // Output to override default error output sink.
      defaultInstanceProperties_ = null;
    }

    // Check here if we have the Reminder class currently available.
    try {
      // Any Throwable, including a missing class, stops the whole JVM here during class loading,
      // not just this provider.
      new Reminder();
    } catch (Throwable ex) {
      ex.printStackTrace(errorStream_);
      errorStream_.println("Class iaik.pkcs.pkcs11.provider.Reminder not found! going to exit.");
      System.exit(1);
    }

    // Trigger class loading of any statically configured providers.
    try {
      // Listing providers makes the statically configured ones load now, before any instance of
      // this class is created.
      Security.getProviders();
    } catch (Throwable t) {
      errorStream_.println("Could not list all providers to ensure that all statically configured providers aer set up.");
      t.printStackTrace(errorStream_);
    }
  }

  /**
   * Creates a new provider instance using the default instance configuration.
   *
   * @throws IAIKPkcs11Exception If error during instantiation.
   */
  public IAIKPkcs11()
  throws IAIKPkcs11Exception
  {
    // The name is built before the synchronized block, so two threads constructing at once can
    // read the same counter and both take the name ":2".
    super(
        IAIKPkcs11.PROVIDER_BASE_NAME + ":" + (instanceCounter_ + 1),
        IAIKPkcs11.PROVIDER_VERSION,
        IAIKPkcs11.PROVIDER_INFO_BASE
      );

    // Provider instantiation must be thread safe!
    synchronized(IAIKPkcs11.class)
    {
      // The defaults stay a fallback layer, so setters on this instance leave the shared defaults
      // alone.
      properties_ = new Properties(getDefaultInstanceProperties());
      initialize(); // Do all the interesting work.

      // The list position is the instance number minus one; getProviderInstance relies on this
      // order.
      iaik.pkcs.pkcs11.provider.IAIKPkcs11.providerInstances_.add(this);
      // Incremented only after initialize succeeds, so a failed construction does not use up an
      // instance number.
      iaik.pkcs.pkcs11.provider.IAIKPkcs11.instanceCounter_++;
    } // :Synchronized.
  } // IAIKPkcs11().

  /**
   * Creates a new provider instance using the given properties on top of the default instance configuration.
   *
   * @param properties Properties object, which overrides the defaults.
   *
   * @throws IAIKPkcs11Exception If error during instantiation.
   */
  public IAIKPkcs11(java.util.Properties properties)
  throws IAIKPkcs11Exception
  {
    super(
        IAIKPkcs11.PROVIDER_BASE_NAME + ":" + (instanceCounter_ + 1),
        IAIKPkcs11.PROVIDER_VERSION,
        IAIKPkcs11.PROVIDER_INFO_BASE
      );

    // Provider instantiation must be thread safe!
    synchronized(IAIKPkcs11.class)
    {
      // The defaults stay a fallback layer; the given properties override them without changing
      // the shared defaults.
      properties_ = new Properties(getDefaultInstanceProperties());
      properties_.putAll(properties);
      initialize(); // Do all the interesting work.

      iaik.pkcs.pkcs11.provider.IAIKPkcs11.providerInstances_.add(this);
      iaik.pkcs.pkcs11.provider.IAIKPkcs11.instanceCounter_++;
    } // :Synchronized.
  } // IAIKPkcs11(Properties properties).

  /**
   * Add algorithm class names.
   */
  protected synchronized void addAlgorithms()
  {
    java.io.InputStream propertiesInputStream = null;
    try {
      // The algorithm file can be chosen per instance; the default one is used when no override is
      // set.
      String filename =
        properties_.getProperty("ALGORITHM_PROPERTIES", "iaik/pkcs/pkcs11/provider/IAIKPkcs11Algorithm.properties");

      propertiesInputStream =
        IAIKPkcs11.class
        .getClassLoader()
        .getResource(filename)
        .openStream();

      java.util.Properties algorithmProperties = new Properties();
      algorithmProperties.load(propertiesInputStream);

      for (java.util.Enumeration keyEnumeration = algorithmProperties.keys(); keyEnumeration.hasMoreElements(); ) {
        String key = (String) keyEnumeration.nextElement();
        Object value = algorithmProperties.get(key);

        // Goes through the overridden put, so every key is stored in lower case and a permission
        // check is made for each entry.
        this.put(key, value);
      }
    } catch (java.io.IOException ex) {
      // The exception text keeps only the message of the cause, not its stack trace.
      throw new IAIKPkcs11Exception(ex.toString());
    } finally {
      if (propertiesInputStream != null) {
        try {
          propertiesInputStream.close();
        } catch (java.io.IOException ex) {
          // Ignore!
        }
      }
    }
  } // addAlgorithms().

  /**
   * Helper method for determining whether a SecurityManager is installed and whether the according finegrained
   * permission has been defined.
   *
   * @param permissionName The name of the permission to check.
   */
  protected static void checkAccessPermission(String permissionName)
  {
    java.lang.SecurityManager securityManager = System.getSecurityManager();

    if (securityManager != null) {
      // Throws SecurityException when the permission is denied; nothing is checked when no
      // SecurityManager is installed.
      securityManager.checkSecurityAccess(permissionName);
    }
  }

  /**
   * Clears this provider so that it no longer contains the properties used to look up facilities implemented by the
   * provider.
   *
   * <p>
   * <b>NOTE</b> If a <code>java.lang.SecurityManager</code> instance is
   * installed and active the security permission "clearProviderProperties.{providerName}"
   * is required to successfully perform this method call.
   */
  public synchronized void clear()
  {
    checkAccessPermission("clearProviderProperties." + this.getName());

    super.clear();
  }

  /**
   * Determine if two Objects are the same.
   *
   * @param ref Object to compare with.
   *
   * @return True if the two Objects are the same, false otherwise. If The specified Object is not an instance of an
   *         Provider, false is always returned.
   */
  public synchronized boolean equals(Object ref)
  {
    // Identity equality, matching the identity-based hashCode below.
    return (this == ref);
  }

  /**
   * Return a get of configuration properties used when instantiating this provider.
   *
   * @return Default configuration properties of this provider.
   */
  protected static Properties getDefaultInstanceProperties()
  {
    java.util.Properties rv = null;

    // Read global configuration file.
    if (globalProperties_ != null) {
      // Append Number to "providerInstance."
      StringBuffer fileNameStringBuffer = new StringBuffer("providerInstance.".length() + 2);
      fileNameStringBuffer.append("providerInstance.");
      // Uses counter + 1, the number the instance being built will get, e.g. counter 0 looks up
      // "providerInstance.1".
      fileNameStringBuffer.append(iaik.pkcs.pkcs11.provider.IAIKPkcs11.instanceCounter_ + 1);

      String filename = globalProperties_.getProperty(fileNameStringBuffer.toString());

      if (filename != null) {
        java.io.InputStream propertiesInputStream = null;

        try {
          java.net.URL propertiesURL =
            IAIKPkcs11.class
            .getClassLoader()
            .getResource(filename);

          if (propertiesURL != null) {
            propertiesInputStream = propertiesURL.openStream();
            // Include default properties (cached).
            rv = new Properties(defaultInstanceProperties_);
            rv.load(propertiesInputStream);
          } else {
            errorStream_.print("Could not load IAIK PKCS#11 provider properties from \"");
            errorStream_.print(filename);
            errorStream_.println("\". Using defaults.");
            rv = defaultInstanceProperties_; // Use defaults (cached).
          }
        } catch (java.io.IOException ex) {
          ex.printStackTrace(errorStream_); // Output to override default error output sink.
          errorStream_.print("Could not load IAIK PKCS#11 provider properties from \"");
          errorStream_.print(filename);
          errorStream_.println("\". Using defaults.");
          rv = defaultInstanceProperties_; // Use defaults (cached).
        } finally {
          if (propertiesInputStream != null) {
            try {
              propertiesInputStream.close();
            } catch (java.io.IOException ex) {
              // Ignore!
            }
          }
        }
      } else {
        rv = defaultInstanceProperties_; // Use defaults (cached).
      }
    } else {
      rv = defaultInstanceProperties_; // Use defaults (cached).
    }

    return rv;
  }

  /**
   * Get the Delegate Provider to use for cryptographic operations in software directly without going through JCE
   * API. If none has been set explicitly, the class configured in the global properties is instantiated.
   *
   * @return The Delegate Provider.
   */
  public DelegateProvider getDelegateProvider()
  {
    // Double-checked lazy init; the field is volatile, so no thread sees it only partly published.
    if (delegateProvider_ == null) {
      synchronized(this) {
        if (delegateProvider_ == null) {
          // The per-instance delegate uses the global key "DELEGATE_PROVIDER", not the instance
          // properties.
          String className =
              globalProperties_.getProperty(
                  "DELEGATE_PROVIDER", "iaik.pkcs.pkcs11.provider.DefaultDelegateProvider"
                );

          try {
            delegateProvider_ = (DelegateProvider) Class.forName(className).newInstance();
          } catch (Exception ex) {
            ex.printStackTrace(errorStream_); // Output to override default error output sink.
            // On any load, cast or instantiation failure the built-in default is used silently
            // after the trace.
            delegateProvider_ = new DefaultDelegateProvider(); // Use default implementation.
          }
        }
      } // :Synchronized
    } // :if.

    return delegateProvider_;
  } // getDelegateProvider().

  /**
   * Get the default Delegate Provider to use for cryptographic operations in software directly without going through JCE
   * API. If none has been set explicitly, the class configured in the global properties is instantiated.
   *
   * @return The default Delegate Provider.
   */
  public static DelegateProvider getGlobalDelegateProvider()
  {
    if (globalDelegateProvider_ == null) {
      synchronized(IAIKPkcs11.class) // Synchronize on class.
      {
        if (globalDelegateProvider_ == null) {
          // Unlike the per-instance one, this lookup uses the key "globalDelegateProvider".
          String className =
              globalProperties_.getProperty(
                  "globalDelegateProvider", "iaik.pkcs.pkcs11.provider.DefaultDelegateProvider"
                );

          try {
            globalDelegateProvider_ = (DelegateProvider) Class.forName(className).newInstance();
          } catch (Exception ex) {
            ex.printStackTrace(errorStream_); // Output to override default error output sink.
            globalDelegateProvider_ = new DefaultDelegateProvider(); // Use default implementation.
          }
        }
      } // Synchronize on class.
    } // :if.

    return globalDelegateProvider_;
  } // getGlobalDelegateProvider().

  /**
   * Return the configuration properties used for global configuration (accross multiple instances) of this provider.
   *
   * @return The global configuration properties.
   */
  public static java.util.Properties getGlobalProperties()
  {
    return globalProperties_;
  }

  /**
   * Returns a human-readable description of the provider, slot and token used.
   *
   * @return A description of the provider and its services.
   */
  public String getInfo()
  {
    return info_;
  }

  /**
   * Get the name of the keystore support provider. Returns <code>null</code> if none is configured.
   *
   * @return The keystore support provider name; null if none configured.
   */
  public String getKeystoreSupportProvider()
  {
    return properties_.getProperty("KEY_STORE_SUPPORT_PROVIDER");
  } // getKeystoreSupportProvider().

  /**
   * Return the LoginManager which handles login, logout and PIN change process.
   *
   * @return The LoginManager which handles login, logout and PIN change process.
   */
  public LoginManager getLoginManager()
  {
    if (loginManager_ == null) {
      synchronized(this) {
        if (loginManager_ == null) {
          String className =
              globalProperties_.getProperty("LOGIN_MANAGER", "iaik.pkcs.pkcs11.provider.DefaultLoginManager");

          try {
            loginManager_ = (LoginManager) Class.forName(className).newInstance();
          } catch (Exception ex) {
            ex.printStackTrace(errorStream_);
            loginManager_ = new DefaultLoginManager(); // Use default implementation.
          }
        }
      }
    }

    return loginManager_;
  }

  /**
   * Get the initialization parameters of the PKCS#11 module.
   *
   * @return The specified module initialization parameters or null if none are configured.
   */
  public String getModuleInitializationParameters()
  {
    if (initializationParameters_ == null) {
      synchronized(this) {
        if (initializationParameters_ == null) {
          // An explicit value from setModuleInitializationParameters takes precedence; null is
          // re-read on every call.
          initializationParameters_ =
            properties_.getProperty("MODULE_INITIALIZATION_PARAMETERS", null);
        }
      }
    }

    return initializationParameters_;
  }

  /**
   * Get the provider properties.
   *
   * @return The provider properties.
   */
  public java.util.Properties getProperties()
  {
    return properties_;
  } // getProperties().

  /**
   * Gets the property with the specified key (looked up in lower case). If mechanism checking is enabled and the key
   * names an engine class, <code>null</code> is returned when the token does not support that engine class.
   *
   * @param key The property key.
   *
   * @return The value of the property; null if the property is not found.
   */
  public synchronized String getProperty(String key)
  {
    // Keys are stored in lower case by put, so lookups are lower-cased to match.
    String rv = super.getProperty(key.toLowerCase());

    if (isCheckMechanismSupported() && isEngineClassKey(key)) {
      if (rv != null) {
        // The cache is keyed by implementation class name, so each engine class is instantiated
        // once per initialize.
        PKCS11EngineClass engineClass = (PKCS11EngineClass) engineObjectsCache_.get(rv);
        if (engineClass == null) {
          try {
            engineClass = (PKCS11EngineClass) Class.forName(rv).newInstance();
            engineObjectsCache_.put(rv, engineClass);
          } catch (ClassNotFoundException ex) {
            // Each failure is rethrown unchecked, so the lookup fails instead of returning null.
            throw new IAIKPkcs11Exception("Error instanciating engine class: " + ex.toString());
          } catch (IllegalAccessException ex) {
            throw new IAIKPkcs11Exception("Error instanciating engine class: " + ex.toString());
          } catch (InstantiationException ex) {
            throw new IAIKPkcs11Exception("Error instanciating engine class: " + ex.toString());
          }
        }

        // engine-class present
        if (!engineClass.isSupportedBy(tokenManager_)) {
          // Hides the service so the JCE will not select this provider for a mechanism the token
          // lacks.
          rv = null;
        }
      }
    }

    return rv;
  }

  /**
   * Returns the value associated with the specified key in the provider.
   *
   * @param key The name of the key.
   * @param defaultValue If the provider entry is <code>null</code> this parameter is returned as default value.
   *
   * @return The provider entry value with the given key.
   */
  public synchronized String getProperty(String key, String defaultValue)
  {
    // Not lower-cased and not mechanism-checked, unlike the one-argument variant.
    return super.getProperty(key, defaultValue);
  }

  /**
   * Gets the service for the given type and algorithm or alias. A service whose engine class
   * {@link #getProperty(String) getProperty(String)} hides is not returned either, so the JCE
   * selects through this method by the same mechanism check.
   *
   * @param type The type of the service, e.g. "Cipher".
   * @param algorithm The algorithm name or an alias of it.
   *
   * @return The service; null if there is none or the token does not support it.
   */
  public Provider.Service getService(String type, String algorithm)
  {
    Provider.Service service = super.getService(type, algorithm);

    if ((service != null) && (getProperty(service.getType() + "." + service.getAlgorithm()) == null)) {
      service = null;
    }

    return service;
  }

  /**
   * Get the specified instance of this provider class.
   *
   * @param instanceNumber Number of the requested instance (test <code>{@link #getProviderInstanceCount() getProviderInstanceCount()}</code> how many instances of this provider
   *   implementation exist).
   *
   * @return The requested provider instance, or null if it is not available.
   */
  public static synchronized IAIKPkcs11 getProviderInstance(int instanceNumber)
  {
    IAIKPkcs11 rv = null;

    try {
      int instanceCount = providerInstances_.size();

      // Instance numbers are 1-based: valid from 1 to the current count.
      if ((instanceCount <= 0) || (instanceNumber <= 0) || (instanceNumber > instanceCount)) {
        throw new iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception(
            "The requested instance with number  " + instanceNumber + " is not available."
          );
      }

      // No need to check thrown exception, just catch all.
      rv = (iaik.pkcs.pkcs11.provider.IAIKPkcs11) providerInstances_.get(instanceNumber - 1);
    } catch (Throwable thr) {
      // Ignore!
    }

    return rv;
  }

  /**
   * Get the number of instances of this provider currently instantiated.
   *
   * @return The number of instances being currently instantiated.
   */
  public static synchronized int getProviderInstanceCount()
  {
    return iaik.pkcs.pkcs11.provider.IAIKPkcs11.providerInstances_.size();
  }

  /**
   * Get the instance number from the given Provider name string. If the number cannot be retrieved, -1 is returned.
   *
   * @param providerName The Provider name string to get number from (with or without base name prefix).
   *
   * @return The instance number from the given Provider name string, or -1.
   */
  public static synchronized int getProviderInstanceNumber(String providerName)
  {
    // Skips the base name plus one separator character, e.g. "IAIK PKCS#11:3" gives "3".
    providerName =
        (providerName.startsWith(PROVIDER_BASE_NAME + ":"))
            ? (providerName.substring(PROVIDER_BASE_NAME.length() + 1))
            : (providerName);

    int rv;
    try {
      // Anything not numeric, including a bare base name, gives -1.
      rv = Integer.parseInt(providerName);
    } catch (NumberFormatException ex) {
      rv = -1;
    }

    return rv;
  }

  /**
   * Get the maximum number of sessions which should be held in the session pool. Defaults to 100; values below 1
   * result in 1.
   *
   * @return The maximum session pool size.
   */
  public synchronized int getSessionPoolMaxSize()
  {
    // A value that is not numeric throws NumberFormatException; values of 0 or below become 1.
    return Math.max(Integer.parseInt(properties_.getProperty("SESSION_POOL_MAX_SIZE", "100")), 1);
  }

  /**
   * Return the tokenManager that is used by this provider intance.
   *
   * @return The tokenManager that is used by this provider intance.
   */
  public TokenManager getTokenManager()
  {
    return tokenManager_;
  }

  /**
   * Get the user PIN for this provider.
   *
   * @return The user PIN explicitly set or the one read from the provider properties {@link #getProperties()
   *   getProperties()}; <code>null</code> if neither is available.
   */
  public char[] getUserPIN()
  {
    if (userPIN_ == null) {
      synchronized(this) {
        if (userPIN_ == null) {
          // Read once and cached; later property changes are ignored until setUserPIN.
          String pinString = properties_.getProperty("USER_PIN", null);
          if (pinString != null) {
            userPIN_ = pinString.toCharArray();
          }
        }
      }
    }

    return userPIN_;
  }

  /**
   * Returns the version number of this provider.
   *
   * @return The version number of this provider.
   */
  public double getVersion()
  {
    return version_;
  }

  /**
   * Returns a hash code value for this object.
   *
   * @return A hash code value for this object.
   */
  public synchronized int hashCode()
  {
    return System.identityHashCode(this);
  }

  /**
   * Initialize this provider instance; open and use PKCS#11 module.
   *
   * @throws IAIKPkcs11Exception If module cannot be opened or no suitable slot is available.
   */
  public synchronized void initialize()
    throws IAIKPkcs11Exception
  {
    // Re-initialization releases sessions held by the previous token manager before it is
    // replaced.
    if (tokenManager_ != null) {
      tokenManager_.clearSessionPool(false);
    }

    // Algorithms are registered before the token manager exists; the mechanism check needs
    // tokenManager_ later.
    addAlgorithms();

    try {
      tokenManager_ = new TokenManager(this);
    } catch (java.io.IOException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    } catch (iaik.pkcs.pkcs11.TokenException ex)
    {
      throw new IAIKPkcs11Exception(ex.toString());
    }

    setVersion();
    setInfo();

    // A fresh cache is needed because engine support depends on the new token manager.
    engineObjectsCache_ = new java.util.Hashtable();
  } // initialize().

  /**
   * Helper method which inserts the provider within the provider list, but ensures that the "Null" Cipher service
   * provider is available (preinitialized).
   *
   * @param provider Provider instance to insert.
   * @param position Position where provider shall be inserted.
   */
  public static void insertProviderAtForJDK14(Provider provider, int position)
  {
    if (provider == null) {
      throw new NullPointerException("Argument \"provider\" must not be null.");
    }

    // Saves all entries so the provider can be emptied and refilled around the insertion.
    Hashtable providerProperties = new Hashtable(provider.size());
    providerProperties.putAll(provider);
    provider.clear();

    Provider nullCipherProvider = provider;

    // The provider temporarily offers only the null cipher while it is inserted.
    nullCipherProvider.put("cipher.null", "iaik.pkcs.pkcs11.provider.NullCipher");

    // Add provider to list of enabled providers.
    Security.insertProviderAt(nullCipherProvider, position);

    // Force initialization of the Cipher with the "null" algorithm using Cipher.getInstance(String,String).
    try {
      // Resolving a cipher through this provider by name, while it is registered, forces the JCE
      // to set it up; failures are ignored.
      Cipher.getInstance("null", provider.getName());
    } catch (Exception ex) {
      // Ignore!
    }

    // Removes the temporary entry and restores the saved services.
    nullCipherProvider.remove("cipher.null");
    provider.putAll(providerProperties);
  }

  /**
   * Return whether to check mechanisms and key types supported by token by using customized engine classes.
   *
   * @return True if mechanism support is checked, false otherwise.
   */
  public boolean isCheckMechanismSupported()
  {
    return Boolean.valueOf(properties_.getProperty("CHECK_MECHANISM_SUPPORTED", "false")).booleanValue();
  } // isCheckMechanismSupported().

  /**
   * Return whether to use the enabled software fallback (means software algorithm if HW token not supporting the
   * requested mechanism).
   *
   * @return True if SW algorithm fallback shall be used, false otherwise.
   */
  public static boolean isEnableSoftwareDelegation()
  {
    // Defaults to enabled; a missing global file makes this throw NullPointerException.
    return Boolean.valueOf(globalProperties_.getProperty("enableSoftwareDelegation", "true")).booleanValue();
  }

  /**
   * Checks if the string passed is starting with the name of an engine-class key.
   *
   * @param key The attribute key to be checked.
   *
   * @return <code>true</code> if the key starts with an engine class name, <code>false</code> otherwise.
   */
  protected boolean isEngineClassKey(String key)
  {
    boolean rv = false;

    if (key != null) {
      // Lower-cased here as well, so mixed-case keys still match.
      key = key.toLowerCase();

      rv =
        (key.startsWith("signature."))
        || (key.startsWith("cipher."))
        || (key.startsWith("keygenerator."))
        || (key.startsWith("keypairgenerator."))
        || (key.startsWith("messagedigest."))
        || (key.startsWith("mac."))
        || (key.startsWith("keyagreement."))
        || (key.startsWith("keystore."))
        || (key.startsWith("keyfactory."))
        || (key.startsWith("secretkeyfactory."))
        || (key.startsWith("securerandom."));
    }

    return rv;
  } // isEngineClassKey(String key).

  /**
   * Return whether instance is of type IAIKPkcs11.
   *
   * @param provider Instance to be tested.
   *
   * @return True if this is an instance of JCE provider for PKCS#11.
   */
  public static boolean isIAIKPkcs11Provider(Provider provider)
  {
    return (provider instanceof IAIKPkcs11);
  }

  /**
   * Return whether the keystore session is logged in on demand. Value can be changed by using {@link
   * #setLoginKeystoreOnDemand(boolean) setLoginKeystoreOnDemand(boolean)}.
   *
   * @return True if keystore login happens on demand, false otherwise (default).
   */
  public boolean isLoginKeystoreOnDemand()
  {
    return Boolean.valueOf(properties_.getProperty("LOGIN_KEYSTORE_SESSION_ON_DEMAND", "false")).booleanValue();
  } // isLoginKeystoreOnDemand().

  /**
   * Reads a property list (key and element pairs) from the input stream.
   *
   * <p>
   * <b>NOTE</b> If a <code>java.lang.SecurityManager</code> instance is
   * installed and active the security permission "loadProviderProperties.{providerName}" is required to
   * successfully perform this method call.
   *
   * @param inStream The input stream.
   *
   * @throws java.io.IOException An exception if an error occurs when reading from the input stream.
   */
  public synchronized void load(java.io.InputStream inStream)
  throws java.io.IOException
  {
    checkAccessPermission("loadProviderProperties." + this.getName());

    super.load(inStream);
  }

  /**
   * Sets the key property to have the specified <code>value</code>. The key is stored in lower case.
   *
   * <p>
   * <b>NOTE</b> If a <code>java.lang.SecurityManager</code> instance is
   * installed and active the security permission "putProviderProperty.{providerName}" is required
   * to successfully perform this method call.
   *
   * @param keyObj The key to be placed into this property list.
   * @param valueObj The value corresponding to <code>key</code>.
   *
   * @return The previous value of the specified key in this property list, or null if it did not have one.
   */
  public synchronized Object put(Object keyObj, Object valueObj)
  {
    checkAccessPermission("putProviderProperty." + this.getName());

    if (keyObj != null) {
      // Lower-casing keys makes lookups case-insensitive through getProperty and remove.
      keyObj = keyObj.toString().toLowerCase();
    }

    return super.put(keyObj, valueObj);
  }

  /**
   * Copies all of the mappings from the specified Map to this provider. These mappings will replace any properties that this
   * provider had for any of the keys currently in the specified Map.
   *
   * <p>
   * <b>NOTE</b> If a <code>java.lang.SecurityManager</code> instance is
   * installed and active the security permission
   * "putAllProviderProperties.{providerName}" is required to successfully perform this method call.
   *
   * @param mapping Mappings to be stored in this provider.
   */
  public synchronized void putAll(java.util.Map mapping)
  {
    checkAccessPermission("putAllProviderProperties." + this.getName());

    // Bypasses the overridden put, so keys are stored as given, not in lower case.
    super.putAll(mapping);
  }

  /**
   * Removes the key (and its corresponding value) from this property list. The key is looked up in lower case.
   *
   * <p>
   * <b>NOTE</b> If a <code>java.lang.SecurityManager</code> instance is
   * installed and active the security permission
   * "removeProviderProperty.{providerName}" is required to successfully perform this method call.
   *
   * @param keyObj The key that needs to be removed.
   *
   * @return The value to which the key had been mapped in this hashtable, or null if the key did not have a mapping.
   */
  public synchronized Object remove(Object keyObj)
  {
    checkAccessPermission("removeProviderProperty." + this.getName());

    if (keyObj != null) {
      keyObj = keyObj.toString().toLowerCase();
    }

    return super.remove(keyObj);
  }

  /**
   * Set whether to check mechanisms and key types supported by token by using customized engine classes.
   *
   * @param checkMechanismSupported True if mechanism support shall be checked, false otherwise.
   */
  public void setCheckMechanismSupported(boolean checkMechanismSupported)
  {
    properties_.setProperty("CHECK_MECHANISM_SUPPORTED", String.valueOf(checkMechanismSupported));
  } // setCheckMechanismSupported(boolean checkMechanismSupported).

  /**
   * Set the Delegate Provider to use for cryptographic operations in software directly without going through JCE
   * API.
   *
   * @param delegateProvider Delegate Provider.
   */
  public void setDelegateProvider(DelegateProvider delegateProvider)
  {
    delegateProvider_ = delegateProvider;
  } // setDelegateProvider(DelegateProvider delegateProvider).

  /**
   * Set whether to use the enabled software fallback (means software algorithm if HW token not supporting the requested
   * mechanism).
   *
   * @param enableSoftwareDelegation True if SW algorithm fallback shall be used, false otherwise.
   */
  public static void setEnableSoftwareDelegation(boolean enableSoftwareDelegation)
  {
    globalProperties_.setProperty("enableSoftwareDelegation", String.valueOf(enableSoftwareDelegation));
  }

  /**
   * Set the default Delegate Provider to use for cryptographic operations in software directly without going through JCE
   * API.
   *
   * @param delegateProvider Default Delegate Provider.
   */
  public static void setGlobalDelegateProvider(DelegateProvider delegateProvider)
  {
    globalDelegateProvider_ = delegateProvider;
  } // setGlobalDelegateProvider(DelegateProvider delegateProvider).

  /**
   * Set the info string of this provider based on PKCS#11 module and slot information.
   */
  protected synchronized void setInfo()
  {
    String moduleName = null;
    try {
      // Falls back to the module path when the library description cannot be read.
      moduleName = tokenManager_.getModule().getInfo().getLibraryDescription();
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      moduleName = tokenManager_.getModulePath();
    }

    String slotDescription = null;
    try {
      slotDescription = tokenManager_.getSlot().getSlotInfo().getSlotDescription();
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      // Falls back to the numeric slot ID when the slot description cannot be read.
      slotDescription = Long.toString(tokenManager_.getSlot().getSlotID());
    }

    StringBuffer newInfo =
      new StringBuffer(PROVIDER_INFO_BASE.length() + moduleName.length() + slotDescription.length() + 20);
    newInfo.append(PROVIDER_INFO_BASE);
    newInfo.append("slot \"").append(slotDescription.trim()).append("\"");
    newInfo.append(" of module \"").append(moduleName.trim()).append('"');
    newInfo.append(" from PKCS#11 library \"").append(tokenManager_.getModulePath()).append('"');
    info_ = newInfo.toString();
  } // setInfo().

  /**
   * Explicitly set the name of the keystore support provider.
   *
   * @param alternateKeystoreProvider Keystore support provider name to use.
   */
  public void setKeystoreSupportProvider(String alternateKeystoreProvider)
  {
    properties_.setProperty("KEY_STORE_SUPPORT_PROVIDER", alternateKeystoreProvider);
  } // setKeystoreSupportProvider(String alternateKeystoreProvider).

  /**
   * Set whether the keystore session is logged in on demand.
   *
   * @param loginOnDemand True for login on demand, false otherwise.
   */
  public void setLoginKeystoreOnDemand(boolean loginOnDemand)
  {
    properties_.setProperty("LOGIN_KEYSTORE_SESSION_ON_DEMAND", String.valueOf(loginOnDemand));
  }

  /**
   * Set the LoginManager which handles login, logout and PIN change process.
   *
   * @param loginManager The LoginManager which handles login, logout and PIN change process.
   */
  public void setLoginManager(LoginManager loginManager)
  {
    loginManager_ = loginManager;
  }

  /**
   * Explicitly set the module initialization parameters. If used it overrides the
   * "MODULE_INITIALIZATION_PARAMETERS" provider property.
   *
   * @param initializationParameters Initialization Parameters to use instead of the ones provided by the properties
   *   file.
   */
  public void setModuleInitializationParameters(String initializationParameters)
  {
    initializationParameters_ = initializationParameters;
  }

  /**
   * Set the maximum number of sessions which shall be held in a session pool.
   *
   * @param maxPoolSize Maximum number of session kept in the session pool. If <code>maxPoolSize</code> is set to less
   *   than 1, it is automatically set to 1.
   */
  public synchronized void setSessionPoolMaxSize(int maxPoolSize)
  {
    // Minimum number of sessions kept in the session pool is 1.
    maxPoolSize = Math.max(maxPoolSize, 1);

    properties_.setProperty("SESSION_POOL_MAX_SIZE", String.valueOf(maxPoolSize));
  }

  /**
   * Set the PIN to use for User login to the token.
   *
   * @param userPIN User PIN to use for this provider.
   */
  public void setUserPIN(char[] userPIN)
  {
    // The array is stored as passed in, not copied; changes made by the caller show through.
    userPIN_ = userPIN;
  }

  /**
   * Set the version of this provider.
   */
  protected void setVersion()
  {
    version_ = PROVIDER_VERSION;
  } // setVersion().

  /**
   * Returns a human-readable description of the provider and its services.
   *
   * @return A description of the provider and its services.
   */
  public String toString()
  {
    final String providerName = getName();

    StringBuffer rv = new StringBuffer(providerName.length() + 16);

    rv.append(providerName);

    rv.append(", version: ");
    rv.append(version_);
    rv.append(", info: ");
    rv.append(info_);

    return rv.toString();
  }
} // > class IAIKPkcs11.
