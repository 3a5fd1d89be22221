/*
 * A one-method callback for the pager. For example, fraction is 0.9 while a tenth of the width is
 * overscrolled out of view.
 */
package host;

/**
 * A screen that follows the overscroll of a BounceViewPager it holds: fraction is the share of the
 * pager's width still in view (1 when it is back at rest).
 */
public interface BounceHost {
    void onPagerBounce(float fraction);
}
