/*
 * The commands of one page in insertion order, which is the top-to-bottom order in which
 * renderPage draws them.
 */
package com.sylanix.apps.tamil.reader.data;

import java.util.ArrayList;
import java.util.List;

public class PageVO {

    private List<CommandVO> commands = new ArrayList<>();

    public void addCommand(CommandVO command) {
        commands.add(command);
    }

    public List<CommandVO> getCommands() {
        return commands;
    }
}
