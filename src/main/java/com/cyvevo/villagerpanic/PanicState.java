/*
 * Enumerates villager panic states; the LOCKDOWN_ constants pair with the fleeing, hiding,
 * shocked, cornered and brave states.
 */
package com.cyvevo.villagerpanic;

public enum PanicState {
    CALM,
    STEADY_STARTLED,
    BRAVE_RETALIATING,
    FLEEING,
    HIDING,
    SHOCKED,
    CORNERED,
    BRAVE_HOUSE_RETALIATING,
    BRAVE_GUARDED,
    LOCKDOWN_FLEEING,
    LOCKDOWN_HIDING,
    LOCKDOWN_SHOCKED,
    LOCKDOWN_CORNERED,
    BRAVE_LOCKDOWN_HOUSE_RETALIATING,
    BRAVE_LOCKDOWN_GUARDED
}
