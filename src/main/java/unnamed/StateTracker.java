package unnamed;

/**
 * A buffer that smooths samples
 */
public final class StateTracker {

	private Sample state;  // The latest non-null state
	private boolean ready; // Is the state available yet?

	private Settings config = new Settings();

	/** Constructor */
	public StateTracker(){
    	config.setLevel(7);
		ready = false;
		state = new Sample();
	}

	/**
	 * Update this state tracker's internal state from the supplied Sample.
	 * @param s New state to consider
	 */
    public final synchronized boolean update(Sample s){

        if (s.type == SampleType.INVALID) {        	 // Illegal s
            ready = false;
            return ready;
        }

        if (!s.valid || !s.isRmcValid()) { // No GPS fix
            if (!state.initialized) { // No state yet; go with new state even though no fix
            	state = new Sample(s);
            } else if (state.deviationFrom(s) < 3) { // Compare new position versus last position
                // GPS hiccup: keep the previous position and distance.
            	Sample held = new Sample(s);
                held.setDistance(state.getDistance());
                held.setSpeed(0);
                held.setBearing(0);
                held.longitude = state.longitude;
                held.latitude = state.latitude;
                state = held;
            } else {
                state.setTime(s.timestamp);
                state.status = s.status;
            }

        } else if (s.accuracy <= config.maxError && state.initialized &&
                s.deviationFrom(state) < 10 ) { // Accurate and close to the previous state

            // Decay previous state in favor of new one
            int distance = (state.isRmcValid() ? state : s).getDistance();
            int bearing = s.getHeading();
            state.setTime(s.timestamp);
            state.setBearing(bearing);
            state.hasHeading = s.hasHeading;
            state.setDistance(distance);
            state.status = s.status;
        } else {             	// Inaccurate, no previous state, or too large a difference

            // Take the new sample, blended with the previous state.
            Sample fresh = new Sample(s);
            int distance = fresh.getDistance();
            int bearing = fresh.getHeading();
            fresh.blendWith(state);
            state = fresh;
            state.setDistance(distance);
            state.setBearing(bearing);
            state.status = s.status;
        }

        ready = true;		// Do this after updating the state, not before!
        return ready;
    }

    public final synchronized Sample getState(){
        if(ready)
	    	return state;
		else
			return null;
    }
}
