/*
 * Field-less NFileTransfer subtype; only the class attribute distinguishes it.
 */
package com.zentaria.communication.ndata;

public class NGetClientSettingsDirectory extends NFileTransfer {
}
