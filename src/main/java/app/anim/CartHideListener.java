/*
 * Collapses a ResourceCartLayout after its closing animation finishes.
 */
package app.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.quavito.app.widget.ResourceCartLayout;

/**
 * Hides the cart once its closing animation has ended.
 */
public class CartHideListener extends AnimatorListenerAdapter {
    public final ResourceCartLayout cartLayout;

    public CartHideListener(ResourceCartLayout cartLayout) {
        this.cartLayout = cartLayout;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // GONE rather than INVISIBLE, so the cart stops taking layout space as well as drawing.
        cartLayout.setVisibility(View.GONE);
    }
}
