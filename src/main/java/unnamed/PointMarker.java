package unnamed;

/**
 * A {@link MarkerBase} that draws as a simple point.
 */
public final class PointMarker extends MarkerBase {

	public static final int CIRCLE = 0;
	public static final int SQUARE = 1;
	public static final int CROSS = 2;

	/** Shape and color of this point marker. */
	private int kind;
	private Colour paint;

	public PointMarker(int kind, Colour paint) {
		this.kind = kind;
		this.paint = paint;
	}

    /** Draws a point marker. */
    public final void draw(MarkerPainter canvas, int x, int y, int width, int height) {

        // Compute the absolute center of this marker.
        int cx = x + size;
        int cy = y - (size + height/4);
        canvas.setColour(paint);
        switch(kind){
	        case CIRCLE:
	           canvas.drawCircle(cx, cy, size);
	            break;
	        case SQUARE:
	       		canvas.drawRect(cx-size, cy-size-1, cx+size-1, cy+size-1);
		        break;
			case CROSS:
				canvas.drawCross(cx, cy, size, 1);
		}
	}
}
