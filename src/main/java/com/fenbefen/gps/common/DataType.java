/*
 * Lists three kinds of data: digital, image and string.
 */
package com.fenbefen.gps.common;

public enum DataType
{
    digital,
    image,
    string
}
