/*
 * Empty marker interface that each of the three fragments here implements; it adds no methods.
 */
package net.melvono.kamuy.fragment;

public interface ITitle {
}
