/*
 * Runs platform methods and reads platform fields by looking them up by name at run time and
 * calling them through reflection. Failures are logged to the Android log and never thrown to the
 * caller. The three static helpers share only the private name constants and keep no other state,
 * so they can be called in any order. The two view helpers change the view they are given. The
 * serial number helper returns the value it reads, or null when reading fails.
 */
package net.midario.apispecific;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GingerBread {

	// constants
    private static final String SERIAL_FIELD_NAME = "SERIAL";

    // public methods
    public static void turnOffScrollFade(View v) {

        // A null view makes the call a no-op, and nothing is logged.
        if (v != null) {
            try {
                // method and fields
                Class<View> c = View.class;
                Class [] parameterTypes = { int.class };
                // getMethod finds only public methods, inherited ones included, that match the
                // name and a single int parameter. If the running platform lacks the method, the
                // NoSuchMethodException below is logged and the view is left unchanged.
                Method m = c.getMethod(OVERSCROLL_MODE_FUNCTION, parameterTypes);
                Field fld = View.class.getField(OVERSCROLL_NEVER);
                // The field is static, so the instance passed to getInt is ignored and the value
                // of View's own constant is read.
                int value = fld.getInt(v);

                // invoke the method
                Object [] arglist = { new Integer (value) };
                // The boxed Integer is unboxed by reflection to match the int parameter.
                m.invoke(v, arglist);
            } catch (SecurityException se) {
                Log.e("GingerBread.turnOffScrollFade(...)", "security exception: " + se.getMessage());
            } catch (NoSuchMethodException nsme) {
                Log.e("GingerBread.turnOffScrollFade(...)", "no such method exception: " + nsme.getMessage());
            } catch (IllegalArgumentException iae) {
                Log.e("GingerBread.turnOffScrollFade(...)", "illegal argument exception: " + iae.getMessage());
            } catch (IllegalAccessException iae) {
                Log.e("GingerBread.turnOffScrollFade(...)", "illegal access exception: " + iae.getMessage());
            } catch (InvocationTargetException ite) {
                Log.e("GingerBread.turnOffScrollFade(...)", "invocation target exception: " + ite.getMessage());
            } catch (NoSuchFieldException nsfe) {
                Log.e("GingerBread.turnOffScrollFade(...)", "no such field exception: " + nsfe.getMessage());
            } catch (Exception e) {
                // This catch-all comes last so the specific handlers above match first, and no
                // exception leaves the method.
                Log.e("GingerBread.turnOffScrollFade(...)", "general exception: " + e.getMessage());
            }
        }

    }

    public static void turnOffOverScrollFooter(ListView lv) {

        // As with the scroll fade helper, a null list view does nothing.
        if (lv != null) {
            try {
                // method and fields
                Class<ListView> c = ListView.class;
                Class [] parameterTypes = { Drawable.class };
                Method m = c.getMethod(OVERSCROLL_FOOTER_FUNCTION_NAME, parameterTypes);

                // invoke the method
                Object [] arglist = { null };
                // The one-element array holds a single null Drawable argument. Passing a bare null
                // to the varargs invoke would instead mean no argument array at all.
                m.invoke(lv, arglist);
            } catch (SecurityException se) {
                Log.e("GingerBread.turnOffOverScrollFooter()", "security exception: "
                        + se.getMessage());
            } catch (NoSuchMethodException nsme) {
                Log.e("GingerBread.turnOffOverScrollFooter()", "no such method exception: "
                        + nsme.getMessage());
            } catch (IllegalArgumentException iae) {
                Log.e("GingerBread.turnOffOverScrollFooter()", "illegal argument exception: "
                        + iae.getMessage());
            } catch (IllegalAccessException iae) {
                Log.e("GingerBread.turnOffOverScrollFooter()", "illegal access exception: "
                        + iae.getMessage());
            } catch (InvocationTargetException ite) {
                Log.e("GingerBread.turnOffOverScrollFooter()", "invocation target exception: "
                        + ite.getMessage());
            } catch (Exception e) {
                Log.e("GingerBread.turnOffOverScrollFooter()", "general exception "
                        + e.getMessage());
            }
        }
    }

    public static String getSerialNumber() {

        // The value stays null if the lookup, the read or the cast fails.
        String serialNumber = null;

        try {
            // method and fields
            Field fld = Build.class.getField(SERIAL_FIELD_NAME);
            fld.setAccessible(true);
            // The target of get is null because SERIAL is a static field. A non-String value would
            // raise ClassCastException, which the general handler catches.
            serialNumber = (String)fld.get(null);
        } catch (SecurityException se) {
            Log.e("GingerBread.getSerialNumber()", "Security exception: " + se.getMessage());
        } catch (NoSuchFieldException nsfe) {
            Log.e("GingerBread.getSerialNumber()", "NoSuchField exception " + nsfe.getMessage());
        } catch (Exception e) {
            Log.e("GingerBread.getSerialNumber()", "generic exception: " + e.getMessage());
        }

        return serialNumber;
    }
    
    // constants
    private static final String OVERSCROLL_MODE_FUNCTION = "setOverScrollMode";
    /**
     * Name of the static View field whose int value turnOffScrollFade passes to setOverScrollMode.
     */
    private static final String OVERSCROLL_NEVER = "OVER_SCROLL_NEVER";

    /**
     * Looked up on ListView with a single Drawable parameter.
     */
    private static final String OVERSCROLL_FOOTER_FUNCTION_NAME = "setOverscrollFooter";

}
