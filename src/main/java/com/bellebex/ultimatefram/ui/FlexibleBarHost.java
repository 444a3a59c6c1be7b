package com.bellebex.ultimatefram.ui;

/**
 * Host of a flexible bar.
 */
public interface FlexibleBarHost extends FlexibleBar2 {
}
