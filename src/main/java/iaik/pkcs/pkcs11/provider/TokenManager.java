package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.SessionInfo;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The TokenManager is bound to a Provider and manages the sessions of the token on the slot specified within the Provider's properties. If no slot is specified, the TokenManager refers to the first slot of the module that is not yet used by another TokenManager.
 */
public class TokenManager {

  /**
   * Flag for debugging additional information.
   */
  private static final boolean DEBUG = false;
  
  /**
   * Lock object for synchronization of the module maps defined below.
   */
  protected static final Object moduleMapsLock_ = new Object();

  /**
   * The 'used single modules' pool. It holds all modules that are currently
   * in use and re-uses the module objects for the modules that 
   * are initialized with the same parameters.
   */
  protected static final HashMap usedModulesMap_ = new HashMap(4);

  /**
   * This map holds the references counters for every module in single module
   * pool.
   */
  protected static final HashMap modulesUsageCounterMap_ = new HashMap(4);
  
  /**
   * This map stores the used slots for a given module.
   */
  protected static final HashMap usedSlotsMap_ = new HashMap(4);
  
  /**
   * The provider which this manager belongs to.
   */
  protected IAIKPkcs11 myProvider_;
  
  /**
   * The PKCS11 module's path used for this TokenManager.
   */
  protected String pkcs11ModulePath_;

  /**
   * The PKCS11 module used for this TokenManager stored as the real module 
   * object instead of the provider's properties string.
   */
  protected Module pkcs11module_;

  /**
   * The slot which is managed by this TokenManager
   */
  protected Slot slot_;
  
  /**
   * This pool holds read-only sessions for this provider's token.
   */
  protected LinkedList sessionROPool_;

  /**
   * This pool holds read-write sessions for this provider's token.
   */
  protected LinkedList sessionRWPool_;

  /**
   * This specifies the maximum amount of sessions opened in the pool.
   */
  protected int sessionPoolMaxSize_;

  /**
   * This int value specifies the current amount of open sessions
   * in the pool. Changed only under the monitor of this manager, as is
   * openedSessionsTotal_.
   */
  protected int openSessions_;
  
  /**
   * This int value specifies the number of the overall count of 
   * sessions opened with this manager.
   */
   protected int openedSessionsTotal_;
 
  /**
   * This map holds the reference counts of sessions that are in use.
   * In order to clear only sessions that are not in use anymore.
   */
  protected Map sessionKeySessionReferenceCounts_ = new HashMap(4);

  /**
   * This constructor creates a new TokenManager for the given provider.
   * 
   * @param myProvider The provider to bind this TokenManager to.
   * @exception TokenException Thrown if the PKCS#11 initialize operation failed.
   * @exception NullPointerException If the myProvider argument is null.
   */
  public TokenManager(IAIKPkcs11 myProvider)
    throws IOException, TokenException, IAIKPkcs11Exception
  {
    if (myProvider == null) {
      throw new NullPointerException("Argument \"myProvider\" must not be null");
    }
    myProvider_ = myProvider;

    // Initialization of the module and the slot.
    Properties myProviderProperties = myProvider_.getProperties();
    String myModulePath = myProviderProperties.getProperty("PKCS11_NATIVE_MODULE");
    String mySlotIdStr = myProviderProperties.getProperty("SLOT_ID");

    // Try to get the module from the pool. 
    Module myModule = Module.getInstance(myModulePath);
    // One module instance is shared by all managers that use the same module path, and the first
    // user initializes it. The pool lookup, the reference counting and the initialization must
    // happen together under this lock so that a module is initialized only once.
    synchronized (TokenManager.moduleMapsLock_) {
      // Check if we already have that module and take it from the pool if we do.
      Module mod = (Module) TokenManager.usedModulesMap_.get(myModule);
      if (mod != null) {
        myModule = mod;
      } else {
        // Store the newly instantiated module in the pool (for counting and usage).
        TokenManager.usedModulesMap_.put(myModule, myModule);
      }
      
      // Count the module usage (i.e. the number of token managers using this module).
      // If this TokenManager is the first using the module then initialize the
      // module as well.
      Integer modCounter = (Integer) TokenManager.modulesUsageCounterMap_.get(myModule);
      // A missing counter means no manager is using the module yet, so the native module still has
      // to be initialized.
      if (modCounter == null) {
        String initParams = myProvider_.getModuleInitializationParameters();
        if (initParams == null) {
          myModule.initialize(null);
        } else {
          DefaultInitializeArgs defaultInitializeArgs = new DefaultInitializeArgs();
          byte[] initParamsBytes = initParams.getBytes("UTF-8");
          // The parameters are passed as UTF-8 bytes in the reserved field, followed by 9 zero
          // bytes. For example, a 10-byte parameter string gives a 19-byte array.
          byte[] reserved = new byte[initParamsBytes.length + 9];
          System.arraycopy(initParamsBytes, 0, reserved, 0, initParamsBytes.length);
          defaultInitializeArgs.setReserved(reserved);
          myModule.initialize(defaultInitializeArgs);
        }
        TokenManager.modulesUsageCounterMap_.put(myModule, new Integer(1));
      } else {
        TokenManager.modulesUsageCounterMap_.put(myModule, new Integer(modCounter.intValue() + 1));
      }      
    }
    // Set now, so that finalize gives the counted reference back if no slot is found below.
    pkcs11module_ = myModule;

    // Slot bookkeeping is guarded by the map itself rather than moduleMapsLock_, so this block and
    // the module block are not atomic with each other.
    synchronized (TokenManager.usedSlotsMap_) {
      // Check which slots have been used before for this module (maybe null).
      Set usedSlots = (Set) TokenManager.usedSlotsMap_.get(myModule);
      if (usedSlots == null) {
        usedSlots = new HashSet();
        TokenManager.usedSlotsMap_.put(myModule, usedSlots);
      }
      
      // Now initialize the slot_ that will be used with this token manager (maybe).
      if ((mySlotIdStr == null) || mySlotIdStr.equals("")) {
        // If no slot id is configured search for a slot that was not used previously.
        Slot[] availableSlots = myModule.getSlotList(true);
        if (availableSlots.length > 0) {
          for (int i=0; i<availableSlots.length; i++) {
            if (!usedSlots.contains(availableSlots[i])) {
              slot_ = availableSlots[i];
              break;
            }
          }
        }

        // If there was no slot found, then get token (not just present token) slots
        // and search for non-used slots amongst those slots. 
        if (slot_ == null) {
          availableSlots = myModule.getSlotList(false);
          if (availableSlots.length > 0) {
            for (int i=0; i<availableSlots.length; i++) {
              if (!usedSlots.contains(availableSlots[i])) {
                slot_ = availableSlots[i];
                break;
              }
            }
          }
        }

        if (slot_ == null) {
          throw new IAIKPkcs11Exception("No slot found for this module: " + myModule);
        }
      } else {
        // A non-numeric SLOT_ID makes parseLong throw NumberFormatException.
        long newId = Long.parseLong(mySlotIdStr);
        // Check if we already used that slot id.
        Iterator iter = usedSlots.iterator();
        while (iter.hasNext()) {
          Slot slot = (Slot) iter.next();
          if (slot.getSlotID() == newId) {
            slot_ = slot;
            break;
          }
        }

        if (slot_ == null) {
          Slot[] slots = myModule.getSlotList(false);
          for (int i = 0; i < slots.length; i++) {
            if (slots[i].getSlotID() == newId) {
              slot_ = slots[i];
              break;
            }
          }
        }
        
        // If the slot was still not found, we have no such slot.
        if (slot_ == null) {
          throw new IAIKPkcs11Exception("Slot with the configured ID " + newId + " not found.");
        }
      }
      
      // Finally remember the slot as used slot for this module.
      usedSlots.add(slot_);
    }

    // All set initialization of module and slot is done...
    pkcs11ModulePath_ = myModulePath;

    sessionROPool_ = new LinkedList();
    sessionRWPool_ = new LinkedList();

    // A pool size of 0 or less means every disposed session is closed instead of pooled.
    sessionPoolMaxSize_ = myProvider_.getSessionPoolMaxSize();
  }

  /**
   * Clears the session pool.
   * @param closeSessions if true these sessions are closed.
   */
  public void clearSessionPool(boolean closeSessions)
  {
    // Locks are taken in the order RO pool, then RW pool, the same order as in disposeSession,
    // which avoids deadlock between the two.
    synchronized (sessionROPool_) {
      synchronized (sessionRWPool_) {
        if (closeSessions) {
          Iterator iter = sessionROPool_.iterator();
          while (iter.hasNext()) {
            try {
              Session session = (Session)iter.next();
              session.closeSession();
              // Decremented only after a successful close, but it is reset to 0 at the end anyway,
              // so a failed close does not leave a stale count.
              synchronized (this) {
                openSessions_--;
              }
            } catch (TokenException ex) {
              // do nothing
            }
          }
          iter = sessionRWPool_.iterator();
          while (iter.hasNext()) {
            try {
              Session session = (Session)iter.next();
              session.closeSession();
              synchronized (this) {
                openSessions_--;
              }
            } catch (TokenException ex) {
              // do nothing
            }
          }
        }
        sessionROPool_.clear();
        sessionRWPool_.clear();
        synchronized (this) {
          openSessions_ = 0;
        }
      }        
    }
  }

  /**
   * Decreases the reference count for the given session.
   * @param usedSession The session in use.
   * @return The current reference count.
   */
  public int decreaseReferenceCount(Session usedSession)
  {
    int refCount = 0;
    synchronized (sessionKeySessionReferenceCounts_) {
      Integer refCountObj = (Integer)sessionKeySessionReferenceCounts_.get(usedSession);
      if (refCountObj != null) {
        refCount = refCountObj.intValue();
        if (refCount > 1) {
          refCount--;
          refCountObj = new Integer(refCount);
          sessionKeySessionReferenceCounts_.put(usedSession, refCountObj);
        } else {
          sessionKeySessionReferenceCounts_.remove(usedSession);
          refCount = 0;
        }
      }
    }
    return (refCount);
  }

  /**
   * Disposes the session. It is returned back to the pool if the
   * pool size limit is not reached or closed.
   * @param session to dispose.
   */
  public void disposeSession(Session session)
  {
    if (session != null) {
      try {
        // Queried before locking, so a session that is already broken goes to the catch block and
        // is closed instead of being pooled.
        SessionInfo sessionInfo = session.getSessionInfo();
        synchronized (sessionROPool_) {
          synchronized (sessionRWPool_) {
            // The limit applies to both pools together, not to each pool separately.
            if ((sessionROPool_.size() + sessionRWPool_.size()) < sessionPoolMaxSize_) {
              if (sessionInfo.isRwSession()) {
                sessionRWPool_.addLast(session);
              } else {
                sessionROPool_.addLast(session);
              }
            } else {
              try {
                // close session if the session pool is full
                session.closeSession();
                synchronized (this) {
                  openSessions_--;
                }
              } catch (TokenException ex1) {
                // do nothing
              }
            }
          }          
        }        
      } catch (TokenException ex) {
        // The session info could not be read, so the session is not reused; closing it may fail as
        // well if it is already gone.
        try {
          session.closeSession();
          synchronized (this) {
            openSessions_--;
          }
        } catch (TokenException ex1) {
          // the session was already closed, do nothing.
        }
      }
    }
  }

  /**
   * Check consistent end of life. If this manager was the last manager for the
   * current used module, finalize the module.
   * @throws Throwable as thrown by Object.finalize().
   */
  public void finalize()
    throws Throwable
  {
    // The slot is given back, so that a later manager without a configured slot may take it.
    synchronized (TokenManager.usedSlotsMap_) {
      Set usedSlots = (Set) TokenManager.usedSlotsMap_.get(pkcs11module_);
      if (usedSlots != null) {
        usedSlots.remove(slot_);
      }
    }
    // If this token manager was the last using this module,
    // the module is removed from the pool and finalized.
    synchronized (TokenManager.moduleMapsLock_) {
      // Gives back this manager's reference to the module. When the last reference goes, the
      // module is removed from the pool and finalized natively.
      Integer counterObj = (Integer)TokenManager.modulesUsageCounterMap_.get(pkcs11module_);
      if (counterObj != null) {
        int counter = counterObj.intValue();
        if (counter > 1) {
          counter--;
          TokenManager.modulesUsageCounterMap_.put(pkcs11module_, new Integer(counter));
        } else {
          TokenManager.modulesUsageCounterMap_.remove(pkcs11module_);
          TokenManager.usedModulesMap_.remove(pkcs11module_);
          pkcs11module_.finalize(null);
        }
      } else {
        TokenManager.usedModulesMap_.remove(pkcs11module_);
        pkcs11module_.finalize(null);
      }
    }
    super.finalize();
  }

  /**
   * This method returns a TokenKeyStore object that uses IAIK PKCS#11 implementation.
   * @return TokenKeyStore for the token bound to this TokenManager.
   */
  public TokenKeyStore getKeyStore()
  {
    TokenKeyStoreSpi keyStoreSPI = new TokenKeyStoreSpi(this);
    // Every call creates a new SPI and key store, which are loaded empty by their constructor.
    return (new TokenKeyStore(keyStoreSPI, myProvider_, "TokenKeyStoreSpi"));
  }
  
  /**
   * This method returns the PKCS#11 module that is used by this manager's token.
   * @return The PKCS#11 module.
   */
  public Module getModule()
  {
    return (pkcs11module_);
  }

  /**
   * This method returns the PKCS#11 module path that is used by this manager's token.
   * @return The name of the PKCS#11 library.
   */
  public String getModulePath()
  {
    return (pkcs11ModulePath_);
  }

  /**
   * This method returns the provider this manager belongs to.
   * @return Provider my container Provider.
   */
  public IAIKPkcs11 getProvider()
  {
    return (myProvider_);
  } 

  /**
   * This method returns an initialized session depending on access mode.
   * If needed a session is currently opened, initialized and returned.
   * Otherwise, a previously used session is taken from the session pool.
   * 
   * @param openRWSession The access mode of the session to open.
   * @return Session opened session.
   * @exception TokenException Thrown if session could not be opened.
   * @exception IAIKPKCS11TokenUnavailableException Thrown if token 
   * is logically unavailable.
   */
  public Session getSession(boolean openRWSession)
    throws TokenException, IAIKPkcs11TokenUnavailableException
  {
    Session newSession = null;
    Token myToken;

    // A null token means the slot is empty; in that case the pool is dropped without closing its
    // sessions and an exception is thrown.
    myToken = slot_.getToken();

    if (myToken != null) {
      // Sessions taken from the pool may have gone stale, for example after the token was removed.
      // Any session that fails getSessionInfo causes the whole pool to be closed and the loop to
      // try again until a working session is obtained.
      do {
        if (openRWSession == false) {
          synchronized (sessionROPool_) {
            if (sessionROPool_.size() > 0) {
              newSession = (Session)sessionROPool_.removeFirst();
            } else {
              // The first flag requests a serial session as PKCS#11 demands; the second selects
              // read-write or read-only.
              newSession = myToken.openSession(true, openRWSession, null, null);
              // The RO and RW paths hold different pool locks, so the counters are changed under
              // the monitor of this manager.
              synchronized (this) {
                openSessions_++;
                openedSessionsTotal_++;
              }
            }
          }    
        } else {
          synchronized (sessionRWPool_) {
            if (sessionRWPool_.size() > 0) {
              newSession = (Session)sessionRWPool_.removeFirst();
            } else {
              newSession = myToken.openSession(true, openRWSession, null, null);
              synchronized (this) {
                openSessions_++;
                openedSessionsTotal_++;
              }
            }
          }    
        }
        //try if the session is really open, this throws an exception
        //if not
        try {
          // Only a call that succeeds proves the session is still open.
          newSession.getSessionInfo();
        } catch (TokenException tokenException) {
          // the pool is cleared and its sessions are closed, then a new
          // session is tried.
          clearSessionPool(true);
          newSession = null;
        }
      } while (newSession == null);  
    } else {
    	clearSessionPool(false);
      throw new IAIKPkcs11TokenUnavailableException("Token unavailable.");
    }
    return (newSession);
  }
 
  /**
   * This method returns the slot.
   * @return Slot my slot.
   */
  public Slot getSlot()
  {
    return (slot_);
  } 

  /**
   * This method returns the token assigned to the slot this TokenManager monitors.
   * @return the token assigned to the slot this TokenManager monitors.
   * @exception TokenException thrown if an error occurs during accessing the smartcard.
   */
  public Token getToken()
    throws TokenException
  {
    return (slot_.getToken());
  } 

  /**
   * Increases the reference count for the given session.
   * @param sessionInUse The session in use.
   * @return The current reference count.
   */
  public int increaseReferenceCount(Session sessionInUse)
  {
    int refCount;
    synchronized (sessionKeySessionReferenceCounts_) {
      Integer refCountObj = (Integer)sessionKeySessionReferenceCounts_.get(sessionInUse);
      if (refCountObj == null) {
        refCount = 1;
      } else {
        refCount = refCountObj.intValue();
        refCount++;
      }
      refCountObj = new Integer(refCount);
      sessionKeySessionReferenceCounts_.put(sessionInUse, refCountObj);
    }
    return (refCount);
  }

  /**
   * Checks if a certain feature is mapped for the token.
   * 
   * @param mechanism PKCS#11 mechanism which must be mapped on the token.
   * @param mechanismFeatures possible feature of the mechanism which must
   * be mapped on the token. May be null.
   * @return true if the mechanism is mapped and supports the given 
   * mechanism features (if set).
   * @exception TokenException Thrown
   * if operation in PKCS #11 token fails.
   */
  public boolean isMechanismFeatureSupported(Mechanism mechanism, 
    MechanismInfo mechanismFeatures)
    throws TokenException
  {
    if (mechanism == null) {
      throw new NullPointerException("Argument \"mechanism\" must not be null.");
    }

    boolean featureSupported = false;
    Token myToken = getToken();
    if (myToken != null) {
      Mechanism mechanismList[] = myToken.getMechanismList();
  
      // search the token's mechanisms for the given mechanism and
      // check whether it supports the given feature.
      int i = 0;
      while ((featureSupported == false) && (i < mechanismList.length)) {
        if (mechanism.equals(mechanismList[i])) {
          // mechanism found.
          featureSupported = true;

          // Digest mechanisms have their key-size limits set to 0 so that the supports comparison
          // does not fail on key sizes.
          MechanismInfo mechanismInfo = myToken.getMechanismInfo(mechanismList[i]);
          if ((mechanismInfo.isDigest()) || (mechanismList[i].isDigestMechanism())) {
            // we don't care about minimum and maximum values for hash algorithms.
            mechanismInfo.setMaxKeySize(0);
            mechanismInfo.setMinKeySize(0);
          }
          // With null features, finding the mechanism is enough to return true.
          if (mechanismFeatures != null) {
            featureSupported = mechanismInfo.supports(mechanismFeatures);
          }
        }
        i++;
      }
    }
    return (featureSupported);
  }

  /**
   * Checks if the features for several mechanisms are mapped for the token.
   * When checking for the features first feature that is found to be 
   * associated with a mechanism is returned.
   * The function returns false if none of the given mechanisms is supported by the
   * token.
   * 
   * @param mechanisms PKCS#11 mechanisms. At least one must be mapped on token.
   * @param mechanismFeatures possible feature of the mechanisms. At least one
   * of the features must be mapped on the token. May be null.
   * @return true if one mechanism is mapped and an according feature is supported
   * (if any features are set). False otherwise.
   * @exception TokenException Thrown if operation in PKCS #11 token fails.
   */
  public boolean isMechanismFeatureSupported(Mechanism[] mechanisms, 
    MechanismInfo[][] mechanismFeatures)
    throws TokenException
  {
    if (mechanisms == null) {
      throw new NullPointerException("Argument \"mechanisms\" must not be null.");
    } else if (mechanismFeatures == null) {
      throw new NullPointerException("Argument \"mechanismFeatures\" must not be null.");
    } else if (mechanisms.length != mechanismFeatures.length) {
      // A length mismatch is reported as a NullPointerException, not as an
      // IllegalArgumentException.
      throw new NullPointerException("The lengths of  \"mechanisms\" and \"mechanismFeatures\" must match.");
    }

    boolean featureSupported = false; 
    Token myToken = getToken();
    if (myToken != null) {
      try {
        // An empty mechanism array counts as supported.
        if (mechanisms.length > 0) {
          Mechanism mechanismList[] = myToken.getMechanismList();
          HashSet mechListSet = new HashSet(mechanismList.length);
          mechListSet.addAll(Arrays.asList(mechanismList));
      
          int i = 0;
          while ((featureSupported == false) && (i<mechanisms.length)) {
            if (mechListSet.contains(mechanisms[i])) {
              // we found a mechanism. Now check the features.
              int j = 0;
              // A mechanism whose feature array is empty never sets the flag, so it does not count
              // as supported even when the token has it.
              while ((featureSupported == false) && (j<mechanismFeatures[i].length)) {
                MechanismInfo mechanismInfo = myToken.getMechanismInfo(mechanisms[i]);
                if ((mechanismInfo.isDigest()) || (mechanisms[i].isDigestMechanism())) {
                  // we don't care about minimum and maximum for hash algorithms.
                  mechanismInfo.setMaxKeySize(0);
                  mechanismInfo.setMinKeySize(0);
                }
                // A null feature entry means that finding the mechanism is enough.
                if (mechanismFeatures[i][j] == null) {
                  featureSupported = true;
                } else {
                  featureSupported = mechanismInfo.supports(mechanismFeatures[i][j]);
                }
                j++;
              }
            }
            i++;
          }
        } else {
          // no mechanisms to check, so everything is supported.
          featureSupported = true;
        }
      } catch (TokenException tEx) {
        // thrown if the token was removed during the operation or the like.
        featureSupported = false;
      }
    } else {
      featureSupported = false;
    }
    return (featureSupported);
  }

  /**
   * This method returns true if a token is present in the slot assigned to this TokenManager
   * @return true if a token is present in the slot assigned to this TokenManager
   * @exception TokenException thrown if an error occurs during accessing the smartcard.
   */
  public boolean isTokenPresent()
    throws TokenException
  {
    return (slot_.getSlotInfo().isTokenPresent());
  } 

  /**
   * Log into the token as USER. If PIN is null, the pin is requested from the 
   * provider.
   * @param associatedSession the session to log into.
   * @param pin the PIN to use.
   * @return true if login operation was actually done, false otherwise.
   * @throws TokenException if logging into the token is not possible.
   */
  public boolean loginUser(Session associatedSession, char[] pin)
    throws TokenException, IAIKPkcs11AuthenticationCanceledException, 
      IAIKPkcs11AuthenticationException
  {
    boolean loginNeeded = false;

    // Login state belongs to the token, so login and logout are serialized on the slot that
    // managers sharing it also lock on.
    synchronized (slot_) {
      LoginManager loginManager = getProvider().getLoginManager();
      if (associatedSession != null) {
        SessionInfo sessInfo = associatedSession.getSessionInfo();
        State sessionState = sessInfo.getState();
        // A session that is already in a user-functions state is logged in, so no login is done
        // and false is returned.
        if (sessionState.equals(State.RO_USER_FUNCTIONS) ||
          sessionState.equals(State.RW_USER_FUNCTIONS)) {
          loginNeeded = false;
        } else {
          loginNeeded = true;
        }
      } else {
        // With no session there is no state to check, so a login is always attempted.
        loginNeeded = true;
      }
      if (loginNeeded) {
        if (pin == null) {
          // try to get the PIN from the provider.
          pin = getProvider().getUserPIN();
        }
        loginManager.loginUser(this, associatedSession, pin);
      }
    }
    return (loginNeeded);
  }

  /**
   * Logout from the token.
   * @param associatedSession the session to log out from.
   * @throws TokenException if logging out from the token is not possible.
   */
  public void logout(Session associatedSession)
    throws TokenException
  {
    if (associatedSession == null) {
      throw new NullPointerException("Argument \"session\" must not be null.");
    }
    synchronized (slot_) {
      LoginManager loginManager = getProvider().getLoginManager();
      loginManager.logout(this, associatedSession);
    }
  }

  /**
   * This method authorizes the given session associated with the token contained in 
   * the slot assigned to this TokenManager, if the token requires a login.
   * @param authSession the session to authorize.
   * @param pin the PIN to use.
   * @return true if a login was performed, false otherwise.
   * @exception TokenException Thrown if logging into the token is not possible.
   * @exception IAIKPKCS11TokenUnavailableException Thrown if token 
   * is logically unavailable.
   * @exception IAIKPkcs11AuthenticationException Thrown in case of wrong PIN.
   */
  public boolean makeAuthorizedSession(Session authSession, char[] pin)
    throws TokenException, IAIKPkcs11TokenUnavailableException, IAIKPkcs11AuthenticationException
  {
    if (authSession == null) {
      throw new NullPointerException("Argument \"session\" must not be null.");
    } 
    
    boolean loginPerformed = false;
    
    // The token is fetched twice; if it is removed in between, the second getToken call could
    // return null.
    if (slot_.getToken() != null) {
      // login the user
      if (slot_.getToken().getTokenInfo().isLoginRequired()) {
        // we only need to login once!
        loginPerformed = loginUser(authSession, pin);
      }
    } else {
      throw new IAIKPkcs11TokenUnavailableException("Token unavailable.");
    }

    return (loginPerformed);
  }

  /**
   * Change or try to change the user PIN.
   * @param associatedSession the associated session which is logged on to the token.
   * @param oldPin the old pin. If null try to get it from the provider.
   * @param newPin the new pin.
   * @exception TokenException Thrown if operation in PKCS #11 token fails.
   * @exception IAIKPkcs11AuthenticationCanceledException Thrown if the
   * authentication was canceled by user.
   * @exception IAIKPkcs11AuthenticationException Thrown if token authentication fails.
   */
  public void setUserPIN(Session associatedSession, char[] oldPin, char[] newPin) 
    throws TokenException, IAIKPkcs11AuthenticationCanceledException, 
      IAIKPkcs11AuthenticationException
  {
    synchronized (slot_) {
      if (oldPin == null) {
        oldPin = getProvider().getUserPIN();
      }
      getProvider().getLoginManager().setUserPIN(this, associatedSession, oldPin, newPin);
   }
  }

  /**
   * This method returns a string describing this manager, i.e. all 
   * information about the slot managed.
   * @return String describing this object.
   */ 
  public String toString()
  {
    StringBuffer buffer = new StringBuffer(256);
    buffer.append(slot_);
    buffer.append(Constants.LINE_SEPARATOR);
    buffer.append("open sessions in session pool: ");
    buffer.append(openSessions_);
    buffer.append(Constants.LINE_SEPARATOR);
    buffer.append("sessions opened in total: ");
    buffer.append(openedSessionsTotal_);
    return (buffer.toString());
  }

  /**
   * This method waits for a slot event to occur.
   * @exception TokenException thrown if an error occurs during accessing the SmartCard.
   */
  public void waitForSlotEvent()
    throws TokenException
  {
    boolean tokenPresent = true;
    try {
      // The blocking wait is repeated until it throws. That exception is the signal that a slot
      // event has occurred.
      while (tokenPresent) {
        // this throws an exception when blocking canceled
        pkcs11module_.waitForSlotEvent(true, null); 
      }
    } catch (TokenException cardExc) {
      // exception was thrown - this is what we wait for to signal the
      // existency of a slot event
      Slot eventSlot = null;
      while (eventSlot == null) {
        // we wait for the slot with the right id
        eventSlot = pkcs11module_.waitForSlotEvent(false, null);
        // Events on other slots of the shared module are discarded, and polling continues until
        // this slot reports one. If the non-blocking call returns null, the equals call throws.
        if (!eventSlot.equals(slot_)) {
          eventSlot = null;
        }
      }
    }
  }
}
