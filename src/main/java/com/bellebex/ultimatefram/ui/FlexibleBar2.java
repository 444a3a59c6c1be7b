package com.bellebex.ultimatefram.ui;

/**
 * Flexible bar interface.
 */
public interface FlexibleBar2 {

    /**
     * @return the layout resource id of the item view
     */
    int getItemViewRes();

    /**
     * Sets up the flexible bar.
     */
    void initFlexibleBar();
}
