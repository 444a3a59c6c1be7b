/*
 * Declares no members of its own; implementers take on FlexibleBar2's contract.
 */
package com.bellebex.ultimatefram.ui;

public interface ActivityCallbacks extends FlexibleBar2 {
}
