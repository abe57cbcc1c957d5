/*
 * Lists four kinds of response: none, shocked, cornered and escape.
 */
package com.cyvevo.villagerpanic;

enum RediscoveryResponse {
    NONE,
    SHOCKED,
    CORNERED,
    ESCAPE
}
