/*
 * Builds one ready-to-use runtime from the engine it is handed; the cache calls it only on a miss.
 */
package org.talend.transform.dataflow.runtime;

import org.talend.transform.runtime.api.MapOrStructRuntime;
import org.talend.transform.runtime.api.RuntimeEngine;

public interface MapOrStructRuntimeFactory<T extends MapOrStructRuntime> {

    T create(RuntimeEngine runtimeEngine);
}
