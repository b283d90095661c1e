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
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class manages the PKCS#11 Token
 * 
 */
public class TokenManager
{
	private static final boolean DEBUG = false;

	/**
	 * Guards usedModulesMap_ and modulesUsageCounterMap_ together. The check, initialization and
	 * counter update for a module happen under this one lock, so two callers cannot both
	 * initialize the same module.
	 */
	protected static final Object moduleMapsLock_ = new Object();

	/**
	 * Maps each Module to the first registered Module equal to it. Lookups replace a freshly
	 * obtained instance with that one, so every manager of the same module shares one object.
	 */
	protected static final HashMap usedModulesMap_ = new HashMap(4);

	/**
	 * Maps the shared Module to an Integer count of users. No entry means this class has not
	 * initialized the module yet. The constructor starts the count at 1, and finalize() finalizes
	 * the native module once the count reaches 1 or 0.
	 */
	protected static final HashMap modulesUsageCounterMap_ = new HashMap(4);

	/**
	 * HashMap with entries Module to Set of Slots. This map keeps track of those Slots currently used on
	 * some Module.
	 */
	protected static final HashMap usedSlotsMap_ = new HashMap(4);

	/**
	 * Attribute storing cached mechanism infos for non-removable tokens in form Map&lt;Mechanism,
	 * MechanismInfo&gt;.
	 */
	Map cachedMechanismInfos_;

	/**
	 * True after finalize() was called.
	 */
	private boolean isFinalized_;

	/**
	 * Number of open sessions (not skipping deprecated ones which possibly are already closed by token)
	 */
	protected int openSessions_;

	/**
	 * Number of sessions opened in total.
	 */
	protected int openedSessionsTotal_;

	/**
	 * Number of sessions in session pool.
	 */
	protected int sessionsInPool_;

	/**
	 * Map maintaining information which close-locks on sessions are active. I.e., one increments the lock count
	 * for each session when calling acquireSessionCloseLock() and decrements the count when releasing this
	 * lock.<BR>
	 * Maps from Session to Integer.
	 * 
	 */
	protected Map sessionCloseLockCounts_ = new HashMap(4);

	/**
	 * Set of sessions that should be closed - in this case they will be closed upon releasing all session close-locks
	 * on it.
	 */
	protected Set sessionsToBeClosed_ = new HashSet(4);

	/**
	 * List of token key stores (TokenKeyStoreSpi) managed by our token manager. The list contains references to
	 * TokenKeyStores created via getKeyStore(). This is used, in order to notify all token key store instances of
	 * this token that their cached key and certificate information needs to be reloaded after to a (successful)
	 * logout or login.
	 */
	protected Set keyStores_ = new HashSet(4);

	/**
	 * The IAIKPkcs11 instance that holds this token manager.
	 */
	protected IAIKPkcs11 myProvider_;

	/**
	 * The slot managed by the token manager.
	 */
	protected Slot slot_;

	/**
	 * True, if managed slot has removable token.
	 */
	boolean isRemovable_;

	/**
	 * The PKCS#11 module path that is used to access the token.
	 */
	protected String pkcs11ModulePath_;

	/**
	 * The module to access the token.
	 */
	protected Module pkcs11module_;

	/**
	 * Pool of open read-only sessions without session authenticate lock.
	 */
	protected LinkedList sessionROPool_;

	/**
	 * Pool of open read-only sessions with session authenticate lock.
	 */
	protected LinkedList lockedSessionROPool_;

	/**
	 * Pool of open read-write sessions without session authenticate lock.
	 */
	protected LinkedList sessionRWPool_;

	/**
	 * Max. number of sessions kept in session pools. (approximate value).
	 */
	protected int sessionPoolMaxSize_;

	/**
	 * Defines the module to be used by the TokenManager.
	 * 
	 * @param properties
	 *          the configuration properties
	 * @throws TokenException
	 *           If loading of native module fails.
	 * @throws IOException
	 * @throws IAIKPkcs11Exception
	 */
	static Module getModule(Properties properties) throws TokenException, IOException,
	    IAIKPkcs11Exception
	{
		String sPkcs11ModulePath = properties.getProperty("PKCS11_NATIVE_MODULE");

		// throw exceptions, in case PKCS11_NATIVE_MODULE was not configured
		if (sPkcs11ModulePath == null) throw new IAIKPkcs11Exception(
		    "Required PKCS11_NATIVE_MODULE property has not been configured; e.g. check if properties files are in the CLASSPATH.");

		// Whatever getInstance returns is replaced below by the instance already registered under
		// an equal key, if there is one.
		Module modl = Module.getInstance(libraryPath(sPkcs11ModulePath));
		// The wrapper's Module connects to the driver in initialize() and is compared by that
		// connection, so it is connected before the lookup; the JDK initializes each driver once.
		modl.initialize(new DefaultInitializeArgs(null, false, Boolean.valueOf(properties.getProperty("MULTI_THREAD_INIT", "true")).booleanValue()));

		// check if the module was already used somewhere
		// this check is required in order to avoid multiple instances of the same module
		synchronized (moduleMapsLock_)
		{
			Module modlSynced = (Module) usedModulesMap_.get(modl);
			if (modlSynced != null)
			{
				modl = modlSynced;
			}
			else
			{
				usedModulesMap_.put(modl, modl);
			}
			// A missing counter means the module still has to be initialized. This happens while
			// holding moduleMapsLock_, so it runs once per module.
			Integer moduleUsageCounter = (Integer) modulesUsageCounterMap_.get(modl);
			if (moduleUsageCounter == null)
			{
				// initialize module
				String moduleInitParams = properties.getProperty("MODULE_INITIALIZATION_PARAMETERS", null);

				DefaultInitializeArgs initArgs = null;
				if (moduleInitParams == null)
				{
					// Boolean.valueOf is true only for "true" in any letter case. With the default
					// "true", OS locking is requested. Any other value leaves initArgs null.
					boolean multithreadInit = Boolean.valueOf(
					    properties.getProperty("MULTI_THREAD_INIT", "true")).booleanValue();
					if (multithreadInit)
					{
						// use OS locking
						initArgs = new DefaultInitializeArgs(null, false, true);
					}
				}
				else
				{
					// the parameters are passed UTF-8 encoded in the reserved field,
					// followed by 9 zero bytes
					initArgs = new DefaultInitializeArgs();
					// For example "abc" gives 3 bytes and a 12-byte reserved array. Bytes 3 to 11
					// stay zero because new Java arrays are zero-filled.
					byte[] tmp = moduleInitParams.getBytes("UTF-8");

					byte[] pReserved = new byte[tmp.length + 9];
					System.arraycopy(tmp, 0, pReserved, 0, tmp.length);

					initArgs.setReserved(pReserved);
				}
				try
				{
					modl.initialize(initArgs);
				}
				catch (PKCS11Exception ex)
				{
					// check if the PKCS11 module has already been initialized
					if (ex.getErrorCode() == PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED)
					{
						// Only the value "exception" rethrows the already-initialized error. The
						// default "ignore", and any other value, accept the module as initialized.
						String moduleAlreadyInitBehavior = properties.getProperty(
						    "MODULE_ALREADY_INITIALIZED", "ignore");

						if (moduleAlreadyInitBehavior.equals("exception")) { throw ex; }
					}
					else
					{
						throw ex;
					}
				}
				// set usage counter to zero
				moduleUsageCounter = new Integer(0);
				// Registered with count 0 rather than 1. A later constructor then finds the entry,
				// skips initialization and counts up from 0.
				modulesUsageCounterMap_.put(modl, moduleUsageCounter);
			}
		}

		return modl;
	}

	/**
	 * The wrapper's Module.getInstance takes a file path; a bare library name is looked up in the
	 * folders of java.library.path, as System.loadLibrary does.
	 */
	static String libraryPath(String name)
	{
		if (name.indexOf(java.io.File.separatorChar) < 0)
		{
			for (String dir : System.getProperty("java.library.path", "").split(java.io.File.pathSeparator))
			{
				if (new java.io.File(dir, name).isFile()) return new java.io.File(dir, name).getAbsolutePath();
			}
		}
		return name;
	}

	/**
	 * Resolves the shared module, initializing it on first use, and picks a slot. With SLOT_ID
	 * configured, that slot is used. Without it, the first slot not yet taken by another manager
	 * of this module is used. Then the session pools are set up.
	 */
	public TokenManager(IAIKPkcs11 myProvider) throws IOException, TokenException,
	    IAIKPkcs11Exception
	{
		if (myProvider == null) { throw new NullPointerException(
		    "Argument \"myProvider\" must not be null"); }

		myProvider_ = myProvider;

		Properties properties = myProvider.getProperties();
		String sPkcs11ModulePath = properties.getProperty("PKCS11_NATIVE_MODULE");

		// throw exceptions, in case PKCS11_NATIVE_MODULE was not configured
		if (sPkcs11ModulePath == null) throw new IAIKPkcs11Exception(
		    "Required PKCS11_NATIVE_MODULE property has not been configured; e.g. check if properties files are in the CLASSPATH.");

		String sSlotID_ = properties.getProperty("SLOT_ID");

		Module modl = Module.getInstance(libraryPath(sPkcs11ModulePath));
		// Connected before the lookup, as in getModule(Properties).
		modl.initialize(new DefaultInitializeArgs(null, false, myProvider_.isMultiThreadInit()));

		// check if the module was already used somewhere
		// this check is required in order to avoid multiple instances of the same module
		synchronized (moduleMapsLock_)
		{
			Module modlSynced = (Module) usedModulesMap_.get(modl);
			if (modlSynced != null)
			{
				modl = modlSynced;
			}
			else
			{
				usedModulesMap_.put(modl, modl);
			}
			// First user of this module: initialize it and start the count at 1. Later users only
			// increment it. For example, three managers on one module leave a count of 3.
			Integer moduleUsageCounter = (Integer) modulesUsageCounterMap_.get(modl);
			if (moduleUsageCounter == null)
			{
				// initialize module
				{
					String moduleInitParams = myProvider_.getModuleInitializationParameters();

					DefaultInitializeArgs initArgs = null;
					if (moduleInitParams == null)
					{
						boolean multithreadInit = myProvider_.isMultiThreadInit();
						if (multithreadInit)
						{
							// use OS locking
							initArgs = new DefaultInitializeArgs(null, false, true);
						}
					}
					else
					{
						// the parameters are passed UTF-8 encoded in the reserved field,
						// followed by 9 zero bytes
						initArgs = new DefaultInitializeArgs();
						byte[] tmp = moduleInitParams.getBytes("UTF-8");

						byte[] pReserved = new byte[tmp.length + 9];
						System.arraycopy(tmp, 0, pReserved, 0, tmp.length);

						initArgs.setReserved(pReserved);
					}
					try
					{
						modl.initialize(initArgs);
					}
					catch (PKCS11Exception ex)
					{
						// check if the PKCS11 module has already been initialized
						if (ex.getErrorCode() == PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED)
						{
							// Same rule as in getModule(Properties): only "exception" makes an
							// already-initialized module an error.
							if (myProvider_.getModuleAlreadyInitialized().equals("exception")) { throw ex; }
						}
						else
						{
							throw ex;
						}
					}
				}
				// initialize usage counter to 1
				moduleUsageCounter = new Integer(1);
				modulesUsageCounterMap_.put(modl, moduleUsageCounter);
			}
			else
			{
				// increment usage counter
				moduleUsageCounter = new Integer(moduleUsageCounter.intValue() + 1);
				modulesUsageCounterMap_.put(modl, moduleUsageCounter);
			}
		}

		// ---- get slot ----

		// keep track of already used slots / avoid using slots already in use
		// e.g. because tokens have been logged in using login(user).

		synchronized (usedSlotsMap_)
		{
			// One set of taken slots per module, created lazily. Slot objects in it are reused, so
			// managers configured for the same slot ID share one Slot instance.
			Set usedSlots = (Set) usedSlotsMap_.get(modl);
			if (usedSlots == null)
			{
				usedSlots = new HashSet();
				usedSlotsMap_.put(modl, usedSlots);
			}

			// An empty SLOT_ID is treated like an absent one, so automatic selection applies.
			if (sSlotID_ != null && !sSlotID_.equals(""))
			{
				// slot-ID configuration property specified

				Slot[] slots = modl.getSlotList(/* tokenPresent */false);

				// return the slot
				long slotID;

				// Does the slot-ID property value start with "[" and end with "]"?
				// If so it is interpreted as slot index and not slot id.

				if (sSlotID_.startsWith("[") && sSlotID_.endsWith("]"))
				{
					// "[2]" means index 2 in the list of all slots, with or without a token, and
					// the slot ID is read from that entry. Text that is not an integer makes
					// parseInt throw NumberFormatException.
					int slotIndex = Integer.parseInt(sSlotID_.substring(1, sSlotID_.length() - 1));
					// we have to retrieve the slot ID from the used Module
					if (slotIndex >= 0 && slotIndex < slots.length)
					{
						slotID = slots[slotIndex].getSlotID();
					}
					else
					{
						throw new IAIKPkcs11Exception("The specified slot index is invalid.");
					}
				}
				else
				{
					// configured property specifies slot ID and not slot index.
					slotID = Long.parseLong(sSlotID_);
				}

				// look into "used slots" first, then into "all slots" if not found.
				for (Iterator iter = usedSlots.iterator(); iter.hasNext();)
				{
					Slot nextSlot = (Slot) iter.next();
					if (nextSlot.getSlotID() == slotID)
					{
						slot_ = nextSlot;
						break;
					}
				}

				// slot_ is still null here because the constructor has not assigned it yet.
				if (slot_ == null)
				{
					// look into all slots
					for (int i = 0; i < slots.length; i++)
					{
						if (slots[i].getSlotID() == slotID)
						{
							slot_ = slots[i];
							break;
						}
					}
				}

				if (slot_ == null) { throw new IAIKPkcs11Exception("Slot with the configured ID "
				    + slotID + " not found."); }
			}
			else
			{
				// search for first unlocked slot with token present
				Slot[] slots = modl.getSlotList(/* tokenPresent */true);
				if (slots.length > 0)
				{
					for (int i = 0; i < slots.length; i++)
					{
						if (!usedSlots.contains(slots[i]))
						{
							slot_ = slots[i];
							break;
						}
					}
				}

				if (slot_ == null)
				{
					// no slot with token found => search for first unlocked slot
					slots = modl.getSlotList(/* tokenPresent */false);
					if (slots.length > 0)
					{
						for (int i = 0; i < slots.length; i++)
						{
							if (!usedSlots.contains(slots[i]))
							{
								slot_ = slots[i];
								break;
							}
						}
					}
				}

				if (slot_ == null) { throw new IAIKPkcs11Exception(
				    "No unused slot found for this module: " + modl); }
			}

			// Recorded as taken, so automatic selection in later constructors for this module
			// skips it.
			usedSlots.add(slot_);

		} // synchronized (usedSlotsMap_)

		// Decides whether mechanism infos may be cached. Removable slots query the token on every
		// call instead.
		isRemovable_ = slot_.getSlotInfo().isRemovableDevice();

		pkcs11ModulePath_ = sPkcs11ModulePath;

		pkcs11module_ = modl;

		// initialize session pools
		sessionROPool_ = new LinkedList();
		lockedSessionROPool_ = new LinkedList();
		sessionRWPool_ = new LinkedList();

		sessionPoolMaxSize_ = myProvider_.getSessionPoolMaxSize();
	}

	/**
	 * Close all pooled sessions and clear the internal pool list.
	 * 
	 * @param closeSessions
	 *          Indicates if the open PKCS#11 sessions in pool shall be closed.
	 * 
	 */
	public void clearSessionPool(boolean closeSessions)
	{
		// The three pools are always locked in the order RO, locked RO, RW, the same order used in
		// disposeSession(). A consistent order keeps these methods from deadlocking each other.
		synchronized (sessionROPool_)
		{
			synchronized (lockedSessionROPool_)
			{
				synchronized (sessionRWPool_)
				{
					// Close-locked sessions are only marked here. They are closed when their last
					// close-lock is released.
					if (closeSessions)
					{
						for (Iterator iter = sessionROPool_.iterator(); iter.hasNext();)
						{
							closeSession((Session) iter.next());
						}

						for (Iterator iter = lockedSessionROPool_.iterator(); iter.hasNext();)
						{
							closeSession((Session) iter.next());
						}

						for (Iterator iter = sessionRWPool_.iterator(); iter.hasNext();)
						{
							closeSession((Session) iter.next());
						}
					}

					// The pools are emptied even when closeSessions is false; the pooled sessions
					// are then dropped without a close call.
					sessionROPool_.clear();
					lockedSessionROPool_.clear();
					sessionRWPool_.clear();

					sessionsInPool_ = 0;
				}
			}
		}
	}

	/**
	 * Disposes a session. The session will be cached in the session pool for later use or closed depending on its
	 * state and the count of sessions in the session pool.
	 * 
	 * @param session
	 *          the PKCS#11 session.
	 * 
	 */
	public void disposeSession(Session session)
	{
		// A null session is ignored.
		if (session == null) return;

		try
		{
			// Read before taking the pool locks. If this read fails, the session is closed instead
			// of pooled.
			SessionInfo sessionInfo = session.getSessionInfo();
			synchronized (sessionROPool_)
			{
				synchronized (lockedSessionROPool_)
				{
					synchronized (sessionRWPool_)
					{
						// check pool size
						if ((sessionROPool_.size() + sessionRWPool_.size()) < sessionPoolMaxSize_)
						{
							if (sessionInfo.isRwSession())
							{
								sessionRWPool_.addLast(session);
								sessionsInPool_++;
							}
							else
							{
								// Read-only sessions holding close-locks go to a separate pool.
								// getSession() can then hand them out first or last, depending on
								// preferUnlocked.
								if (isSessionCloseLocked(session))
								{
									lockedSessionROPool_.addLast(session);
								}
								else
								{
									sessionROPool_.addLast(session);
								}
								sessionsInPool_++;
							}
						}
						else
						{
							// close session
							closeSession(session);
						}
					}
				}
			}
		}
		catch (TokenException ex)
		{
			// session info could not be read - close it
			closeSession(session);
		}
	}

	/**
	 * Close the given PKCS#11 session. If there are close-locks on the session, the session will be marked to be
	 * closed later, after removing all close-locks.
	 * 
	 * @param session
	 *          The session to be closed.
	 */
	public void closeSession(Session session)
	{
		if (session == null) { return; }

		// A locked session is only marked. releaseSessionCloseLock() closes it when the last lock
		// goes.
		if (isSessionCloseLocked(session))
		{
			// session is locked - remember that the session needs to be closed
			setToBeClosed(session);
		}
		else
		{
			// session not locked - close it
			closeSessionNow(session);
		}
	}

	/**
	 * Close the given PKCS#11 session. No check for existing close-locks on the session will be done.
	 * 
	 * @param session
	 *          The session to be closed.
	 */
	protected void closeSessionNow(Session session)
	{
		if (session == null) { return; }

		try
		{
			// openSessions_ drops only on a successful close. A failed close is swallowed and
			// leaves the count unchanged.
			session.closeSession();
			openSessions_--;
		}
		catch (TokenException ex)
		{
			// closing failed - ignore
		}
	}

	/**
	 * Gets the KeyStore containing the key entries stored on the PKCS#11 token.
	 * 
	 * @return the KeyStore object for accessing the PKCS#11 token.
	 */
	public TokenKeyStore getKeyStore()
	{
		// wrap the key store SPI into a TokenKeyStore
		TokenKeyStoreSpi spi = new TokenKeyStoreSpi(this);

		return new TokenKeyStore(spi, myProvider_, "TokenKeyStoreSpi");
	}

	/**
	 * Get the PKCS#11 Module used to manage the token.
	 * 
	 * @return The PKCS#11 module.
	 */
	public Module getModule()
	{
		return pkcs11module_;
	}

	/**
	 * Get the PKCS#11 module-path used by this token manager.
	 * 
	 * @return The PKCS#11 module path.
	 */
	public String getModulePath()
	{
		return pkcs11ModulePath_;
	}

	/**
	 * Retrieve the IAIKPkcs11 instance that holds this token manager.
	 * 
	 * @return The IAIKPkcs11 instance holding this TokenManager.
	 */
	public IAIKPkcs11 getProvider()
	{
		return myProvider_;
	}

	/**
	 * Get a PKCS#11 session from the pool.
	 * 
	 * @param readWrite
	 *          Indicate if it should be a read-write session or not.
	 * @return a PKCS#11 session.
	 * @throws TokenException That may be thrown, if the session cannot be created.
	 * @throws IAIKPkcs11TokenUnavailableException 
	 */
	public Session getSession(boolean readWrite) throws TokenException, IAIKPkcs11TokenUnavailableException
	{
		return getSession(readWrite, /* preferUnlocked */false);
	}

	/**
	 * Get a PKCS#11 session from the pool.
	 * 
	 * @param readWrite
	 *          Indicate if it should be a read-write session or not.
	 * @param preferUnlocked
	 *          For read-only sessions, indicates if a session from the close-locked pool is taken first.
	 * @return a PKCS#11 session.
	 * @throws TokenException That may be thrown, if the session cannot be created.
	 * @throws IAIKPkcs11TokenUnavailableException 
	 */
	public Session getSession(boolean readWrite, boolean preferUnlocked) throws TokenException, IAIKPkcs11TokenUnavailableException
	{
		Session newSession = null;
		Token token = slot_.getToken();
		// Without a token, pooled sessions are dropped without closing before the exception is
		// thrown.
		if (token == null)
		{
			//Clear the session pool and throw an exception. 
			clearSessionPool(/* closeSessions */false);
			throw new IAIKPkcs11TokenUnavailableException("Token unavailable.");
		}
		// If we can't get a session here, we need to retry
		do
		{
			// try to fetch next session from pool
			if (!readWrite)
			{
				synchronized (sessionROPool_)
				{
					synchronized (lockedSessionROPool_)
					{
						// With preferUnlocked true, close-locked RO sessions are taken first.
						// Otherwise unlocked ones are, and the locked pool is used only when the
						// unlocked pool is empty.
						if (preferUnlocked && lockedSessionROPool_.size() > 0)
						{
							// remove first session in pool and use it
							newSession = (Session) lockedSessionROPool_.removeFirst();
							sessionsInPool_--;
						}
						else
						{
							if (sessionROPool_.size() > 0)
							{
								// remove first session in pool and use it
								newSession = (Session) sessionROPool_.removeFirst();
								sessionsInPool_--;
							}
							else if (lockedSessionROPool_.size() > 0)
							{
								// remove first session in pool and use it
								newSession = (Session) lockedSessionROPool_.removeFirst();
								sessionsInPool_--;
							}
							else
							{
								// open new session
								newSession = token.openSession(/* serial session */true, /* readWrite */
											readWrite, /* Application */null, /* Notify */ null);
								openSessions_++;
								openedSessionsTotal_++;
							}
						}
					}
				}
			}
			else
			{ // readWrite
				// try to fetch next session from pool
				synchronized (sessionRWPool_)
				{
					if (sessionRWPool_.size() > 0)
					{
						// remove first session in pool and use it
						newSession = (Session) sessionRWPool_.removeFirst();
						sessionsInPool_--;
					}
					else
					{
						// open new session
						newSession = token.openSession(/* serial session */true, /* readWrite */
									readWrite, /* Application */null, /* Notify */ null);

						openSessions_++;
						openedSessionsTotal_++;
					}
				}
			}
			// Check if the session is a valid one
			try
			{
				// A pooled session may no longer be valid on the token. One failure closes the
				// whole pool, so the next pass opens a fresh session.
				newSession.getSessionInfo();
			}
			catch (TokenException ex)
			{
				// Don't take any chances, close all other sessions
				clearSessionPool(/* closeSessions */true);
				newSession = null;
			}
		}
		while (newSession == null);
		return newSession;
	}

	/**
	 * Get the slot managed by the token manager.
	 * 
	 * @return The managed slot.
	 */
	public Slot getSlot()
	{
		return slot_;
	}

	/**
	 * Get the managed token.
	 * 
	 * @return The managed token.
	 * @throws TokenException
	 */
	public Token getToken() throws TokenException
	{
		return slot_.getToken();
	}

	/**
	 * Increases the count of session close-locks on the given session.
	 * 
	 * 
	 * @param session
	 */
	public void acquireSessionCloseLock(Session session)
	{
		// Counts nest. A missing entry becomes 1, and 2 becomes 3. Every acquire needs a matching
		// release before the session can be closed.
		synchronized (sessionCloseLockCounts_)
		{
			Integer lockCount = (Integer) sessionCloseLockCounts_.get(session);
			int count = 1;
			if (lockCount != null)
			{
				count = lockCount.intValue() + 1;
			}
			lockCount = new Integer(count);
			sessionCloseLockCounts_.put(session, lockCount);
		}
	}

	/**
	 * Decreases the count of session close-locks on the given session.
	 * 
	 * @param session
	 */
	public void releaseSessionCloseLock(Session session)
	{
		synchronized (sessionCloseLockCounts_)
		{
			Integer lockCount = (Integer) sessionCloseLockCounts_.get(session);
			if (lockCount != null)
			{
				int count = lockCount.intValue();
				// At count 1 the entry is removed, so an entry in the map always means at least
				// one lock. A session marked for closing is closed at that point. A release with
				// no entry is ignored.
				if (count <= 1)
				{
					// remove entry from map
					sessionCloseLockCounts_.remove(session);
					// check if session needs to be closed..
					if (isToBeClosed(session))
					{
						synchronized (sessionsToBeClosed_)
						{
							sessionsToBeClosed_.remove(session);
						}
						closeSessionNow(session);
					}
				}
				else
				{
					count--;
					lockCount = new Integer(count);
					sessionCloseLockCounts_.put(session, lockCount);
				}
			}
		}
	}

	/**
	 * Marks the given session to be closed.
	 * 
	 * @param session
	 */
	protected void setToBeClosed(Session session)
	{
		if (session != null)
		{
			synchronized (sessionsToBeClosed_)
			{
				sessionsToBeClosed_.add(session);
			}
		}
	}

	/**
	 * Determines if the given session is marked to be closed.
	 * 
	 * @param session
	 */
	protected boolean isToBeClosed(Session session)
	{
		boolean toBeClosed;
		if (session != null)
		{
			synchronized (sessionsToBeClosed_)
			{
				toBeClosed = sessionsToBeClosed_.contains(session);
			}
		}
		else
		{
			toBeClosed = false;
		}

		return toBeClosed;
	}

	/**
	 * Determines if the session has close-locks acquired on it.
	 * 
	 * @param session
	 * @return True, if session has at least one close-lock acquired. False, if session has no close locks
	 *         acquired on it.
	 */
	public boolean isSessionCloseLocked(Session session)
	{
		boolean isLocked;

		synchronized (sessionCloseLockCounts_)
		{
			// Presence of an entry alone means locked, because releaseSessionCloseLock() removes
			// entries instead of storing 0.
			Integer lockCount = (Integer) sessionCloseLockCounts_.get(session);
			if (lockCount != null)
			{
				isLocked = true;
			}
			else
			{
				isLocked = false;
			}
		}

		return isLocked;
	}

	/**
	 * Builds the mechanism map once and keeps it. Only used for non-removable slots, where the
	 * mechanism list is taken as fixed.
	 */
	Map getMechanismInfoMap() throws TokenException
	{
		if (cachedMechanismInfos_ == null)
		{
			Map newCachedInfoMap = new HashMap();

			Token token = getToken();

			Mechanism[] mechanisms = token.getMechanismList();
			for (int i = 0; i < mechanisms.length; i++)
			{
				Mechanism nextMech = mechanisms[i];
				MechanismInfo nextMechInfo = token.getMechanismInfo(nextMech);
				// Digest mechanisms are stored with min and max key size 0. The removable branch
				// of the array variant of isMechanismFeatureSupported does the same before
				// comparing features.
				if (nextMechInfo.isDigest() || (nextMech.isDigestMechanism()))
				{
					nextMechInfo.setMaxKeySize(0);
					nextMechInfo.setMinKeySize(0);
				}
				newCachedInfoMap.put(nextMech, nextMechInfo);
			}
			cachedMechanismInfos_ = newCachedInfoMap;
		}

		return cachedMechanismInfos_;
	}

	/**
	 * Returns null when the token is absent or does not list the mechanism.
	 */
	MechanismInfo getMechanismInfo(Mechanism mechanism) throws TokenException
	{
		MechanismInfo mechInfo = null;

		// check if we are handling a removable token - otherwise we could use a
		// cache
		if (isRemovable_)
		{
			// no cache - not possible to cache token and mechanism features with
			// a removable token as the card can be
			// replaced at any time (card insertion event is checked lazily, just
			// on call)
			Token token = getToken();
			if (token != null)
			{
				Mechanism[] mechanisms = token.getMechanismList();

				for (int i = 0; i < mechanisms.length; i++)
				{
					if (mechanism.equals(mechanisms[i]))
					{
						mechInfo = token.getMechanismInfo(mechanism);
						break;
					}
				}
			}
		}
		else
		{
			mechInfo = (MechanismInfo) getMechanismInfoMap().get(mechanism);
		}

		return mechInfo;
	}

	/**
	 * Tests, if the token supports the given mechanism and the given feature.
	 * 
	 * @param mechanism
	 *          The mechanism to test support for.
	 * @param mechanismFeature
	 *          The feature to check for. E.g. derive, wrap, decrypt.
	 * @return True if the token supports the given mechanism with the given feature. False otherwise.
	 * @throws TokenException
	 */
	public boolean isMechanismFeatureSupported(Mechanism mechanism,
	    MechanismInfo mechanismFeature) throws TokenException
	{
		// A null feature means the mechanism only has to be present. The result is false when no
		// token is present.
		boolean isFeatureSupported = false;

		if (mechanism == null) throw new NullPointerException(
		    "Argument \"mechanism\" must not be null.");

		if (getToken() != null)
		{
			MechanismInfo info = getMechanismInfo(mechanism);
			if (info != null)
			{
				isFeatureSupported = (mechanismFeature == null || info.supports(mechanismFeature));
			}
		}

		return isFeatureSupported;
	}

	/**
	 * Tests, if the token supports one of the given mechanisms with one of its given mechanism features.
	 * 
	 * @param mechanisms
	 *          The mechanisms to test support for.
	 * @param mechanismFeatures
	 *          The features to check for per mechanism. E.g. derive, wrap, decrypt.
	 * @return True if the list of mechanisms is empty or the token supports one of the given mechanisms with
	 *         one of its features. False otherwise.
	 * @throws TokenException
	 */
	public boolean isMechanismFeatureSupported(Mechanism[] mechanisms,
	    MechanismInfo[][] mechanismFeatures) throws TokenException
	{
		// Returns true on the first mechanism that has any requested feature. An empty array gives
		// true only while a token is present. An empty feature row never matches for its
		// mechanism.
		boolean isFeatureSupported = false;

		if (mechanisms == null) throw new NullPointerException(
		    "Argument \"mechanisms\" must not be null.");
		if (mechanismFeatures == null) throw new NullPointerException(
		    "Argument \"mechanismFeatures\" must not be null.");
		if (mechanisms.length != mechanismFeatures.length) throw new NullPointerException(
		    "The lengths of  \"mechanisms\" and \"mechanismFeatures\" must match.");

		Token token = getToken();
		if (token != null)
		{
			if (mechanisms.length == 0)
			{
				isFeatureSupported = true;
			}
			else
			{
				if (isRemovable_)
				{
					Mechanism[] mechs = token.getMechanismList();
					// Membership relies on Mechanism equals() and hashCode(). The list is fetched
					// once per call.
					HashSet set = new HashSet(mechs.length);
					set.addAll(Arrays.asList(mechs));
					for (int i = 0; i < mechanisms.length; i++)
					{
						// check first if token has the mechanism
						if (set.contains(mechanisms[i]))
						{
							// second, check if one of the features is supported
							for (int j = 0; j < mechanismFeatures[i].length; j++)
							{
								MechanismInfo info = token.getMechanismInfo(mechanisms[i]);
								if (info.isDigest() || (mechanisms[i].isDigestMechanism()))
								{
									info.setMaxKeySize(0);
									info.setMinKeySize(0);
								}
								if (mechanismFeatures[i][j] == null)
									return true; // only mechanism is of
									// importance
								if (info.supports(mechanismFeatures[i][j])) return true;
							}
						}
					}
				}
				else
				{
					Map mechInfoMap = getMechanismInfoMap();
					for (int i = 0; i < mechanisms.length; i++)
					{
						MechanismInfo info = (MechanismInfo) mechInfoMap.get(mechanisms[i]);
						if (info != null)
						{
							for (int j = 0; j < mechanismFeatures[i].length; j++)
							{
								MechanismInfo requestedFeature = mechanismFeatures[i][j];
								if (requestedFeature == null)
								{
									// no required features - just check, if mechanism is supported
									// return..
									return true;
								}
								else if (info.supports(requestedFeature)) { return true; }
							}
						}
					}
				}

			}
		}

		return isFeatureSupported;
	}

	/**
	 * True, if managed token is in removable reader/slot.
	 * 
	 * @return True, if managed token is in removable reader/slot.
	 */
	public boolean isRemovable()
	{
		return isRemovable_;
	}

	/**
	 * Tests, whether a token is present in the reader.
	 * 
	 * @return True, if a token is present, false otherwise.
	 * @throws TokenException
	 *           If token present state cannot be determined.
	 */
	public boolean isTokenPresent() throws TokenException
	{
		return slot_.getSlotInfo().isTokenPresent();
	}

	/**
	 * Log in the user.
	 * 
	 * @param session
	 *          the Session to use for the login procedure; may be null.
	 * @param pin
	 *          the PIN to use for login. If it is null, the PIN is obtained from the provider.
	 * @return true, if the user was asked to authenticate himself (logged in), false, if the logged in state
	 *         could be reused.
	 * @throws TokenException
	 *           If anything goes wrong.
	 * @throws IAIKPkcs11AuthenticationCanceledException
	 * @throws IAIKPkcs11AuthenticationException
	 */
	public boolean loginUser(Session session, char[] pin) throws TokenException,
			IAIKPkcs11AuthenticationCanceledException, IAIKPkcs11AuthenticationException
	{
		// Synchronized on the Slot object, which managers of the same slot share. Login, logout
		// and PIN changes on one slot therefore run one at a time.
		synchronized (slot_)
		{
			boolean pinEntered = true;

			// With a null session the login state cannot be checked, so a login is always
			// performed.
			if (session != null)
			{
				SessionInfo sessInfo = session.getSessionInfo();
				State appState = sessInfo.getState();

				// If the session is already in a user state, there is no login and no key store
				// notification, and false is returned.
				if (appState.equals(State.RO_USER_FUNCTIONS)
						|| appState.equals(State.RW_USER_FUNCTIONS))
				{
					// user already logged in
					pinEntered = false;
				}
			}

			if (pinEntered)
			{
				// we are not logged in or in incompatible (from user's point
				// of view) state, do CK_USER login
				char[] digit6PIN = pin;
				// A null PIN is replaced by the PIN the provider obtains.
				if (digit6PIN == null)
				{
					// no PIN given , ask for PIN
					digit6PIN = getProvider().getUserPIN();
				}

				// login with entered PIN
				getProvider().getLoginManager().loginUser(this, session, digit6PIN);
				// inform associated TokenKeyStores that login / logout states have changed and that
				// caches keys and certificates may be out of date
				notifyKeyStores();
			}
			return pinEntered;
		}
	}

	/**
	 * Log out of the token.
	 * 
	 * @param session
	 *          the session to use.
	 * @throws TokenException
	 *           If anything goes wrong.
	 */
	public void logout(Session session) throws TokenException
	{
		synchronized (slot_)
		{
			getProvider().getLoginManager().logout(this, session);
			// inform associated TokenKeyStores that login / logout states have changed and that
			// caches keys and certificates may be out of date
			notifyKeyStores();
		}
	}

	/**
	 * Changes the PIN of this token.
	 * 
	 * @param session
	 *          the session to use
	 * @param oldPin
	 *          the old PIN. If null, the PIN is obtained from the provider.
	 * @param newPin
	 *          the new PIN.
	 * @throws TokenException
	 *           If anything goes wrong.
	 */
	public void setUserPIN(Session session, char[] oldPin, char[] newPin) throws TokenException,
			IAIKPkcs11AuthenticationCanceledException, IAIKPkcs11AuthenticationException
	{
		synchronized (slot_)
		{
			char[] digit6PIN = oldPin;
			// A null old PIN is replaced by the PIN the provider obtains.
			if (digit6PIN == null)
			{
				// no old PIN given , ask for PIN
				digit6PIN = getProvider().getUserPIN();
			}

			getProvider().getLoginManager().setUserPIN(this, session, digit6PIN, newPin);
		}
	}

	/**
	 * Logs in the user on the given session, if the token requires login and the user is not yet logged in.
	 * 
	 * @param session
	 *          the session to be used.
	 * @param pin
	 *          if not null it will be used as PIN; otherwise the PIN is obtained from the provider.
	 * @return true, if the user was logged in by this call.
	 * @throws TokenException
	 *           that may be thrown, if anything goes wrong.
	 * @throws IAIKPkcs11TokenUnavailableException If token cannot be accessed.
	 * @throws IAIKPkcs11AuthenticationException
	 */
	public boolean makeAuthorizedSession(Session session, char[] pin) throws TokenException, IAIKPkcs11TokenUnavailableException, IAIKPkcs11AuthenticationException
	{
		boolean sessionAuthorized = false;

		if (session == null) { throw new NullPointerException("Argument \"session\" must not be null."); }

		Token token = slot_.getToken();
		if (token == null)
		{
			throw new IAIKPkcs11TokenUnavailableException("Token unavailable.");
		}

		TokenInfo tokenInfo = slot_.getToken().getTokenInfo();

		boolean isLoginRequired = tokenInfo.isLoginRequired();
		// Tokens that need no login return false without contacting the login manager.
		if (isLoginRequired)
		{
			// token requires login - login now
			sessionAuthorized = loginUser(session, pin);
		}

		return sessionAuthorized;
	}

	/**
	 * Waits till a smart card is pulled out and plugged in again.
	 * 
	 * @throws TokenException
	 *           If PKCS#11 call fails.
	 */
	public void waitForSlotEvent() throws TokenException
	{
		try
		{
			// consume all left-over events
			while (true)
			{
				iaik.pkcs.pkcs11.Jdk17Session.waitForSlotEvent(pkcs11module_, /* dont block */true, /* reserved */
					null);
			}
		}
		catch (TokenException ex)
		{
			// no more left-over events
		}

		// wait till next slot event is ready on the reader where our token is
		// in.
		while (true)
		{
			// Blocks until an event arrives. Events from other slots are ignored and waiting
			// continues.
			Slot currSlotWithEvent = iaik.pkcs.pkcs11.Jdk17Session.waitForSlotEvent(pkcs11module_, /* block */false, null);
			if (currSlotWithEvent.equals(slot_))
				break;
		}
	}

	/**
	 * Adds soft reference to the specified TokenKeyStore. This allows manager to inform a TokenKeyStore that a cached
	 * key or public certificate may be out of date.
	 * 
	 * @param tokenKeyStore The KeyStore that just has been created via this TokenManager.
	 */
	protected void addKeyStoreReference(TokenKeyStoreSpi tokenKeyStore)
	{
		// protect internal list keyStores_ against concurrent usage
		synchronized (keyStores_)
		{
			// wrap reference into SoftReference - this should allow gc if only
			// this token manager still references tokenKeyStore
			keyStores_.add(new SoftReference(tokenKeyStore));
		}
	}

	/**
	 * Notifies all key store instances associated with this token that their cached keys and
	 * certificates may be out of date.
	 * 
	 */
	public void notifyKeyStores()
	{
		// protect internal list keyStores_ against concurrent usage
		synchronized (keyStores_)
		{
			for (Iterator iter = keyStores_.iterator(); iter.hasNext();)
			{
				SoftReference nextRef = (SoftReference) iter.next();
				TokenKeyStoreSpi nextKeyStore = (TokenKeyStoreSpi) nextRef.get();
				// The referent was collected; iter.remove() is the removal that is allowed during
				// iteration.
				if (nextKeyStore == null)
				{
					iter.remove();
				}
				else
				{
					nextKeyStore.setUpToDate(false);
				}
			}
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer(256);
		sb.append(slot_).append(Constants.LINE_SEPARATOR);
		sb.append("open sessions in session pool: ").append(openSessions_).append(Constants.LINE_SEPARATOR);
		sb.append("sessions opened in total: ").append(openedSessionsTotal_);
		return sb.toString();
	}

	/**
	 * Decrements the usage counter of the used module and finalizes the module, if it is not used
	 * anymore.
	 */
	public synchronized void finalize() throws Throwable
	{
		// The flag ensures the counter is decremented only once, even if finalize() is called
		// explicitly and then again by the garbage collector.
		if (!isFinalized_)
		{
			isFinalized_ = true;

			synchronized (moduleMapsLock_)
			{
				Integer moduleUsageCounter = (Integer) modulesUsageCounterMap_.get(pkcs11module_);
				if (moduleUsageCounter != null)
				{
					int counter = moduleUsageCounter.intValue();
					// With two managers, the first call goes from 2 to 1. The next call removes
					// both map entries and finalizes the native module. A count of 0, left by
					// getModule(Properties), takes the same removing path.
					if (counter > 1)
					{
						// decrement usage counter
						counter--;
						modulesUsageCounterMap_.put(pkcs11module_, new Integer(counter));
					}
					else
					{
						// 0 or 1
						// remove entry from map
						modulesUsageCounterMap_.remove(pkcs11module_);

						// remove entry from map that keeps track about used modules
						usedModulesMap_.remove(pkcs11module_);

						// underlying native module is not used anymore => finalize
						iaik.pkcs.pkcs11.Jdk17Session.finalize(pkcs11module_);
					}
				}
				else
				{
					// moduleUsageCounter == null
					// shouldn't occur..
					usedModulesMap_.remove(pkcs11module_);

					// underlying native module is not used anymore => finalize
					try
					{
						iaik.pkcs.pkcs11.Jdk17Session.finalize(pkcs11module_);
					}
					catch (PKCS11Exception ex)
					{
						// nop: maybe native part already finalized
					}
				}

			}

			super.finalize();
		}
	}

}
