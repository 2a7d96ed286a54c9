/*
 * Field-less NFileTransfer subtype; only its class name is sent.
 */
package com.zentaria.communication.ndata;

public class NHasExcel extends NFileTransfer {
}
