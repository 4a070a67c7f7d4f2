/*
 * Moves content by a decaying velocity each frame and reports the offsets to a listener until the
 * motion dies out.
 */
package com.dalvatra.meiliwenhua.manhua;

public class FlingAnimation implements Animation {
	private float velocityX;
	private float velocityY;
	private float factor = 0.95f;
	private float threshold = 10f;
	private FlingAnimationListener listener;

	@Override
	public boolean update(GestureImageView view, long count) {
		boolean needsUpdate = true;
		// count is taken as elapsed milliseconds: at 1000 px/s and 16 ms the step is 16 px.
		float cX = (float) (count) / 1000;
		float diffX = (velocityX * cX);
		float diffY = (velocityY * cX);
		// Decay is applied per call, not per unit of time: starting at 1000, the speed falls to or
		// below the threshold of 10 on call 90.
		velocityX *= factor;
		velocityY *= factor;
		if (Math.abs(velocityX) > threshold || Math.abs(velocityY) > threshold)
			needsUpdate = true;
		else
			needsUpdate = false;
		if (listener != null) {
			listener.onMove(diffX, diffY);
			// The final step's offset is still delivered before onComplete.
			if (!needsUpdate)
				listener.onComplete();
		}
		return needsUpdate;
	}

	public void setVelocityX(float velocityX) {
		this.velocityX = velocityX;
	}

	public void setVelocityY(float velocityY) {
		this.velocityY = velocityY;
	}

	public void setFactor(float factor) {
		this.factor = factor;
	}

	public void setListener(FlingAnimationListener listener) {
		this.listener = listener;
	}
}
