/**
 * Holds a point, pixelX and pixelY, with lastX and lastY starting at -1, plus counters. toString
 * prints the point shifted right by 8; resolveTarget copies limit to resolved, mapping -1 to
 * Integer.MAX_VALUE.
 */
public final  class Position {
	public int pixelX;
	
	public int pixelY;
	public int lastX;
	
	public int lastY;
	public int state;
	public int hitCount;
	
	public int limit, resolved;
	public int extra, counter, tag;
	
	public int kind;

        public Position(){
		 pixelX = -1;
		 pixelY = -1;           
                 lastX = -1;
                 lastY = -1;
        }

	public Position(int x, int y)	{
		pixelX = x;
		pixelY = y;
                lastX = -1;
                lastY = -1;
	}

	public final String toString() {
		return "x:" + (pixelX >> 8) + " y:" + (pixelY >> 8);
	}
	
	public final void resolveTarget() {
		if(limit == -1) {
			resolved = Integer.MAX_VALUE;
			return;
		} else {
			resolved = limit;
			return;
		}
	}
}
