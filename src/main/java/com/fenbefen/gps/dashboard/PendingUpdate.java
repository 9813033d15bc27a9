package com.fenbefen.gps.dashboard;

final
class PendingUpdate {
    ValueType type;
    double number;
    int intValue;
    String text;
}
