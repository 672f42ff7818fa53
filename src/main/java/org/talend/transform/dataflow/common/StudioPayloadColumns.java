package org.talend.transform.dataflow.common;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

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
         * The Avro value of the payload field: a String for a string payload, a ByteBuffer for a
         * bytes payload.
         */
        public Object buildAvroData(Object datum) {
            if (isString()) {
                return datum instanceof byte[] ? new String((byte[]) datum, StandardCharsets.UTF_8) : datum;
            }
            return ByteBuffer.wrap(datum instanceof String ? ((String) datum).getBytes(StandardCharsets.UTF_8)
                    : (byte[]) datum);
        }
    }
}
