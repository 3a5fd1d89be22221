package app.proxy;

import java.util.HashMap;

import app.history.TaskRequest;

public class SourceRegistry
{
    /**
     * Keyed by string in a plain HashMap, which is not synchronized.
     */
    public HashMap<String, TaskRequest> entries = new HashMap<>();
}
