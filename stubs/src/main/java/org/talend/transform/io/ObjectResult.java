/*
 * Stand-in for outside code: the map engine's Result that receives an object (an Avro record or a
 * list of them).
 */
package org.talend.transform.io;

import javax.xml.transform.Result;

public class ObjectResult implements Result {

    private Object _object;

    private String _systemId;

    public ObjectResult() {
    }

    public ObjectResult(Object object) {
        _object = object;
    }

    public Object getObject() {
        return _object;
    }

    public void setObject(Object object) {
        _object = object;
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
