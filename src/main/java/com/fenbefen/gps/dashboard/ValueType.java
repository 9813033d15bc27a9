package com.fenbefen.gps.dashboard;

enum ValueType {
    Double,
    Int,
    String,
    Reset
}
