/*
 * Builds MapTransformRuntime with different flags and runs a malformed XML document, so that the
 * thrown message shows which engine ran and how the status was reported. A second test passes
 * hand-built statuses to checkStatus to see which severities raise.
 */
package org.talend.transform.dataflow.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.common.CommonExecutionStatus.SeverityLevel;
import org.talend.transform.runtime.common.MapExecutionStatus;

class MapTransformRuntimeTest {

    /**
     * Builds a runtime for one fixed map path with the given die-on-error and engine flags. It
     * sets up the executor before returning, so each test gets a runtime ready to run.
     */
    private static MapTransformRuntime runtime(boolean dieOnError, boolean eclipse, boolean dsql) throws Exception {
        RuntimeExecConfiguration config = new RuntimeExecConfiguration().setDieOnError(dieOnError);
        config.setRequiresEclipseRuntime(eclipse);
        config.setRequiresDSQLRuntime(dsql);
        MapTransformRuntime runtime = new MapTransformRuntime(config, "tHMap_1", "0.1", "/DEMO/Maps/orders/orders_map");
        runtime.setUpExecutor();
        return runtime;
    }

    /**
     * @return the message of the exception that running a malformed document raises
     */
    private static String failure(MapTransformRuntime runtime) {
        // The unclosed order element cannot be parsed as XML, so the run is expected to throw; its
        // message carries the bracketed engine tag.
        return assertThrows(Exception.class, () -> runtime.run(new StreamSource(new StringReader("<order>")),
                new StreamResult(new StringWriter()))).getMessage();
    }

    @Test
    void flagsChooseTheEngineEclipseOverDsqlOverStandard() throws Exception {
        // The cases go from the standard engine, to DSQL alone, to Eclipse with DSQL also set, so
        // the last one shows Eclipse taking precedence over DSQL.
        assertTrue(failure(runtime(false, false, false)).contains("[standard] "));
        assertTrue(failure(runtime(false, false, true)).contains("[DSQL] "));
        assertTrue(failure(runtime(false, true, true)).contains("[Eclipse] "));
    }

    @Test
    void errorAndFatalRaiseWithThePathAndTheReportWhileWarningIsLogged() throws Exception {
        // The report names the map by the last two segments of its path:
        // /DEMO/Maps/orders/orders_map gives orders/orders_map.
        String prefix = "orders/orders_map failed with the status:\n";
        // Without die-on-error the report has only the message texts. With it, each line is led by
        // its severity, as in ERROR: .
        assertTrue(failure(runtime(false, false, false)).startsWith(prefix + "[standard] "));
        assertTrue(failure(runtime(true, false, false)).startsWith(prefix + "ERROR: [standard] "));

        MapTransformRuntime runtime = runtime(true, false, false);
        MapExecutionStatus fatal = new MapExecutionStatus();
        fatal.addMessage(SeverityLevel.WARN, "slow");
        fatal.addMessage(SeverityLevel.FATAL, "out of memory");
        // A FATAL message raises. The message joins every line with its severity, including the
        // WARN line before it.
        assertEquals(prefix + "WARN: slow\nFATAL: out of memory",
                assertThrows(Exception.class, () -> runtime.checkStatus(fatal)).getMessage());

        MapExecutionStatus warning = new MapExecutionStatus();
        warning.addMessage(SeverityLevel.WARN, "slow");
        // A status whose highest severity is WARN returns without throwing.
        runtime.checkStatus(warning);
    }
}
