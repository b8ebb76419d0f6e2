package com.lorvizo.trackingm.core.mvp.model.data.result;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to a command: the server's text about the executed command.
 */
public class CommandResult {

    @SerializedName("exec_cmd")
    @Expose
    private String execCmd;

    public String getExecCmd() {
        return execCmd;
    }
}
