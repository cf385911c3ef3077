// Stand-in (stubs/): a text piece of a prompt (see Part).
package com.google.mlkit.genai.prompt;

public final class TextPart extends Part {
    private final String textString;

    public TextPart(String textString) {
        this.textString = textString;
    }

    public String getTextString() {
        return textString;
    }
}
