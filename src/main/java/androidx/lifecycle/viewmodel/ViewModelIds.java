/*
 * Exposes one integer id constant as a static final field of a nested id class.
 */
package androidx.lifecycle.viewmodel;

/**
 * Holds IDs for ViewModel.
 */
public final class ViewModelIds {
    public static final class id {
        public static final int view_tree_view_model_store_owner = 2131165435;
    }
}
