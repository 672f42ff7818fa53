/*
 * Owns one runtime engine for the job and controls its lifetime. start builds the engine from the
 * configured project archives and creates the map and struct runtime caches, plus an activity
 * monitor when an idle period is set; callers then fetch cached runtimes and execution contexts
 * and report activity. Shutdown can come from an explicit call, the JVM shutdown hook or the
 * monitor's idle callback, and all three go through performShutDown under one class-wide lock. The
 * _isShutDown flag makes every shutdown after the first a no-op until start runs again.
 */
package org.talend.transform.dataflow.runtime;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.RuntimeEngine;
import org.talend.transform.runtime.api.RuntimeFactory;
import org.talend.transform.runtime.api.StructRuntime;

public class RuntimeEngineWrapper implements ActivityMonitor.Listener {

    private final static Logger LOG = LoggerFactory.getLogger(RuntimeEngineWrapper.class);

    protected static final String TDM_PROJECT_RESOURCE_NAME = "org.talend.tdm.project.resource.name";

    private static final String ENGINE_NAME = "[TDM-ENGINE]";

    private RuntimeEngine _runtimeEngine;

    private ActivityMonitor _monitor;

    /**
     * volatile so isShutDown sees writes made under the lock by the hook or monitor threads.
     */
    private volatile boolean _isShutDown;

    private MapOrStructRuntimeCache<MapRuntime> _mapRuntimecache;

    private MapOrStructRuntimeCache<StructRuntime> _structRuntimecache;

    /**
     * Attached to every execution context returned by getMapExecutionContext.
     */
    private Map<String, Object> _executionProperties;

    /**
     * Constructor that registers a shutdown hook closing the engine.
     */
    public RuntimeEngineWrapper() {
        if (LOG.isDebugEnabled()) {
            System.setProperty("OSDT_INIT_DEBUG", "true");
        }

        // Starting in the shut-down state makes a shutdown before start return early instead of
        // touching caches that do not exist yet.
        this._isShutDown = true;

        // Registered once per instance, so the engine is released on JVM exit even if the job
        // never calls shutDown.
        Runtime.getRuntime().addShutdownHook(new Thread() {

            @Override
            public void run() {
                LOG.info(ENGINE_NAME + " - In ShutdownHook");
                shutDown();
            }
        });
    }

    /**
     * The engine, caches and monitor are created here, so getMapRuntime, getStructRuntime and
     * getMapExecutionContext need start to have run first. If an archive cannot be found, the
     * IOException leaves _isShutDown true and the caches unchanged.
     */
    public void start(RuntimeEngineConfig runtimeEngineConfig) throws IOException {
        logInfo(" - starting: ");

        String[] projectsURL = getProjectUrls(runtimeEngineConfig.getProjectArchives());

        LOG.info(ENGINE_NAME + " - Project archives  : {}", projectsURL);

        _runtimeEngine = createRuntimeEngine(projectsURL);

        _mapRuntimecache = new MapOrStructRuntimeCache<MapRuntime>(this._runtimeEngine);
        _structRuntimecache = new MapOrStructRuntimeCache<StructRuntime>(this._runtimeEngine);

        this._isShutDown = false;

        this._executionProperties = runtimeEngineConfig.getExecutionProperties();

        // A positive idle period enables the monitor, with this wrapper as the listener that
        // receives maxIdleTimeReached.
        this._monitor = runtimeEngineConfig.getMaxIdlePeriod() > 0 ? new ActivityMonitor(
                runtimeEngineConfig.getMaxIdlePeriod(), this) : null;

        logInfo(" - started: ");
    }

    private String[] getProjectUrls(String projectArchives) {
        if (projectArchives == null) {
            throw new IllegalArgumentException("Job was not configured for TDM. Unable to locate parameter "
                    + TDM_PROJECT_RESOURCE_NAME);
        }

        // can be comma separated, split it here
        String[] projectsURL = projectArchives.split(",");

        // split drops trailing empty strings, so input such as ",," yields zero elements and is
        // rejected here.
        if (projectsURL.length == 0) {
            throw new IllegalArgumentException("TDM project archive is not valid. It appears to be empty.");
        }

        return projectsURL;
    }

    private RuntimeEngine createRuntimeEngine(String[] projectsURL) throws IOException {
        RuntimeEngine runtimeEngine = RuntimeFactory.createRuntime();
        // Engine logging is verbose only when this class's logger has trace enabled.
        runtimeEngine.setLogging(LOG.isTraceEnabled() ? "frequent" : "none", "console");

        // add all projects
        if (projectsURL.length == 1) {
            addProjectToWorkspace(projectsURL[0], runtimeEngine);
        } else {
            // Projects are added in the listed order; the first failure closes the engine and
            // stops the loop.
            for (String projectURL : projectsURL) {
                addProjectToWorkspace(projectURL, runtimeEngine);
            }
        }

        return runtimeEngine;
    }

    private void addProjectToWorkspace(String projectResourceName, RuntimeEngine runtimeEngine) throws IOException {
        try {
            // The archive must exist under __tdm/ on one of the class loaders before it is
            // registered with the engine through a classpath URI.
            URL projectUrl = getResource("__tdm/" + projectResourceName);
            if (projectUrl == null) {
                throw new IllegalArgumentException("TDM project archive '" + projectResourceName
                        + "' was not found on the classpath");
            }

            runtimeEngine.addProjectUri(new URI("classpath://" + "__tdm/" + projectResourceName));
        } catch (Exception e) {
            // This also catches the not-found IllegalArgumentException, so every setup failure
            // reaches the caller as an IOException.
            LOG.error("[TDM-ENGINE] - setup failed: Thread=" + Thread.currentThread().getId() + ", RuntimeEngine="
                    + runtimeEngine.hashCode(), e);
            // The engine is released here, as no wrapper holds it yet.
            RuntimeFactory.countdownCloseRuntime(runtimeEngine);
            throw new IOException("[TDM-ENGINE] - setup failed", e);
        }
    }

    /**
     * Tries this class's loader, then the system loader, then the thread context loader, and
     * returns the first hit or null.
     */
    private URL getResource(String projectResourceName) {
        URL url = null;
        url = getResource(this.getClass().getClassLoader(), projectResourceName);
        if (url != null) {
            return url;
        }

        url = getResource(ClassLoader.getSystemClassLoader(), projectResourceName);
        if (url != null) {
            return url;
        }

        url = getResource(Thread.currentThread().getContextClassLoader(), projectResourceName);
        if (url != null) {
            return url;
        }
        return null;
    }

    /**
     * A null loader and a lookup that throws both count as not found, so the caller moves on to
     * the next loader.
     */
    private URL getResource(ClassLoader cl, String projectResourceName) {
        if (cl != null) {
            try {
                URL url = cl.getResource(projectResourceName);
                if (url == null) {
                    return null;
                }

                return url;
            } catch (Exception e) {
                // lookup failure is treated as not found
            }

        }
        return null;
    }

    /**
     * Returns the runtime cached for this thread and component, creating and preparing it through
     * the factory on first use.
     */
    public MapRuntime getMapRuntime(String componentId, MapRuntimeFactory mapRuntimeFactory) {
        return this._mapRuntimecache.get(componentId, mapRuntimeFactory);
    }

    public StructRuntime getStructRuntime(String componentId, StructRuntimeFactory structRuntimeFactory) {
        if (null == componentId) {
            throw new IllegalStateException("Component ID is mandatory");
        }

        return this._structRuntimecache.get(componentId, structRuntimeFactory);
    }

    /**
     * Locks on the class rather than the instance, so this also runs one at a time with other
     * wrappers' shutdowns and idle callbacks.
     */
    public void shutDown() {
        synchronized (RuntimeEngineWrapper.class) {
            performShutDown();
        }
    }

    @Override
    public void maxIdleTimeReached() {
        synchronized (RuntimeEngineWrapper.class) {
            // The monitor is asked again once the lock is held, and shutdown goes ahead only if it
            // still reports inactivity.
            if (_monitor.isInactive()) {
                performShutDown();
            }
        }
    }

    private void performShutDown() {
        if (_isShutDown) {
            return;
        }

        logInfo(" - closing: ");
        // Steps run in order: stop the monitor, drop the cached runtimes, close the engine, then
        // set the flag. If any step throws, the flag stays false and a later call runs the steps
        // again.
        stopMonitoring();

        _mapRuntimecache.clear();
        _structRuntimecache.clear();

        RuntimeFactory.countdownCloseRuntime(_runtimeEngine);

        _isShutDown = true;

        logInfo(" - closed: ");
    }

    public void registerActivity() {
        // No-op when start ran with a non-positive idle period.
        if (_monitor != null) {
            _monitor.registerActivity();
        }
    }

    private void stopMonitoring() {
        if (_monitor != null) {
            _monitor.stop();
        }
    }

    public boolean isShutDown() {
        return _isShutDown;
    }

    public MapExecutionContext getMapExecutionContext() {
        // Each call fetches a context from the engine and attaches the execution properties from
        // the configuration given to start.
        MapExecutionContext ec = this._runtimeEngine.getMapExecutionContext();
        ec.setExecutionProperties(this._executionProperties);
        return ec;
    }

    private void logInfo(String msg) {
        // The message holds the thread id, the count from RuntimeFactory.getRuntimeUses and the
        // engine, which prints as null before the first start.
        LOG.info(new StringBuilder().append(ENGINE_NAME).append(msg).append("Thread=")
                .append(Thread.currentThread().getId()).append(", ").append("Count=")
                .append(RuntimeFactory.getRuntimeUses()).append(", ").append("RuntimeEngine=").append(_runtimeEngine)
                .toString());
    }

}
