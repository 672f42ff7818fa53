/*
 * Stand-in for outside code: the map engine's Source that holds an object (an Avro record).
 */
package org.talend.transform.io;

import javax.xml.transform.Source;

public class ObjectSource implements Source {

    private final Object _object;

    private String _systemId;

    public ObjectSource(Object object) {
        _object = object;
    }

    public Object getObject() {
        return _object;
    }

    @Override
    public void setSystemId(String systemId) {
        _systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }
}
