/*
 * Holds typed references to the views of the activity_add_member layout, so callers reach them
 * without looking each one up by id. A static inflate or bind call checks the root view's tag. The
 * constructor then has the library walk the view tree once, filling a six-slot array by the id
 * table, and copies each slot into a final field. The layout has no variables, so the only state
 * is the dirty mask: invalidateAll sets it, hasPendingBindings reads it and executeBindings clears
 * it, each under the object's lock.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.app.messia.R;

/**
 * The activity_add_member layout's views. It has no variables, so there is nothing to bind.
 */
public class ActivityAddMemberBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Null because the layout pulls in no other bound layouts.
        sIncludes = null;
        // Every view but the root (index 0) is found by its id.
        sViewsWithIds = new SparseIntArray();
        // Each value is the array slot the constructor reads: iv_back is put at 1 and comes back
        // as ivBack through bindings[1]. Changing a number here means changing the matching cast
        // below.
        sViewsWithIds.put(R.id.iv_back, 1);
        sViewsWithIds.put(R.id.rv_selected_member, 2);
        sViewsWithIds.put(R.id.rv_group, 3);
        sViewsWithIds.put(R.id.fab_tick, 4);
        sViewsWithIds.put(R.id.main_progress_bar, 5);
    }
    // views
    @NonNull
    public final Button fabTick;
    @NonNull
    public final ImageView ivBack;
    @NonNull
    public final ProgressBar mainProgressBar;
    @NonNull
    private final RelativeLayout mboundView0;
    @NonNull
    public final RecyclerView rvGroup;
    @NonNull
    public final RecyclerView rvSelectedMember;

    /**
     * Bit 0x1 marks a full rebind.
     */
    private long mDirtyFlags = -1L;

    public ActivityAddMemberBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Six is the root plus the five ids above, so it must equal the highest index plus one.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.fabTick = (Button) bindings[4];
        this.ivBack = (ImageView) bindings[1];
        this.mainProgressBar = (ProgressBar) bindings[5];
        this.mboundView0 = (RelativeLayout) bindings[0];
        // The root's layout tag is only needed for the check in bind. After it is cleared,
        // setRootTag marks the root as owned by this binding, so a second bind on the same view
        // fails that check.
        this.mboundView0.setTag(null);
        this.rvGroup = (RecyclerView) bindings[3];
        this.rvSelectedMember = (RecyclerView) bindings[2];
        setRootTag(root);
        // The binding starts with a rebind pending, so executeBindings runs once before the views
        // are first drawn.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, since 0x1 is the only bit this layout uses.
                mDirtyFlags = 0x1L;
        }
        // Schedules executeBindings for a later frame instead of running it here.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // A set bit means executeBindings has not run since the last invalidation.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // The layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so a change is never reported.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the mask is the whole rebind, since there are no expressions to evaluate.
            mDirtyFlags = 0;
        }
    }
    @NonNull
    public static ActivityAddMemberBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityAddMemberBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // DataBindingUtil picks this class for the layout id and creates the binding from the
        // inflated root.
        return (ActivityAddMemberBinding)DataBindingUtil.<ActivityAddMemberBinding>inflate(inflater, R.layout.activity_add_member, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ActivityAddMemberBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityAddMemberBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates without a parent, so the caller must attach the returned root itself.
        return bind(inflater.inflate(R.layout.activity_add_member, null, false), bindingComponent);
    }
    @NonNull
    public static ActivityAddMemberBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityAddMemberBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The tag ties the view to this layout. A view from another layout, or one already bound
        // whose tag was cleared, throws here.
        if (!"layout/activity_add_member_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityAddMemberBinding(bindingComponent, view);
    }
}
