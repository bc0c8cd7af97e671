/*
 * Exposes two integer id constants as static final fields of a nested id class.
 */
package androidx.customview.poolingcontainer;

/**
 * Holds IDs for Pooling Container.
 */
public final class PoolingContainerIds {
    public static final class id {
        public static final int is_pooling_container_tag = 2131165355;
        public static final int pooling_container_listener_holder_tag = 2131165372;
    }
}
