/*
 * Binds one call-list row (the item_call layout) to a CallBean and a CallAdaterHandler. A row is
 * built through inflate or bind, which run the constructor; the constructor locates the views,
 * marks everything dirty and asks for a rebind. executeBindings then copies the bean's image URL,
 * name, time icon and formatted date into the views, and attaches the row click listener. A click
 * goes back through _internalCallbackOnClick to the handler with the bean's other-user id. The
 * pending-update bits in mDirtyFlags are shared by the setters and executeBindings, and they are
 * always read or written under synchronized(this).
 */
package com.app.messia.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.messia.BR;
import com.app.messia.R;
import com.app.messia.custom_view.CustomTextView;
import com.app.messia.custom_view.CustomTextViewBold;
import com.app.messia.handler.CallAdaterHandler;
import com.app.messia.model.bean.CallBean;

public class ItemCallBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Only iv_call is looked up by its id. It lands in slot 4 of the bindings array and never
        // receives a bound value.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.iv_call, 4);
    }
    // views
    @NonNull
    public final ImageView ivCall;
    @NonNull
    public final ImageView ivImage;
    @NonNull
    public final LinearLayout llItem;
    @NonNull
    public final CustomTextViewBold tvName;
    @NonNull
    public final CustomTextView tvTime;
    // variables
    @Nullable
    private CallBean mCallBean;
    @Nullable
    private CallAdaterHandler mHandler;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback1;

    /**
     * Holds the pending-update bits: 0x1 means callBean changed, 0x2 means handler changed, 0x4
     * means rebind everything. It starts at -1 (all bits set) until the constructor's
     * invalidateAll narrows it to 0x4.
     */
    private long mDirtyFlags = -1L;

    public ItemCallBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The layout is walked into an array of 5 slots, indexed 0 to 4, so each cast below must
        // match the position the layout assigns to that view.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.ivCall = (ImageView) bindings[4];
        this.ivImage = (ImageView) bindings[1];
        // Clears the tag that marked this view for lookup, so the tag is free for other uses.
        this.ivImage.setTag(null);
        this.llItem = (LinearLayout) bindings[0];
        this.llItem.setTag(null);
        this.tvName = (CustomTextViewBold) bindings[2];
        this.tvName.setTag(null);
        this.tvTime = (CustomTextView) bindings[3];
        this.tvTime.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new android.databinding.generated.callback.OnClickListener(this, 1);
        // Sets bit 0x4, so the first executeBindings fills every view and also attaches the click
        // listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including the initial -1, counts as pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.callBean == variableId) {
            setCallBean((CallBean) variable);
        }
        else if (BR.handler == variableId) {
            setHandler((CallAdaterHandler) variable);
        }
        else {
            variableSet = false;
        }
            // Returns false for variable ids this layout does not declare, so the caller can tell
            // that the value was ignored.
            return variableSet;
    }

    public void setCallBean(@Nullable CallBean CallBean) {
        this.mCallBean = CallBean;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.callBean);
        // The bean is stored before the bit is set, so the next executeBindings reads the new
        // value.
        super.requestRebind();
    }
    @Nullable
    public CallBean getCallBean() {
        return mCallBean;
    }
    public void setHandler(@Nullable CallAdaterHandler Handler) {
        this.mHandler = Handler;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.handler);
        // Bit 0x2 matches neither mask in executeBindings, so changing only the handler redraws
        // nothing. The click path reads mHandler at click time instead.
        super.requestRebind();
    }
    @Nullable
    public CallAdaterHandler getHandler() {
        return mHandler;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, since the super call passed 0, so field-change events
        // never cause a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The bits are copied and cleared in one step, so a setter that runs during the rebind
            // sets fresh bits and triggers a later pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String callBeanCallerImageUrl = null;
        java.lang.String callBeanName = null;
        android.graphics.drawable.Drawable callBeanTimeDrawableStart = null;
        com.app.messia.handler.CallAdaterHandler handler = mHandler;
        com.app.messia.model.bean.CallBean callBean = mCallBean;
        java.lang.String callBeanFormatedDateCreated = null;

        // The mask 0x5 is the callBean bit plus the full-rebind bit. For example, flags 0x4 give
        // 0x4 & 0x5 = 4, which is not 0, so the views are refreshed.
        if ((dirtyFlags & 0x5L) != 0) {



                // With a null bean all four values stay null, so the views are cleared and the
                // image gets the placeholder path.
                if (callBean != null) {
                    // read callBean.callerImageUrl
                    callBeanCallerImageUrl = callBean.getCallerImageUrl();
                    // read callBean.name
                    callBeanName = callBean.getName();
                    // read callBean.getTimeDrawableStart(getRoot().getContext())
                    callBeanTimeDrawableStart = callBean.getTimeDrawableStart(getRoot().getContext());
                    // read callBean.formatedDateCreated
                    callBeanFormatedDateCreated = callBean.getFormatedDateCreated();
                }
        }
        if ((dirtyFlags & 0x5L) != 0) {

            // The same placeholder drawable is passed in both trailing arguments.
            com.app.messia.util.ImageUtilsKt.setRoundCornersImage(this.ivImage, callBeanCallerImageUrl, getDrawableFromResource(this.ivImage, R.drawable.ic_placeholder_curved_edges), getDrawableFromResource(this.ivImage, R.drawable.ic_placeholder_curved_edges));
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvName, callBeanName);
            android.databinding.adapters.TextViewBindingAdapter.setDrawableStart(this.tvTime, callBeanTimeDrawableStart);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvTime, callBeanFormatedDateCreated);
        }
        // The listener is attached only on a full rebind. Because the constructor runs
        // invalidateAll, this happens on the first pass.
        if ((dirtyFlags & 0x4L) != 0) {

            this.llItem.setOnClickListener(mCallback1);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // handler != null
        boolean handlerJavaLangObjectNull = false;
        // handler
        com.app.messia.handler.CallAdaterHandler handler = mHandler;
        // callBean != null
        boolean callBeanJavaLangObjectNull = false;
        // callBean
        com.app.messia.model.bean.CallBean callBean = mCallBean;



        // Both fields are copied to locals first, so a setter running on another thread cannot
        // turn them null between the check and the call.
        handlerJavaLangObjectNull = (handler) != (null);
        callBeanJavaLangObjectNull = (callBean) != (null);
        if (handlerJavaLangObjectNull) {
            if (callBeanJavaLangObjectNull) {


                // Nothing happens if either the handler or the bean is null.
                handler.onClickItemView(callBean.getOtherUserId());
            }
        }
    }
    @NonNull
    public static ItemCallBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ItemCallBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (ItemCallBinding)DataBindingUtil.<ItemCallBinding>inflate(inflater, R.layout.item_call, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ItemCallBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ItemCallBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates without a parent, then goes through bind so the tag check still applies.
        return bind(inflater.inflate(R.layout.item_call, null, false), bindingComponent);
    }
    @NonNull
    public static ItemCallBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ItemCallBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The root tag must name this exact layout. A view from any other layout throws, rather
        // than being cast into the wrong slots.
        if (!"layout/item_call_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ItemCallBinding(bindingComponent, view);
    }
}
