// Stand-in (stubs/): the result of a function call, handed back to the model (see Part).
package com.google.mlkit.genai.prompt;

import java.util.Map;

public final class FunctionResponsePart extends Part {
    private final String id;
    private final String name;
    private final Map<String, ?> response;

    public FunctionResponsePart(String id, String name, Map<String, ?> response) {
        this.id = id;
        this.name = name;
        this.response = response;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Map<String, ?> getResponse() {
        return response;
    }
}
