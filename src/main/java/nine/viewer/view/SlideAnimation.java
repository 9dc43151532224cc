/*
 * Shows or hides a view by animating its height over 100 ms. Expanding measures the view's
 * wrap-content height at the parent's width and grows to it. Collapsing shrinks to zero and then
 * marks the view gone. An optional parent is shown or hidden along with the view and decides which
 * way toggle goes.
 */
package nine.viewer.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

public class SlideAnimation {

	private View mView,mParent;
	private int mViewHeight;

	public SlideAnimation(View view) {
		mView = view;
	}

	public SlideAnimation(View view, View parent) {
		mView = view;
		mParent = parent;
	}

	public void expand() {
		Animator animator = getExpandAnimator();
		animator.start();
	}

	public void collapse() {
		Animator animator = getCollapseAnimator();
		animator.start();
	}

	public void toggle() {
		// Checks the parent's visibility when one was given, and otherwise the view's own.
		if((mParent == null ? mView : mParent).getVisibility() == View.VISIBLE) {
			collapse();
		} else {
			expand();
		}
	}

	public Animator getExpandAnimator() {
		// Set the width spec to match parent
		int widthSpec = View.MeasureSpec.makeMeasureSpec(((View) mView.getParent()).getWidth(), View.MeasureSpec.EXACTLY);

		// Set the height spec to wrap content
		int heightSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);

		mView.measure(widthSpec, heightSpec);
		// The measured height is the target. For example, a collapsed view whose content needs 120
		// px animates from 0 to 120.
		mViewHeight = mView.getMeasuredHeight();

		ValueAnimator animator = slideAnimator(mView.getHeight(), mViewHeight);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// Visibility is set at the start so the growing height is drawn.
				if (mParent != null)
					mParent.setVisibility(View.VISIBLE);
				mView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Restores wrap-content at the end so the view follows later content changes
				// instead of staying at a fixed pixel height.
				mView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				mView.setLayoutParams(mView.getLayoutParams());
			}

			@Override
			public void onAnimationCancel(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}
		});

		return animator;
	}

	public Animator getCollapseAnimator() {
		// Set the height to current
		mViewHeight = mView.getHeight();

		// Create the animator for height
		ValueAnimator animator = slideAnimator(mView.getHeight(), 0);
		animator.setInterpolator(new LinearOutSlowInInterpolator());
		// Set its listener to set visibility gone and reset height
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The view is hidden only after it has shrunk, so the collapse is visible. The
				// height is then reset so the next expand measures freshly.
				if (mParent != null)
					mParent.setVisibility(View.GONE);

				mView.setVisibility(View.GONE);
				mView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				mView.setLayoutParams(mView.getLayoutParams());
			}

			@Override
			public void onAnimationCancel(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}
		});

		return animator;
	}

	private ValueAnimator slideAnimator(int start, int end) {
		// Controls the height of the view by animating between start and end values
		ValueAnimator animator = ValueAnimator.ofInt(start, end);
		animator.setDuration(100);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {

				// Use the given values to set the height of the view
				int value = (Integer) valueAnimator.getAnimatedValue();
				// Each frame writes the animated height and reassigns the layout params so a new
				// layout is requested.
				mView.getLayoutParams().height = value;
				mView.setLayoutParams(mView.getLayoutParams());
			}
		});
		return animator;
	}
}
