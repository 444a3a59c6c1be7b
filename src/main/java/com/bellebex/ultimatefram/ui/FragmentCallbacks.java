/*
 * An empty subtype of FlexibleBar2 with no members of its own.
 */
package com.bellebex.ultimatefram.ui;

public interface FragmentCallbacks extends FlexibleBar2 {
}
