/*
 * Returns a bitmap's size in bytes by looking up its no-argument getByteCount method by name at
 * run time and invoking it through reflection. Any failure is logged, and -1 is returned, as it is
 * for a null bitmap. The private constructor keeps the class a holder of static helpers.
 */
package net.midario.apispecific;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HoneyComb {

    // private methods
    private HoneyComb() {
        // DO NOT ALLOW INSTANTIATION
    }

    // public methods

    public static int getBytesForBitmap(Bitmap bitmap) {
        // initialize number of bytes
        int bytesForBitmap = -1;

        // -1 doubles as the result for a null bitmap and for every failure below, so callers
        // cannot tell the two apart.
        if (bitmap == null) {
            return bytesForBitmap;
        }

        try {
            // use reflection to get the method
            Class bitmapClass = Bitmap.class;
            // The lookup has no parameter types, so only the no-argument form of the method
            // matches.
            Method m = bitmapClass.getMethod(GET_BYTE_COUNT_FUNCTION);

            // invoke the method for the bitmap
            Object obj = m.invoke(bitmap);
            // Reflection boxes the method's int result, and the cast unboxes it. If the call fails
            // first, -1 remains.
            bytesForBitmap = (Integer)obj;
        } catch (SecurityException se) {
            Log.e("HoneComb.getBytesForBitmap()", "security exception: " + se.getMessage());
        } catch (NoSuchMethodException nsme) {
            Log.e("HoneComb.getBytesForBitmap()", "no such method exception: " + nsme.getMessage());
        } catch (IllegalArgumentException iae) {
            Log.e("HoneComb.getBytesForBitmap()", "illegal argument exception: " + iae.getMessage());
        } catch (IllegalAccessException iae) {
            Log.e("HoneComb.getBytesForBitmap()", "illegal access exception: " + iae.getMessage());
        } catch (InvocationTargetException ite) {
            Log.e("HoneComb.getBytesForBitmap()", "invocation target exception: " + ite.getMessage());
        } catch (Exception e) {
            Log.e("HoneComb.getBytesForBitmap()", "general exception " + e.getMessage());
        }

        return bytesForBitmap;
    }

    
    // constants
    private static final String GET_BYTE_COUNT_FUNCTION = "getByteCount";
}
