/*
 * A BMLTag whose script holds header text; it adds nothing else.
 */
package com.sylanix.apps.tamil.reader.data;

public class BMLHeader extends BMLTag {
    public BMLHeader(String header) {
        super(header);
    }
}
