/*
 * Empty marker; a non-null serverLockedInfo makes getServerAnswer return SERVER_LOCKED, ahead of
 * any conflicts.
 */
package com.zentaria.communication.ndata;

public class NServerLockedInfo {
}
