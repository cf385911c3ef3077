// Stand-in (stubs/): the system instruction of a request (see Part).
package com.google.mlkit.genai.prompt;

public final class SystemInstruction extends Part {
    private final String textString;

    public SystemInstruction(String textString) {
        this.textString = textString;
    }

    public String getTextString() {
        return textString;
    }
}
