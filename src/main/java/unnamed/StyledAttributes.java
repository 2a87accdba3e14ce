/*
 * Wraps a TypedArray together with the Context it came from, so attribute values can be read with
 * referenced resources resolved through compat helpers. Instances come from the three static
 * obtain methods. They differ only in whether a style resource, an AttributeSet, or an
 * AttributeSet plus a default style attribute and resource drives the lookup. Most getters pass
 * straight through to the TypedArray, while color state lists, drawables and fonts first try the
 * referenced resource id. recycle releases the array, so call it once reading is done and use no
 * getter afterwards.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

public class StyledAttributes {
    public final Context context;
    public final TypedArray typedArray;
    /**
     * Created lazily by getFont and reused as scratch space for every later font lookup on this
     * instance.
     */
    public TypedValue cachedValue;

    public StyledAttributes(Context context,TypedArray typedArray) {
        this.context=context;
        this.typedArray=typedArray;
    }

    public static StyledAttributes obtain(Context context, int resId, int[] attrs) {
        return new StyledAttributes(context, context.obtainStyledAttributes(resId, attrs));
    }

    public static StyledAttributes obtainFromAttributes(Context context, AttributeSet set, int[] attrs) {
        return new StyledAttributes(context, context.obtainStyledAttributes(set, attrs));
    }

    public static StyledAttributes obtainWithStyle(Context context, AttributeSet set, int[] attrs, int defStyleAttr, int defStyleRes) {
        return new StyledAttributes(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes));
    }

    public boolean getBoolean(int index, boolean defValue) {
        return this.typedArray.getBoolean(index, defValue);
    }

    public int getColor(int index, int defValue) {
        return this.typedArray.getColor(index, defValue);
    }

    public ColorStateList getColorStateList(int index) {
        // Reads the resource id first, so a referenced color state list is loaded through
        // CompatResources. A missing value, a zero id or a null result all fall back to the
        // TypedArray's own conversion.
        if (this.typedArray.hasValue(index)) {
            int resourceId = this.typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList list = CompatResources.getColorStateList(this.context, resourceId);
                if (list != null) {
                    return list;
                }
            }
        }

        return this.typedArray.getColorStateList(index);
    }

    public float getDimension(int index, float defValue) {
        return this.typedArray.getDimension(index, defValue);
    }

    public int getDimensionPixelOffset(int index, int defValue) {
        return this.typedArray.getDimensionPixelOffset(index, defValue);
    }

    public int getDimensionPixelSize(int index, int defValue) {
        return this.typedArray.getDimensionPixelSize(index, defValue);
    }

    public Drawable getDrawable(int index) {
        if (this.typedArray.hasValue(index)) {
            int resourceId = this.typedArray.getResourceId(index, 0);
            // Unlike getColorStateList, a non-zero id returns the CompatResources result directly,
            // even when it is null.
            if (resourceId != 0) {
                return CompatResources.getDrawable(this.context, resourceId);
            }
        }

        return this.typedArray.getDrawable(index);
    }

    public Drawable getDrawableResource(int index) {
        if (this.typedArray.hasValue(index)) {
            int resourceId = this.typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                return DrawableManager.get().getDrawable(this.context, resourceId, true);
            }
        }

        // Returns null when the attribute has no value or no resource id, with no fallback to the
        // TypedArray.
        return null;
    }

    public float getFloat(int index, float defValue) {
        return this.typedArray.getFloat(index, defValue);
    }

    public Typeface getFont(int index, int style, FontResources.FontCallback callback) {
        int resourceId = this.typedArray.getResourceId(index, 0);
        // Zero means the attribute is absent or not a resource reference, so no font load is
        // attempted.
        if (resourceId == 0) {
            return null;
        } else {
            if (this.cachedValue == null) {
                this.cachedValue = new TypedValue();
            }

            return FontResources.getFont(this.context, resourceId, this.cachedValue, style, callback);
        }
    }

    public int getInt(int index, int defValue) {
        return this.typedArray.getInt(index, defValue);
    }

    public int getInteger(int index, int defValue) {
        return this.typedArray.getInteger(index, defValue);
    }

    public int getLayoutDimension(int index, int defValue) {
        return this.typedArray.getLayoutDimension(index, defValue);
    }

    public int getResourceId(int index, int defValue) {
        return this.typedArray.getResourceId(index, defValue);
    }

    public String getString(int index) {
        return this.typedArray.getString(index);
    }

    public CharSequence getText(int index) {
        return this.typedArray.getText(index);
    }

    public CharSequence[] getTextArray(int index) {
        return this.typedArray.getTextArray(index);
    }

    public TypedArray getTypedArray() {
        return this.typedArray;
    }

    public boolean hasValue(int index) {
        return this.typedArray.hasValue(index);
    }

    public TypedValue peekValue(int index) {
        return this.typedArray.peekValue(index);
    }

    public void recycle() {
        // After this the wrapped array must not be read, including through getTypedArray.
        this.typedArray.recycle();
    }
}
