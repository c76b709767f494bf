/*
 * Base holder for one markup element's raw text, kept as script; subclasses differ only by type or
 * extra fields.
 */
package com.sylanix.apps.tamil.reader.data;

public class BMLTag {

    private String script;

    private BMLTag() {
    }

    public BMLTag(String tagScript) {
        this.script = tagScript;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String tagScript) {
        this.script = tagScript;
    }
}
