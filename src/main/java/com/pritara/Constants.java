/*
 * Shared values for the app, visible within the package: a name, a UUID string, a chunk size and
 * two header byte values.
 */
package com.pritara;

public class Constants {
    protected static final String NAME = "ANDROID-BTXFR";
    protected static final String UUID_STRING = "00001101-0000-1000-8000-00805F9B34AC";
    protected static final int CHUNK_SIZE = 4192;
    protected static final int HEADER_MSB = 0x10;
    protected static final int HEADER_LSB = 0x55;
}
