/*
 * Version string appended to the device line in Diag.deviceInfo.
 */
package org.fenrevo.vozes;

final class BuildConfigInfo {
    static final String VERSION = "1.0";
}
