/*
 * An empty class with no fields or methods, so only its type can carry meaning.
 */
package net.melvono.kamuy.event;

public class RefreshLibraryEvent {
}
