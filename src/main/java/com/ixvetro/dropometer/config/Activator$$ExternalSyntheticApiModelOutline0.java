/*
 * Declares an empty final class that has no members or behaviour.
 */
package com.ixvetro.dropometer.config;

public final class Activator$$ExternalSyntheticApiModelOutline0 {
}
