/*
 * Declares resync(), returning nothing, and wasUpdated(), returning a boolean, for implementers to
 * supply.
 */
package net.melvono.kamuy.fragment;

public interface IChanged {
    void resync();
    boolean wasUpdated();
}
