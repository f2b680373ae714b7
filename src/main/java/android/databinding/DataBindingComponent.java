package android.databinding;

/**
 * The app's binding component: empty, since every @BindingAdapter of the app is static or top-level.
 */
public interface DataBindingComponent {
}
