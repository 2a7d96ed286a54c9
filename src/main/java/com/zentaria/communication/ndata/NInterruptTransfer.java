/*
 * Field-less NFileTransfer subtype, identified by its class alone.
 */
package com.zentaria.communication.ndata;

public class NInterruptTransfer extends NFileTransfer {
}
