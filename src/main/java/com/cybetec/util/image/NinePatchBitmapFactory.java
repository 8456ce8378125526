package com.cybetec.util.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Nine-patch drawables made at run time from a plain bitmap and the area that stretches.
 */
public class NinePatchBitmapFactory {

    /** Colour value of a patch that is not one solid colour. */
    private static final int NO_COLOR = 0x00000001;

    /**
     * A drawable of the bitmap whose columns left..right and rows top..bottom stretch; the rest
     * keeps its size.
     */
    public static NinePatchDrawable createNinePathWithCapInsets(Resources res, Bitmap bitmap, int top,
            int left, int bottom, int right, String srcName) {
        byte[] chunk = createChunk(top, left, bottom, right);
        return new NinePatchDrawable(res, bitmap, chunk, new Rect(), srcName);
    }

    /**
     * The serialized nine-patch chunk: two x divs, two y divs, nine patches without a colour.
     */
    private static byte[] createChunk(int top, int left, int bottom, int right) {
        ByteBuffer buffer = ByteBuffer.allocate(32 + 4 * 4 + 9 * 4).order(ByteOrder.nativeOrder());
        buffer.put((byte) 1);  // was deserialized
        buffer.put((byte) 2);  // x divs
        buffer.put((byte) 2);  // y divs
        buffer.put((byte) 9);  // colours
        buffer.putInt(0);      // x divs offset, filled in by the framework
        buffer.putInt(0);      // y divs offset
        buffer.putInt(0);      // padding left
        buffer.putInt(0);      // padding right
        buffer.putInt(0);      // padding top
        buffer.putInt(0);      // padding bottom
        buffer.putInt(0);      // colours offset
        buffer.putInt(left);
        buffer.putInt(right);
        buffer.putInt(top);
        buffer.putInt(bottom);
        for (int i = 0; i < 9; i++) {
            buffer.putInt(NO_COLOR);
        }
        return buffer.array();
    }
}
