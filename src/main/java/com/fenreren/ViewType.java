/*
 * Two view kinds, PIC and PHOTO, with no further data.
 */
package com.fenreren;

public enum ViewType {
    PIC, PHOTO;
}
