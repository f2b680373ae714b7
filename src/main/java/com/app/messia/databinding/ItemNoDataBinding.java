/*
 * Binds the empty-state row (the item_no_data layout) to a NoDataBean, showing the bean's image
 * drawable and message text. inflate and bind run the constructor, which finds the three views,
 * marks everything dirty and requests a rebind. executeBindings then pushes the bean's values into
 * the image and text views. setNoDataBean and executeBindings share the mDirtyFlags bits, which
 * are accessed under synchronized(this).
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
import com.app.messia.model.bean.NoDataBean;

public class ItemNoDataBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // No view is looked up by id; all three views are reached through their binding tags.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    public final ImageView ivNoDataImage;
    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    public final CustomTextView tvNoDataMessage;
    // variables
    @Nullable
    private NoDataBean mNoDataBean;

    /**
     * The bits are 0x1 for noDataBean changed and 0x2 for rebind everything. The starting value of
     * -1 is replaced with 0x2 by the constructor's invalidateAll.
     */
    private long mDirtyFlags = -1L;

    public ItemNoDataBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Slot 0 is the root LinearLayout, slot 1 the image and slot 2 the message; the casts
        // below depend on this order.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.ivNoDataImage = (ImageView) bindings[1];
        this.ivNoDataImage.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.tvNoDataMessage = (CustomTextView) bindings[2];
        this.tvNoDataMessage.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.noDataBean == variableId) {
            setNoDataBean((NoDataBean) variable);
        }
        else {
            // Unknown variable ids are reported as not set.
            variableSet = false;
        }
            return variableSet;
    }

    public void setNoDataBean(@Nullable NoDataBean NoDataBean) {
        this.mNoDataBean = NoDataBean;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.noDataBean);
        // Sets bit 0x1, which falls inside the 0x3 mask, so the next pass redraws both views.
        super.requestRebind();
    }
    @Nullable
    public NoDataBean getNoDataBean() {
        return mNoDataBean;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Copying and clearing together means a set during this pass schedules another pass
            // rather than being dropped.
            mDirtyFlags = 0;
        }
        com.app.messia.model.bean.NoDataBean noDataBean = mNoDataBean;
        java.lang.String noDataBeanMessage = null;
        android.graphics.drawable.Drawable noDataBeanImageDrawable = null;

        // The mask 0x3 covers both bits. For example, after setNoDataBean alone the flags are 0x1,
        // and 0x1 & 0x3 = 1, so the views update.
        if ((dirtyFlags & 0x3L) != 0) {



                // The drawable is resolved with the root view's context each time this pass runs.
                // A null bean leaves both values null.
                if (noDataBean != null) {
                    // read noDataBean.message
                    noDataBeanMessage = noDataBean.getMessage();
                    // read noDataBean.getImageDrawable(getRoot().getContext())
                    noDataBeanImageDrawable = noDataBean.getImageDrawable(getRoot().getContext());
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // With a null bean, a null drawable and null text are pushed, clearing whatever the
            // row showed before.
            com.app.messia.util.ImageUtilsKt.setImageDrawable(this.ivNoDataImage, noDataBeanImageDrawable, null, null);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvNoDataMessage, noDataBeanMessage);
        }
    }
    @NonNull
    public static ItemNoDataBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ItemNoDataBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (ItemNoDataBinding)DataBindingUtil.<ItemNoDataBinding>inflate(inflater, R.layout.item_no_data, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ItemNoDataBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ItemNoDataBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.item_no_data, null, false), bindingComponent);
    }
    @NonNull
    public static ItemNoDataBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ItemNoDataBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The root must carry this layout's tag, otherwise a RuntimeException is thrown instead of
        // binding a mismatched view.
        if (!"layout/item_no_data_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ItemNoDataBinding(bindingComponent, view);
    }
}
