/*
 * A BMLTag whose script holds paragraph text; it adds nothing else.
 */
package com.sylanix.apps.tamil.reader.data;

public class BMLPara extends BMLTag {
    public BMLPara(String paraText) {
        super(paraText);
    }
}
