/*
 * Declares no members of its own, so implementing it means implementing FlexibleBar2 alone.
 */
package com.bellebex.ultimatefram.ui;

public interface PickerContract extends FlexibleBar2{

}
