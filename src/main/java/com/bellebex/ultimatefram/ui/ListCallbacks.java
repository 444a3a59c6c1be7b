/*
 * Adds nothing beyond FlexibleBar2; it has no members of its own.
 */
package com.bellebex.ultimatefram.ui;

public interface ListCallbacks extends FlexibleBar2 {
}
