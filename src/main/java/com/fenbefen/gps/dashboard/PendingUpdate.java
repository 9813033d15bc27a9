/*
 * Pooled record of one queued gauge value; type selects the field that holds it.
 */
package com.fenbefen.gps.dashboard;

final
class PendingUpdate {
    UpdateType type;
    double number;
    int intValue;
    String text;
}
