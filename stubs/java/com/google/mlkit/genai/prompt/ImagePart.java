// Stand-in (stubs/): an image piece of a prompt (see Part).
package com.google.mlkit.genai.prompt;

import android.graphics.Bitmap;

public final class ImagePart extends Part {
    private final Bitmap bitmap;

    public ImagePart(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }
}
