/*
 * A subtype of BMLPara with the same data; only its type tells it apart.
 */
package com.sylanix.apps.tamil.reader.data;

public class BMLParaNewLine extends BMLPara {
    public BMLParaNewLine(String paraText) {
        super(paraText);
    }
}
