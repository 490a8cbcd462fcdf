// Stand-in for com.danielstone.materialaboutlibrary.items.MaterialAboutItemOnClickAction of the
// material-about-library (not served): what an About entry does when it is tapped.
package com.danielstone.materialaboutlibrary.items;

public interface MaterialAboutItemOnClickAction {

    void onClick();
}
