package org.talend.transform.dataflow.common;

import java.nio.ByteBuffer;

/**
 * The payload columns of a row: a single string or bytes field that holds a whole document.
 */
public class StudioPayloadColumns {

    private StudioPayloadColumns() {
    }

    public static enum PayloadTypes {

        /** a string payload */
        PAYLOAD,
        /** a bytes payload */
        PAYLOAD_BYTE;

        public boolean isString() {
            return this == PAYLOAD;
        }

        public boolean isBytes() {
            return this == PAYLOAD_BYTE;
        }

        /**
         * The Avro value of the payload field: a String stays a String, a byte[] becomes a
         * ByteBuffer.
         */
        public Object buildAvroData(Object datum) {
            return datum instanceof byte[] ? ByteBuffer.wrap((byte[]) datum) : datum;
        }
    }
}
