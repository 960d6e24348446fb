/*
 * Lists player kinds; STREAM is the only one defined.
 */
package com.fensavan.iphoneringtone.iringtonex;

enum PlayerType {
    STREAM
}
