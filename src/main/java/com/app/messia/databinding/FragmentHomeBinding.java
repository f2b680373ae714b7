/*
 * Binds the fragment_home layout: a RecyclerView found by id, and an included no-data layout fed
 * from the NoDataBean held here. setNoDataBean records the bean, ORs in bit 0x1 and requests a
 * rebind. executeBindings swaps the mask to zero under the lock and, if bit 0x1 or 0x2 was set,
 * passes the bean to the included binding before executing that binding too. invalidateAll and
 * hasPendingBindings also cover the included binding, so the pair is always refreshed and checked
 * as one.
 */
package com.app.messia.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.app.messia.BR;
import com.app.messia.R;
import com.app.messia.model.bean.NoDataBean;

/**
 * Binds fragment_home: the list and the included item_no_data, which gets this binding's NoDataBean.
 */
public class FragmentHomeBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // The root (index 0) holds item_no_data at index 1; the list is found by its id at index 2.
        sIncludes = new ViewDataBinding.IncludedLayouts(3);
        // item_no_data is declared inside the root, slot 0, and its binding object is stored at
        // index 1 of the mapped array.
        sIncludes.setIncludes(0,
            new String[] {"item_no_data"},
            new int[] {1},
            new int[] {R.layout.item_no_data});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.rv_home, 2);
    }
    // views
    @NonNull
    public final ItemNoDataBinding itemNoData;
    @NonNull
    private final FrameLayout mboundView0;
    @NonNull
    public final RecyclerView rvHome;
    // variables
    @Nullable
    private NoDataBean mNoDataBean;

    /**
     * Bit 0x1 marks noDataBean changed and 0x2 a full rebind.
     */
    private long mDirtyFlags = -1L;

    public FragmentHomeBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Three slots: root, included binding and list. The count must match the highest index
        // used plus one.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        // Slot 1 holds a binding object because it was registered as an include, not by id.
        this.itemNoData = (ItemNoDataBinding) bindings[1];
        // The included binding's rebinds go through this one.
        setContainedBinding(this.itemNoData);
        this.mboundView0 = (FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.rvHome = (RecyclerView) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 0x2 is set. The 0x3 test in executeBindings still passes, so a full
                // rebind also pushes the current bean down.
                mDirtyFlags = 0x2L;
        }
        // The child is marked dirty as well, so its views refresh in the same pass.
        itemNoData.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included binding alone is enough to report true.
        if (itemNoData.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variables are matched by their BR id. An unknown id returns false and leaves everything
        // untouched.
        if (BR.noDataBean == variableId) {
            setNoDataBean((NoDataBean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setNoDataBean(@Nullable NoDataBean NoDataBean) {
        // Written outside the lock and read later in executeBindings. Setting A and then B before
        // a frame binds only B.
        this.mNoDataBean = NoDataBean;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // This binding is itself observable, so listeners on the noDataBean property hear of the
        // change.
        notifyPropertyChanged(BR.noDataBean);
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
            // Reading and zeroing under the lock lets a setNoDataBean made during this pass set a
            // new bit and get its own rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.app.messia.model.bean.NoDataBean noDataBean = mNoDataBean;

        // For example, a mask of 0x1 after setNoDataBean or 0x2 after invalidateAll both lead to
        // the hand-off, while 0 skips it.
        if ((dirtyFlags & 0x3L) != 0) {

            // Null is handed on as is.
            this.itemNoData.setNoDataBean(noDataBean);
        }
        // Executes the child's pending bindings immediately, so it shows the new bean in this
        // frame.
        executeBindingsOn(itemNoData);
    }
    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (FragmentHomeBinding)DataBindingUtil.<FragmentHomeBinding>inflate(inflater, R.layout.fragment_home, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.fragment_home, null, false), bindingComponent);
    }
    @NonNull
    public static FragmentHomeBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentHomeBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Guards against views from other layouts, or a root already bound here, whose tag was
        // cleared.
        if (!"layout/fragment_home_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentHomeBinding(bindingComponent, view);
    }
}
