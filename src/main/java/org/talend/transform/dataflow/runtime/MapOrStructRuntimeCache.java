/*
 * Keeps one runtime per calling thread and component id, built on demand from a shared engine. get
 * reads the current thread's inner map and, on a miss, has the factory create a runtime and stores
 * it. Keying by thread id means each thread only touches its own inner map. clear drops every
 * thread's entries at once.
 */
package org.talend.transform.dataflow.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.talend.transform.runtime.api.MapOrStructRuntime;
import org.talend.transform.runtime.api.RuntimeEngine;

/**
 * TDM Job's MapOrStructRuntime cache.
 * 
 */
public class MapOrStructRuntimeCache<T extends MapOrStructRuntime> {

    private final RuntimeEngine _runtimeEngine;

    private final ConcurrentMap<Long, Map<String, T>> _cache;

    public MapOrStructRuntimeCache(RuntimeEngine runtimeEngine) {
        this._runtimeEngine = runtimeEngine;
        this._cache = new ConcurrentHashMap<Long, Map<String, T>>();
    }

    public T get(String componentId, MapOrStructRuntimeFactory<T> factory) {
        Map<String, T> threadCache;
        long threadId = Thread.currentThread().getId();
        threadCache = _cache.get(threadId);
        if (threadCache == null) {
            threadCache = new HashMap<String, T>();
        }

        T runtime = threadCache.get(componentId);
        if (runtime == null) {
            runtime = factory.create(this._runtimeEngine);
            threadCache.put(componentId, runtime);
            // A new inner map reaches the outer map only here, after its first entry has been
            // added.
            _cache.put(threadId, threadCache);
        }

        return runtime;
    }

    public void clear() {
        _cache.clear();
    }

    public ConcurrentMap<Long, Map<String, T>> getCache() {
        return _cache;
    }

}
