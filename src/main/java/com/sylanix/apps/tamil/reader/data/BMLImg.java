package com.sylanix.apps.tamil.reader.data;

public class BMLImg extends BMLTag {
    public BMLImg(String imgUrl) {
        super(imgUrl);
    }

    /**
     * Stays null until it is set.
     */
    private String copyRightReference;

    public String getCopyRightReference() {
        return copyRightReference;
    }

    public void setCopyRightReference(String copyRightReference) {
        this.copyRightReference = copyRightReference;
    }
}
