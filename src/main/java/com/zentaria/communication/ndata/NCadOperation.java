/*
 * Empty base for CommandAnswer.cadOperation; the parser builds the subclass named by the class
 * attribute.
 */
package com.zentaria.communication.ndata;

public class NCadOperation {
}
