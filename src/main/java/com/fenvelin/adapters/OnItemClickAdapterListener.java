/*
 * Marker interface with no methods to implement.
 */
package com.fenvelin.adapters;

public interface OnItemClickAdapterListener 
{
}
