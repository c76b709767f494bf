/*
 * One drawing instruction: the text or image path in script, plus a type that
 * PageRenderingEngine.renderPage switches on to choose the layout.
 */
package com.sylanix.apps.tamil.reader.data;

public class CommandVO {

    public String script;

    public COMMAND_TYPE commandType;

    public CommandVO(String _script, COMMAND_TYPE _commandType) {
        this.script = _script;
        this.commandType = _commandType;
    }

    public enum COMMAND_TYPE {
        CHAPTER_TITLE, CHAPTER_PAGE_HEADING, CHAPTER_DESC, PARAGRAPH, HEADER1, HEADER2, HEADER3, IMAGE, IMAGE_CR, NEW_LINE
    }
}
