/*
 * NFileTransfer subtype with no fields; its class name alone is the content.
 */
package com.zentaria.communication.ndata;

public class NGetClientDefaultLocalDatabasesDirectory extends NFileTransfer {
}
