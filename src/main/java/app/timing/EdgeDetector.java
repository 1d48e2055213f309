/*
 * Tracks a boolean input and remembers its last transition. setHigh and setLow store an edge only
 * when the state actually flips. hasRisingEdge only reads the stored edge.
 */
package app.timing;

public class EdgeDetector {
	public boolean state = false;
	public Edge edge = Edge.EDGE_NONE;
	
	public void setInput (boolean s) {
		if (s)
			this.setHigh();
		else
			this.setLow();
	}
	public boolean isHigh () { return state; }
	public boolean hasRisingEdge () { return edge == Edge.EDGE_LO_HI; }
	public boolean consumeFallingEdge () {
		Edge e = edge;
		// Clears any stored edge, even a rising one, so a later hasRisingEdge returns false.
		edge = Edge.EDGE_NONE;
		return e == Edge.EDGE_HI_LO;
	}
	public void setHigh () {
		if (!state)
			edge = Edge.EDGE_LO_HI;
		state = true;		
	}
	public void setLow () {
		if (state)
			edge = Edge.EDGE_HI_LO;
		state = false;		
	}
	
	public enum Edge {
	EDGE_NONE,
	EDGE_LO_HI,
	EDGE_HI_LO,
	}
}
