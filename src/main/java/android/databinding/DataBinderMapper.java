/*
 * DataBindingUtil asks getLayoutId about a root view's tag and, when the answer is non-zero, asks
 * getDataBinder for that layout id, which builds the generated binding around the view. A result
 * of 0 or null means the view has no binding here. convertBrIdToString turns a BR variable id back
 * into its name through a table whose order follows the BR constants.
 */
package android.databinding;

import com.app.messia.R;

/**
 * The app's layout-to-binding map that DataBindingUtil uses: a processed layout's root tag
 * ("layout/<name>_0") gives its layout id, and the layout id its binding class.
 */
public class DataBinderMapper {
    final static int TARGET_MIN_SDK = 19;
    public DataBinderMapper() {
    }
    public android.databinding.ViewDataBinding getDataBinder(android.databinding.DataBindingComponent bindingComponent, android.view.View view, int layoutId) {
        // Each case binds the inflated view with the same component; a layout id with no case
        // falls through to null.
        switch(layoutId) {
                case R.layout.activity_add_member:
                    return com.app.messia.databinding.ActivityAddMemberBinding.bind(view, bindingComponent);
                case R.layout.fragment_call:
                    return com.app.messia.databinding.FragmentCallBinding.bind(view, bindingComponent);
                case R.layout.fragment_home:
                    return com.app.messia.databinding.FragmentHomeBinding.bind(view, bindingComponent);
                case R.layout.item_call:
                    return com.app.messia.databinding.ItemCallBinding.bind(view, bindingComponent);
                case R.layout.item_no_data:
                    return com.app.messia.databinding.ItemNoDataBinding.bind(view, bindingComponent);
        }
        return null;
    }
    public android.databinding.ViewDataBinding getDataBinder(android.databinding.DataBindingComponent bindingComponent, android.view.View[] views, int layoutId) {
        // No layout of the app has a <merge> root.
        return null;
    }
    public int getLayoutId(String tag) {
        // A view without a tag is not a binding layout, so the answer is 0.
        if (tag == null) {
            return 0;
        }
        // Only the "_0" tag of a layout's root matches; any other tag gives 0.
        switch(tag) {
            case "layout/activity_add_member_0":
                return R.layout.activity_add_member;
            case "layout/fragment_call_0":
                return R.layout.fragment_call;
            case "layout/fragment_home_0":
                return R.layout.fragment_home;
            case "layout/item_call_0":
                return R.layout.item_call;
            case "layout/item_no_data_0":
                return R.layout.item_no_data;
        }
        return 0;
    }
    public String convertBrIdToString(int id) {
        // An id out of range gives null, not an exception: with four names, 3 gives "noDataBean"
        // and 4 or -1 gives null.
        if (id < 0 || id >= InnerBrLookup.sKeys.length) {
            return null;
        }
        return InnerBrLookup.sKeys[id];
    }
    private static class InnerBrLookup {
        /**
         * Index i holds the name of BR id i, so this order must match the BR constants.
         */
        static String[] sKeys = new String[]{
            "_all"
            ,"callBean"
            ,"handler"
            ,"noDataBean"};
    }
}
