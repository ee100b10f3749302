package net.midario.khtoolbox.utility;

import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * KHScaler is a utility class that can convert between DPI values and pixel values.
 */
public class KHScaler
{
	/** Denotes the height dimension.
	 */
	// Constants:
	public static final int HEIGHT 					= 1;
	
	/** Denotes the width dimension.
	 */
	public static final int WIDTH 					= 2;
	
	

	// --------------------------------------------------------------------------------------
	// Class-method calls.
	// --------------------------------------------------------------------------------------
	
	/**** SETTING THE CLASS DATA METHOD: *********************************************/
	
	/** A method that sets the DisplayMetrics that are used in the class.
	 * The DisplayMetrics can be extracted from a Context (such as an Activity).
	 * You must set the metrics before using the class' methods that return device-specific (scaled) values,
	 * but not the methods that return non-device-specific methods.
	 * 
	 * @param inMetrics The metrics that will be used to scale the values.
	 */
	public static void setDisplayMetrics(DisplayMetrics inMetrics){
		// The metrics live in one static field shared by every caller. Passing null switches all
		// later calls back to raw dp values and intrinsic sizes.
		_metrics = inMetrics;
	}
	
	
	
	/**** GETTING DEVICE-SPECIFIC VALUES: ********************************************/
	
	/** This helper function returns the device's number of pixels for a DPI value.
	 * This is simply a wrapper for the device's applyDimension() method.
	 * If the metrics return null (ie, if they weren't set or don't exist), then the DPI value is simply cast as an integer and returned.
	 * 
	 * @param inDPIValue The DPI value that you want converted.
	 * @return The value specific to the current device {@link #_metrics}.
	 */
	public static int getPixelsFromDpi(float inDPIValue){
		// Without metrics the dp value is only truncated, so 10.7 becomes 10.
		int retval = (int) inDPIValue;
		// This is a convenience method to convert from the 160 DPI values that are reported by the system.
		if (_metrics != null){
			// For COMPLEX_UNIT_DIP this multiplies by metrics.density, and the cast truncates
			// rather than rounds. At density 1.5, 3dp is 4.5 and becomes 4 pixels.
			retval = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, inDPIValue, _metrics);
		}
		return retval;
	}
	
	
	/** Returns a ViewGroup.LayoutParams object that can be used to initialize a View, scaling only the specified dimension.
	 * If no metrics were specified, or if the scaleBy value is not KHScaler.HEIGHT or KHScaler.WIDTH, then the ViewGroup.LayoutParams
	 * returns the actual width/height, respectively, of the original image.
	 * This method converts the given dpi value for the current device and uses it for the chosen dimension;
	 * the other dimension keeps the image's intrinsic size.
	 * Note that the first dimension could be the height OR the width.
	 * Works for Drawables or for any subclass of Drawable (such as BitmapDrawable).
	 * 
	 * @param inInitializer The base image from which the layout params are derived.
	 * @param inValue The first (scaled) value.
	 * @param inScaleBy Denotes if the given value scales the height or the width.  One of KHScaler.HEIGHT or KHScaler.WIDTH.  If it is neither, the image is not scaled.
	 * @return The ViewGroup.LayoutParams for a view created with this image and scaled by inValue.
	 */
	public static ViewGroup.LayoutParams getLayoutParamsScaleOneDimension(Drawable inInitializer, float inValue, int inScaleBy){
		// getIntrinsicHeight and getIntrinsicWidth return -1 for drawables with no intrinsic size.
		// Passed on unchanged, -1 is the MATCH_PARENT value of LayoutParams.
		int height = inInitializer.getIntrinsicHeight();
		int width = inInitializer.getIntrinsicWidth();
		
		ViewGroup.LayoutParams layout = null;
		
		// Only the chosen side is converted from dp. The other side stays in raw intrinsic pixels,
		// so the proportions of the image can change.
		if (_metrics != null){
			// See if they want to scale the height or the width:
			if (inScaleBy == KHScaler.HEIGHT){
				layout = new ViewGroup.LayoutParams(width, getPixelsFromDpi(inValue));
			} else if (inScaleBy == KHScaler.WIDTH){
				layout = new ViewGroup.LayoutParams(getPixelsFromDpi(inValue), height);
			} else {
				// An unknown inScaleBy gives the intrinsic size, the same as having no metrics.
				layout = new ViewGroup.LayoutParams(width, height);
			}
		} else {
			layout = new ViewGroup.LayoutParams(width, height);
		}
		
		return layout;
	}
	
	
	
	/** Returns a ViewGroup.LayoutParams object that can be used to initialize a View, scaling BOTH the height and the width by ONE of the given dimensions
	 * and scaling the other by the same relative value.
	 * If no metrics were specified, or if the scaleBy value is not KHScaler.HEIGHT or KHScaler.WIDTH, then the ViewGroup.LayoutParams
	 * returns the actual width/height, respectively, of the original image.
	 * This method retrieves the height or width, respectively,
	 * sets to convert to dpi for the current device to that value,
	 * and then scales the alternate dimension relative to the conversion.
	 * Note that the inTheOtherDimension value could be the height OR the width.
	 * Works for Drawables or for any subclass of Drawable (such as BitmapDrawable).
	 * 
	 * @param inInitializer The base image from which the layout params are derived.
	 * @param inTheOtherDimension The first (scaled) value.
	 * @param inScaleBy Denotes if the given value scales the height or the width.  One of KHScaler.HEIGHT or KHScaler.WIDTH.  If it is neither, the image is not scaled.
	 * @return The ViewGroup.LayoutParams for a view created with this image and scaled by inTheOtherDimension.
	 */
	public static ViewGroup.LayoutParams getLayoutParamsScaleEqually(Drawable inInitializer, float inTheOtherDimension, int inScaleBy){
		int height = inInitializer.getIntrinsicHeight();
		int width = inInitializer.getIntrinsicWidth();
		
		if (_metrics != null){
			// If inScaleBy is neither HEIGHT nor WIDTH, ratio goes unused and the intrinsic size
			// is kept.
			float ratio = 0;
			
			// See if they want to scale the height or the width:
			if (inScaleBy == KHScaler.HEIGHT){
				// Get the ratio of the width to the height.
				ratio = KHScaler.getRatio(height, width);
				// The ratio is applied in dp before conversion, so both sides get the same
				// density. For a 200 wide by 100 high image scaled to 50dp high, ratio is 2 and
				// width is 100dp. At density 2 that is 100px high and 200px wide.
				height = KHScaler.getPixelsFromDpi(inTheOtherDimension);
				width = KHScaler.getPixelsFromDpi(inTheOtherDimension * ratio);
			} else if (inScaleBy == KHScaler.WIDTH){
				ratio = getRatio(width, height);
				// Here ratio is height over width, so the same 200 by 100 image scaled to 50dp
				// wide becomes 25dp high.
				height = getPixelsFromDpi(inTheOtherDimension * ratio);
				width = getPixelsFromDpi(inTheOtherDimension);
			}
		}
		
		// With no metrics both sides stay intrinsic, even for HEIGHT or WIDTH.
		return new ViewGroup.LayoutParams(width, height);
	}
	
	
	
	/** Returns a FrameLayout.LayoutParams object that can be used to initialize a View, scaling both the height and the width by a given dimension.
	 * If no metrics were specified, or if the scaleBy value is not KHScaler.HEIGHT or KHScaler.WIDTH, then the FrameLayout.LayoutParams
	 * returns the actual width/height, respectively, of the original image.
	 * This method retrieves the height or width, respectively,
	 * sets to convert to dpi for the current device to that value,
	 * and then scales the alternate dimension relative to the conversion.
	 * Note that the first dimension could be the height OR the width.
	 * Works for Drawables or for any subclass of Drawable (such as BitmapDrawable).
	 * 
	 * @param inInitializer The base image from which the layout params are derived.
	 * @param inValue The first (scaled) value.
	 * @param inScaleBy Denotes if the given value scales the height or the width.  One of KHScaler.HEIGHT or KHScaler.WIDTH.  If it is neither, the image is not scaled.
	 * @return The FrameLayout.LayoutParams for a view created with this image and scaled by inValue.
	 */
	public static FrameLayout.LayoutParams getFrameLayoutParamsScaleEqually(Drawable inInitializer, float inValue, int inScaleBy){
		// Same arithmetic as getLayoutParamsScaleEqually; only the type of LayoutParams returned
		// differs.
		int height = inInitializer.getIntrinsicHeight();
		int width = inInitializer.getIntrinsicWidth();
		
		if (_metrics != null){
			float ratio = 0;
			
			// See if they want to scale the height or the width:
			if (inScaleBy == KHScaler.HEIGHT){
				// Get the ratio of the width to the height.
				ratio = KHScaler.getRatio(height, width);
				height = KHScaler.getPixelsFromDpi(inValue);
				width = KHScaler.getPixelsFromDpi(inValue * ratio);
			} else if (inScaleBy == KHScaler.WIDTH){
				ratio = getRatio(width, height);
				height = getPixelsFromDpi(inValue * ratio);
				width = getPixelsFromDpi(inValue);
			}
		}
		
		return new FrameLayout.LayoutParams(width, height);
	}
	
	
	// the current display metrics
	private static DisplayMetrics _metrics = null;
	
	
	
	/** Retrieves the ratio of y to x.
	 * x and y are ints, and the retrieved value is a float.
	 * This is very useful for getting scale factors.
	 * Returns 1 if x is 0.
	 * 
	 * @param x The denominator.
	 * @param y The numerator.
	 * @return The ratio of y/x.  If x is zero, then 1 is returned.
	 */
	private static float getRatio(int x, int y){
		float retval = 1;
		// A zero denominator gives 1, so a drawable whose reference side is 0 scales as if square.
		// A drawable with no intrinsic size (-1 by -1) also gives 1.
		if (x != 0){
			retval = (float) y / x;
		}
		return retval;
	}
}
