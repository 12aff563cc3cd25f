package com.cisco.android.nchs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.cisco.android.nchs.aidl.NCHSNativeServiceState;
import com.cisco.android.nchs.aidl.NCHSState;
import com.cisco.android.nchs.process.BusyBoxProcessKiller;
import com.cisco.android.nchs.process.IProcessMonitorCB;
import com.cisco.android.nchs.process.ProcessKiller;
import com.cisco.android.nchs.process.ProcessMonitorThread;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class provides an object that represents all of the manifest information
 * specified in the XML written for each NCHS component.
 *
 */
class ComponentManifest {
    static private final String ENTITY_NAME = "ComponentManifest";

    private static final String NATIVE_SERVICE_TAG = "NativeService";
    private static final String PROGRAM_PATH_TAG = "ProgramPath";
    private static final String ARGUMENT_LIST_TAG = "ArgumentList";
    private static final String ARGUMENT_TAG = "Argument";
    private static final String ENVIRONMENT_TAG = "Environment";
    private static final String VARIABLE_TAG = "Variable";
    private static final String PROCESS_NAME_KILL_LIST_TAG = "ProcessNameKillList";
    private static final String PROCESS_NAME_TAG = "ProcessName";
    
    private static final String START_COMPONENT_BINARY = "start_component";

    private static final String ID_ATTR_TAG = "id";
    private static final String RUN_AT_STARTUP_ATTR_TAG = "runAtStartup";
    private static final String RESTART_ON_CRASH_ATTR_TAG = "restartOnCrash";
    private static final String NAME_ATTR_TAG = "name";
    private static final String VALUE_ATTR_TAG = "value";
    private static final String MODIFY_EXISTING_TAG = "modifyExisting";
    private static final String SIGNALS_ON_READY_ATTR_TAG = "signalsOnReady";

    private static final String DONT_MODIFY_EXISTING_VALUE_STRING = "dont_modify_existing";
    private static final String PREPEND_MODIFY_EXISTING_VALUE_STRING = "prepend";
    private static final String APPEND_MODIFY_EXISTING_VALUE_STRING = "append";
    private static final String DEFAULT_MODIFY_EXISTING_VALUE_STRING = "overwrite";
    private static final String OVERWRITE_MODIFY_EXISTING_VALUE_STRING = "overwrite";
    private static final String DEFAULT_VALUE_DELIMITER = ":";
    static private final String VALUE_DELIMITER_ATTR_TAG = "valueDelimiter";
    private static final String COMPONENT_ATTR_LABEL_TAG = "componentLabel";

    public static final String RESERVED_PROPERTY_KEY_PARENT_APP_USER_ID = "ANDROID_PARENT_APP_USER_ID";
    private static final String TOKEN_PARENT_APP_DATA_DIR = "$(PARENT_APP_DATA_DIR)";
	private static final String ANDROID_PARENT_APP_DATA_DIR = "ANDROID_PARENT_APP_DATA_DIR";
	private static final String ENV_ANDROID_PARENT_APP_USER_ID = "ANDROID_PARENT_APP_USER_ID";
	private static final String ENV_ANYCONNECT_PACKAGE_NAME = "ANYCONNECT_PACKAGE_NAME";
	private static final String NCHS_SIGNALS_ON_READY = "NCHS_SIGNALS_ON_READY";
	/**
	 * Keys that setProperty refuses. Only setReservedProperty may change them.
	 */
	private static final String[] RESERVED_PROPERTY_KEYS = {
	RESERVED_PROPERTY_KEY_PARENT_APP_USER_ID};

    /**
     * Identifies a service by package and service id. Two ids are equal only when both fields are
     * equal.
     */
    public static class ServiceId {
        public String packageId;
        public String serviceId;
        public ServiceId(String packageId, String serviceId) {
            this.packageId = packageId;
            this.serviceId = serviceId;
        }

        @Override
        public boolean equals(Object obj) {
            boolean result = true;

            if (this == obj) {
                result = true;
            } else {
                if (obj == null) {
                    result = false;
                } else {
                    if (getClass() != obj.getClass()) {
                        result = false;
                    } else {
                        ServiceId other = (ServiceId) obj;
                        if (!serviceId.equals(other.serviceId)
                                || !packageId.equals(other.packageId)) {
                            result = false;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Computes (serviceId hash + 527) * 31 + packageId hash. It uses the same two fields
            // as equals, so equal ids hash alike. Both fields must be non-null here and in equals.
            return ((serviceId.hashCode() + 31 * 17) * 31)
                    + packageId.hashCode();
        }

        @Override
        public String toString() {
            // Yields one backslash between the parts, e.g. "pkg\svc".
            return packageId + "\\" + serviceId;
        }
    }

    /**
     * One native service from the manifest. It owns the monitor thread that starts, restarts and
     * kills the process, and tracks the service state through the monitor's callbacks.
     */
    static protected class ComponentService implements IProcessMonitorCB {
        private String mID;
        private String mPath;
        private List<String> mEnvironmentVariables;
        private boolean mRunAtStartup;
        private boolean mRestartOnCrash;
        private List<String> mProcessNameKillList;
        private boolean mSignalsOnReady;
        private String mArguments;
        private ComponentManifest mParentManifest;
        private boolean mMonitorHasStarted;
        private NCHSNativeServiceState mState;

        private ProcessMonitorThread mMonitor;

        /**
         * environmentVariables must be non-null and mutable, and mParent non-null. Its context and
         * working directory are read here.
         */
        public ComponentService(String id, String path, boolean runAtStartup,
                boolean restartOnCrash, List<String> processKillNameList,
                boolean signalsOnReady, String arguments,
                List<String> environmentVariables, ComponentManifest mParent) {
            mID = id;
            // The launched binary is always start_component in the app's private "bin" directory.
            // The manifest's program path reaches it only through COMPONENT_PATH below.
            mPath = mParent.mAppContext.getDir("bin",
                    Context.MODE_PRIVATE).getAbsolutePath()
                    + File.separator + START_COMPONENT_BINARY;

            // The actual component binary is launched through start_component.
            environmentVariables.add("COMPONENT_PATH=" + path);
            // The caller's list is kept by reference and grows here and in the add*Env helpers, so
            // it must be mutable. The ArrayList from parseEnvironment is.
            mEnvironmentVariables = environmentVariables;
            mRunAtStartup = runAtStartup;
            mRestartOnCrash = restartOnCrash;
            mProcessNameKillList = new LinkedList<String>();
            mSignalsOnReady = signalsOnReady;
            mArguments = arguments;
            // Must be assigned before the add*Env calls and the monitor below, because all of them
            // read the parent manifest.
            mParentManifest = mParent;
            mMonitorHasStarted = false;
            mState = NCHSNativeServiceState.STOPPED;

            if (processKillNameList != null) {
                mProcessNameKillList.addAll(processKillNameList);
            }

            // The process name must be in the kill list
            File binFile = new File(path);
            // Only the last path element is used. For example, "sub/agent" adds "agent" to the
            // kill list.
            String binaryName = binFile.getName();
            if (!mProcessNameKillList.contains(binaryName)) {
                mProcessNameKillList.add(binaryName);
            }

            // Add generally useful environment variables to the list.
            addAppDataEnv();
            addNativeComponentDataEnv();
            addAppUserIdEnv();
            addPackageNameEnv();
            if (mSignalsOnReady) {
                addSignalsOnReadyEnv();
            }

            // The first monitor is built with startAsRoot false. startProcess sets the real value
            // before the first start.
            mMonitor = new ProcessMonitorThread(this, mPath, mArguments,
                    mEnvironmentVariables, mProcessNameKillList,
                    mParentManifest.getWorkingDirectory(), false, mRestartOnCrash,
                    getProcessKiller(mParentManifest.mAppContext));
        }

        public String getID() {
            return mID;
        }

        public String getPath() {
            return mPath;
        }

        public boolean isRunAtStartup() {
            return mRunAtStartup;
        }

        public boolean isRestartOnCrash() {
            return mRestartOnCrash;
        }

        public List<String> getProcessKillNameList() {
            return mProcessNameKillList;
        }

        public boolean signalsOnReady() {
            return mSignalsOnReady;
        }

        /**
         * Called to mark this service as ready, so that dependent services
         * can be started.
         */
        public void onSignalReady() {
        	// Sets STARTED whatever the current state is.
        	mState=NCHSNativeServiceState.STARTED;
        }

        /**
         * Notifies the mMonitor to kill this service.
         *
         * @return boolean True if kill request could be processed False
         *         otherwise
         */
        public synchronized boolean stopProcess() {
            // mState is not touched here. It changes only through the monitor callbacks.
            return mMonitor.RequestKillProcess();
        }

        public synchronized boolean startProcess(boolean startAsRoot) {
            // Once a start has succeeded, every later start gets a new ProcessMonitorThread
            // instead of reusing the one already run.
            if (mMonitorHasStarted) {
                mMonitor = new ProcessMonitorThread(this, mPath, mArguments,
                        mEnvironmentVariables, mProcessNameKillList,
                        mParentManifest.getWorkingDirectory(), startAsRoot,
                        mRestartOnCrash, getProcessKiller(mParentManifest.mAppContext));
            } else {
                mMonitor.setStartAsRoot(startAsRoot);
            }
            boolean ret = mMonitor.StartProcess();

            // A failed start leaves the flag false, so the next call retries with the same
            // monitor. The state is left unchanged on failure.
            mMonitorHasStarted = ret;
            if (ret) {
                // A service that signals readiness stays STARTING until onSignalReady moves it to
                // STARTED. Only STARTED counts as running in the status and service-state maps.
                mState = mSignalsOnReady ? NCHSNativeServiceState.STARTING
                        : NCHSNativeServiceState.STARTED;
            }
            return ret;
        }

        /**
         * Gets the external parent ComponentManifest that manages this
         * ComponentService.
         *
         * @return ComponentManifest object to this object's parent
         */
        public ComponentManifest getParentManifest() {
            return mParentManifest;
        }

        public NCHSNativeServiceState getState() {
            return mState;
        }

        @Override
        public void OnProcessRestarting(ProcessMonitorThread monitor) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                    "Process: " + monitor.toString() + " has restarted");
            // Treated as stopped until OnProcessStarted reports the new process.
            mState = NCHSNativeServiceState.STOPPED;

        }

        @Override
        public void OnProcessStarted(ProcessMonitorThread monitor) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                    "Process: " + monitor.toString() + " has started");
            // Clearing the description makes getMostRecentStatus fall back to the computed service
            // count.
            getParentManifest().setStateDescription( null );
            mState = mSignalsOnReady ? NCHSNativeServiceState.STARTING
                    : NCHSNativeServiceState.STARTED;

        }

        @Override
        public void OnProcessStopped(ProcessMonitorThread monitor) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                    "Process: " + monitor.toString()
                            + " has stopped (after max restart attempts)");
            getParentManifest().setStateDescription( null );
            mState = NCHSNativeServiceState.STOPPED;
        }

        /**
         * Uses the package's files directory. The $(PARENT_APP_DATA_DIR) token uses the package's
         * data directory instead.
         */
        private void addAppDataEnv() {
            String appDataDir = mParentManifest.getAppFilesDir();

            if (appDataDir != null) {
                mEnvironmentVariables.add(new String(
                		ANDROID_PARENT_APP_DATA_DIR + "=" + appDataDir));
            } else {
                AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
                		"Not setting " + ANDROID_PARENT_APP_DATA_DIR + ".");
            }
        }

        private void addNativeComponentDataEnv() {
            // The value stored under NATIVE_COMPONENT_DATA_ID is exported as
            // NATIVE_COMPONENT_DATA_DIR. If the property is absent, the variable is left out.
            String dataDir = mParentManifest.getProperty(
                    "NATIVE_COMPONENT_DATA_ID");

            if (dataDir == null) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
                        "Not setting NATIVE_COMPONENT_DATA_DIR " +
                        "due to null uid.");
            } else {
                mEnvironmentVariables.add(
                        new String("NATIVE_COMPONENT_DATA_DIR=" + dataDir));
            }
        }

        private void addAppUserIdEnv() {
            // A reserved key, so it can only be set through setReservedProperty, never
            // setProperty.
            String uid = mParentManifest.getProperty(RESERVED_PROPERTY_KEY_PARENT_APP_USER_ID);

            if (uid == null) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
                		"Not setting " + ENV_ANDROID_PARENT_APP_USER_ID + " due to null uid.");
            } else {
                mEnvironmentVariables.add(new String(
                		ENV_ANDROID_PARENT_APP_USER_ID + "=" + uid));
            }
        }

        private void addPackageNameEnv() {
            String pkgName = mParentManifest.getPackageName();

            if (pkgName == null) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
                		"Not setting " + ENV_ANYCONNECT_PACKAGE_NAME + " due to null pkgName.");
            } else {
                mEnvironmentVariables.add(new String(
                		ENV_ANYCONNECT_PACKAGE_NAME + "=" + pkgName));
            }
        }

        private void addSignalsOnReadyEnv() {
            mEnvironmentVariables.add(new String(
            		NCHS_SIGNALS_ON_READY + "=1"));
        }

        private ProcessKiller getProcessKiller(Context context) {
            File binDir = com.cisco.anyconnect.vpn.android.ui.Globals
                    .GetBinDir(context);
            String busyBoxPath = binDir.getAbsolutePath() + File.separator
                    + "busybox";
            return new BusyBoxProcessKiller(busyBoxPath);
        }
    }

    /** Package name associated to this component manifest. */
    private String mPackageName;
    /** List of services found in the component manifest XML. */
    private LinkedList<ComponentService> mServices;
    /** A place to store status of the component if needed */
    private String mStateString;
    /** Working directory in which all executables will be started. */
    private File mWorkingDirectory;
    /** Label on this component. */
    private String mLabel;

    private NCHSState mState;

    /** Component properties, persisted through the property manager. */
    private TreeMap<String, String> mProperties;

    /** Service on which to delegate to load/save component properties. */
    private IComponentPropertyManager mPropertyMgr;

    /** Application context. **/
    private Context mAppContext;

    /**
     * Constructor.
     *
     * @param packageName
     *            Package name associated to this component manifest.
     * @param workingDirectory
     *            The working directory in which processes started from this
     *            component manifest will run.
     * @param listener
     *            Manager used to load and save the component properties.
     */
    public ComponentManifest(String packageName, File workingDirectory,
            IComponentPropertyManager listener, Context appContext) {

        mServices = new LinkedList<ComponentService>();
        mPackageName = packageName;
        mWorkingDirectory = workingDirectory;
        mPropertyMgr = listener;
        mState = NCHSState.IDLE;
        mStateString = null;
        mAppContext = appContext;

        // Fields are assigned before this check, but the exception means no instance escapes. An
        // empty package name is rejected like a null one.
        if (mPackageName == null || mPackageName.equals("")
                || mWorkingDirectory == null || mPropertyMgr == null
                || appContext == null) {
            throw new IllegalArgumentException(
                    "packageName, workingDirectory, listener, and appContext are all required to be "
                            + "non-null and non-empty strings");
        }

        // A null result becomes an empty map below, so getProperty never meets a null map.
        mProperties = mPropertyMgr.LoadProperties(mPackageName);
        if (mProperties == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                    "No Properties loaded from disk for package: "
                            + mPackageName);

            // Create an empty not-null property list.
            mProperties = new TreeMap<String, String>();
        }
    }

    /**
     * A description set from outside wins until it is cleared or set empty. Process start and stop
     * callbacks clear it.
     */
    public synchronized String getMostRecentStatus( Resources res ) {
        //
        // A state description set from outside takes precedence
        //
        if ( mStateString != null && !mStateString.equals( "" )) {
            return mStateString;
        } else {
            //
            // Fallback on manifest status
            //
            return getStatusString( res );
        }
    }
    
    public synchronized void setStateDescription( String description ) {
        mStateString = description;
    }
    
    public synchronized void setState(NCHSState state) {
        mState = state;
    }

    public synchronized NCHSState getState() {
        return mState;
    }

    public synchronized String getLabel() {
        return mLabel;
    }

    /**
     * Keyed and sorted by service ID. Services sharing an ID collapse to the last one's entry.
     * STARTING maps to false.
     */
    public synchronized Map<String, Boolean> getServiceStates() {
        Map<String, Boolean> sInfo = new TreeMap<String, Boolean>();

        for (ComponentService service : mServices) {
            sInfo.put(service.getID(),
                    service.mState == NCHSNativeServiceState.STARTED);
        }

        return sInfo;
    }

    public synchronized String getProperty(final String key) {
        return mProperties.get(key);
    }

    /**
     * @param key
     *            Key to the new or modified new property
     * @param value
     *            Value of the new or modified new property, or null to indicate
     *            that the property should be removed.
     */
    synchronized void setReservedProperty(final String key,
            final String value) {
        if (key == null) {
            throw new IllegalArgumentException(
                    "unexpected null key in setReservedProperty");
        }

        doSetProperty(key, value);
    }

    /**
     * @param key
     *            Key to the new or modified new property
     * @param value
     *            Value of the new or modified new property, or null to indicate
     *            that the property should be removed.
     * @return If the key is not a reserved key, the property is set and true
     *         is returned; otherwise false is returned.
     */
    public synchronized boolean setProperty(final String key,
            final String value) {
        if (key == null) {
            throw new IllegalArgumentException(
                    "unexpected null key in setProperty");
        }

        boolean result;
        // Reserved keys are refused without changing or persisting anything.
        if (isPropertyKeyReserved(key)) {
            result = false;
        } else {
            doSetProperty(key, value);

            result = true;
        }

        return result;
    }

    private boolean isPropertyKeyReserved(final String key) {
        boolean result;
        result = false;

        for (String reservedKey : RESERVED_PROPERTY_KEYS) {
            if (key.equals(reservedKey)) {
                result = true;

                break;
            }
        }

        return result;
    }

    synchronized private void doSetProperty(final String key,
            final String value) {
        // An empty value removes the key, the same as null.
        if (value == null || value.equals("")) {
            mProperties.remove(key);
        } else {
            mProperties.put(key, value);
        }

        // Runs on every change, even when an absent key is removed.
        persist();
    }

    /**
     * Returns the status of this component as a simple string. This is not
     * thread safe.
     *
     * @param res
     *            - Android resources.
     * @return Status of this component: "Not Running", "Running", or the
     *         number of running services out of the total.
     */
    private String getStatusString(Resources res) {
        String string;
        if (mServices.size() == 0) {
            string = res.getString(R.string.not_running);
        } else {
            int numRunning = 0;
            for (int i = 0; i < mServices.size(); i++) {
                if (NCHSNativeServiceState.STARTED == mServices
                        .get(i).getState()) {
                    numRunning++;
                }
            }
            if (mServices.size() != numRunning) {
                string = numRunning + " " + res.getString(R.string.of) + " "
                        + mServices.size() + " " + res.getString(R.string.running);
            } else {
                string = res.getString(R.string.running);
            }
        }
        return string;
    }

    synchronized private void persist() {
        Serializable props = mProperties;
        // A failed save is only logged. The in-memory map keeps the change.
        boolean stat = mPropertyMgr.SaveProperties(mPackageName, props);
        if (!stat) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Saving of properties failed");
        }
    }

    /**
     * Gets the working directory of this component.
     *
     * @return File working directory
     */
    public File getWorkingDirectory() {
        return mWorkingDirectory;
    }

    /**
     * @return package name registered for this ComponentManifest.
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Gets the internal list of ComponentService objects this class represents.
     *
     * @return List<ComponentService> list of ComponentService objects.
     */
    public List<ComponentService> getServices() {
        return mServices;
    }

    /**
     * Adds a service to this component manifest object.
     *
     * @param service
     *            ComponentService object that represents a native service.
     */
    public synchronized void addService(ComponentService service) {
        mServices.add(service);
    }

    /**
     * Removes a ComponentService object.
     *
     * @param service
     *            ComponentService Manifest object that represents a native
     *            service.
     */
    public synchronized void removeService(ComponentService service) {
        mServices.remove(service);
    }

    /**
     * Gets a specific ComponentService associated with this ComponentManifest.
     *
     * @param id
     *            Name of service to retrieve from relative organization.
     * @return ComponentService by the given id or null if the id isn't known.
     */
    public ComponentService getServiceByID(String id) {
        // Returns the first service with a matching ID. A null id matches none.
        ComponentService service;
        service = null;
        for (ComponentService s : mServices) {
            if (s.getID().equals(id)) {
                service = s;
                break;
            }
        }
        return service;
    }

    /**
     * Parses a given manifest XML File and populates this object with the data.
     *
     * WARNING: Callers should ensure that they delete all current services from
     * this object prior to calling this function if required, otherwise they
     * will just be added to the existing data.
     *
     * @param manifestXML
     *            File object that points to the component's manifest xml file.
     * @return boolean True on success, false otherwise
     */
    public synchronized boolean populateFromXmlFile(File manifestXML) {
        boolean result = false;

        if (manifestXML == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "manifestXML file was null, cannot parse manifest");
        } else {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory
                        .newInstance();
                // Entity references are left unexpanded in the parsed document.
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse(manifestXML);

                Element servicesElement = document.getDocumentElement();

                if (servicesElement != null) {
                    // Get component label
                    mLabel = servicesElement.getAttribute(
                            COMPONENT_ATTR_LABEL_TAG);

                    // Grab the list of NativeService nodes
                    NodeList services = document.getElementsByTagName(NATIVE_SERVICE_TAG);

                    for (int i = 0; i < services.getLength(); i++) {
                        ComponentService service = parseComponentService(services.item(i));

                        if (service == null) {
                            /*
                             * parseComponentService logs failure inside. All
                             * of the services are supposed to be valid, so when
                             * one is not, every service is dropped and the
                             * parse fails.
                             */
                            mServices.clear();
                            // Returns false. The clear also drops services that were present
                            // before this call, while the label set above stays.
                            return result;
                        } else {
                            addService(service);
                        }
                    }

                    result = true;
                } else {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                            ENTITY_NAME,
                            "services element was not present in the manifest XML");
                }

            } catch (ParserConfigurationException ex) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected ParserConfigurationException occured", ex);
            } catch (SAXException ex) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected SAXException occured", ex);
            } catch (IOException ex) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected IOException occured", ex);
            }
        }

        return result;
    }

    /**
     * Parses the supplied service tree node.
     *
     * @param serviceNode
     *            NodeList containing the specific service to create.
     * @return ComponentService object on success, null otherwise
     */
    private ComponentService parseComponentService(Node serviceNode) {
        ComponentService result;

        Element element = (Element) serviceNode;

        String id = element.getAttribute(ID_ATTR_TAG);

        // A missing id attribute reads as "", which rejects this service and, through the caller,
        // the whole manifest.
        if (id.equals("")) {
            result = null;
        } else {
            String runAtStartup = element.getAttribute(RUN_AT_STARTUP_ATTR_TAG);
            String restartOnCrash = element.getAttribute(
                    RESTART_ON_CRASH_ATTR_TAG);
            String signalsOnReady = element.getAttribute(
                    SIGNALS_ON_READY_ATTR_TAG);
            NodeList programPaths = element.getElementsByTagName(PROGRAM_PATH_TAG);
            String programPath;

            // Descendants at any depth count. Only the first ProgramPath is used.
            if (programPaths.getLength() > 1) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Service contained multiple program paths, " +
                        "ignoring all extra paths.");
            } else if (programPaths.getLength() < 1) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Service contained no program paths, " +
                        "which is invalid.");
                return null;
            }

            // Returns null for empty, absolute, or ".."-containing paths, which rejects the
            // service.
            programPath = parseProgramPath(programPaths.item(0));

            if (programPath == null){
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "ProgramPath parsing returned null, will not construct ComponentService");
                result=null;
            } else {
                NodeList arguments = element.getElementsByTagName(ARGUMENT_LIST_TAG);
                String args = parseArgumentList(arguments);

                NodeList environment = element.getElementsByTagName(ENVIRONMENT_TAG);
                List<String> env = parseEnvironment(environment);

                NodeList processKillNodeList = element.getElementsByTagName(PROCESS_NAME_KILL_LIST_TAG);
                List<String> killList = parseKillProcessList(processKillNodeList);

                // Boolean.parseBoolean is true only for "true" in any case. A missing attribute
                // ("") gives false.
                result = new ComponentService(id, programPath,
                        Boolean.parseBoolean(runAtStartup),
                        Boolean.parseBoolean(restartOnCrash), killList,
                        Boolean.parseBoolean(signalsOnReady), args, env, this);
            }
        }

        return result;
    }

    /**
     * Parses the provided list of arguments.
     *
     * @param arguments
     *            NodeList that contains Argument nodes to parse.
     * @return String of space-separated arguments.
     */
    private String parseArgumentList(NodeList arguments) {
        String args = "";

        if (arguments.getLength() > 1) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Service contained multiple argument lists, " +
                    "ignoring all extras.");
        } else if (arguments.getLength() < 1) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Service contained no argument lists. continuing");
            // Having no ArgumentList is allowed and yields "".
            return args;
        }

        NodeList argumentNodes = ((Element) arguments.item(0)).getElementsByTagName(ARGUMENT_TAG);

        for (int i = 0; i < argumentNodes.getLength(); i++) {
            String arg = parseArgument(argumentNodes.item(i));

            if (arg != null) {
                // Each argument gets a leading space. For example, "-a" and "b" give " -a b".
                // Tokens are expanded per argument.
                args += " " + inflateTokens(arg);
            }
        }

        return args;
    }

    /**
     * Parses a specific argument node and returns it as a string.
     *
     * @param argNode
     *            Node containing the argument to parse.
     * @return String of the Argument's value as inner node text, or null if it
     *         cannot be parsed.
     */
    private String parseArgument(Node argNode) {
        // Only the first child's value is read. An empty value is treated as no argument and
        // skipped.
        String arg = argNode.getFirstChild() == null ? null
                : argNode.getFirstChild().getNodeValue();

        if (arg == null || arg.equals("")) {
            arg = null;
        }

        return arg;
    }

    /**
     * Parses the requested environment list for this service.
     *
     * @param environment
     *            NodeList containing the Variable nodes to be parsed.
     * @return List<String> of variable=value strings
     */
    private List<String> parseEnvironment(NodeList environment) {
        List<String> env = new ArrayList<String>();

        if (environment.getLength() > 1) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
                    "Service contained multiple environment nodes, " +
                    "ignoring all extras");
        } else if (environment.getLength() < 1) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Service contained no environment nodes. continuing");
            return env;
        }

        Element envNode = (Element) environment.item(0);
        // getAttribute returns "" for a missing attribute, which selects ":" as the delimiter.
        String valueDelimiter = envNode.getAttribute(VALUE_DELIMITER_ATTR_TAG);
        if (valueDelimiter == null || valueDelimiter.equals("")) {
            valueDelimiter = DEFAULT_VALUE_DELIMITER;
        }

        NodeList variables = envNode.getElementsByTagName(VARIABLE_TAG);

        for (int i = 0; i < variables.getLength(); i++) {
            String envVar = parseEnvironmentVariable(variables.item(i), valueDelimiter);

            if (envVar != null) {
                env.add(envVar);
            }
        }

        return env;
    }

    /**
     * Parses a specific environment variable in the format of name=value.
     *
     * @param envNode
     *            Node to parse into the name=value string.
     * @param valueDelimiter
     *            String that represents the characters that should be between
     *            an existing and new environment variable
     * @return String of the name=value for the given node or null on failure
     */
    private String parseEnvironmentVariable(Node envNode, String valueDelimiter) {
        String result = null;
        Element element = (Element) envNode;
        String name = element.getAttribute(NAME_ATTR_TAG);
        String value = element.getAttribute(VALUE_ATTR_TAG);
        String modifyExisting = element.getAttribute(MODIFY_EXISTING_TAG);

        if (name == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "EnvironmentVariable encountered without a name, failure.");
        } else if (value == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "EnvironmentVariable encountered without a value, failure.");
        } else {
            if (modifyExisting == null) {
                AppLog.logDebugMessage(
                        AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "EnvironmentVariable encountered without a " +
                        "modifyExisting, defaulting to " +
                        OVERWRITE_MODIFY_EXISTING_VALUE_STRING);
                modifyExisting = OVERWRITE_MODIFY_EXISTING_VALUE_STRING;
            }

            // A value starting with "./" is made relative to the working directory.
            if ( value.startsWith("./") ) {
                value = mWorkingDirectory.getAbsolutePath() + File.separator + value.substring(2);
            }

            value = inflateTokens(value);

            // An absent modifyExisting attribute reads as "" and ends up in the final else below,
            // which overwrites.
            modifyExisting = modifyExisting.toLowerCase().trim();
            String valString = null;
            // The existing value comes from this app process's own environment, not from the
            // child's.
            String existing = System.getenv(name);

            // If there is no existing value, just set it as whatever we have.
            if (existing == null) {
                valString = value;
            }

            // With dont_modify_existing and a non-empty existing value, no entry is produced and
            // null is returned.
            if (existing == null || existing.length() == 0 ||
                    !modifyExisting.equals(DONT_MODIFY_EXISTING_VALUE_STRING)) {
                // No usable existing value, or we are allowed to modify it.
                if (modifyExisting.equals(PREPEND_MODIFY_EXISTING_VALUE_STRING)) {
                    // For example, value "/w/bin", existing "/system/bin" and ":" give
                    // "/w/bin:/system/bin". An existing "" still gets the delimiter, as "/w/bin:".
                    if (existing != null) {
                        valString = value + valueDelimiter + existing;
                    }
                } else if (modifyExisting.equals(APPEND_MODIFY_EXISTING_VALUE_STRING)) {
                    if (existing != null) {
                        valString = existing + valueDelimiter + value;
                    }
                } else if (modifyExisting.equals(OVERWRITE_MODIFY_EXISTING_VALUE_STRING)) {
                    valString = value;
                } else {
                    valString = value;
                }

                result = name + "=" + valString;
            }
        }

        return result;
    }

    /**
     * Parses the supplied path node for this service binary.
     *
     * @param pathNode
     *            Node containing the path to parse into a string.
     * @return String inner node text of the path node
     */
    private String parseProgramPath(Node pathNode) {
        String path = pathNode.getFirstChild() == null ? null
                : pathNode.getFirstChild().getNodeValue();

        if (path == null || path.equals("")) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Path cannot be null or empty, returning null");
            path = null;
        } else if (path.startsWith("/") || path.contains("..")) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Path to binary cannot point outside of " +
                    "NCHS filespace, returning null");
            path = null;
        }
        return path;
    }

    /**
     * Parses the supplied kill process list
     *
     * @param processKillNodeList
     *            Node containing the list of kill process items
     * @return List<String> containing the list of process names
     */
    private List<String> parseKillProcessList(NodeList processKillNodeList) {
        List<String> processNameKillList = new ArrayList<String>();

        if (processKillNodeList.getLength() > 1) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
                    "Service contained multiple process kill nodes, " +
                    "ignoring all extras");
        } else if (processKillNodeList.getLength() < 1) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                    "Service contained no process kill nodes. continuing");
            // Returns null rather than an empty list. The ComponentService constructor accepts
            // null here.
            return null;
        }

        Element envNode = (Element) processKillNodeList.item(0);

        NodeList processNames = envNode.getElementsByTagName(PROCESS_NAME_TAG);

        for (int i = 0; i < processNames.getLength(); i++) {
            // The full text content is used untrimmed. Empty names are added as they are.
            String processName = processNames.item(i).getTextContent();
            processNameKillList.add(processName);
        }

        return processNameKillList;
    }

    /**
     * Only services that signal readiness are listed, each keyed by this manifest's package name.
     */
    public List<ServiceId> getSignallingServices() {
        final List<ServiceId> list = new ArrayList<ServiceId>();

        for(ComponentService service : getServices()){
            if(service.signalsOnReady()){
                list.add(new ServiceId(mPackageName, service.getID()));
            }
        }

        return list;
    }

    private String getAppDataDir(){
        String dataDir;

        try {
            // Looked up anew on every call. A package that can't be found yields null, after
            // logging.
            Context targetContext = mAppContext.createPackageContext(mPackageName,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            dataDir=targetContext.getApplicationInfo().dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to get Context for " + mPackageName, e );
            dataDir=null;
        }
        return dataDir;
    }

    private String getAppFilesDir(){
        String dataDir;

        try {
            Context targetContext = mAppContext.createPackageContext(mPackageName,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            dataDir=targetContext.getFilesDir().getAbsolutePath();
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to get Context for " + mPackageName, e );
            dataDir=null;
        }
        return dataDir;
    }
    
    private String inflateTokens(String rawString)
    {
    	// The data directory is resolved even when the token does not occur. If it can't be
    	// resolved, the token becomes "", e.g. "$(PARENT_APP_DATA_DIR)/x" becomes "/x".
    	String appDataDir = getAppDataDir();
    	
    	if ( appDataDir == null ) {
    		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to inflate " + TOKEN_PARENT_APP_DATA_DIR );
    		appDataDir = "";
    	}
    	
    	// Replaces every literal occurrence of the token. No pattern matching is involved.
    	return rawString.replace(TOKEN_PARENT_APP_DATA_DIR, appDataDir);
    }
}
