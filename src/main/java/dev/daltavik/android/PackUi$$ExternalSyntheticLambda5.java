/*
 * A lambda object of PackUi that a GameSettings click handler captured
 * (Ondevice$$ExternalSyntheticLambda0 id 1). The tree names it only as that handler's parameter
 * type and never creates one or that dispatcher id, so it carries nothing.
 */
package dev.daltavik.android;

public final class PackUi$$ExternalSyntheticLambda5 {
}
