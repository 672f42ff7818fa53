/*
 * Stand-in for outside code: the map engine's factory of structure converters. Both engines are
 * the same converter here, and name themselves in their status messages.
 */
package org.talend.transform.runtime.common;

public class StructConverterFactory {

    private StructConverterFactory() {
    }

    public static StructConverter forStandard() {
        return new StructConverter("standard");
    }

    public static StructConverter forEclipse() {
        return new StructConverter("Eclipse");
    }
}
