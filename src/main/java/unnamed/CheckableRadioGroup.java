/*
 * Acts like a RadioGroup laid out as a LinearLayout, but keeps one RadioButton checked among
 * buttons nested at any depth, not just among its direct children. When a child is added, the
 * hierarchy dispatcher walks that child's subtree and gives every RadioButton the shared internal
 * checked listener. When one button turns on, that listener unchecks the old one by id and stores
 * the new one. The field checkedId is the shared state. Every change to it goes through
 * setCheckedId, which also notifies the outside listener. The flag suppressListener is raised
 * around changes made in code, so the internal listener ignores them.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class CheckableRadioGroup extends LinearLayout {


    /**
     * Holds -1 when nothing is checked. Because it is public, a value set before inflation
     * finishes is applied in onFinishInflate.
     */
    public int checkedId = -1;
    /**
     * Set to true only around setChecked calls made by this class, so that InternalCheckedListener
     * returns early and does not re-enter.
     */
    private boolean suppressListener = false;
    private OnCheckedListener checkedListener;

    private ChildChangeDispatcher hierarchyListener;
    private CompoundButton.OnCheckedChangeListener internalCheckedListener;

    public CheckableRadioGroup(Context context) {
        super(context);
        // Only this constructor sets a vertical orientation; the one that takes attrs leaves
        // orientation to the XML or to LinearLayout's own default.
        setOrientation(VERTICAL);
        initListeners();
    }

    public CheckableRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    private void setCheckedId(int newId) {
        checkedId = newId;
        if (checkedListener != null) {
            checkedListener.onCheckedChanged2(this, checkedId);
        }
    }

    @Override
    public void addView(View v, int index, ViewGroup.LayoutParams params) {
        // A button that arrives already checked takes over the selection, so the previously
        // checked button is turned off first.
        if (v instanceof RadioButton) {
            RadioButton rb = (RadioButton) v;
            // Buttons without an id get a generated one, because selection is tracked and looked
            // up by id through findViewById.
            if (rb.getId() == View.NO_ID) {
                rb.setId(View.generateViewId());
            }
            if (rb.isChecked()) {
                suppressListener = true;
                if (checkedId != -1) {
                    setButtonChecked(checkedId, false);
                }
                suppressListener = false;
                setCheckedId(rb.getId());
            }
        }
        super.addView(v, index, params);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only RadioGroup.LayoutParams count as valid here; ViewGroup converts other params
        // through generateLayoutParams before it adds the child.
        return p instanceof RadioGroup.LayoutParams;
    }

    public void check(int id) {
        // A value of -1 clears the selection. The old button is unchecked without suppression, but
        // the last step still leaves checkedId at -1 and reports -1.
        if (id == -1) {
            if (checkedId != -1) {
                setButtonChecked(checkedId, false);
            }
            setCheckedId(-1);
            return;
        }

        // Asking for the id that is already checked does nothing and sends no callback.
        if (id != checkedId) {
            suppressListener = true;
            if (checkedId != -1) {
                setButtonChecked(checkedId, false);
            }
            setButtonChecked(id, true);
            suppressListener = false;
            setCheckedId(id);
        }
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return RadioGroup.class.getName();
    }

    public int getCheckedRadioButtonId() {
        return checkedId;
    }

    @Override
    public LinearLayout.LayoutParams generateDefaultLayoutParams() {
        return new RadioGroupLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RadioGroupLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new RadioGroupLayoutParams(getContext(), attrs);
    }

    private void initListeners() {
        internalCheckedListener = new InternalCheckedListener();
        hierarchyListener = new ChildChangeDispatcher();
        super.setOnHierarchyChangeListener(hierarchyListener);
    }

    private void setButtonChecked(int id, boolean checked) {
        // findViewById searches every descendant, so this reaches nested buttons too. An unknown
        // id, or a view that is not a RadioButton, is ignored.
        View v = findViewById(id);
        if (v != null && v instanceof RadioButton) {
            RadioButton rb = (RadioButton) v;
            rb.setChecked(checked);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (checkedId != -1) {
            suppressListener = true;
            setButtonChecked(checkedId, true);
            suppressListener = false;
            setCheckedId(checkedId);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedListener listener) {
        checkedListener = listener;
    }

    @Override
    public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
        // The dispatcher stays installed as the real hierarchy listener, and the caller's listener
        // becomes its delegate, so RadioButtons keep getting wired.
        hierarchyListener.setDelegate(listener);
    }

    public interface OnCheckedListener {
        public void onCheckedChanged2(CheckableRadioGroup group, int checkedId);
    }

    public static class RadioGroupLayoutParams extends LinearLayout.LayoutParams {
        public RadioGroupLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public RadioGroupLayoutParams(int w, int h) {
            super(w, h);
        }

        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
            // If layout_width or layout_height is missing, it falls back to WRAP_CONTENT;
            // TypedArray.getLayoutDimension with a name would throw instead.
            if (a.hasValue(widthAttr)) {
                width = a.getLayoutDimension(widthAttr, "layout_width");
            } else {
                width = WRAP_CONTENT;
            }

            if (a.hasValue(heightAttr)) {
                height = a.getLayoutDimension(heightAttr, "layout_height");
            } else {
                height = WRAP_CONTENT;
            }
        }
    }

    private class InternalCheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (suppressListener) {
                return;
            }

            suppressListener = true;
            if (checkedId != -1) {
                setButtonChecked(checkedId, false);
            }

            suppressListener = false;
            int id = buttonView.getId();
            setCheckedId(id);
        }
    };

    private class ChildChangeDispatcher implements ViewGroup.OnHierarchyChangeListener {
        private ViewGroup.OnHierarchyChangeListener delegate;

        // 遞迴式的，所有RadioButton都要設定監聽器
        public void attachListeners(View v){
            if (v instanceof RadioButton) {
                if (v.getId() == View.NO_ID) {
                    v.setId(View.generateViewId());
                }
                ((RadioButton) v).setOnCheckedChangeListener(internalCheckedListener);
            }
            if(v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup)v;
                if(vg.getChildCount()==0) return;
                for(int i=0;i < vg.getChildCount();i++){
                    View c = vg.getChildAt(i);
                    attachListeners(c);
                }
            }
        }
        @Override
        public void onChildViewAdded(View parent, View child) {
            attachListeners(child);
            // The hierarchy listener fires only for direct children of this group. A button added
            // later inside a nested group is not wired unless it was present when its parent was
            // added.
            if (parent == CheckableRadioGroup.this && child instanceof RadioButton) {
                if (child.getId() == View.NO_ID) {
                    child.setId(View.generateViewId());
                }

                ((RadioButton) child).setOnCheckedChangeListener(internalCheckedListener);
            }
            if (delegate != null) {
                delegate.onChildViewAdded(parent, child);
            }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            if (parent == CheckableRadioGroup.this && child instanceof RadioButton) {// 這裡只正處理第一層
                ((RadioButton) child).setOnCheckedChangeListener(null);
            }

            if (delegate != null) {
                delegate.onChildViewRemoved(parent, child);
            }
        }

        public void setDelegate(ViewGroup.OnHierarchyChangeListener delegate) {
            this.delegate = delegate;
        }
    }
}
