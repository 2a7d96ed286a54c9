/*
 * NFileTransfer subtype without fields, identified solely by its class name.
 */
package com.zentaria.communication.ndata;

public class NGetClientUserHomeDirectory extends NFileTransfer {
}
