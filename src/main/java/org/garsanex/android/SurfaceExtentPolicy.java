package org.garsanex.android;

final class SurfaceExtentPolicy {
	private SurfaceExtentPolicy() {}

	/** Scale so the shorter side is at most {@code maxShortSide}, preserving aspect ratio. */
	static int[] fit(int width, int height, int maxShortSide) {
		// Zero or negative sizes are clamped to 1.
		width = Math.max(1, width);
		height = Math.max(1, height);
		int shortSide = Math.min(width, height);
		// A maximum of zero or less turns off scaling. Example: 1920x1080 with maximum 720 gives a
		// scale of 0.667 and a size of 1280x720.
		if (maxShortSide <= 0 || shortSide <= maxShortSide) return new int[] { width, height };
		double scale = maxShortSide / (double) shortSide;
		return new int[] { Math.max(1, (int) Math.round(width * scale)), Math.max(1, (int) Math.round(height * scale)) };
	}
}
