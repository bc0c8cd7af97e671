package androidx.lifecycle.runtime;

/**
 * Holds IDs for Lifecycle Runtime.
 */
public final class LifecycleRuntimeIds {
    /**
     * Inlined into callers at compile time, so a changed value needs them rebuilt.
     */
    public static final class id {
        public static final int view_tree_lifecycle_owner = 2131165432;
    }
}
